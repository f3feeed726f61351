/*
 * Keeps the editable list of unsupported tree entries in step with what the detector finds and
 * with which trees have been prepared for generation. rescan loads the stored entries and runs
 * detection. It sorts each candidate into excluded, generated, incomplete, user-configured,
 * already supported or newly unsupported, and records one result row per candidate. It then writes
 * both the entry file and the result file. refreshFromRuntimeState supplies the prepared trees and
 * rescans, and saveEntries replaces the list with user edits. Mutating methods are synchronized,
 * and entries and preparedTrees are volatile so that entries() can read without taking the lock.
 */
package net.Rentezo.dynamictreescompat.unsupported;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionContext;
import net.Rentezo.dynamictreescompat.detection.WoodTypeDetector;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;

import org.slf4j.Logger;

public final class UnsupportedTreeManager {
    private final WoodTypeDetector detector;
    private final UnsupportedTreeConfigRepository configRepository;
    private final UnsupportedTreeSupportResolver supportResolver;
    private final Logger logger;
    private final boolean debugMode;
    private final CompatibilityResultRepository resultRepository;
    /**
     * Starts empty, so a rescan run before refreshFromRuntimeState treats no candidate as
     * generated.
     */
    private volatile List<PreparedDynamicTree> preparedTrees = List.of();
    private volatile List<UnsupportedTreeEntry> entries = List.of();
    /**
     * Points at the current scan's result list and is appended to by logProcessingResult. It is
     * touched only from inside synchronized rescan, so it needs no volatile.
     */
    private List<CompatibilityResultEntry> scanResults = List.of();

    public UnsupportedTreeManager(
            final WoodTypeDetector detector,
            final UnsupportedTreeConfigRepository configRepository,
            final Logger logger
    ) {
        this.detector = detector;
        this.configRepository = configRepository;
        this.supportResolver = new UnsupportedTreeSupportResolver();
        this.logger = logger;
        // Setting the JVM property dynamictreescompat.debug=true raises logDebug messages from
        // debug to info.
        this.debugMode = Boolean.parseBoolean(System.getProperty("dynamictreescompat.debug", "false"));
        this.resultRepository = new CompatibilityResultRepository(logger);
        // Loads the stored entries up front so entries() has content before the first scan.
        this.entries = configRepository.load();
    }

    public synchronized void refreshFromRuntimeState(final List<PreparedDynamicTree> preparedTrees) {
        this.preparedTrees = List.copyOf(preparedTrees);
        this.rescan();
    }

    public synchronized void rescan() {
        // Re-read from disk on every scan so that enabled flags and shape profiles survive. Keyed
        // by tree id string, a later duplicate replaces an earlier one.
        final List<UnsupportedTreeEntry> persistedEntries = this.configRepository.load();
        final Map<String, UnsupportedTreeEntry> persistedByKey = new LinkedHashMap<>();
        for (final UnsupportedTreeEntry persistedEntry : persistedEntries) {
            persistedByKey.put(persistedEntry.key(), persistedEntry);
        }

        final DetectionContext context = DetectionContext.create();
        final UnsupportedTreeSupportResolver.Snapshot supportSnapshot = this.supportResolver.snapshot(this.preparedTrees);
        final List<UnsupportedTreeEntry> detectedUnsupportedEntries = new ArrayList<>();
        int supportedCount = 0;
        int incompleteCount = 0;
        int detectedCount = 0;

        final Set<String> generatedTreeIds = this.preparedTrees.stream()
                .map(tree -> tree.descriptor().sourceTreeId().toString())
                .collect(Collectors.toSet());
        // Has the same keys as generatedTreeIds. If two prepared trees share a source tree id, the
        // merge function keeps the first.
        final Map<String, PreparedDynamicTree> generatedTrees = this.preparedTrees.stream()
                .collect(Collectors.toMap(tree -> tree.descriptor().sourceTreeId().toString(), tree -> tree, (first, ignored) -> first));
        final List<CompatibilityResultEntry> results = new ArrayList<>();
        // Set before the loop so every logProcessingResult call in this scan appends to the new
        // list.
        this.scanResults = results;
        // The order of checks decides the outcome: exclusion, generated, incomplete, stored entry,
        // then support. A stored entry is carried over in the excluded, generated and stored
        // branches. An entry whose candidate now lacks ids, or whose tree is no longer detected,
        // is not carried over and is dropped by the save below.
        for (final DetectedTreeCandidate candidate : this.detector.detect(context)) {
            detectedCount++;
            final UnsupportedTreeEntry persistedEntry = persistedByKey.get(candidate.treeId().toString());
            final String exclusionReason = AutomaticCompatibilityExclusions.reasonFor(candidate);
            // Excluded candidates appear in the editor only if the user already had an entry for
            // them.
            if (exclusionReason != null) {
                if (persistedEntry != null) {
                    detectedUnsupportedEntries.add(UnsupportedTreeEntry.fromCandidate(candidate, persistedEntry));
                }
                this.logProcessingResult(candidate, CandidateProcessingState.INTENTIONALLY_UNSUPPORTED, exclusionReason, null);
                continue;
            }
            if (generatedTreeIds.contains(candidate.treeId().toString())) {
                if (persistedEntry != null) {
                    detectedUnsupportedEntries.add(UnsupportedTreeEntry.fromCandidate(candidate, persistedEntry));
                }
                final PreparedDynamicTree preparedTree = generatedTrees.get(candidate.treeId().toString());
                this.logProcessingResult(
                        candidate,
                        this.generatedState(preparedTree),
                        preparedTree == null
                                ? "prepared Dynamic Trees resources and descriptor validation succeeded"
                                : preparedTree.descriptor().topologyReason(),
                        preparedTree
                );
                continue;
            }
            // An entry needs both log and leaves ids, so such a candidate is counted as incomplete
            // and gets no entry.
            if (candidate.primitiveLogBlockId() == null || candidate.primitiveLeavesBlockId() == null) {
                incompleteCount++;
                this.logDebug(
                        "Skipped unsupported tree candidate {} because it is missing log/leaves ids: log={}, leaves={}",
                        candidate.treeId(),
                        candidate.primitiveLogBlockId(),
                        candidate.primitiveLeavesBlockId()
                );
                this.logProcessingResult(candidate, CandidateProcessingState.INCOMPLETE, "missing primitive log and/or foliage block", null);
                continue;
            }

            final UnsupportedTreeSupportResolver.SupportDecision supportDecision = supportSnapshot.classify(candidate);
            // A stored entry takes precedence over the support check, so a tree the user
            // configured stays in the editor even when something else now covers it.
            if (persistedEntry != null) {
                detectedUnsupportedEntries.add(UnsupportedTreeEntry.fromCandidate(candidate, persistedEntry));
                if (supportDecision.supported()) {
                    this.logDebug(
                            "Retained config-managed tree candidate {} in the editor list even though it is currently covered by {} via {}.",
                            candidate.treeId(),
                            supportDecision.owner(),
                            supportDecision.reason()
                    );
                }
                this.logProcessingResult(candidate, CandidateProcessingState.INTENTIONALLY_UNSUPPORTED, "retained as a user-configured compatibility entry", null);
                continue;
            }

            if (supportDecision.supported()) {
                supportedCount++;
                this.logDebug(
                        "Skipped unsupported tree candidate {} because it is already covered by {} via {}.",
                        candidate.treeId(),
                        supportDecision.owner(),
                        supportDecision.reason()
                );
                this.logProcessingResult(candidate, CandidateProcessingState.ALREADY_SUPPORTED, supportDecision.owner() + " via " + supportDecision.reason(), null);
                continue;
            }

            // A newly found unsupported candidate starts enabled with no shape profile.
            detectedUnsupportedEntries.add(UnsupportedTreeEntry.fromCandidate(candidate, null));
            this.logProcessingResult(candidate, CandidateProcessingState.INTENTIONALLY_UNSUPPORTED, "not claimed for Dynamic Trees generation; no complete descriptor/worldgen replacement mapping was available", null);
        }

        detectedUnsupportedEntries.sort(Comparator.comparing(UnsupportedTreeEntry::modId).thenComparing(entry -> entry.treeId().toString()));
        this.entries = List.copyOf(detectedUnsupportedEntries);
        // Persists the rebuilt list, which removes stored entries that this scan did not carry
        // over. The "unsupported" count logged below includes retained user-configured entries.
        this.configRepository.save(this.entries);
        this.resultRepository.save(results);

        this.logger.info(
                "Unsupported tree scan complete: detected={}, unsupported={}, alreadySupported={}, incomplete={}, config={}",
                detectedCount,
                this.entries.size(),
                supportedCount,
                incompleteCount,
                this.configRepository.filePath().toAbsolutePath()
        );
    }

    /**
     * Replaces the whole list. Trees left out of the argument vanish from both memory and the
     * file, and the sort keeps the file in the order load returns.
     */
    public synchronized void saveEntries(final List<UnsupportedTreeEntry> entries) {
        final List<UnsupportedTreeEntry> sortedEntries = entries.stream()
                .sorted(Comparator.comparing(UnsupportedTreeEntry::modId).thenComparing(entry -> entry.treeId().toString()))
                .toList();
        this.entries = List.copyOf(sortedEntries);
        this.configRepository.save(this.entries);
        this.logger.info("Saved {} unsupported tree configuration entries to {}.", this.entries.size(), this.configRepository.filePath().toAbsolutePath());
    }

    public List<UnsupportedTreeEntry> entries() {
        // Returns a copy so callers cannot change the shared list.
        return List.copyOf(this.entries);
    }

    public String configPath() {
        return this.configRepository.filePath().toAbsolutePath().toString();
    }

    private void logDebug(final String message, final Object... arguments) {
        if (this.debugMode) {
            this.logger.info(message, arguments);
            return;
        }

        this.logger.debug(message, arguments);
    }

    /**
     * preparedTree may be null. In that case the configured feature id, feature type and quality
     * are null and mappedFeatures is empty. Null block ids are recorded as the text "null" by
     * String.valueOf, and repeated placed feature ids are reduced to one.
     */
    private void logProcessingResult(
            final DetectedTreeCandidate candidate,
            final CandidateProcessingState state,
            final String reason,
            final PreparedDynamicTree preparedTree
    ) {
        final CompatTreeDescriptor descriptor = preparedTree == null ? null : preparedTree.descriptor();
        final List<String> mappedFeatures = descriptor == null ? List.of() : descriptor.worldGenMappings().stream()
                .map(mapping -> String.valueOf(mapping.originalPlacedFeatureId()))
                .distinct()
                .toList();
        this.scanResults.add(new CompatibilityResultEntry(
                candidate.treeId().toString(),
                candidate.sourceModId(),
                candidate.detectionMode().name(),
                state.name(),
                String.valueOf(candidate.primitiveLogBlockId()),
                String.valueOf(candidate.primitiveLeavesBlockId()),
                String.valueOf(candidate.worldGenBranchBlockId()),
                descriptor == null ? null : String.valueOf(descriptor.configuredFeatureId()),
                descriptor == null ? null : String.valueOf(descriptor.configuredFeatureType()),
                descriptor == null ? null : descriptor.generationQuality().name(),
                reason,
                mappedFeatures
        ));
        this.logger.info(
                "Compat candidate result: tree={}, state={}, approximation={}, reason={}",
                candidate.treeId(),
                state,
                descriptor == null ? null : descriptor.generationQuality(),
                reason
        );
    }

    /**
     * A missing prepared tree is reported as GENERATED_GENERIC_FALLBACK. Otherwise each generation
     * quality maps to its matching state.
     */
    private CandidateProcessingState generatedState(final PreparedDynamicTree preparedTree) {
        if (preparedTree == null) {
            return CandidateProcessingState.GENERATED_GENERIC_FALLBACK;
        }

        return switch (preparedTree.descriptor().generationQuality()) {
            case EXACT -> CandidateProcessingState.GENERATED_EXACT;
            case APPROXIMATE -> CandidateProcessingState.GENERATED_APPROXIMATE;
            case GENERIC_FALLBACK -> CandidateProcessingState.GENERATED_GENERIC_FALLBACK;
        };
    }
}
