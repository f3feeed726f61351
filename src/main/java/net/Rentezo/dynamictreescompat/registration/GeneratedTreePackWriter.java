/*
 * Builds a generated Dynamic Trees resource pack under a base directory and defers activation of
 * new content to the next launch. On first use, ensurePackScaffold runs activateStagedPack once
 * per instance. That call defers to a preinstalled server_pack if one exists, otherwise moves a
 * marked staging directory into generated_trees, and records the manifest of whatever is active.
 * write merges supplemental and per-tree resources into one path-sorted map and compares it with
 * the active pack. It then either reuses that pack or rebuilds the staging directory and writes a
 * pending manifest. Marker files holding "active" or "migration-empty" tell later launches which
 * directories are complete.
 */
package net.Rentezo.dynamictreescompat.registration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.minecraftforge.fml.loading.FMLPaths;

public final class GeneratedTreePackWriter {
    /**
     * HTML escaping is off so characters such as '<' or '=' stay literal. Pretty printing gives a
     * stable text form that matchesActivePack compares by exact string before falling back to
     * parsed JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final String WORLD_GEN_DEFAULT_SUFFIX = "world_gen/default.json";
    private static final String WORLD_GEN_CANCELLERS_SUFFIX = "world_gen/feature_cancellers.json";
    /**
     * The marker file sits in a pack root. Its trimmed contents decide whether the directory is a
     * finished pack ("active"), a placeholder ("migration-empty") or, for staging only, also
     * "staged-or-active".
     */
    private static final String ACTIVATION_MARKER = ".dynamictreescompat-active";
    private static final String ACTIVE_MARKER_VALUE = "active";
    private static final String MIGRATION_MARKER_VALUE = "migration-empty";
    /**
     * This is the relative path of the stored descriptor list inside a pack, written by write as
     * an object with "format": 1 and a sorted "trees" array.
     */
    public static final String DESCRIPTORS_FILE = ".dynamictreescompat-descriptors.json";
    /**
     * Written to pack.mcmeta through writeIfChanged, so an identical existing file is not
     * rewritten.
     */
    private static final String PACK_MCMETA = """
        {
          "pack": {
            "description": "Dynamic Trees Compat generated runtime resources",
            "pack_format": 15
          }
        }
        """;
    private final org.slf4j.Logger logger;
    private final java.nio.file.Path baseRoot;
    /**
     * Holds the manifest read from the active pack by recordActiveManifest. It stays an empty map
     * until activateStagedPack has run.
     */
    private Map<String, String> activeManifest = Map.of();
    /**
     * Set at the very start of activateStagedPack, before any filesystem work, so activation is
     * attempted at most once per instance even if that attempt throws.
     */
    private boolean activationPrepared;
    /**
     * True when activation found a usable pack: a server pack, a freshly moved staging pack, or a
     * directory already marked "active". ensurePackScaffold uses it to choose between the "active"
     * and "migration-empty" markers.
     */
    private boolean activePackReady;

    public GeneratedTreePackWriter(org.slf4j.Logger logger) {
        // The default base root is the "dynamictreescompat" folder under the game directory.
        this(logger, FMLPaths.GAMEDIR.get().resolve("dynamictreescompat"));
    }

    public GeneratedTreePackWriter(org.slf4j.Logger logger, java.nio.file.Path baseRoot) {
        this.logger = logger;
        // The root is stored absolute and normalized so every path resolved from it is stable for
        // moves, walks and logging.
        this.baseRoot = baseRoot.toAbsolutePath().normalize();
    }

    public Map<String, String> activeManifest() {
        return this.activeManifest;
    }

    /**
     * The pack is authoritative exactly when server_pack/pack.mcmeta exists. In that case write
     * and ensurePackScaffold return the server pack root without writing anything.
     */
    public boolean isAuthoritativePack() {
        return this.hasServerPack();
    }

    public boolean hasActiveDescriptors() {
        // Looks in whichever root activePackRoot picks at call time, so the answer follows the
        // presence of a server pack.
        return Files.isRegularFile(this.activePackRoot().resolve(DESCRIPTORS_FILE));
    }

    /**
     * A missing descriptor file yields an empty list. A wrong or missing "format", or a missing
     * "trees", raises an IOException that the first catch wraps as UncheckedIOException. Malformed
     * JSON and Gson mapping errors are runtime exceptions and become IllegalStateException.
     */
    public List<CompatTreeDescriptor> readActiveDescriptors() {
        var path = this.activePackRoot().resolve(DESCRIPTORS_FILE);
        if (!Files.isRegularFile(path)) return List.of();
        try {
            var stored = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            if (!stored.has("format") || stored.get("format").getAsInt() != 1 || !stored.has("trees")) {
                throw new java.io.IOException("Unsupported or incomplete descriptor metadata in " + path);
            }
            // List.of returns an unmodifiable list and rejects null elements. A null entry, or a
            // JSON null "trees", therefore ends in the IllegalStateException branch.
            return List.of(GSON.fromJson(stored.get("trees"), CompatTreeDescriptor[].class));
        } catch (java.io.IOException failure) {
            throw new java.io.UncheckedIOException("Cannot read active DT descriptors " + path, failure);
        } catch (RuntimeException failure) {
            throw new IllegalStateException("Cannot parse active DT descriptors " + path, failure);
        }
    }

    /**
     * Same as the two-argument form with no supplemental resources.
     */
    public java.nio.file.Path write(List<PreparedDynamicTree> preparedTrees) {
        return this.write(preparedTrees, List.of());
    }

    public java.nio.file.Path write(List<PreparedDynamicTree> preparedTrees,
                                    List<GeneratedTreeResource> supplementalResources) {
        // Scaffolding runs activation first. A pack staged by the previous launch is therefore
        // moved into place before the new output is compared against it.
        this.ensurePackScaffold();
        if (this.hasServerPack()) return this.activePackRoot();
        var packRoot = this.stagingPackRoot();
        try {
            var aggregatedResources = this.aggregateResources(preparedTrees, supplementalResources);
            var stored = new JsonObject();
            stored.addProperty("format", 1);
            // Descriptors are sorted by compat tree id so the stored file is identical for the
            // same trees in any input order. Without this, matchesActivePack would report a change
            // on every launch.
            stored.add("trees", GSON.toJsonTree(preparedTrees.stream()
                .map(PreparedDynamicTree::descriptor)
                .sorted(Comparator.comparing(descriptor -> descriptor.assets().compatTreeId().toString()))
                .toList()));
            // The descriptor file joins the resource map, so it is written, counted and compared
            // like every other resource. It replaces any resource with the same path.
            aggregatedResources.put(DESCRIPTORS_FILE, GeneratedTreeResource.json(DESCRIPTORS_FILE, stored));
            // When nothing changed, any leftover staging directory and pending manifest are
            // removed. isRestartRequiredForPendingPack then reports false.
            if (this.matchesActivePack(aggregatedResources)) {
                if (Files.exists(packRoot)) {
                    // resetDirectory empties the staging directory and recreates it, so the
                    // following delete removes an empty directory.
                    this.resetDirectory(packRoot);
                    Files.deleteIfExists(packRoot);
                }
                Files.deleteIfExists(this.baseRoot.resolve("pending_manifest.json"));
                this.logger.info("Generated Dynamic Trees compat resources are unchanged; reusing the active pack.");
                return this.activePackRoot();
            }
            // The staging directory is wiped completely, including any old marker, so no file from
            // an earlier build survives into this one.
            this.resetDirectory(packRoot);
            this.writePackMetadata(packRoot);
            for (var resourceEntry : aggregatedResources.entrySet()) {
                // Keys are normalized before checking. For example, "a/../../x.json" becomes
                // "../x.json" and is rejected rather than written outside packRoot.
                var relativePath = java.nio.file.Path.of(resourceEntry.getKey()).normalize();
                if (relativePath.isAbsolute() || relativePath.startsWith("..")) {
                    throw new java.io.IOException("Refusing to write invalid tree resource path: " + resourceEntry.getKey());
                }
                var outputPath = packRoot.resolve(relativePath);
                Files.createDirectories(outputPath.getParent());
                if (resourceEntry.getValue().isJson()) {
                    // JSON goes through RegistrationManifest.canonical before printing, the same
                    // transformation matchesActivePack applies to its expected text.
                    Files.writeString(
                        outputPath,
                        GSON.toJson(RegistrationManifest.canonical(resourceEntry.getValue().jsonContents())),
                        StandardCharsets.UTF_8
                    );
                } else {
                    Files.writeString(
                        outputPath,
                        resourceEntry.getValue().textContents(),
                        StandardCharsets.UTF_8
                    );
                }
                this.logger.debug("Wrote DT tree resource {}", outputPath);
            }
            // The marker is written only after every resource is on disk. A write that aborts
            // midway leaves a staging directory that hasStagedMarker rejects.
            this.writeActivationMarker(packRoot, ACTIVE_MARKER_VALUE);
            // The pending manifest is read back from the staging directory, so it describes
            // exactly what the next launch will activate.
            Files.writeString(this.baseRoot.resolve("pending_manifest.json"), GSON.toJson(RegistrationManifest.read(packRoot)));
            return packRoot;
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException("Failed to write generated Dynamic Trees resource pack.", exception);
        }
    }

    /**
     * Reports a match only if the active directory has an "active" marker and a pack.mcmeta,
     * contains exactly the expected number of regular files, and each resource matches on disk.
     */
    private boolean matchesActivePack(Map<String, GeneratedTreeResource> resources) throws java.io.IOException {
        var active = this.activePackRoot();
        if (!Files.isDirectory(active) || !this.hasActiveMarker(active) ||
            !Files.isRegularFile(active.resolve("pack.mcmeta"))) return false;
        try (var files = Files.walk(active)) {
            // The two extra files are pack.mcmeta and the marker. For example, nine resources plus
            // the descriptor file give 10 entries, so 12 files are expected. Any stray file forces
            // a rebuild.
            long expectedFiles = resources.size() + 2L;
            if (files.filter(Files::isRegularFile).count() != expectedFiles) return false;
        }
        for (var entry : resources.entrySet()) {
            var relative = java.nio.file.Path.of(entry.getKey()).normalize();
            // A bad path here just means "no match". write then throws on the same path during its
            // own check.
            if (relative.isAbsolute() || relative.startsWith("..")) return false;
            var existing = active.resolve(relative);
            if (!Files.isRegularFile(existing)) return false;
            var expected = entry.getValue().isJson()
                ? GSON.toJson(RegistrationManifest.canonical(entry.getValue().jsonContents()))
                : entry.getValue().textContents();
            var actual = Files.readString(existing, StandardCharsets.UTF_8);
            // Exact text equality is tried first. JSON resources also count as equal when they
            // parse to equal trees, so whitespace or formatting differences alone do not trigger a
            // rebuild.
            if (!expected.equals(actual) && (!entry.getValue().isJson() ||
                !JsonParser.parseString(expected).equals(JsonParser.parseString(actual)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * After the one-time activation, the active root always exists with pack.mcmeta and a marker.
     * The marker reads "migration-empty" unless activation found a ready pack. That value fails
     * hasActiveMarker, so the next write stages a full pack.
     */
    public java.nio.file.Path ensurePackScaffold() {
        this.activateStagedPack();
        if (this.hasServerPack()) return this.activePackRoot();
        var packRoot = this.activePackRoot();
        try {
            Files.createDirectories(packRoot);
            this.writePackMetadata(packRoot);
            this.writeActivationMarker(packRoot, this.activePackReady ? ACTIVE_MARKER_VALUE : MIGRATION_MARKER_VALUE);
            return packRoot;
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException("Failed to prepare generated Dynamic Trees resource pack root.", exception);
        }
    }

    private java.nio.file.Path packRoot() {
        return this.activePackRoot();
    }

    /**
     * A server pack is recognized solely by a regular server_pack/pack.mcmeta file.
     */
    private boolean hasServerPack() {
        return Files.isRegularFile(this.baseRoot.resolve("server_pack/pack.mcmeta"));
    }

    /**
     * The filesystem is checked on every call, so adding or removing a server pack changes the
     * answer immediately.
     */
    private java.nio.file.Path activePackRoot() {
        return this.baseRoot.resolve(this.hasServerPack() ? "server_pack" : "generated_trees");
    }

    private java.nio.file.Path stagingPackRoot() {
        return this.baseRoot.resolve("generated_trees_pending_restart");
    }

    /**
     * Returns the first free name. For example, if the plain name and "_1" exist, "_2" is
     * returned.
     */
    private java.nio.file.Path legacyBackupPath() {
        var backup = this.baseRoot.resolve("generated_trees_legacy_backup");
        int suffix = 1;
        while (Files.exists(backup)) backup = this.baseRoot.resolve("generated_trees_legacy_backup_" + suffix++);
        return backup;
    }

    /**
     * The root is created first because writeIfChanged does not create parent directories.
     */
    private void writePackMetadata(java.nio.file.Path packRoot) throws java.io.IOException {
        Files.createDirectories(packRoot);
        writeIfChanged(packRoot.resolve("pack.mcmeta"), PACK_MCMETA);
    }

    /**
     * The method is synchronized and guarded by activationPrepared, so concurrent callers cannot
     * both move directories. Branches are tried in order: server pack, staged pack, already active
     * pack, unmarked legacy directory, then nothing usable.
     */
    private synchronized void activateStagedPack() {
        if (this.activationPrepared) return;
        this.activationPrepared = true;
        var active = this.activePackRoot();
        var staged = this.stagingPackRoot();
        try {
            if (this.hasServerPack()) {
                this.activePackReady = true;
                this.recordActiveManifest(active);
                this.logger.info("Using preinstalled authoritative server pack {}. Local discovery cannot replace it.", active);
                return;
            }
            // A staging directory marked "active" or "staged-or-active" replaces the active pack
            // wholesale. The old active directory is emptied and deleted, then the staged one is
            // moved into its place.
            if (Files.isDirectory(staged) && hasStagedMarker(staged)) {
                resetDirectory(active);
                Files.deleteIfExists(active);
                Files.move(staged, active);
                // The marker is rewritten as "active" because a staged directory may carry
                // "staged-or-active", which hasActiveMarker would reject on later comparisons.
                writeActivationMarker(active, ACTIVE_MARKER_VALUE);
                this.activePackReady = true;
                this.recordActiveManifest(active);
                // The pending manifest now describes the active pack, so it is discarded.
                Files.deleteIfExists(this.baseRoot.resolve("pending_manifest.json"));
                this.logger.info("Activated staged Dynamic Trees compat pack {} for this launch.", active.toAbsolutePath());
            } else if (Files.isDirectory(active) && this.hasActiveMarker(active)) {
                this.activePackReady = true;
                this.recordActiveManifest(active);
            } else if (Files.isDirectory(active) &&
                !Files.isRegularFile(active.resolve(ACTIVATION_MARKER))) {
                java.nio.file.Path backup = this.legacyBackupPath();
                Files.move(active, backup);
                this.logger.warn("Preserved legacy live generated DT pack as {}; a replacement will be rebuilt and activated next restart.",
                    backup.toAbsolutePath());
                this.activePackReady = false;
                this.recordActiveManifest(active);
            } else {
                this.activePackReady = false;
                this.recordActiveManifest(active);
            }
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException("Failed to activate staged Dynamic Trees resource pack.", exception);
        }
    }

    /**
     * Keeps the manifest in memory for activeManifest and mirrors it to active_manifest.json under
     * the base root. The log line includes its size and SHA-256 digest.
     */
    private void recordActiveManifest(java.nio.file.Path active) throws java.io.IOException {
        this.activeManifest = RegistrationManifest.read(active);
        Files.createDirectories(this.baseRoot);
        Files.writeString(this.baseRoot.resolve("active_manifest.json"), GSON.toJson(this.activeManifest));
        this.logger.info(
            "Active DT registration manifest: {} definitions, sha256={}, path={}",
            this.activeManifest.size(),
            RegistrationManifest.digest(this.activeManifest),
            active
        );
    }

    /**
     * Static form for callers without an instance, using the same default base root as the
     * one-argument constructor.
     */
    public static boolean isRestartRequiredForPendingPack() {
        return isRestartRequiredForPendingPack(FMLPaths.GAMEDIR.get().resolve("dynamictreescompat"));
    }

    /**
     * Always false when a server pack exists, since staging is never activated then. Otherwise the
     * result depends only on the staging marker value, not on the directory's contents.
     */
    public static boolean isRestartRequiredForPendingPack(java.nio.file.Path root) {
        if (Files.isRegularFile(root.resolve("server_pack/pack.mcmeta"))) return false;
        return hasMarker(root.resolve("generated_trees_pending_restart"), ACTIVE_MARKER_VALUE) ||
            hasMarker(root.resolve("generated_trees_pending_restart"), "staged-or-active");
    }

    private boolean hasActiveMarker(java.nio.file.Path packRoot) {
        return hasMarker(packRoot, ACTIVE_MARKER_VALUE);
    }

    private boolean hasStagedMarker(java.nio.file.Path packRoot) {
        return hasMarker(packRoot, ACTIVE_MARKER_VALUE) || hasMarker(packRoot, "staged-or-active");
    }

    /**
     * The marker is compared after trimming, so the newline added by writeActivationMarker still
     * matches. An unreadable marker counts as absent instead of failing.
     */
    private static boolean hasMarker(java.nio.file.Path packRoot, String expectedValue) {
        var marker = packRoot.resolve(ACTIVATION_MARKER);
        try {
            return Files.isRegularFile(marker) &&
                Files.readString(marker, StandardCharsets.UTF_8).trim().equals(expectedValue);
        } catch (java.io.IOException ignored) {
            return false;
        }
    }

    private void writeActivationMarker(java.nio.file.Path packRoot, String value) throws java.io.IOException {
        writeIfChanged(packRoot.resolve(ACTIVATION_MARKER), value + "\n");
    }

    private Map<String, GeneratedTreeResource> aggregateResources(
        List<PreparedDynamicTree> preparedTrees
    ) throws java.io.IOException {
        return this.aggregateResources(preparedTrees, List.of());
    }

    /**
     * The TreeMap keeps paths sorted, giving a deterministic write and comparison order.
     * Supplemental resources go in first, then trees sorted by compat id. Each path collision goes
     * through mergeContents with the earlier resource as existing, which decides who wins language
     * conflicts and the order of biome entries.
     */
    private Map<String, GeneratedTreeResource> aggregateResources(
        List<PreparedDynamicTree> preparedTrees,
        List<GeneratedTreeResource> supplementalResources
    ) throws java.io.IOException {
        var aggregated = new TreeMap<String, GeneratedTreeResource>();
        for (var resource : supplementalResources) {
            var existing = aggregated.get(resource.relativePath());
            if (existing == null) {
                aggregated.put(resource.relativePath(), resource);
                continue;
            }
            aggregated.put(resource.relativePath(), this.mergeContents(existing, resource, resource.relativePath()));
        }
        for (var preparedTree : preparedTrees.stream()
            .sorted(Comparator.comparing(tree -> tree.descriptor().assets().compatTreeId().toString()))
            .toList()) {
            for (var resource : preparedTree.resources()) {
                var existing = aggregated.get(resource.relativePath());
                if (existing == null) {
                    aggregated.put(resource.relativePath(), resource);
                    continue;
                }
                aggregated.put(resource.relativePath(), this.mergeContents(existing, resource, resource.relativePath()));
            }
        }
        return aggregated;
    }

    /**
     * Combines two resources for one path or throws IOException. Mixing JSON and text fails. Text
     * must be identical. World-gen default arrays merge per biome, feature-canceller arrays are
     * deduplicated, and other arrays are concatenated with duplicates kept. English lang objects
     * merge with the first value winning. Equal JSON is kept, and only the leaves-material case
     * below tolerates differing objects.
     */
    private GeneratedTreeResource mergeContents(
        GeneratedTreeResource existing,
        GeneratedTreeResource incoming,
        String relativePath
    ) throws java.io.IOException {
        if (existing.isJson() != incoming.isJson()) {
            throw new java.io.IOException("Conflicting generated Dynamic Trees resource content type for " + relativePath);
        }
        if (existing.isText()) {
            if (existing.textContents().equals(incoming.textContents())) return existing;
            throw new java.io.IOException("Conflicting generated Dynamic Trees text resource contents for " + relativePath);
        }

        var existingJson = existing.jsonContents();
        var incomingJson = incoming.jsonContents();
        if (existingJson.isJsonArray() && incomingJson.isJsonArray()) {
            if (relativePath.endsWith(WORLD_GEN_DEFAULT_SUFFIX)) {
                return GeneratedTreeResource.json(
                    relativePath,
                    this.mergeWorldGenPopulators(existingJson.getAsJsonArray(), incomingJson.getAsJsonArray(), relativePath)
                );
            }
            if (relativePath.endsWith(WORLD_GEN_CANCELLERS_SUFFIX)) {
                return GeneratedTreeResource.json(
                    relativePath,
                    this.mergeFeatureCancellers(existingJson.getAsJsonArray(), incomingJson.getAsJsonArray())
                );
            }
            var merged = existingJson.getAsJsonArray().deepCopy();
            for (var element : incomingJson.getAsJsonArray()) {
                merged.add(element.deepCopy());
            }
            return GeneratedTreeResource.json(relativePath, merged);
        }

        if (relativePath.endsWith("/lang/en_us.json") && existingJson.isJsonObject() && incomingJson.isJsonObject()) {
            return GeneratedTreeResource.json(
                relativePath,
                this.mergeLanguageEntries(existingJson.getAsJsonObject(), incomingJson.getAsJsonObject(), relativePath)
            );
        }

        if (existingJson.equals(incomingJson)) return existing;
        // The whole path must match, for example "ns/leaves_properties/materials/leaves/oak.json".
        // Objects that differ only in "type" collapse when primitive_leaves is set and not null.
        // For example, {"type":"a","primitive_leaves":"x"} and {"type":"b","primitive_leaves":"x"}
        // become {"primitive_leaves":"x"}.
        if (relativePath.matches("[^/]+/leaves_properties/materials/leaves/.+\\.json") &&
            existingJson.isJsonObject() && incomingJson.isJsonObject()) {
            var existingLeaves = existingJson.getAsJsonObject().deepCopy();
            var incomingLeaves = incomingJson.getAsJsonObject().deepCopy();
            existingLeaves.remove("type");
            incomingLeaves.remove("type");
            if (existingLeaves.has("primitive_leaves") && !existingLeaves.get("primitive_leaves").isJsonNull() &&
                existingLeaves.equals(incomingLeaves)) {
                this.logger.warn(
                    "Conflicting generated leaves types in {}; using default leaves for shared material {}",
                    relativePath,
                    existingLeaves.get("primitive_leaves")
                );
                return GeneratedTreeResource.json(relativePath, existingLeaves);
            }
        }
        throw new java.io.IOException("Conflicting generated Dynamic Trees resource contents for " + relativePath);
    }

    /**
     * Works on a copy, adds only keys not already present, and logs differing values while keeping
     * the existing one.
     */
    private JsonObject mergeLanguageEntries(JsonObject existing, JsonObject incoming, String relativePath) {
        var merged = existing.deepCopy();
        for (var entry : incoming.entrySet()) {
            var present = merged.get(entry.getKey());
            if (present != null) {
                if (!present.equals(entry.getValue())) {
                    this.logger.warn(
                        "Conflicting generated language entry {} in {}; keeping {} and ignoring {}",
                        entry.getKey(),
                        relativePath,
                        present,
                        entry.getValue()
                    );
                }
                continue;
            }
            merged.add(entry.getKey(), entry.getValue().deepCopy());
        }
        return merged;
    }

    /**
     * Groups entries by selected biome name in first-seen order and emits one rebuilt entry per
     * biome. Entries the collector skips do not appear in the result.
     */
    private JsonElement mergeWorldGenPopulators(JsonArray existing, JsonArray incoming, String relativePath) {
        var byBiome = new LinkedHashMap<String, PopulatorAccumulator>();
        this.collectPopulatorEntries(existing, byBiome);
        this.collectPopulatorEntries(incoming, byBiome);

        var merged = new JsonArray();
        for (var accumulator : byBiome.values()) {
            merged.add(accumulator.toJson());
            this.logger.info(
                "Merged DT worldgen selector {} for biome {} with speciesWeights={}, density={}, chance={}, forestness={}",
                relativePath,
                accumulator.biomeId(),
                accumulator.speciesWeights(),
                accumulator.totalDensity(),
                accumulator.chance(),
                accumulator.forestness()
            );
        }
        return merged;
    }

    private void collectPopulatorEntries(
        JsonArray entries,
        Map<String, PopulatorAccumulator> byBiome
    ) {
        for (var entryElement : entries) {
            if (!entryElement.isJsonObject()) continue;
            var entry = entryElement.getAsJsonObject();
            var biomeId = this.getSelectedBiome(entry);
            var apply = entry.has("apply") && entry.get("apply").isJsonObject()
                ? entry.getAsJsonObject("apply")
                : null;
            // Entries without a select.name, an object "apply" or an apply.species are skipped
            // here and therefore dropped from the merged output.
            if (biomeId == null || apply == null || !apply.has("species")) continue;
            double density = this.readDensity(apply.get("density"));
            // The constructor seeds chance and forestness from the first entry for a biome. absorb
            // then keeps the maximum, so reading the same values twice changes nothing. Density
            // starts at zero and is added only by absorb.
            var accumulator = byBiome.computeIfAbsent(
                biomeId,
                ignored -> new PopulatorAccumulator(
                    biomeId,
                    apply.has("chance") ? apply.get("chance").getAsDouble() : 1.0D,
                    apply.has("forestness") ? apply.get("forestness").getAsFloat() : null
                )
            );
            accumulator.absorb(
                apply.get("species"),
                density,
                apply.has("chance") ? apply.get("chance").getAsDouble() : 1.0D,
                apply.has("forestness") ? apply.get("forestness").getAsFloat() : null
            );
        }
    }

    /**
     * Deduplicates on the biome plus the serialized cancellers object. Identical pairs collapse to
     * the first full entry, while different cancellers for the same biome are all kept.
     */
    private JsonElement mergeFeatureCancellers(JsonArray existing, JsonArray incoming) {
        var uniqueEntries = new LinkedHashMap<String, JsonObject>();
        this.collectFeatureCancellerEntries(existing, uniqueEntries);
        this.collectFeatureCancellerEntries(incoming, uniqueEntries);

        var merged = new JsonArray();
        uniqueEntries.values().forEach(merged::add);
        return merged;
    }

    private void collectFeatureCancellerEntries(
        JsonArray entries,
        Map<String, JsonObject> uniqueEntries
    ) {
        for (var entryElement : entries) {
            if (!entryElement.isJsonObject()) continue;
            var entry = entryElement.getAsJsonObject();
            var biomeId = this.getSelectedBiome(entry);
            var cancellers = entry.has("cancellers") && entry.get("cancellers").isJsonObject()
                ? entry.getAsJsonObject("cancellers")
                : null;
            // Entries lacking select.name, an object "cancellers" or cancellers.type are dropped
            // from the merged array.
            if (biomeId == null || cancellers == null || !cancellers.has("type")) continue;
            var key = biomeId + "|" + GSON.toJson(cancellers);
            uniqueEntries.putIfAbsent(key, entry.deepCopy());
        }
    }

    /**
     * Returns null unless "select" is an object whose "name" is a primitive. A numeric name comes
     * back as its string form.
     */
    private String getSelectedBiome(JsonObject entry) {
        if (!entry.has("select") || !entry.get("select").isJsonObject()) return null;
        var select = entry.getAsJsonObject("select");
        return select.has("name") && select.get("name").isJsonPrimitive()
            ? select.get("name").getAsString()
            : null;
    }

    /**
     * A missing or null density counts as 1.0, a number is taken as is, an array is the recursive
     * sum, and an object uses its "static" value. For example, [0.5, {"static": 0.25}] gives 0.75.
     * Any other shape counts as 1.0.
     */
    private double readDensity(JsonElement densityElement) {
        if (densityElement == null || densityElement.isJsonNull()) return 1.0D;
        if (densityElement.isJsonPrimitive()) return densityElement.getAsDouble();
        if (densityElement.isJsonArray()) {
            double total = 0.0D;
            for (var element : densityElement.getAsJsonArray()) {
                total += this.readDensity(element);
            }
            return total;
        }
        if (densityElement.isJsonObject()) {
            var densityObject = densityElement.getAsJsonObject();
            if (densityObject.has("static")) return this.readDensity(densityObject.get("static"));
        }
        return 1.0D;
    }

    /**
     * Converts density to a weight in hundredths, never below 1. For example, 0.35 becomes 35, and
     * 0 or 0.004 becomes 1 through the 0.01 floor.
     */
    private int deriveSpeciesWeight(double density) {
        return Math.max(1, (int) Math.round(Math.max(0.01D, density) * 100.0D));
    }

    /**
     * Holds one biome's merged state: the summed density, the largest chance, the largest non-null
     * forestness, and species weights summed by id in first-seen order.
     */
    private final class PopulatorAccumulator {
        private final String biomeId;
        private final LinkedHashMap<String, Integer> speciesWeights = new LinkedHashMap<>();
        private double totalDensity;
        private double chance;
        private Float forestness;

        private PopulatorAccumulator(String biomeId, double chance, Float forestness) {
            this.biomeId = biomeId;
            this.chance = chance;
            this.forestness = forestness;
        }

        /**
         * A plain string or a "static" species gets a weight derived from this entry's density.
         * "random" weights are taken as given and ignore density, though the density is still
         * added to the total. For example, oak at 0.5 plus birch at 0.25 gives weights 50 and 25
         * and a total density of 0.75.
         */
        private void absorb(JsonElement speciesElement, double density, double chance, Float forestness) {
            this.totalDensity += density;
            this.chance = Math.max(this.chance, chance);
            if (forestness != null) {
                this.forestness = this.forestness == null ? forestness : Math.max(this.forestness, forestness);
            }

            if (speciesElement.isJsonPrimitive()) {
                this.addSpecies(speciesElement.getAsString(), deriveSpeciesWeight(density));
                return;
            }
            if (!speciesElement.isJsonObject()) return;
            var speciesObject = speciesElement.getAsJsonObject();
            if (speciesObject.has("random") && speciesObject.get("random").isJsonObject()) {
                for (var randomEntry : speciesObject.getAsJsonObject("random").entrySet()) {
                    if (randomEntry.getValue().isJsonPrimitive() && randomEntry.getValue().getAsJsonPrimitive().isNumber()) {
                        this.addSpecies(randomEntry.getKey(), randomEntry.getValue().getAsInt());
                    }
                }
                return;
            }
            if (speciesObject.has("static")) {
                this.addSpecies(speciesObject.get("static").getAsString(), deriveSpeciesWeight(density));
            }
        }

        /**
         * Weights below 1 are raised to 1, and repeated ids add up. For example, oak 50 then oak
         * 30 gives 80.
         */
        private void addSpecies(String speciesId, int weight) {
            this.speciesWeights.merge(speciesId, Math.max(1, weight), Integer::sum);
        }

        private JsonObject toJson() {
            var entry = new JsonObject();
            var select = new JsonObject();
            select.addProperty("name", this.biomeId);
            entry.add("select", select);

            var apply = new JsonObject();
            apply.add("species", this.toSpeciesElement());
            // The output density is the rounded sum of all absorbed densities, and chance is
            // always written, even when it stayed at the 1.0 default.
            apply.addProperty("density", round(this.totalDensity));
            apply.addProperty("chance", this.chance);
            if (this.forestness != null) {
                apply.addProperty("forestness", this.forestness);
            }
            entry.add("apply", apply);
            return entry;
        }

        private JsonElement toSpeciesElement() {
            // A single species collapses to a plain string and its weight is dropped. With no
            // species recorded, the result is {"random": {}}.
            if (this.speciesWeights.size() == 1) {
                return new com.google.gson.JsonPrimitive(this.speciesWeights.keySet().iterator().next());
            }

            var selector = new JsonObject();
            var random = new JsonObject();
            for (var entry : this.speciesWeights.entrySet()) {
                random.addProperty(entry.getKey(), entry.getValue());
            }
            selector.add("random", random);
            return selector;
        }

        /**
         * Rounds to two decimals. For example, 0.3333 becomes 0.33.
         */
        private double round(double density) {
            return Math.round(density * 100.0D) / 100.0D;
        }

        private String biomeId() {
            return this.biomeId;
        }

        private Map<String, Integer> speciesWeights() {
            return this.speciesWeights;
        }

        private double totalDensity() {
            return this.totalDensity;
        }

        private double chance() {
            return this.chance;
        }

        private Float forestness() {
            return this.forestness;
        }
    }

    /**
     * The whole file is compared, and a write happens only on a difference, so unchanged files
     * keep their timestamps. Parent directories must already exist.
     */
    private static void writeIfChanged(java.nio.file.Path path, String contents) throws java.io.IOException {
        if (!Files.isRegularFile(path) ||
            !Files.readString(path, StandardCharsets.UTF_8).equals(contents)) {
            Files.writeString(path, contents, StandardCharsets.UTF_8);
        }
    }

    /**
     * The walk is sorted in reverse so deeper paths come before their parents, letting each
     * directory be empty when deleted. The unchecked wrapper is unwrapped to rethrow the original
     * IOException. The directory is then recreated empty, even if it did not exist before.
     */
    private void resetDirectory(java.nio.file.Path directory) throws java.io.IOException {
        if (Files.exists(directory)) {
            try (var walk = Files.walk(directory)) {
                walk.sorted(Comparator.reverseOrder()).forEach(child -> {
                    try {
                        Files.deleteIfExists(child);
                    } catch (java.io.IOException exception) {
                        throw new java.io.UncheckedIOException(exception);
                    }
                });
            } catch (java.io.UncheckedIOException exception) {
                throw exception.getCause();
            }
        }
        Files.createDirectories(directory);
    }
}
