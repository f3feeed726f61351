/*
 * Turns detected tree candidates into Dynamic Trees content and checks afterwards that the content
 * actually took effect. generateRuntimeRegistrations either reads descriptors from an
 * authoritative preinstalled pack or runs detection, soil discovery and descriptor creation
 * against one shared DetectionContext. It then validates the descriptors, prepares them and writes
 * them into the generated pack. registerRuntimePack attaches that pack to the Dynamic Trees
 * resource manager. verifyRegistrations checks each prepared tree against the family, species and
 * leaves registries, fills in missing primitive bindings and stores the confirmed trees in
 * activePreparedTrees. verifyWorldGenState reads that list at server start, so it does nothing
 * unless verifyRegistrations has already confirmed at least one tree.
 */
package net.Rentezo.dynamictreescompat.registration;

import com.ferreusveritas.dynamictrees.api.TreeRegistry;
import com.ferreusveritas.dynamictrees.api.event.AddResourceLoadersEvent;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.block.rooty.SoilProperties;
import com.ferreusveritas.dynamictrees.resources.FlatTreeResourcePack;
import com.ferreusveritas.dynamictrees.systems.SeedSaplingRecipe;
import com.ferreusveritas.dynamictrees.tree.family.Family;
import com.ferreusveritas.dynamictrees.tree.species.Species;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.descriptor.SoilCompatDescriptor;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionContext;
import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.Rentezo.dynamictreescompat.detection.WoodTypeDetector;
import net.Rentezo.dynamictreescompat.unsupported.ConfiguredTreeDescriptorFactory;
import net.Rentezo.dynamictreescompat.worldgen.CompatGenerationTracker;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenCancellationTrace;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenCompatManager;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenExactFeatureCancellation;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenTreeTrace;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Stateful coordinator whose list fields are replaced wholesale by each phase, so the getters and
 * later phases always see the result of the most recent run of the earlier phase.
 */
public final class RegistryOrchestrator
{
    private final WoodTypeDetector detector;
    private final ConfiguredTreeDescriptorFactory configuredTreeDescriptorFactory;
    private final DynamicTreeFactory dynamicTreeFactory;
    private final GeneratedTreePackWriter generatedTreePackWriter;
    private final SoilCompatibilityDiscoveryService soilCompatibilityDiscoveryService;
    private final SoilResourceGenerator soilResourceGenerator;
    private final WorldGenCompatManager worldGenCompatManager;
    private final Logger logger;
    /**
     * Read once per instance from a JVM system property; Boolean.parseBoolean accepts only "true"
     * in any letter case, so a missing property or any other value leaves debug output at debug
     * level.
     */
    private final boolean debugMode = Boolean.parseBoolean(
        System.getProperty("dynamictreescompat.debug", "false"));
    /**
     * Same parsing rule as debugMode; when false, verifyWorldGenState logs that it skipped the
     * probe instead of calling probeGeneratedTrees.
     */
    private final boolean worldGenProbeEnabled = Boolean.parseBoolean(
        System.getProperty("dynamictreescompat.worldgenProbe", "false"));

    /**
     * Every list starts as an empty immutable list, so getters and loops are safe to call before
     * any phase has run.
     */
    private List<DetectedTreeCandidate> detectedCandidates = List.of();
    private List<CompatTreeDescriptor> descriptors = List.of();
    private List<PreparedDynamicTree> preparedTrees = List.of();
    /**
     * Holds only trees that passed the registry checks in verifyRegistrations; verifyWorldGenState
     * reads this list, not preparedTrees.
     */
    private List<PreparedDynamicTree> activePreparedTrees = List.of();
    /**
     * Stays empty on the authoritative-pack path because discovery is skipped there, so
     * logGlobalSoilCompatState then logs nothing.
     */
    private List<SoilCompatDescriptor> discoveredSoils = List.of();
    private List<GeneratedTreeResource> supplementalResources = List.of();
    /**
     * Overwritten on every selectAcceptedDescriptors call, so it reflects only the latest
     * validation pass.
     */
    private List<String> skippedEntries = List.of();

    public RegistryOrchestrator(
        WoodTypeDetector detector,
        ConfiguredTreeDescriptorFactory configuredTreeDescriptorFactory,
        DynamicTreeFactory dynamicTreeFactory,
        GeneratedTreePackWriter generatedTreePackWriter,
        SoilCompatibilityDiscoveryService soilCompatibilityDiscoveryService,
        SoilResourceGenerator soilResourceGenerator,
        WorldGenCompatManager worldGenCompatManager,
        Logger logger)
    {
        this.detector = detector;
        this.configuredTreeDescriptorFactory = configuredTreeDescriptorFactory;
        this.dynamicTreeFactory = dynamicTreeFactory;
        this.generatedTreePackWriter = generatedTreePackWriter;
        this.soilCompatibilityDiscoveryService = soilCompatibilityDiscoveryService;
        this.soilResourceGenerator = soilResourceGenerator;
        this.worldGenCompatManager = worldGenCompatManager;
        this.logger = logger;
    }

    /**
     * Makes sure the pack scaffold exists on disk and publishes the writer's active manifest
     * before the pack is registered. It then adds the directory as a flat tree pack under the id
     * dynamictreescompat_generated.
     */
    public void registerRuntimePack(AddResourceLoadersEvent event)
    {
        // The scaffold path is resolved first so the pack can be attached even when
        // generateRuntimeRegistrations has not written any trees yet.
        Path packRoot = this.generatedTreePackWriter.ensurePackScaffold();
        ManifestHandshake.publish(this.generatedTreePackWriter.activeManifest());
        event.getResourceManager().addPack(new FlatTreeResourcePack(
            "dynamictreescompat_generated",
            true,
            packRoot.toAbsolutePath()));
        this.logger.info("Attached active Dynamic Trees runtime pack at {} before registry registration.", packRoot.toAbsolutePath());
        // The pack-id list is built eagerly as an argument, sorted for stable output, and its
        // level is chosen by logDebug.
        this.logDebug(
            "Loaded DT tree pack ids: {}",
            event.getResourceManager().m_7536_()
                .map(PackResources::m_5542_)
                .sorted()
                .toList());
    }

    /**
     * Chooses the content source. An authoritative pack supplies its stored descriptors and
     * ignores local detection. Otherwise candidates and soils are discovered, descriptors are
     * built and validated, and the pack is rewritten.
     */
    public void generateRuntimeRegistrations()
    {
        if (this.generatedTreePackWriter.isAuthoritativePack()) {
            // An authoritative pack without its descriptor file is a hard failure rather than a
            // fallback to discovery, so registry content never silently diverges from the
            // preinstalled pack.
            if (!this.generatedTreePackWriter.hasActiveDescriptors())
                throw new IllegalStateException("The preinstalled server_pack lacks .dynamictreescompat-descriptors.json; export the complete generated pack from the fixed server build before launching.");
            this.descriptors = this.generatedTreePackWriter.readActiveDescriptors();
            // Stored descriptors still pass through selectAcceptedDescriptors, so a descriptor
            // that names blocks missing from this game instance is skipped rather than prepared.
            this.preparedTrees = this.selectAcceptedDescriptors(this.descriptors).stream()
                .map(this.dynamicTreeFactory::prepare)
                .toList();
            this.logger.info("Using {} preinstalled server descriptors; local config and discovery do not select registry content.", this.preparedTrees.size());
            return;
        }

        // One context is shared by candidate detection, soil discovery and descriptor creation, so
        // all three see the same detection snapshot.
        DetectionContext context = DetectionContext.create();
        // List.copyOf gives an immutable snapshot and throws if the detector returns null or a
        // null element.
        this.detectedCandidates = List.copyOf(this.detector.detect(context));
        this.logDetectedCandidates(this.detectedCandidates);

        this.discoveredSoils = this.soilCompatibilityDiscoveryService.discover(context);
        // Soil resources are generated from all discovered soils independently of which trees are
        // later accepted.
        this.supplementalResources = this.soilResourceGenerator.createResources(this.discoveredSoils, "global_soil_support");
        this.descriptors = this.discoverDescriptors(this.detectedCandidates, context);
        List<CompatTreeDescriptor> acceptedDescriptors = this.selectAcceptedDescriptors(this.descriptors);

        this.preparedTrees = acceptedDescriptors.stream().map(this.dynamicTreeFactory::prepare).toList();
        // The pack is written even when no tree was prepared, so the soil support resources are
        // still written.
        Path packRoot = this.generatedTreePackWriter.write(this.preparedTrees, this.supplementalResources);

        // Returning early here also skips the soil and tree logs and the worldgen pending-work
        // report, which only matter when trees exist.
        if (this.preparedTrees.isEmpty())
        {
            this.logger.info("No new Dynamic Trees descriptors were prepared; generation output is at {}.", packRoot.toAbsolutePath());
            return;
        }

        this.logger.info(
            "Prepared {} compat tree(s); output={}, pendingRestart={}.",
            this.preparedTrees.size(),
            packRoot.toAbsolutePath(),
            GeneratedTreePackWriter.isRestartRequiredForPendingPack());
        this.logPreparedSoils(this.discoveredSoils);
        this.logPreparedTrees(this.preparedTrees);
        this.worldGenCompatManager.reportPendingWork(this.preparedTrees);
    }

    /**
     * Confirms which prepared trees really exist in the Dynamic Trees registries, applies
     * primitive bindings to them and records them as active. It also installs the worldgen
     * cancellation claims for exactly that confirmed set.
     */
    public void verifyRegistrations()
    {
        // Descriptors stored in the active pack take precedence over this session's preparedTrees.
        // They are re-prepared directly without another validation pass; when no stored
        // descriptors exist, the trees prepared by generateRuntimeRegistrations are checked
        // instead.
        List<PreparedDynamicTree> loadedTrees = this.generatedTreePackWriter.hasActiveDescriptors()
            ? this.generatedTreePackWriter.readActiveDescriptors().stream().map(this.dynamicTreeFactory::prepare).toList()
            : this.preparedTrees;
        if (loadedTrees.isEmpty())
        {
            // Resets the active list so a later verifyWorldGenState call sees no trees and returns
            // early.
            this.activePreparedTrees = List.of();
            this.logDebug("Skipped DT registration verification because no runtime trees were prepared.");
            return;
        }

        this.logRegisteredNamespaces();
        ArrayList<PreparedDynamicTree> registeredTrees = new ArrayList<>();
        for (PreparedDynamicTree preparedTree : loadedTrees)
        {
            boolean familyPresent = Family.REGISTRY.has(preparedTree.familyId());
            boolean speciesPresent = Species.REGISTRY.has(preparedTree.speciesId());
            boolean leavesPresent = LeavesProperties.REGISTRY.has(preparedTree.leavesPropertiesId());
            // All three registry entries are required; a tree missing any of them is logged with
            // the individual flags and left out of the active set, with no bindings applied.
            if (!familyPresent || !speciesPresent || !leavesPresent)
            {
                this.logger.warn(
                    "DT registration verification failed for {}: familyPresent={}, speciesPresent={}, leavesPresent={}",
                    preparedTree.descriptor().assets().compatTreeId(),
                    familyPresent,
                    speciesPresent,
                    leavesPresent);
                continue;
            }
            // The tree counts as active as soon as its registry entries exist; the binding and
            // logging steps below do not remove it again.
            registeredTrees.add(preparedTree);

            Family family = Family.REGISTRY.get(preparedTree.familyId());
            Species species = Species.REGISTRY.get(preparedTree.speciesId());
            LeavesProperties leavesProperties = LeavesProperties.REGISTRY.get(preparedTree.leavesPropertiesId());
            this.logger.info(
                "Verified DT registration for {}: family={}, species={}, leavesProperties={}, branch={}, dynamicLeaves={}, seed={}, sapling={}, primitiveSaplingRecipes={}, joCodeCount={}",
                preparedTree.descriptor().assets().compatTreeId(),
                preparedTree.familyId(),
                preparedTree.speciesId(),
                preparedTree.leavesPropertiesId(),
                family.getBranch().map(ForgeRegistries.BLOCKS::getKey).orElse(null),
                leavesProperties.getDynamicLeavesBlock().map(ForgeRegistries.BLOCKS::getKey).orElse(null),
                species.getSeed().map(ForgeRegistries.ITEMS::getKey).orElse(null),
                species.getSapling().map(ForgeRegistries.BLOCKS::getKey).orElse(null),
                species.getPrimitiveSaplingRecipes().size(),
                species.getJoCodes().size());
            // Bindings are applied before the state logs, so logDeferredPrimitiveState reports the
            // values after any deferred assignment.
            this.applyDeferredPrimitiveBindings(preparedTree, family, species, leavesProperties);
            this.logSaplingState(preparedTree, species);
            this.logDeferredPrimitiveState(preparedTree, family, leavesProperties);
            this.logSoilCompatState(preparedTree);
            this.logClientAssetState(preparedTree, family, leavesProperties);
        }
        // The immutable snapshot is published before installing claims, so both claim installers
        // and later phases receive the same confirmed list.
        this.activePreparedTrees = List.copyOf(registeredTrees);
        WorldGenCancellationTrace.installClaims(this.activePreparedTrees);
        WorldGenExactFeatureCancellation.installClaims(this.activePreparedTrees);
        this.logger.info("Activated {} confirmed DT compat tree(s) this session; pendingRestart={}.",
            this.activePreparedTrees.size(), GeneratedTreePackWriter.isRestartRequiredForPendingPack());
        this.logGlobalSoilCompatState();

        // Worldgen checks live in verifyWorldGenState because the needed biome and feature state
        // only exists once the server has started.
        this.logger.info("Deferred DT worldgen verification until server start because biome populators and feature cancellers are not populated during common setup.");
    }

    /**
     * Runs the server-time worldgen checks for each active tree. It clears the generation tracker,
     * installs tree trace claims, applies fallback mappings, then verifies bindings and optionally
     * probes each tree before reporting the final biome state.
     */
    public void verifyWorldGenState(MinecraftServer server)
    {
        if (this.activePreparedTrees.isEmpty())
        {
            this.logDebug("Skipped DT worldgen verification because no runtime trees were prepared.");
            return;
        }

        // Clearing first keeps counts from an earlier server start out of this session's tracking.
        CompatGenerationTracker.clear();
        WorldGenTreeTrace.installClaims(this.activePreparedTrees);
        this.worldGenCompatManager.applyRuntimeFallbackMappings(this.activePreparedTrees, server);
        for (PreparedDynamicTree preparedTree : this.activePreparedTrees)
        {
            Species species = Species.REGISTRY.get(preparedTree.speciesId());
            this.logger.info(
                "Verified DT runtime jo-codes for {} after server start: joCodeCount={}",
                preparedTree.descriptor().assets().compatTreeId(),
                species == Species.NULL_SPECIES ? 0 : species.getJoCodes().size());
            this.worldGenCompatManager.verifyRuntimeBindings(preparedTree, server);
            if (this.worldGenProbeEnabled)
            {
                this.worldGenCompatManager.probeGeneratedTrees(preparedTree, server);
            }
            else
            {
                this.logDebug(
                    "Skipped DT worldgen probe for {} because {}.worldgenProbe is disabled.",
                    preparedTree.descriptor().assets().compatTreeId(),
                    "dynamictreescompat");
            }
        }
        WorldGenCancellationTrace.reportFinalBiomeState(server);
    }

    /**
     * Returns the descriptors from the latest generateRuntimeRegistrations call, including
     * rejected ones; an empty list before it runs.
     */
    public List<CompatTreeDescriptor> getDescriptors()
    {
        return this.descriptors;
    }

    /**
     * Empty until verifyRegistrations confirms at least one tree.
     */
    public List<PreparedDynamicTree> getActivePreparedTrees()
    {
        return this.activePreparedTrees;
    }

    /** Builds all source-specific descriptors; later validation decides whether they may become content. */
    private List<CompatTreeDescriptor> discoverDescriptors(
        List<DetectedTreeCandidate> candidates,
        DetectionContext context)
    {
        return this.configuredTreeDescriptorFactory.createDescriptors(candidates, context);
    }

    /**
     * Splits descriptors into accepted and rejected while keeping input order. Each rejection
     * becomes "<compatTreeId> skipped: <reason>" in skippedEntries. For example, three descriptors
     * with one missing leaves give two accepted and one entry ending "missing primitive ids:
     * primitive_leaves".
     */
    private List<CompatTreeDescriptor> selectAcceptedDescriptors(List<CompatTreeDescriptor> discovered)
    {
        List<String> skipped = new ArrayList<>();
        List<CompatTreeDescriptor> valid = new ArrayList<>();

        for (CompatTreeDescriptor descriptor : discovered)
        {
            String rejectionReason = this.validateDescriptor(descriptor);
            if (rejectionReason != null)
            {
                skipped.add(descriptor.assets().compatTreeId() + " skipped: " + rejectionReason);
                continue;
            }

            valid.add(descriptor);
        }

        // Accepted descriptors are logged only after the loop, so all rejections are known before
        // any acceptance is reported.
        this.skippedEntries = List.copyOf(skipped);
        for (CompatTreeDescriptor descriptor : valid)
            this.logAcceptedDescriptor(descriptor);
        this.logSkippedEntries();

        return List.copyOf(valid);
    }

    /**
     * Returns a human-readable reason when a descriptor is not registry-ready, or null when it is.
     */
    private String validateDescriptor(CompatTreeDescriptor descriptor)
    {
        List<String> missing = new ArrayList<>();
        this.requireIdentifier(descriptor.assets().primitiveLogBlockId(), "primitive_log", missing);
        this.requireIdentifier(descriptor.assets().primitiveLeavesBlockId(), "primitive_leaves", missing);
        // Configured-feature descriptors must also carry worldgen mappings and a profile that both
        // cancels the original features and installs biome populators; either gap is listed under
        // the same "missing" reason.
        if (descriptor.detectionMode() == DetectionMode.CONFIGURED_FEATURE_CONTENT)
        {
            if (descriptor.worldGenMappings().isEmpty())
            {
                missing.add("authoritative configured-feature worldgen mapping");
            }
            if (!descriptor.worldGenProfile().cancelOriginalFeatures()
                || !descriptor.worldGenProfile().installBiomePopulators())
            {
                missing.add("mandatory worldgen cancellation/replacement profile");
            }
        }

        if (!missing.isEmpty())
            return "missing primitive ids: " + String.join(", ", missing);
        // Reached only when log and leaves ids are non-null, so the later checks can dereference
        // them.
        if (this.hasAirTreeComponent(descriptor))
            return "air cannot be used as a primitive tree component";
        // Name-based screening applies only to structurally detected trees; other detection modes
        // skip it.
        if (descriptor.detectionMode() == DetectionMode.STRUCTURAL_REGISTRY
            && isSuspiciousPrimitiveLog(descriptor.assets().primitiveLogBlockId()))
            return "suspicious primitive log: " + descriptor.assets().primitiveLogBlockId();

        List<String> unregistered = new ArrayList<>();
        this.requireRegisteredBlock(descriptor.assets().primitiveLogBlockId(), "primitive_log", unregistered);
        this.requireRegisteredBlock(descriptor.assets().primitiveLeavesBlockId(), "primitive_leaves", unregistered);
        if (!unregistered.isEmpty())
            return "unregistered primitive blocks: " + String.join(", ", unregistered);

        // Optional blocks only produce a debug message here; the descriptor is still accepted and
        // is not modified by this method.
        this.warnUnregisteredOptional(descriptor.assets().compatTreeId(), descriptor.assets().primitiveStrippedLogBlockId(), "primitive_stripped_log");
        this.warnUnregisteredOptional(descriptor.assets().compatTreeId(), descriptor.assets().primitiveSaplingBlockId(), "primitive_sapling");
        return null;
    }

    /**
     * True if any of seven ids (planks, log, stripped log, leaves, worldgen branch, sapling block
     * and sapling item) is the air id; one match rejects the whole descriptor.
     */
    private boolean hasAirTreeComponent(CompatTreeDescriptor descriptor)
    {
        return isAir(descriptor.assets().primitivePlanksBlockId())
            || isAir(descriptor.assets().primitiveLogBlockId())
            || isAir(descriptor.assets().primitiveStrippedLogBlockId())
            || isAir(descriptor.assets().primitiveLeavesBlockId())
            || isAir(descriptor.assets().worldGenBranchBlockId())
            || isAir(descriptor.assets().primitiveSaplingBlockId())
            || isAir(descriptor.assets().primitiveSaplingItemId());
    }

    /**
     * Null-safe, so optional ids that are absent never count as air; only a non-null id matching
     * both the minecraft and air strings returns true.
     */
    private static boolean isAir(ResourceLocation id)
    {
        return id != null
            && id.m_135827_().equals("minecraft")
            && id.m_135815_().equals("air");
    }

    /**
     * Substring test on the lower-cased id path that flags building-block style names. For
     * example, a path such as oak_post contains _post and is rejected, and any stairs, slab or
     * fence variant is rejected the same way.
     */
    private static boolean isSuspiciousPrimitiveLog(ResourceLocation id)
    {
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        return path.contains("_boards")
            || path.contains("_planks")
            || path.contains("_bundle")
            || path.contains("_beam")
            || path.contains("_post")
            || path.contains("_pillar")
            || path.contains("_slab")
            || path.contains("_stairs")
            || path.contains("_fence")
            || path.contains("_door")
            || path.contains("_trapdoor");
    }

    /**
     * Checks for null only; whether the id is registered is handled separately by
     * requireRegisteredBlock.
     */
    private void requireIdentifier(ResourceLocation blockId, String fieldName, List<String> missing)
    {
        if (blockId == null)
        {
            missing.add(fieldName);
        }
    }

    /**
     * Records the failure as "field=id", e.g. "primitive_leaves=<id>", and those entries are
     * joined with commas into the rejection reason.
     */
    private void requireRegisteredBlock(ResourceLocation blockId, String fieldName, List<String> unregistered)
    {
        if (!ForgeRegistries.BLOCKS.containsKey(blockId))
        {
            unregistered.add(fieldName + "=" + blockId);
        }
    }

    /**
     * A null optional id is silently allowed; only a non-null id with no registered block is
     * reported.
     */
    private void warnUnregisteredOptional(ResourceLocation compatTreeId, ResourceLocation blockId, String fieldName)
    {
        if (blockId != null && !ForgeRegistries.BLOCKS.containsKey(blockId))
        {
            this.logDebug("Dropping optional {} {} for {} because no such block is registered.", fieldName, blockId, compatTreeId);
        }
    }

    /**
     * The candidate count always logs at info; per-candidate detail goes through logDebug.
     */
    private void logDetectedCandidates(List<DetectedTreeCandidate> candidates)
    {
        this.logger.info("Detected {} potential compat tree candidate(s).", candidates.size());
        for (DetectedTreeCandidate candidate : candidates)
        {
            this.logDebug(
                "Detected candidate {} via {}: log={}, strippedLog={}, leaves={}, worldGenBranch={}, sapling={}",
                candidate.treeId(),
                candidate.detectionMode(),
                candidate.primitiveLogBlockId(),
                candidate.primitiveStrippedLogBlockId(),
                candidate.primitiveLeavesBlockId(),
                candidate.worldGenBranchBlockId(),
                candidate.primitiveSaplingBlockId());
        }
    }

    private void logAcceptedDescriptor(CompatTreeDescriptor descriptor)
    {
        this.logger.info(
            "Accepted compat descriptor {} from source tree {} using {}.",
            descriptor.assets().compatTreeId(),
            descriptor.sourceTreeId(),
            descriptor.detectionMode());
    }

    private void logPreparedTrees(List<PreparedDynamicTree> prepared)
    {
        for (PreparedDynamicTree tree : prepared)
        {
            this.logDebug("Prepared DT registration {} with resources: {}", tree.descriptor().assets().compatTreeId(), tree.resources().stream().map(GeneratedTreeResource::relativePath).toList());
        }
    }

    /**
     * Logs the soils discovered this session, before registration, at the level chosen by
     * logDebug.
     */
    private void logPreparedSoils(List<SoilCompatDescriptor> soils)
    {
        for (SoilCompatDescriptor soil : soils)
        {
            this.logDebug(
                "Prepared generic DT soil support: primitiveSoil={}, soilProperties={}, rootyBlock={}, acceptableSoils={}",
                soil.primitiveSoilBlockId(),
                soil.soilPropertiesId(),
                soil.blockRegistryName(),
                soil.acceptableSoils());
        }
    }

    private void logSkippedEntries()
    {
        for (String skippedEntry : this.skippedEntries)
        {
            this.logDebug(skippedEntry);
        }
    }

    /**
     * Lists only ids under the dynamictreescompat string for the four Dynamic Trees registries,
     * sorted so consecutive runs can be compared line by line.
     */
    private void logRegisteredNamespaces()
    {
        this.logDebug(
            "Registered DT family ids in {} namespace: {}",
            "dynamictreescompat",
            Family.REGISTRY.getRegistryNames().stream()
                .filter(id -> "dynamictreescompat".equals(id.m_135827_()))
                .sorted()
                .toList());
        this.logDebug(
            "Registered DT species ids in {} namespace: {}",
            "dynamictreescompat",
            Species.REGISTRY.getRegistryNames().stream()
                .filter(id -> "dynamictreescompat".equals(id.m_135827_()))
                .sorted()
                .toList());
        this.logDebug(
            "Registered DT leaves properties ids in {} namespace: {}",
            "dynamictreescompat",
            LeavesProperties.REGISTRY.getRegistryNames().stream()
                .filter(id -> "dynamictreescompat".equals(id.m_135827_()))
                .sorted()
                .toList());
        this.logDebug(
            "Registered DT soil properties ids in {} namespace: {}",
            "dynamictreescompat",
            SoilProperties.REGISTRY.getRegistryNames().stream()
                .filter(id -> "dynamictreescompat".equals(id.m_135827_()))
                .sorted()
                .toList());
    }

    /**
     * Has three outcomes: no sapling id gives an info note, an unregistered sapling gives a
     * warning, and otherwise the sapling's mapped species, replacement flags and seed and sapling
     * links are logged. The replacement flags are evaluated against the block state from the
     * sapling block's m_49966_ call.
     */
    private void logSaplingState(PreparedDynamicTree preparedTree, Species species)
    {
        ResourceLocation saplingId = preparedTree.descriptor().assets().primitiveSaplingBlockId();
        if (saplingId == null)
        {
            this.logger.info(
                "Skipped sapling verification for {}: no primitive sapling block id was provided.",
                preparedTree.descriptor().assets().compatTreeId());
            return;
        }

        Block saplingBlock = this.getBlock(saplingId);
        if (saplingBlock == null)
        {
            this.logger.warn(
                "Sapling verification failed for {}: block {} is not registered.",
                preparedTree.descriptor().assets().compatTreeId(),
                saplingId);
            return;
        }

        BlockState saplingState = saplingBlock.m_49966_();
        // A null mapping means no species is registered as the replacer for this sapling block,
        // and it is logged as null.
        Species saplingMappedSpecies = TreeRegistry.SAPLING_REPLACERS.get(saplingBlock);
        this.logger.info(
            "Verified DT sapling integration for {}: primitiveSapling={}, mappedSpecies={}, replaceWhenPlaced={}, replaceWhenGrown={}, dtSeed={}, dtSapling={}, primitiveSaplingRecipes={}",
            preparedTree.descriptor().assets().compatTreeId(),
            saplingId,
            saplingMappedSpecies == null ? null : saplingMappedSpecies.getRegistryName(),
            TreeRegistry.shouldReplaceSaplingWhenPlaced(saplingState),
            TreeRegistry.shouldReplaceSaplingWhenGrown(saplingState),
            species.getSeed().map(ForgeRegistries.ITEMS::getKey).orElse(null),
            species.getSapling().map(ForgeRegistries.BLOCKS::getKey).orElse(null),
            species.getPrimitiveSaplingRecipes().size());
    }

    /**
     * Fills only empty slots: a family log or stripped log, the leaves' primitive block, and a
     * sapling recipe when the species has none. Existing values are never overwritten, so calling
     * it again for the same tree changes nothing, and the summary log appears only when at least
     * one slot was filled.
     */
    private void applyDeferredPrimitiveBindings(
        PreparedDynamicTree preparedTree,
        Family family,
        Species species,
        LeavesProperties leavesProperties)
    {
        // getBlock returns null for absent or unregistered ids, so optional components simply skip
        // their assignment below.
        Block primitiveLog = this.getBlock(preparedTree.descriptor().assets().primitiveLogBlockId());
        Block primitiveStrippedLog = this.getBlock(preparedTree.descriptor().assets().primitiveStrippedLogBlockId());
        Block primitiveLeaves = this.getBlock(preparedTree.descriptor().assets().primitiveLeavesBlockId());
        Block primitiveSapling = this.getBlock(preparedTree.descriptor().assets().primitiveSaplingBlockId());
        Item primitiveSaplingItem = this.getSaplingItem(preparedTree, primitiveSapling);

        boolean changed = false;

        if (primitiveLog != null && family.getPrimitiveLog().isEmpty())
        {
            family.setPrimitiveLog(primitiveLog);
            changed = true;
        }

        if (primitiveStrippedLog != null && family.getPrimitiveStrippedLog().isEmpty())
        {
            family.setPrimitiveStrippedLog(primitiveStrippedLog);
            changed = true;
        }

        if (primitiveLeaves != null && leavesProperties.getPrimitiveLeavesBlock().isEmpty())
        {
            leavesProperties.setPrimitiveLeaves(primitiveLeaves);
            changed = true;
        }

        // A recipe needs both the sapling block and a resolvable item; if either is missing, no
        // recipe is added.
        if (primitiveSapling != null && primitiveSaplingItem != null && species.getPrimitiveSaplingRecipes().isEmpty())
        {
            species.addPrimitiveSaplingRecipe(new SeedSaplingRecipe(primitiveSapling, primitiveSaplingItem));
            changed = true;
        }

        if (changed)
        {
            this.logger.info(
                "Applied deferred DT primitive bindings for {}: primitiveLog={}, primitiveStrippedLog={}, primitiveLeaves={}, primitiveSapling={}, primitiveSaplingItem={}",
                preparedTree.descriptor().assets().compatTreeId(),
                ForgeRegistries.BLOCKS.getKey(primitiveLog),
                ForgeRegistries.BLOCKS.getKey(primitiveStrippedLog),
                ForgeRegistries.BLOCKS.getKey(primitiveLeaves),
                ForgeRegistries.BLOCKS.getKey(primitiveSapling),
                ForgeRegistries.ITEMS.getKey(primitiveSaplingItem));
        }
    }

    /**
     * Reads the bindings back from the family and leaves objects, so the log shows what is in
     * effect whether or not the deferred step changed anything.
     */
    private void logDeferredPrimitiveState(
        PreparedDynamicTree preparedTree,
        Family family,
        LeavesProperties leavesProperties)
    {
        this.logger.info(
            "Verified DT primitive bindings for {}: primitiveLog={}, primitiveStrippedLog={}, primitiveLeaves={}",
            preparedTree.descriptor().assets().compatTreeId(),
            family.getPrimitiveLog().map(ForgeRegistries.BLOCKS::getKey).orElse(null),
            family.getPrimitiveStrippedLog().map(ForgeRegistries.BLOCKS::getKey).orElse(null),
            leavesProperties.getPrimitiveLeavesBlock().map(ForgeRegistries.BLOCKS::getKey).orElse(null));
    }

    /**
     * Reports each soil attached to this tree's descriptor together with whether its soil
     * properties id is registered; a tree with no soil descriptors logs nothing.
     */
    private void logSoilCompatState(PreparedDynamicTree preparedTree)
    {
        for (SoilCompatDescriptor soilDescriptor : preparedTree.descriptor().soilCompatDescriptors())
        {
            boolean soilPresent = SoilProperties.REGISTRY.has(soilDescriptor.soilPropertiesId());
            this.logger.info(
                "Verified DT soil compat for {}: soilProperties={}, soilPresent={}, primitiveSoil={}, rootyBlock={}, acceptableSoils={}",
                preparedTree.descriptor().assets().compatTreeId(),
                soilDescriptor.soilPropertiesId(),
                soilPresent,
                soilDescriptor.primitiveSoilBlockId(),
                soilDescriptor.blockRegistryName(),
                soilDescriptor.acceptableSoils());
        }
    }

    /**
     * Covers only soils discovered in this session and checks each one's soil properties
     * registration independently of any tree.
     */
    private void logGlobalSoilCompatState()
    {
        for (SoilCompatDescriptor soilDescriptor : this.discoveredSoils)
        {
            boolean soilPresent = SoilProperties.REGISTRY.has(soilDescriptor.soilPropertiesId());
            this.logger.info(
                "Verified generic DT soil compat: soilProperties={}, soilPresent={}, primitiveSoil={}, rootyBlock={}, acceptableSoils={}",
                soilDescriptor.soilPropertiesId(),
                soilPresent,
                soilDescriptor.primitiveSoilBlockId(),
                soilDescriptor.blockRegistryName(),
                soilDescriptor.acceptableSoils());
        }
    }

    /**
     * Texture locations are derived from the primitive block ids by naming convention and are
     * logged without checking that the textures exist. A null stripped log id logs null for both
     * stripped textures.
     */
    private void logClientAssetState(PreparedDynamicTree preparedTree, Family family, LeavesProperties leavesProperties)
    {
        ResourceLocation primitiveLogId = preparedTree.descriptor().assets().primitiveLogBlockId();
        ResourceLocation primitiveStrippedLogId = preparedTree.descriptor().assets().primitiveStrippedLogBlockId();
        ResourceLocation primitiveLeavesId = preparedTree.descriptor().assets().primitiveLeavesBlockId();
        ResourceLocation branchBlockId = family.getBranch().map(ForgeRegistries.BLOCKS::getKey).orElse(null);
        ResourceLocation dynamicLeavesBlockId = leavesProperties.getDynamicLeavesBlock().map(ForgeRegistries.BLOCKS::getKey).orElse(null);

        this.logger.info(
            "Verified DT client assets for {}: family={}, species={}, branchBlock={}, leavesBlock={}, branchTexture={}, branchTopTexture={}, strippedBranchTexture={}, strippedBranchTopTexture={}, leavesTexture={}",
            preparedTree.descriptor().assets().compatTreeId(),
            preparedTree.familyId(),
            preparedTree.speciesId(),
            branchBlockId,
            dynamicLeavesBlockId,
            this.toBlockTexture(primitiveLogId),
            this.toBlockTexture(primitiveLogId, "_top"),
            this.toBlockTexture(primitiveStrippedLogId),
            this.toBlockTexture(primitiveStrippedLogId, "_top"),
            this.toBlockTexture(primitiveLeavesId));
    }

    /**
     * Central null-and-registry guard that lets callers pass optional ids directly and treat null
     * as absent.
     */
    private Block getBlock(ResourceLocation id)
    {
        return id == null || !ForgeRegistries.BLOCKS.containsKey(id) ? null : ForgeRegistries.BLOCKS.getValue(id);
    }

    private Item getSaplingItem(PreparedDynamicTree preparedTree, Block primitiveSapling)
    {
        // Prefer the registered sapling item; otherwise fall back to the sapling block's item unless it is air.
        ResourceLocation itemId = preparedTree.descriptor().assets().primitiveSaplingItemId();
        // An item id that is null or not in the item registry counts as absent, and the lookup
        // moves on to the block fallback.
        Item registeredItem = itemId == null || !ForgeRegistries.ITEMS.containsKey(itemId) ? null : ForgeRegistries.ITEMS.getValue(itemId);
        if (registeredItem != null)
            return registeredItem;

        if (primitiveSapling == null)
            return null;

        Item fallbackItem = primitiveSapling.m_5456_();
        // The fallback is rejected when it is null, or when it equals both the item looked up from
        // the same block and the Items constant it is compared with; any other item is returned.
        return fallbackItem == null || (fallbackItem == Item.m_41439_(primitiveSapling) && fallbackItem == Items.f_41852_)
            ? null
            : fallbackItem;
    }

    private ResourceLocation toBlockTexture(ResourceLocation blockId)
    {
        return this.toBlockTexture(blockId, "");
    }

    /**
     * Keeps the id's first part and builds the second as "block/" plus the original second part
     * plus the suffix. For example, a second part of oak_log with "_top" becomes
     * block/oak_log_top; a null id yields null.
     */
    private ResourceLocation toBlockTexture(ResourceLocation blockId, String suffix)
    {
        return blockId == null ? null : new ResourceLocation(blockId.m_135827_(), "block/" + blockId.m_135815_() + suffix);
    }

    /**
     * In debug mode, messages are promoted to info so they show up without changing logger
     * configuration; otherwise they go to debug.
     */
    private void logDebug(String message, Object... arguments)
    {
        if (this.debugMode)
        {
            this.logger.info(message, arguments);
            return;
        }

        this.logger.debug(message, arguments);
    }

}
