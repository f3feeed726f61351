/*
 * Guesses which blocks of each loaded mod form a tree (log, stripped log, leaves, planks,
 * sapling), using the mod's own block registrations, blockstate and model JSON, and block tag
 * files. For every mod, scanMod builds a BlockProfile per block of that namespace, holding name
 * and texture tokens plus role flags, and gathers tag members by role. buildCandidates then pairs
 * each non-stripped log with the best-scoring leaves, planks and sapling by token affinity,
 * derives a tree name and scores the result. Candidates with the same tree id keep the higher
 * score, and the output is sorted by tree id string. Nothing is cached between calls: each detect
 * rereads the registry and the files.
 */
package net.Rentezo.dynamictreescompat.detection;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public final class TagModelTreeDetector implements WoodTypeDetector {
    private static final Gson GSON = new Gson();
    /**
     * Suffix lists are shared by the role flags in createProfiles, the suffix stripping in
     * normalizeBaseName and hasKnownSuffix.
     */
    private static final List<String> LOG_SUFFIXES = List.of("_log", "_wood", "_stem", "_stalk", "_trunk", "_hyphae", "_bark");
    private static final List<String> LEAVES_SUFFIXES = List.of("_leaves", "_leaf", "_needles", "_fronds");
    private static final List<String> SAPLING_SUFFIXES = List.of("_sapling", "_seedling", "_propagule");
    private static final List<String> PLANKS_SUFFIXES = List.of("_planks", "_plank");

    /**
     * tokens() drops these words so that role and model vocabulary never counts as shared
     * identity; for example "oak_log" and "oak_leaves" both reduce to the single token "oak".
     */
    private static final Set<String> TOKEN_STOPWORDS = Set.of(
            "block", "blocks", "model", "models", "texture", "textures", "item", "items",
            "log", "wood", "stem", "stalk", "trunk", "hyphae", "bark", "stripped",
            "leaves", "leaf", "needles", "fronds", "sapling", "seedling", "propagule",
            "planks", "plank", "branch", "branches", "side", "end", "top", "bottom",
            "cross", "crossed", "cube", "column", "inventory", "layer0", "layer1"
    );

    @Override
    public Collection<DetectedTreeCandidate> detect(DetectionContext context) {
        // Keyed by tree id in insertion order; the map only chooses the winner per id, because the
        // final order comes from the sort below.
        Map<ResourceLocation, CandidateMatch> matches = new LinkedHashMap<>();

        // Listed namespaces are skipped, and so are mods with no file info, mods whose scan throws
        // IOException and mods with no registered blocks; any of these skips only that mod.
        for (String modId : context.loadedMods()) {
            if (isIgnoredNamespace(modId)) {
                continue;
            }

            ModFileInfo modFileInfo = LoadingModList.get().getModFileById(modId);
            if (modFileInfo == null) {
                continue;
            }

            final ModScan scan;
            try {
                scan = scanMod(modId, modFileInfo);
            } catch (IOException exception) {
                continue;
            }
            if (scan.profiles().isEmpty()) {
                continue;
            }

            for (CandidateMatch match : buildCandidates(scan).values()) {
                CandidateMatch existing = matches.get(match.candidate().treeId());
                // Only a strictly higher score replaces an entry, so on a tie the match found
                // first is kept.
                if (existing == null || match.score() > existing.score()) {
                    matches.put(match.candidate().treeId(), match);
                }
            }
        }

        // Sorting by the tree id string makes the result independent of the order in which mods
        // were visited.
        return matches.values().stream()
                .map(CandidateMatch::candidate)
                .sorted(Comparator.comparing(candidate -> candidate.treeId().toString()))
                .toList();
    }

    /**
     * Profiles come first, so a namespace with no registered blocks returns an empty scan without
     * reading any asset or data file.
     */
    private ModScan scanMod(String modId, ModFileInfo modFileInfo) throws IOException {
        Map<ResourceLocation, BlockProfile> profiles = createProfiles(modId);
        if (profiles.isEmpty()) {
            return new ModScan(modId, Map.of(), Set.of(), Set.of(), Set.of(), Set.of());
        }

        Map<ResourceLocation, JsonObject> blockstates = loadNamespaceJsonDirectory(
                modFileInfo.getFile().findResource("assets", modId, "blockstates"),
                modId
        );
        Map<ResourceLocation, JsonObject> models = loadNamespaceJsonDirectory(
                modFileInfo.getFile().findResource("assets", modId, "models"),
                modId
        );
        // Runs before candidates are built because affinity reads the signature tokens that this
        // step adds.
        enrichProfilesFromAssets(profiles, blockstates, models);

        // The whole data root is loaded, so tags from other namespaces packed in this mod file
        // (for example a shared logs tag) count too; collectTaggedBlocks keeps only members in
        // this mod's namespace.
        Path dataRoot = modFileInfo.getFile().findResource("data");
        Map<ResourceLocation, TagFile> blockTags = loadBlockTags(dataRoot);
        Set<ResourceLocation> taggedLogs = collectTaggedBlocks(blockTags, this::isLogTag, modId);
        Set<ResourceLocation> taggedLeaves = collectTaggedBlocks(blockTags, this::isLeavesTag, modId);
        Set<ResourceLocation> taggedSaplings = collectTaggedBlocks(blockTags, this::isSaplingTag, modId);
        Set<ResourceLocation> taggedPlanks = collectTaggedBlocks(blockTags, this::isPlanksTag, modId);

        // The map and sets are copies, but the BlockProfile objects inside them are the same
        // mutable instances.
        return new ModScan(modId, Collections.unmodifiableMap(new LinkedHashMap<>(profiles)), Set.copyOf(taggedLogs), Set.copyOf(taggedLeaves), Set.copyOf(taggedSaplings), Set.copyOf(taggedPlanks));
    }

    private Map<ResourceLocation, BlockProfile> createProfiles(String modId) {
        Map<ResourceLocation, BlockProfile> profiles = new LinkedHashMap<>();
        // Keys of f_256975_ are sorted and then filtered to ids whose m_135827_ equals modId;
        // blocks that m_7745_ does not return are skipped.
        for (ResourceLocation blockId : BuiltInRegistries.f_256975_.m_6566_().stream().sorted().toList()) {
            if (!modId.equals(blockId.m_135827_())) {
                continue;
            }

            Block block = BuiltInRegistries.f_256975_.m_7745_(blockId);
            if (block == null) {
                continue;
            }

            BlockProfile profile = new BlockProfile(blockId);
            // Path tokens stay limited to the block name, while signature tokens start from them
            // and later gain model and texture tokens; affinity weights the first set 4 and the
            // second 3.
            profile.pathTokens().addAll(tokens(blockId.m_135815_()));
            profile.signatureTokens().addAll(profile.pathTokens());

            // The four role flags are set independently, so one block can carry more than one of
            // them.
            if (hasKnownSuffix(blockId.m_135815_(), LOG_SUFFIXES)) {
                profile.logLike(true);
            }
            // Blocks with a "distance" property behave like leaves even without extending LeavesBlock
            if (block instanceof LeavesBlock
                    || block.m_49966_().m_61147_().stream().anyMatch(property -> "distance".equals(property.m_61708_()))
                    || hasKnownSuffix(blockId.m_135815_(), LEAVES_SUFFIXES)) {
                profile.leavesLike(true);
            }

            // A sapling is also recognised by its Java class name, lowercased, which catches
            // blocks whose id has no sapling suffix.
            String className = block.getClass().getSimpleName().toLowerCase(Locale.ROOT);
            if (className.contains("sapling") || className.contains("propagule") || hasKnownSuffix(blockId.m_135815_(), SAPLING_SUFFIXES)) {
                profile.saplingLike(true);
            }

            // The "wood/planks/" check catches nested paths such as "wood/planks/oak" that end
            // with no planks suffix.
            if (hasKnownSuffix(blockId.m_135815_(), PLANKS_SUFFIXES) || blockId.m_135815_().contains("wood/planks/")) {
                profile.planksLike(true);
            }

            profiles.put(blockId, profile);
        }
        return profiles;
    }

    private void enrichProfilesFromAssets(Map<ResourceLocation, BlockProfile> profiles, Map<ResourceLocation, JsonObject> blockstates, Map<ResourceLocation, JsonObject> models) {
        // The cache is keyed by model id, so a model shared by many blocks has its texture tokens,
        // including those of its parents, collected once.
        Map<ResourceLocation, Set<String>> textureTokenCache = new HashMap<>();
        for (Map.Entry<ResourceLocation, BlockProfile> entry : profiles.entrySet()) {
            JsonObject blockstateJson = blockstates.get(entry.getKey());
            // A block with no blockstate file keeps only its path tokens as its signature.
            if (blockstateJson == null) {
                continue;
            }

            Set<ResourceLocation> modelIds = new LinkedHashSet<>();
            collectModelIds(blockstateJson, modelIds);
            for (ResourceLocation modelId : modelIds) {
                entry.getValue().signatureTokens().addAll(tokens(modelId.m_135815_()));
                entry.getValue().signatureTokens().addAll(textureTokenCache.computeIfAbsent(modelId, ignored -> collectTextureTokens(modelId, models, new HashSet<>())));
            }
        }
    }

    private Map<ResourceLocation, CandidateMatch> buildCandidates(ModScan scan) {
        Map<ResourceLocation, CandidateMatch> matches = new LinkedHashMap<>();

        // Each role set is the union of tag members and blocks flagged by name or class; both
        // kinds go into a TreeSet, so logs are visited in id order.
        Set<ResourceLocation> logs = collectComponentIds(scan, BlockProfile::logLike, scan.taggedLogs());
        Set<ResourceLocation> leaves = collectComponentIds(scan, BlockProfile::leavesLike, scan.taggedLeaves());
        Set<ResourceLocation> saplings = collectComponentIds(scan, BlockProfile::saplingLike, scan.taggedSaplings());
        Set<ResourceLocation> planks = collectComponentIds(scan, BlockProfile::planksLike, scan.taggedPlanks());

        for (ResourceLocation logId : logs) {
            // Stripped logs never start a tree; they are only attached to their unstripped log by
            // resolveStrippedLog.
            if (logId.m_135815_().startsWith("stripped_")) {
                continue;
            }

            BlockProfile logProfile = scan.profiles().get(logId);
            if (logProfile == null) {
                continue;
            }

            // Leaves are required and need an affinity of at least 4, for example one shared path
            // token; with no such leaves the log gives no candidate.
            BlockMatch leavesMatch = findBestMatch(logProfile, leaves, scan.profiles(), 4);
            if (leavesMatch.blockId() == null) {
                continue;
            }

            // Planks and sapling are optional with threshold 2; a miss yields a null id and
            // Integer.MIN_VALUE, which the Math.max below turns into 0.
            BlockMatch planksMatch = findBestMatch(logProfile, planks, scan.profiles(), 2);
            BlockMatch saplingMatch = findBestMatch(logProfile, saplings, scan.profiles(), 2);

            ResourceLocation strippedLogId = resolveStrippedLog(logId, logs);
            String baseName = deriveBaseName(logId, leavesMatch.blockId(), saplingMatch.blockId(), planksMatch.blockId());
            // A blank base name would give an empty tree path, so that log is dropped.
            if (baseName.isBlank()) {
                continue;
            }

            ResourceLocation treeId = new ResourceLocation(scan.modId(), baseName);
            DetectedTreeCandidate candidate = DetectedTreeCandidate.builder(DetectionMode.TAG_MODEL_RESOURCE, scan.modId(), treeId)
                    .primitivePlanksBlockId(planksMatch.blockId())
                    .primitiveLogBlockId(logId)
                    .primitiveStrippedLogBlockId(strippedLogId)
                    .primitiveLeavesBlockId(leavesMatch.blockId())
                    .primitiveSaplingBlockId(saplingMatch.blockId())
                    .primitiveSaplingItemId(blockItemId(saplingMatch.blockId()))
                    .build();

            // Total is leaves affinity plus non-negative planks and sapling affinity plus
            // completeness, which here ranges from 8 (log and leaves only) to 14.
            int score = leavesMatch.score()
                    + Math.max(0, planksMatch.score())
                    + Math.max(0, saplingMatch.score())
                    + completenessScore(candidate);
            CandidateMatch match = new CandidateMatch(candidate, score);

            // Different logs can share a base name, for example "oak_log" and "oak_wood" both give
            // "oak"; the higher score wins and a tie keeps the earlier log in id order.
            CandidateMatch existing = matches.get(treeId);
            if (existing == null || match.score() > existing.score()) {
                matches.put(treeId, match);
            }
        }

        return matches;
    }

    private Set<ResourceLocation> collectComponentIds(ModScan scan, Predicate<BlockProfile> fallbackPredicate, Set<ResourceLocation> taggedIds) {
        // Ids from tags may lack a profile; callers skip those when they look the profile up.
        Set<ResourceLocation> collected = new TreeSet<>(taggedIds);
        for (BlockProfile profile : scan.profiles().values()) {
            if (fallbackPredicate.test(profile)) {
                collected.add(profile.blockId());
            }
        }
        return collected;
    }

    /**
     * Returns the candidate with the highest affinity to source, or BlockMatch.none() when the
     * best score is below threshold or no candidate is usable.
     */
    private BlockMatch findBestMatch(BlockProfile source, Collection<ResourceLocation> candidates, Map<ResourceLocation, BlockProfile> profiles, int threshold) {
        ResourceLocation bestId = null;
        int bestScore = Integer.MIN_VALUE;

        // Candidates are sorted and only a strictly greater score replaces the best, so ties go to
        // the smallest id.
        for (ResourceLocation candidateId : candidates.stream().sorted().toList()) {
            // A block that is both log-like and leaves-like cannot be paired with itself.
            if (Objects.equals(candidateId, source.blockId())) {
                continue;
            }

            BlockProfile candidate = profiles.get(candidateId);
            if (candidate == null) {
                continue;
            }

            int score = affinity(source, candidate);
            if (score > bestScore) {
                bestScore = score;
                bestId = candidateId;
            }
        }

        return bestScore >= threshold ? new BlockMatch(bestId, bestScore) : BlockMatch.none();
    }

    /**
     * Worked example for "oak_log" against "oak_leaves" with no extra model tokens: path overlap
     * {oak} gives 4, signature overlap {oak} gives 3, equal base "oak" gives 10 and base-token
     * overlap gives 5, for a total of 22.
     */
    private int affinity(BlockProfile source, BlockProfile candidate) {
        int score = 0;
        score += overlap(source.pathTokens(), candidate.pathTokens()) * 4;
        score += overlap(source.signatureTokens(), candidate.signatureTokens()) * 3;

        String sourceBase = normalizeBaseName(source.blockId().m_135815_());
        String candidateBase = normalizeBaseName(candidate.blockId().m_135815_());
        if (!sourceBase.isBlank() && sourceBase.equals(candidateBase)) {
            score += 10;
        }

        Set<String> sourceBaseTokens = tokens(sourceBase);
        Set<String> candidateBaseTokens = tokens(candidateBase);
        score += overlap(sourceBaseTokens, candidateBaseTokens) * 5;
        return score;
    }

    /**
     * Counts the tokens of left that also appear in right; because both are sets, swapping the
     * arguments gives the same count.
     */
    private int overlap(Set<String> left, Set<String> right) {
        int score = 0;
        for (String token : left) {
            if (right.contains(token)) {
                score++;
            }
        }
        return score;
    }

    /**
     * Chooses among the normalized names of the given components, and returns an empty string if
     * every one is blank or all ids are null.
     */
    private String deriveBaseName(@Nullable ResourceLocation logId, @Nullable ResourceLocation leavesId, @Nullable ResourceLocation saplingId, @Nullable ResourceLocation planksId) {
        // The order is planks, sapling, leaves, log; because only a strictly higher score replaces
        // the best, a tie goes to the earliest of these.
        List<ResourceLocation> preferred = new ArrayList<>(4);
        if (planksId != null) {
            preferred.add(planksId);
        }
        if (saplingId != null) {
            preferred.add(saplingId);
        }
        if (leavesId != null) {
            preferred.add(leavesId);
        }
        if (logId != null) {
            preferred.add(logId);
        }

        String bestBase = "";
        int bestScore = Integer.MIN_VALUE;

        for (ResourceLocation candidate : preferred) {
            String base = normalizeBaseName(candidate.m_135815_());
            if (base.isBlank()) {
                continue;
            }

            // Score is 4 for each component whose lowercased path contains the base, plus 2 per
            // base token, plus a bonus of 6 for planks, 4 for sapling or 2 for leaves. With
            // oak_planks, oak_sapling, oak_leaves and oak_log, planks scores 16+2+6=24 and sapling
            // 22, so "oak" comes from planks.
            int score = 0;
            for (ResourceLocation component : preferred) {
                if (component.m_135815_().toLowerCase(Locale.ROOT).contains(base)) {
                    score += 4;
                }
            }
            score += tokens(base).size() * 2;
            if (candidate.equals(planksId)) {
                score += 6;
            } else if (candidate.equals(saplingId)) {
                score += 4;
            } else if (candidate.equals(leavesId)) {
                score += 2;
            }

            if (score > bestScore) {
                bestScore = score;
                bestBase = base;
            }
        }

        return bestBase;
    }

    /**
     * Lowercases the path, turns slashes into underscores, drops a "stripped_" prefix and then
     * strips at most one suffix from each list in turn; for example "stripped_oak_log" becomes
     * "oak_log" and then "oak".
     */
    private String normalizeBaseName(String rawPath) {
        String path = rawPath.toLowerCase(Locale.ROOT).replace('/', '_');
        if (path.startsWith("stripped_")) {
            path = path.substring("stripped_".length());
        }
        // The order matters because each step sees the result of the previous one: "x_log_planks"
        // loses "_planks", then "_log", ending as "x".
        path = stripSuffix(path, PLANKS_SUFFIXES);
        path = stripSuffix(path, SAPLING_SUFFIXES);
        path = stripSuffix(path, LEAVES_SUFFIXES);
        path = stripSuffix(path, LOG_SUFFIXES);
        return path;
    }

    /**
     * Removes the first suffix in list order that the path ends with; the length check stops a
     * path equal to the suffix, such as "_log", from becoming empty.
     */
    private String stripSuffix(String path, List<String> suffixes) {
        for (String suffix : suffixes) {
            if (path.endsWith(suffix) && path.length() > suffix.length()) {
                return path.substring(0, path.length() - suffix.length());
            }
        }
        return path;
    }

    @Nullable
    private ResourceLocation resolveStrippedLog(ResourceLocation logId, Set<ResourceLocation> knownLogs) {
        // The stripped id is the same namespace with "stripped_" in front of the log path; it is
        // accepted if it is a known log or m_7804_ on f_256975_ accepts it.
        ResourceLocation strippedId = new ResourceLocation(logId.m_135827_(), "stripped_" + logId.m_135815_());
        if (knownLogs.contains(strippedId) || BuiltInRegistries.f_256975_.m_7804_(strippedId)) {
            return strippedId;
        }
        return null;
    }

    /**
     * Weights favour the roles a tree needs most: log and leaves 4 each, planks 3, sapling 2,
     * stripped log 1.
     */
    private int completenessScore(DetectedTreeCandidate candidate) {
        int score = 0;
        if (candidate.primitiveLogBlockId() != null) {
            score += 4;
        }
        if (candidate.primitiveLeavesBlockId() != null) {
            score += 4;
        }
        if (candidate.primitivePlanksBlockId() != null) {
            score += 3;
        }
        if (candidate.primitiveSaplingBlockId() != null) {
            score += 2;
        }
        if (candidate.primitiveStrippedLogBlockId() != null) {
            score += 1;
        }
        return score;
    }

    /**
     * Maps every readable JSON file under root to namespace:relative-path-without-.json, for
     * example root/block/oak_log.json becomes namespace:block/oak_log; a null or missing root
     * gives an empty map.
     */
    private Map<ResourceLocation, JsonObject> loadNamespaceJsonDirectory(@Nullable Path root, String namespace) throws IOException {
        if (root == null || !Files.exists(root)) {
            return Map.of();
        }

        Map<ResourceLocation, JsonObject> loaded = new LinkedHashMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorting the walk gives a fixed insertion order; files that fail to parse are skipped
            // because readJson returns null.
            walk.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".json"))
                    .sorted()
                    .forEach(path -> {
                        ResourceLocation id = toNamespaceId(root, path, namespace);
                        if (id == null) {
                            return;
                        }
                        JsonObject json = readJson(path);
                        if (json != null) {
                            loaded.put(id, json);
                        }
                    });
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
    }

    /**
     * Loads every block tag file found under any namespace in the data root, keyed by tag id, and
     * gives an empty map when the root is null or missing.
     */
    private Map<ResourceLocation, TagFile> loadBlockTags(@Nullable Path dataRoot) throws IOException {
        if (dataRoot == null || !Files.exists(dataRoot)) {
            return Map.of();
        }

        Map<ResourceLocation, TagFile> tags = new LinkedHashMap<>();
        try (Stream<Path> walk = Files.walk(dataRoot)) {
            walk.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".json"))
                    .forEach(path -> {
                        TagLocation tagLocation = toBlockTagId(dataRoot, path);
                        if (tagLocation == null) {
                            return;
                        }

                        JsonObject json = readJson(path);
                        if (json == null) {
                            return;
                        }

                        // Only primitive entries are kept as value strings; object entries in the
                        // values array are ignored.
                        List<String> values = new ArrayList<>();
                        if (json.has("values") && json.get("values").isJsonArray()) {
                            for (JsonElement value : json.getAsJsonArray("values")) {
                                if (value.isJsonPrimitive()) {
                                    values.add(value.getAsString());
                                }
                            }
                        }

                        tags.put(tagLocation.id(), new TagFile(
                                json.has("replace") && json.get("replace").getAsBoolean(),
                                List.copyOf(values)
                        ));
                    });
        }

        return Collections.unmodifiableMap(new LinkedHashMap<>(tags));
    }

    /**
     * Tags are chosen by path alone, in any namespace, and their members, nested tags included,
     * are kept only if they belong to sourceNamespace and m_7804_ on f_256975_ accepts them.
     */
    private Set<ResourceLocation> collectTaggedBlocks(Map<ResourceLocation, TagFile> tags, Predicate<ResourceLocation> filter, String sourceNamespace) {
        Set<ResourceLocation> collected = new LinkedHashSet<>();
        for (ResourceLocation tagId : tags.keySet()) {
            if (!filter.test(tagId)) {
                continue;
            }

            for (ResourceLocation blockId : resolveTagMembers(tagId, tags, new HashSet<>())) {
                if (sourceNamespace.equals(blockId.m_135827_()) && BuiltInRegistries.f_256975_.m_7804_(blockId)) {
                    collected.add(blockId);
                }
            }
        }
        return collected;
    }

    /**
     * A "#" entry names another tag and is expanded recursively; a nested tag that was not loaded
     * from this mod file resolves to nothing.
     */
    private Set<ResourceLocation> resolveTagMembers(ResourceLocation tagId, Map<ResourceLocation, TagFile> tags, Set<ResourceLocation> visiting) {
        TagFile tagFile = tags.get(tagId);
        // visiting holds the tags on the current recursion path, so a cycle such as a -> #b -> #a
        // returns empty at the second a rather than looping.
        if (tagFile == null || !visiting.add(tagId)) {
            return Set.of();
        }

        Set<ResourceLocation> resolved = new LinkedHashSet<>();
        for (String value : tagFile.values()) {
            if (value.startsWith("#")) {
                ResourceLocation nestedTag = ResourceLocation.m_135820_(value.substring(1));
                if (nestedTag != null) {
                    resolved.addAll(resolveTagMembers(nestedTag, tags, visiting));
                }
                continue;
            }

            ResourceLocation blockId = ResourceLocation.m_135820_(value);
            if (blockId != null) {
                resolved.add(blockId);
            }
        }

        // Removing the tag after expansion lets it be expanded again through a different branch,
        // such as two tags that both include it.
        visiting.remove(tagId);
        return Set.copyOf(resolved);
    }

    /**
     * Walks the whole blockstate JSON and collects every "model" string at any depth, so both
     * variant and multipart files are covered, in first-seen order.
     */
    private void collectModelIds(JsonElement element, Set<ResourceLocation> modelIds) {
        if (element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("model") && object.get("model").isJsonPrimitive()) {
                ResourceLocation modelId = ResourceLocation.m_135820_(object.get("model").getAsString());
                if (modelId != null) {
                    modelIds.add(modelId);
                }
            }

            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                collectModelIds(entry.getValue(), modelIds);
            }
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectModelIds(child, modelIds);
            }
        }
    }

    /**
     * Gathers tokens from the texture paths of a model and of its parent chain; visiting stops a
     * parent cycle from recursing forever.
     */
    private Set<String> collectTextureTokens(ResourceLocation modelId, Map<ResourceLocation, JsonObject> models, Set<ResourceLocation> visiting) {
        if (!visiting.add(modelId)) {
            return Set.of();
        }

        JsonObject modelJson = models.get(modelId);
        if (modelJson == null) {
            return Set.of();
        }

        Set<String> tokens = new LinkedHashSet<>();
        if (modelJson.has("textures") && modelJson.get("textures").isJsonObject()) {
            JsonObject textures = modelJson.getAsJsonObject("textures");
            for (Map.Entry<String, JsonElement> entry : textures.entrySet()) {
                if (!entry.getValue().isJsonPrimitive()) {
                    continue;
                }
                String raw = entry.getValue().getAsString();
                // Values starting with "#" refer to another texture variable of the model, not to
                // a texture path, so they give no tokens.
                if (raw.startsWith("#")) {
                    continue;
                }
                ResourceLocation textureId = ResourceLocation.m_135820_(raw);
                if (textureId != null) {
                    tokens.addAll(tokens(textureId.m_135815_()));
                }
            }
        }

        // Only follow parents from the same namespace, since only this mod's models are loaded
        if (modelJson.has("parent") && modelJson.get("parent").isJsonPrimitive()) {
            ResourceLocation parentId = ResourceLocation.m_135820_(modelJson.get("parent").getAsString());
            if (parentId != null && Objects.equals(parentId.m_135827_(), modelId.m_135827_())) {
                tokens.addAll(collectTextureTokens(parentId, models, visiting));
            }
        }

        visiting.remove(modelId);
        return Set.copyOf(tokens);
    }

    /**
     * Lowercases the string, treats ':', '-' and '.' as separators as well as '/' and '_', and
     * drops blanks and stopwords; "mymod:block/Oak-Tree.log" yields {"mymod", "oak", "tree"}.
     */
    private Set<String> tokens(String raw) {
        Set<String> tokens = new LinkedHashSet<>();
        for (String token : raw.toLowerCase(Locale.ROOT).replace(':', '/').replace('-', '_').replace('.', '_').split("[/_]")) {
            if (!token.isBlank() && !TOKEN_STOPWORDS.contains(token)) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * Case-insensitive suffix test; unlike stripSuffix it also matches when the path is exactly
     * the suffix.
     */
    private boolean hasKnownSuffix(String path, List<String> suffixes) {
        String normalized = path.toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (normalized.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the three log tag names either at the top level or as the last segment of a nested
     * path, in any namespace.
     */
    private boolean isLogTag(ResourceLocation tagId) {
        String path = tagId.m_135815_().toLowerCase(Locale.ROOT);
        return path.equals("logs")
                || path.endsWith("/logs")
                || path.equals("logs_that_burn")
                || path.endsWith("/logs_that_burn")
                || path.equals("logs_that_do_not_burn")
                || path.endsWith("/logs_that_do_not_burn");
    }

    private boolean isLeavesTag(ResourceLocation tagId) {
        String path = tagId.m_135815_().toLowerCase(Locale.ROOT);
        return path.equals("leaves") || path.endsWith("/leaves");
    }

    private boolean isSaplingTag(ResourceLocation tagId) {
        String path = tagId.m_135815_().toLowerCase(Locale.ROOT);
        return path.equals("saplings") || path.endsWith("/saplings");
    }

    private boolean isPlanksTag(ResourceLocation tagId) {
        String path = tagId.m_135815_().toLowerCase(Locale.ROOT);
        return path.equals("planks") || path.endsWith("/planks");
    }

    @Nullable
    private ResourceLocation toNamespaceId(Path root, Path path, String namespace) {
        // Backslashes are converted so that relative paths look the same whatever the file system
        // separator; the last 5 characters removed are ".json".
        String relative = root.relativize(path).toString().replace('\\', '/');
        if (!relative.endsWith(".json")) {
            return null;
        }
        return ResourceLocation.m_214293_(namespace, relative.substring(0, relative.length() - 5));
    }

    // Expects a path of the form <namespace>/tags/blocks/<path>.json relative to the data root
    @Nullable
    private TagLocation toBlockTagId(Path dataRoot, Path file) {
        // For example "mymod/tags/blocks/sub/logs.json" becomes mymod:sub/logs; a path directly
        // under the root, or under "tags/block/", is rejected.
        String relative = dataRoot.relativize(file).toString().replace('\\', '/');
        int marker = relative.indexOf('/');
        // marker must be above 0 so that the namespace segment is not empty.
        if (marker <= 0 || !relative.startsWith("/tags/blocks/", marker) || !relative.endsWith(".json")) {
            return null;
        }

        String namespace = relative.substring(0, marker);
        String path = relative.substring(marker + "/tags/blocks/".length(), relative.length() - 5);
        if (namespace.isBlank() || path.isBlank()) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_214293_(namespace, path);
        return id == null ? null : new TagLocation(id);
    }

    @Nullable
    private JsonObject readJson(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private ResourceLocation blockItemId(@Nullable ResourceLocation blockId) {
        if (blockId == null) {
            return null;
        }
        Block block = BuiltInRegistries.f_256975_.m_7745_(blockId);
        if (block == null) {
            return null;
        }

        Item item = block.m_5456_();
        if (!(item instanceof BlockItem)) {
            return null;
        }
        return BuiltInRegistries.f_257033_.m_7981_(item);
    }

    /**
     * These namespaces are never scanned, including this compat mod's own.
     */
    private static boolean isIgnoredNamespace(String namespace) {
        return namespace.equals("minecraft")
                || namespace.equals("dynamictrees")
                || namespace.equals("moonlight")
                || namespace.equals("forge")
                || namespace.equals("dynamictreescompat");
    }

    private record TagLocation(ResourceLocation id) {
    }

    /**
     * Holds the replace flag and the primitive entries of a block tag file, in file order.
     */
    private record TagFile(boolean replace, List<String> values) {
    }

    /**
     * Mutable per-block state: the token sets and flags are filled in createProfiles and
     * enrichProfilesFromAssets, and the later stages only read them.
     */
    private static final class BlockProfile {
        private final ResourceLocation blockId;
        private final Set<String> pathTokens = new LinkedHashSet<>();
        private final Set<String> signatureTokens = new LinkedHashSet<>();
        private boolean logLike;
        private boolean leavesLike;
        private boolean saplingLike;
        private boolean planksLike;

        private BlockProfile(ResourceLocation blockId) {
            this.blockId = blockId;
        }

        private ResourceLocation blockId() {
            return blockId;
        }

        private Set<String> pathTokens() {
            return pathTokens;
        }

        private Set<String> signatureTokens() {
            return signatureTokens;
        }

        private boolean logLike() {
            return logLike;
        }

        private void logLike(boolean logLike) {
            this.logLike = logLike;
        }

        private boolean leavesLike() {
            return leavesLike;
        }

        private void leavesLike(boolean leavesLike) {
            this.leavesLike = leavesLike;
        }

        private boolean saplingLike() {
            return saplingLike;
        }

        private void saplingLike(boolean saplingLike) {
            this.saplingLike = saplingLike;
        }

        private boolean planksLike() {
            return planksLike;
        }

        private void planksLike(boolean planksLike) {
            this.planksLike = planksLike;
        }
    }

    /**
     * One mod's profiles and its tag members for each role, all limited to that mod's namespace.
     */
    private record ModScan(String modId, Map<ResourceLocation, BlockProfile> profiles, Set<ResourceLocation> taggedLogs, Set<ResourceLocation> taggedLeaves, Set<ResourceLocation> taggedSaplings, Set<ResourceLocation> taggedPlanks) {
    }

    /**
     * Pairs a built candidate with the score used to choose among candidates that share a tree id.
     */
    private record CandidateMatch(DetectedTreeCandidate candidate, int score) {
    }

    private record BlockMatch(@Nullable ResourceLocation blockId, int score) {
        /**
         * A null id with Integer.MIN_VALUE marks "no match"; buildCandidates checks the id for
         * leaves and clamps the score to 0 for planks and sapling.
         */
        private static BlockMatch none() {
            return new BlockMatch(null, Integer.MIN_VALUE);
        }
    }
}
