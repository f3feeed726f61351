/*
 * Checks, after startup, whether worldgen put Dynamic Trees blocks where a mapped original tree
 * feature used to generate. For each mapping, `probe` lists which placed features in the biome
 * still reference the watched blocks. It then locates the biome, picks the chunk with the most
 * columns of that biome, and generates and scans chunks around it, widening the scan once if
 * nothing turns up. It also rescans positions that the generation tracker recorded as successful.
 * All evidence is merged into one log verdict per biome. The methods share only the logger and the
 * immutable target and result records, and they must run on the server thread that owns the level.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.tree.family.Family;
import com.ferreusveritas.dynamictrees.tree.species.Species;
import com.ferreusveritas.dynamictrees.worldgen.BiomeDatabase;
import com.ferreusveritas.dynamictrees.worldgen.BiomeDatabases;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class WorldGenDebugProbe {
    /**
     * Horizontal block radius for each biome search, readable from a system property and
     * defaulting to 24000.
     */
    private static final int BIOME_SEARCH_RADIUS = Integer.getInteger("dynamictreescompat.worldgenProbeSearchRadius", 24000);
    /**
     * Chunk radii tried in order: 2 gives a 5x5 chunk square (80x80 columns), and 4 gives 9x9
     * (144x144) if the first scan found nothing.
     */
    private static final List<Integer> CHUNK_SCAN_RADII = List.of(2, 4);

    /**
     * Receives every verdict, the feature inventory and per-scan statistics; no other output is
     * produced.
     */
    private final Logger logger;

    public WorldGenDebugProbe(Logger logger) {
        this.logger = logger;
    }

    /**
     * Runs the whole check for one prepared tree and reports results only through log lines, never
     * by throwing or returning. Each mapping becomes one target, and a missing biome or empty scan
     * skips just that target, not the rest.
     */
    public void probe(PreparedDynamicTree preparedTree, MinecraftServer server, List<WorldGenMapping> worldGenMappings) {
        // No mappings means nothing to verify, so no level or registry access is done.
        if (worldGenMappings.isEmpty()) {
            return;
        }

        ServerLevel level = server.m_129783_();
        if (level == null) {
            logger.warn("Skipped DT worldgen probe for {}: overworld is not available.", preparedTree.descriptor().assets().compatTreeId());
            return;
        }

        Family family = Family.REGISTRY.get(preparedTree.familyId());
        LeavesProperties leavesProperties = LeavesProperties.REGISTRY.get(preparedTree.leavesPropertiesId());
        // The sentinel objects stand for unregistered ids; comparing by identity catches a family
        // or leaves properties that has not been registered yet.
        if (family == Family.NULL_FAMILY || leavesProperties == LeavesProperties.NULL) {
            logger.warn("Skipped DT worldgen probe for {}: family={} leavesProperties={} are not ready.",
                    preparedTree.descriptor().assets().compatTreeId(), preparedTree.familyId(), preparedTree.leavesPropertiesId());
            return;
        }

        Block dynamicBranch = family.getBranch().orElse(null);
        Block dynamicLeaves = leavesProperties.getDynamicLeavesBlock().orElse(null);
        // One resolved block is enough, because the scans test branch and leaves separately and
        // skip whichever is null.
        if (dynamicBranch == null && dynamicLeaves == null) {
            logger.warn("Skipped DT worldgen probe for {}: neither DT branch nor dynamic leaves blocks were resolved.",
                    preparedTree.descriptor().assets().compatTreeId());
            return;
        }

        // Targets are built once with the resolved blocks, so every scan below compares against
        // the same block instances.
        for (WorldGenProbeTarget target : createTargets(preparedTree, worldGenMappings, dynamicBranch, dynamicLeaves)) {
            logger.info("DT worldgen probe starting for {}: biome={}, originalFeature={}, replacementSpecies={}, cancellationNamespaces={}, watchedOriginalBlocks={}",
                    preparedTree.descriptor().assets().compatTreeId(),
                    target.biomeId(),
                    target.originalPlacedFeatureId(),
                    preparedTree.speciesId(),
                    target.cancellationNamespaces(),
                    target.watchedOriginalBlockIds());

            // The inventory is taken before any chunk generation. Its summary is only used later
            // to tell an ambiguous result from a plain failure.
            RuntimeFeatureSummary runtimeFeatureSummary = inspectRuntimePlacedFeatureInventory(level, target);

            // A null result means no probe origin found the biome within the search radius, and
            // this target is skipped with a warning.
            Pair<BlockPos, Holder<Biome>> locatedBiome = findProbeBiome(level, target.biomeId());
            if (locatedBiome == null) {
                logger.warn("DT worldgen probe skipped for {}: biome {} was not found within {} blocks of any probe origin.",
                        preparedTree.descriptor().assets().compatTreeId(), target.biomeId(), BIOME_SEARCH_RADIUS);
                continue;
            }

            // Starting from the chunk that holds the located position, this picks the chunk with
            // the most target-biome columns within 2 chunks, so the scan centres on the biome
            // rather than its edge.
            ChunkPos centerChunk = findDensestTargetChunk(level, new ChunkPos(locatedBiome.getFirst()), target.biomeId(), 2);
            logger.info("DT worldgen probe selected chunk {} as the densest nearby sample for biome {}.", centerChunk, target.biomeId());
            // Holds the last scan done. After the loop it is null only if the radius list is
            // empty.
            ProbeScanResult finalScan = null;
            // Widen the scan only while no evidence of either kind has been found.
            for (int chunkRadius : CHUNK_SCAN_RADII) {
                forceChunkGeneration(level, centerChunk, chunkRadius);
                ProbeScanResult scan = scanArea(level, centerChunk, chunkRadius, target);
                finalScan = scan;
                logger.info("DT worldgen probe scan for {} in biome {} around chunk {} radius {}: dtBranchBlocks={}, dtDynamicLeaves={}, originalBlocks={}, targetBiomeColumns={}, sampledSpecies={}",
                        preparedTree.descriptor().assets().compatTreeId(), target.biomeId(), centerChunk, chunkRadius,
                        scan.dynamicBranchBlocks(), scan.dynamicLeavesBlocks(), scan.originalBlockCounts(),
                        scan.targetBiomeColumns(), scan.sampledSpecies());
                // Either kind of evidence stops the widening, so a radius-2 hit never pays for the
                // 81-chunk radius-4 pass.
                if (scan.hasDynamicTreeBlocks() || scan.hasOriginalBlocks()) {
                    break;
                }
            }

            if (finalScan == null) {
                logger.warn("DT worldgen probe produced no scan for {} in biome {}.",
                        preparedTree.descriptor().assets().compatTreeId(), target.biomeId());
                continue;
            }

            // Anchor evidence comes from positions the tracker recorded as successful, which may
            // lie outside the scanned square; null means no records.
            AnchorScanResult anchorScan = scanSuccessfulGenerationAnchors(level, preparedTree.speciesId(), target);
            // Evidence from the area scan and the anchor scan is combined with OR, so a positive
            // result in either scan counts.
            boolean hasDynamicTreeEvidence = finalScan.hasDynamicTreeBlocks()
                    || (anchorScan != null && anchorScan.scan().hasDynamicTreeBlocks());
            boolean hasOriginalBlockEvidence = finalScan.hasOriginalBlocks()
                    || (anchorScan != null && anchorScan.scan().hasOriginalBlocks());

            if (anchorScan != null) {
                logger.info("DT worldgen probe anchor scan for {} in biome {}: anchors={}, dtBranchBlocks={}, dtDynamicLeaves={}, originalBlocks={}",
                        preparedTree.descriptor().assets().compatTreeId(), target.biomeId(), anchorScan.anchors(),
                        anchorScan.scan().dynamicBranchBlocks(), anchorScan.scan().dynamicLeavesBlocks(),
                        anchorScan.scan().originalBlockCounts());
            }

            // Five outcomes are checked in order: only DT blocks (confirmed), both kinds (mixed),
            // only original blocks while the original feature is gone but other watched features
            // exist (ambiguous), only original blocks (failed), or neither (inconclusive).
            if (hasDynamicTreeEvidence && !hasOriginalBlockEvidence) {
                logger.info("DT worldgen replacement confirmed for {} in biome {}: generated chunks contain DT blocks and no watched original tree blocks.",
                        preparedTree.descriptor().assets().compatTreeId(), target.biomeId());
            } else if (hasDynamicTreeEvidence) {
                // The counts reported prefer the anchor scan when it found original blocks,
                // because those sit next to a recorded DT generation.
                logger.warn("DT worldgen probe found mixed generation for {} in biome {}: DT blocks were present but watched original tree blocks also remained {}.",
                        preparedTree.descriptor().assets().compatTreeId(), target.biomeId(),
                        anchorScan != null && anchorScan.scan().hasOriginalBlocks()
                                ? anchorScan.scan().originalBlockCounts()
                                : finalScan.originalBlockCounts());
            } else if (hasOriginalBlockEvidence && !runtimeFeatureSummary.originalFeaturePresent() && runtimeFeatureSummary.watchedPathCount() > 0) {
                // Other placed features that use the same trunk or foliage blocks could have
                // placed these blocks, so they are listed instead of declaring a failure.
                logger.warn("DT worldgen probe was ambiguous for {} in biome {}: watched original blocks remained, but the original placed feature was absent and overlapping watched features remained active {}.",
                        preparedTree.descriptor().assets().compatTreeId(), target.biomeId(),
                        runtimeFeatureSummary.overlappingPlacedFeatures());
            } else if (hasOriginalBlockEvidence) {
                // Reached when original blocks remain and either the original feature is still
                // present or no overlapping watched features exist.
                logger.warn("DT worldgen replacement failed for {} in biome {}: watched original tree blocks remained and no DT branch/dynamic leaves blocks were found.",
                        preparedTree.descriptor().assets().compatTreeId(), target.biomeId());
            } else {
                logger.warn("DT worldgen probe was inconclusive for {} in biome {}: no DT branch/dynamic leaves blocks and no watched original tree blocks were found in the scanned chunks.",
                        preparedTree.descriptor().assets().compatTreeId(), target.biomeId());
            }
        }
    }

    /**
     * Produces one target per mapping in mapping order and returns an unmodifiable list.
     */
    private List<WorldGenProbeTarget> createTargets(PreparedDynamicTree preparedTree, List<WorldGenMapping> worldGenMappings, @Nullable Block dynamicBranch, @Nullable Block dynamicLeaves) {
        List<WorldGenProbeTarget> targets = new ArrayList<>();
        worldGenMappings.forEach(mapping -> {
            // A fresh insertion-ordered set per mapping removes duplicate ids while keeping the
            // descriptor's blocks ahead of the mapping-specific extras.
            Set<ResourceLocation> originalBlockIds = new LinkedHashSet<>();
            addBlockId(originalBlockIds, preparedTree.descriptor().assets().primitiveLogBlockId());
            addBlockId(originalBlockIds, preparedTree.descriptor().assets().primitiveLeavesBlockId());
            addBlockId(originalBlockIds, preparedTree.descriptor().assets().worldGenBranchBlockId());
            mapping.probeOriginalBlockIds().forEach(blockId -> addBlockId(originalBlockIds, blockId));
            // Lists are copied, so later changes to the mapping cannot alter a target during the
            // scans.
            targets.add(new WorldGenProbeTarget(mapping.biomeId(), mapping.originalPlacedFeatureId(), List.copyOf(mapping.cancellationNamespaces()), dynamicBranch, dynamicLeaves, List.copyOf(originalBlockIds)));
        });
        // The list is returned as an unmodifiable copy.
        return List.copyOf(targets);
    }

    /**
     * Walks every placed feature in the biome's generation settings as registered at runtime. It
     * counts the ones whose configured feature uses a watched trunk or foliage block, and notes
     * whether the mapped original placed feature is still present.
     */
    private RuntimeFeatureSummary inspectRuntimePlacedFeatureInventory(ServerLevel level, WorldGenProbeTarget target) {
        // A key is built from the target's biome id and looked up in the level's registry access,
        // so datapack-defined biomes are covered.
        ResourceKey<Biome> biomeKey = ResourceKey.m_135785_(Registries.f_256952_, target.biomeId());
        Holder.Reference<Biome> biomeHolder = level.m_9598_()
                .m_175515_(Registries.f_256952_)
                .m_203636_(biomeKey)
                .orElse(null);
        // An unknown biome yields zero watched paths and an absent original. The caller's
        // ambiguous branch needs a positive count, so it can never fire for an unknown biome.
        if (biomeHolder == null) {
            logger.warn("DT watched-feature inventory could not inspect biome {} because it is not present in the runtime biome registry.", target.biomeId());
            return new RuntimeFeatureSummary(0, false, List.of());
        }

        BiomeGenerationSettings generationSettings = biomeHolder.m_203334_().m_47536_();
        Registry<ConfiguredFeature<?, ?>> configuredFeatureRegistry = level.m_9598_().m_175515_(Registries.f_256911_);
        int watchedPathCount = 0;
        boolean originalFeaturePresent = false;
        List<ResourceLocation> overlappingPlacedFeatures = new ArrayList<>();
        // Reading stops at the shorter of the per-stage feature list and the decoration enum, so
        // indexing `values()` below can never go past the end.
        int knownStageCount = Math.min(generationSettings.m_47818_().size(), GenerationStep.Decoration.values().length);
        for (int stageIndex = 0; stageIndex < knownStageCount; stageIndex++) {
            HolderSet<PlacedFeature> placedFeatures = generationSettings.m_47818_().get(stageIndex);
            GenerationStep.Decoration stage = GenerationStep.Decoration.values()[stageIndex];
            for (Holder<PlacedFeature> placedFeatureHolder : placedFeatures) {
                PlacedFeature placedFeature = placedFeatureHolder.m_203334_();
                // Placed features with no registry key get a null id. They can still be counted as
                // watched paths, but they are never listed as overlaps.
                ResourceLocation placedFeatureId = placedFeatureHolder.m_203543_().map(ResourceKey::m_135782_).orElse(null);
                // The configured-feature chain is collected through the traversal helper. If
                // resolving a foreign feature fails, the failure is logged at debug level and this
                // placed feature is judged on whatever snapshots come back.
                List<ConfiguredFeatureSnapshot> configuredChain = ForeignFeatureTraversal.collectSafely(
                        () -> placedFeature.m_191781_()
                                .map(configuredFeature -> describeConfiguredFeature(configuredFeature, configuredFeatureRegistry, target)),
                        failure -> logger.debug("Skipping unresolved foreign feature in probe {}: {}", placedFeatureId, failure.toString())
                );

                // A placed feature counts as watched if any configured feature in its chain uses a
                // watched block.
                boolean watchedTreeCandidate = configuredChain.stream().anyMatch(ConfiguredFeatureSnapshot::watchedTreeCandidate);
                boolean originalTarget = Objects.equals(target.originalPlacedFeatureId(), placedFeatureId);
                // Features that neither reference watched blocks nor are the mapped original are
                // not counted or logged, which keeps the inventory log short.
                if (!watchedTreeCandidate && !originalTarget) {
                    continue;
                }

                // The original feature itself adds to the count only when it also uses a watched
                // block, so a count of 1 may be the original alone.
                watchedPathCount += watchedTreeCandidate ? 1 : 0;
                originalFeaturePresent |= originalTarget;
                // Overlaps are watched features other than the original, and they are the ones the
                // ambiguous verdict names.
                if (watchedTreeCandidate && !originalTarget && placedFeatureId != null) {
                    overlappingPlacedFeatures.add(placedFeatureId);
                }

                logger.info("DT runtime feature inventory: biome={}, stage={}, placedFeature={}, originalTarget={}, watchedTreeCandidate={}, configuredChain={}",
                        target.biomeId(), stage, placedFeatureId, originalTarget, watchedTreeCandidate, configuredChain);
            }
        }

        logger.info("DT runtime feature summary: biome={}, watchedPathCount={}, originalFeaturePresent={}, originalFeature={}",
                target.biomeId(), watchedPathCount, originalFeaturePresent, target.originalPlacedFeatureId());
        return new RuntimeFeatureSummary(watchedPathCount, originalFeaturePresent, List.copyOf(overlappingPlacedFeatures));
    }

    /**
     * Builds the snapshot logged in the chain: the registry id if the feature is registered, the
     * Forge feature-type id, and the watched-block flag.
     */
    private ConfiguredFeatureSnapshot describeConfiguredFeature(ConfiguredFeature<?, ?> configuredFeature,
                                                                Registry<ConfiguredFeature<?, ?>> configuredFeatureRegistry,
                                                                WorldGenProbeTarget target) {
        // Inline configured features that are not registered resolve to a null id here rather than
        // failing.
        ResourceLocation configuredFeatureId = configuredFeatureRegistry.m_7854_(configuredFeature).map(ResourceKey::m_135782_).orElse(null);
        ResourceLocation featureId = ForgeRegistries.FEATURES.getKey(configuredFeature.f_65377_());
        boolean watchedTreeCandidate = matchesWatchedTreeBlocks(configuredFeature, target.watchedOriginalBlockIds());
        return new ConfiguredFeatureSnapshot(configuredFeatureId, featureId, watchedTreeCandidate);
    }

    /**
     * Only tree configurations are inspected, and each provider is sampled once at the origin. A
     * provider that can return several blocks is represented by the first block drawn from the
     * seeded random source.
     */
    private boolean matchesWatchedTreeBlocks(ConfiguredFeature<?, ?> configuredFeature, List<ResourceLocation> watchedOriginalBlockIds) {
        // Any other configuration type, including wrappers around trees, returns false below.
        if (configuredFeature.f_65378_() instanceof TreeConfiguration treeConfiguration) {
            // Fixed seed so trunk/foliage providers resolve the same block on every call.
            RandomSource random = RandomSource.m_216335_(0L);
            ResourceLocation trunkBlockId = ForgeRegistries.BLOCKS.getKey(treeConfiguration.f_68185_.m_213972_(random, BlockPos.f_121853_).m_60734_());
            ResourceLocation foliageBlockId = ForgeRegistries.BLOCKS.getKey(treeConfiguration.f_161213_.m_213972_(random, BlockPos.f_121853_).m_60734_());
            // A match on either the trunk or the foliage block makes the feature a candidate. For
            // example, a feature sharing only the watched leaves block still counts.
            return watchedOriginalBlockIds.contains(trunkBlockId) || watchedOriginalBlockIds.contains(foliageBlockId);
        }

        // Configurations that are not tree configurations are never treated as candidates.
        return false;
    }

    /**
     * Adds an id unless it is null or exactly `minecraft:air`.
     */
    private void addBlockId(Set<ResourceLocation> ids, @Nullable ResourceLocation blockId) {
        // Air is skipped because counting it would match most of the scanned volume and every scan
        // would look like original blocks remained.
        if (blockId != null && (!blockId.m_135827_().equals("minecraft") || !blockId.m_135815_().equals("air"))) {
            ids.add(blockId);
        }
    }

    /**
     * Returns the first match from the spawn origin and then the four distant origins, or null if
     * every search fails.
     */
    @Nullable
    private Pair<BlockPos, Holder<Biome>> findProbeBiome(ServerLevel level, ResourceLocation biomeId) {
        // Matches a holder only when its registry key equals the target id; holders without a key
        // never match.
        Predicate<Holder<Biome>> selector = holder -> holder.m_203543_().map(ResourceKey::m_135782_).filter(biomeId::equals).isPresent();
        // Origins are tried in a fixed order, and the first success returns at once, so later
        // origins are searched only after earlier failures.
        for (BlockPos origin : probeOrigins(level)) {
            // Each search uses the configured radius with fixed step arguments 32 and 64. Each
            // call can cost a lot on a new world.
            Pair<BlockPos, Holder<Biome>> match = level.m_215069_(selector, origin, BIOME_SEARCH_RADIUS, 32, 64);
            if (match != null) {
                logger.info("DT worldgen probe located biome {} at {} using search origin {}.",
                        biomeId, match.getFirst(), origin);
                return match;
            }
        }
        // Null tells `probe` to skip this target with a warning naming the search radius.
        return null;
    }

    /**
     * Spawn plus points 20000 blocks east, west, south and north. With the default 24000 radius,
     * neighbouring search areas overlap, which extends coverage to about 44000 blocks from spawn
     * along each axis.
     */
    private List<BlockPos> probeOrigins(ServerLevel level) {
        BlockPos spawn = level.m_220360_();
        return List.of(
                spawn,
                spawn.m_7918_(20000, 0, 0),
                spawn.m_7918_(-20000, 0, 0),
                spawn.m_7918_(0, 0, 20000),
                spawn.m_7918_(0, 0, -20000)
        );
    }

    /**
     * Requests every chunk in the square of side 2r+1 around the centre with the load flag set, so
     * the scans below read generated terrain instead of empty chunks; radius 4 means 81 requests.
     */
    private void forceChunkGeneration(ServerLevel level, ChunkPos centerChunk, int chunkRadius) {
        for (int chunkX = centerChunk.f_45578_ - chunkRadius; chunkX <= centerChunk.f_45578_ + chunkRadius; chunkX++) {
            for (int chunkZ = centerChunk.f_45579_ - chunkRadius; chunkZ <= centerChunk.f_45579_ + chunkRadius; chunkZ++) {
                // The fourth argument set to true asks the chunk source to load or generate the
                // chunk instead of returning only what is already present.
                level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
            }
        }
    }

    /**
     * Counts DT branch, DT leaves and watched original blocks in the chunk square, looking only at
     * columns whose biome at y=64 is the target. It also tallies which species the biome database
     * would choose per column.
     */
    private ProbeScanResult scanArea(ServerLevel level, ChunkPos centerChunk, int chunkRadius, WorldGenProbeTarget target) {
        // Shifting a chunk coordinate left by 4 gives its first block. Maximum bounds use +1 so
        // they are exclusive; centre chunk 10 with radius 2 gives x from 128 up to 208.
        int minX = (centerChunk.f_45578_ - chunkRadius) << 4;
        int maxX = ((centerChunk.f_45578_ + chunkRadius + 1) << 4);
        int minZ = (centerChunk.f_45579_ - chunkRadius) << 4;
        int maxZ = ((centerChunk.f_45579_ + chunkRadius + 1) << 4);
        // The vertical range is clamped to 48..220 (upper bound exclusive) and then to the world's
        // limits, which limits the block reads to the band this scan treats as the surface.
        int minY = Math.max(level.m_141937_(), 48);
        int maxY = Math.min(level.m_151558_(), 220);

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Map<ResourceLocation, Long> originalBlockCounts = new LinkedHashMap<>();
        Map<ResourceLocation, Integer> sampledSpecies = new LinkedHashMap<>();
        long dynamicBranchBlocks = 0L;
        long dynamicLeavesBlocks = 0L;
        int targetBiomeColumns = 0;

        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                // The biome is sampled once per column at y=64, so a column whose biome changes
                // with height is classified by that single height.
                cursor.m_122178_(x, 64, z);
                boolean targetBiomeColumn = level.m_204166_(cursor)
                        .m_203543_()
                        .map(ResourceKey::m_135782_)
                        .filter(target.biomeId()::equals)
                        .isPresent();
                if (!targetBiomeColumn) {
                    continue;
                }

                targetBiomeColumns++;
                // Species sampling happens once per matching column, so the counts in the map are
                // column counts.
                sampleSpecies(level, cursor, target.biomeId(), sampledSpecies);

                // Every block in the clamped band is read for each matching column; at radius 4
                // that is up to 144x144x172 reads.
                for (int y = minY; y < maxY; y++) {
                    cursor.m_122178_(x, y, z);
                    Block block = level.m_8055_(cursor).m_60734_();
                    // Branch and leaves are exclusive per block, and unresolved (null) DT blocks
                    // are never counted.
                    if (target.dynamicBranch() != null && block == target.dynamicBranch()) {
                        dynamicBranchBlocks++;
                    } else if (target.dynamicLeaves() != null && block == target.dynamicLeaves()) {
                        dynamicLeavesBlocks++;
                    }

                    // The original-block check is independent of the DT checks and compares
                    // registry ids, because watched blocks are held as ids rather than block
                    // instances.
                    ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(block);
                    if (blockId != null && target.watchedOriginalBlockIds().contains(blockId)) {
                        originalBlockCounts.merge(blockId, 1L, Long::sum);
                    }
                }
            }
        }

        // Maps are copied into unmodifiable form before being returned.
        return new ProbeScanResult(dynamicBranchBlocks, dynamicLeavesBlocks, Map.copyOf(originalBlockCounts), targetBiomeColumns, Map.copyOf(sampledSpecies));
    }

    /**
     * Asks the Dynamic Trees default biome database which species it would pick at the ground
     * under the cursor, and adds one to that species' count; cases with no entry, no selector, an
     * unhandled selection or an invalid species add nothing.
     */
    private void sampleSpecies(ServerLevel level, BlockPos.MutableBlockPos biomeCursor, ResourceLocation biomeId, Map<ResourceLocation, Integer> sampledSpecies) {
        // The heightmap value is the first position above the surface, so subtracting 1 gives the
        // top solid block, ignoring leaves.
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, biomeCursor.m_123341_(), biomeCursor.m_123343_()) - 1;
        BlockPos groundPos = new BlockPos(biomeCursor.m_123341_(), surfaceY, biomeCursor.m_123343_());
        // The biome is re-read at ground height, which can differ from the y=64 biome used to
        // select the column.
        Holder<Biome> biomeHolder = level.m_204166_(groundPos);
        BiomeDatabase.Entry biomeEntry = BiomeDatabases.getDefault().getEntry(biomeHolder);
        // A missing entry or species selector means the database has no opinion for this biome,
        // and the column is skipped.
        if (biomeEntry == null || biomeEntry.getSpeciesSelector() == null) {
            return;
        }

        // The random source is seeded from the ground position, so the same column gives the same
        // pick on every scan.
        var selection = biomeEntry.getSpeciesSelector().getSpecies(
                groundPos,
                level.m_8055_(groundPos),
                RandomSource.m_216335_(groundPos.m_121878_())
        );
        // An unhandled selection adds nothing to the counts.
        if (!selection.isHandled()) {
            return;
        }

        Species species = selection.getSpecies();
        // Null, invalid and sentinel species are all skipped so that only real species ids reach
        // the tally.
        if (species == null || !species.isValid() || species == Species.NULL_SPECIES) {
            return;
        }

        ResourceLocation speciesId = species.getRegistryName();
        if (speciesId != null) {
            sampledSpecies.merge(speciesId, 1, Integer::sum);
        }
    }

    /**
     * Checks every chunk within the radius (25 chunks at radius 2) by counting how many of its 256
     * columns have the target biome at y=64. It returns the chunk with the highest count.
     */
    private ChunkPos findDensestTargetChunk(ServerLevel level, ChunkPos originChunk, ResourceLocation biomeId, int searchRadiusChunks) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        ChunkPos bestChunk = originChunk;
        // Starting at -1 means the first chunk examined always wins, even with zero matching
        // columns. The origin fallback is therefore replaced whenever the loop runs.
        int bestCount = -1;

        for (int chunkX = originChunk.f_45578_ - searchRadiusChunks; chunkX <= originChunk.f_45578_ + searchRadiusChunks; chunkX++) {
            for (int chunkZ = originChunk.f_45579_ - searchRadiusChunks; chunkZ <= originChunk.f_45579_ + searchRadiusChunks; chunkZ++) {
                int targetColumns = 0;
                int minX = chunkX << 4;
                int minZ = chunkZ << 4;
                for (int localX = 0; localX < 16; localX++) {
                    for (int localZ = 0; localZ < 16; localZ++) {
                        // Biome lookups here do not force chunk generation.
                        cursor.m_122178_(minX + localX, 64, minZ + localZ);
                        if (level.m_204166_(cursor).m_203543_().map(ResourceKey::m_135782_).filter(biomeId::equals).isPresent()) {
                            targetColumns++;
                        }
                    }
                }

                // The comparison is strict, so on a tie the first chunk found keeps the lead,
                // scanning x outer and z inner from the lowest corner.
                if (targetColumns > bestCount) {
                    bestCount = targetColumns;
                    bestChunk = new ChunkPos(chunkX, chunkZ);
                }
            }
        }

        return bestChunk;
    }

    /**
     * Rescans the areas around generations the tracker recorded as successful for this species and
     * biome, and sums their counts. It returns null when there are no records so the caller can
     * tell absent evidence from zero counts.
     */
    @Nullable
    private AnchorScanResult scanSuccessfulGenerationAnchors(ServerLevel level, ResourceLocation speciesId, WorldGenProbeTarget target) {
        // The tracker returns records matching the species and biome, with 6 passed as the third
        // argument.
        List<CompatGenerationTracker.GenerationRecord> records = CompatGenerationTracker.getSuccessfulRecords(speciesId, target.biomeId(), 6);
        if (records.isEmpty()) {
            return null;
        }

        long dynamicBranchBlocks = 0L;
        long dynamicLeavesBlocks = 0L;
        Map<ResourceLocation, Long> originalBlockCounts = new LinkedHashMap<>();
        List<BlockPos> anchors = new ArrayList<>();
        for (CompatGenerationTracker.GenerationRecord record : records) {
            // The anchor takes its x and z from the record's origin and its y from the ground, so
            // the vertical window starts at the trunk base.
            BlockPos anchorPos = new BlockPos(record.originPos().m_123341_(), record.groundPos().m_123342_(), record.originPos().m_123343_());
            anchors.add(anchorPos);
            // The scan radius grows with the recorded radius but never drops below 8. Radius 1
            // gives 8 (a 17x17 area) and radius 3 gives 12.
            int horizontalRadius = Math.max(8, record.radius() * 4);
            // Only the anchor's chunk and its eight neighbours are generated, so an area wider
            // than that can read chunks that have not been generated.
            forceChunkGeneration(level, new ChunkPos(anchorPos), 1);
            ProbeScanResult anchorResult = scanAnchorArea(level, anchorPos, horizontalRadius, target);
            dynamicBranchBlocks += anchorResult.dynamicBranchBlocks();
            dynamicLeavesBlocks += anchorResult.dynamicLeavesBlocks();
            anchorResult.originalBlockCounts().forEach((blockId, count) -> originalBlockCounts.merge(blockId, count, Long::sum));
        }

        // The column-count slot of the combined result holds the number of anchors, and species
        // are not sampled for anchors.
        return new AnchorScanResult(
                List.copyOf(anchors),
                new ProbeScanResult(dynamicBranchBlocks, dynamicLeavesBlocks, Map.copyOf(originalBlockCounts), anchors.size(), Map.of())
        );
    }

    /**
     * Scans a box around one anchor with no biome filter, from 4 blocks below the ground to 32
     * above (exclusive), clamped to world height.
     */
    private ProbeScanResult scanAnchorArea(ServerLevel level, BlockPos groundPos, int horizontalRadius, WorldGenProbeTarget target) {
        int minX = groundPos.m_123341_() - horizontalRadius;
        int maxX = groundPos.m_123341_() + horizontalRadius + 1;
        int minZ = groundPos.m_123343_() - horizontalRadius;
        int maxZ = groundPos.m_123343_() + horizontalRadius + 1;
        // Starting four blocks down catches roots or trunk bases placed just under the recorded
        // ground height.
        int minY = Math.max(level.m_141937_(), groundPos.m_123342_() - 4);
        int maxY = Math.min(level.m_151558_(), groundPos.m_123342_() + 32);

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Map<ResourceLocation, Long> originalBlockCounts = new LinkedHashMap<>();
        long dynamicBranchBlocks = 0L;
        long dynamicLeavesBlocks = 0L;

        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                for (int y = minY; y < maxY; y++) {
                    cursor.m_122178_(x, y, z);
                    Block block = level.m_8055_(cursor).m_60734_();
                    if (target.dynamicBranch() != null && block == target.dynamicBranch()) {
                        dynamicBranchBlocks++;
                    } else if (target.dynamicLeaves() != null && block == target.dynamicLeaves()) {
                        dynamicLeavesBlocks++;
                    }

                    ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(block);
                    if (blockId != null && target.watchedOriginalBlockIds().contains(blockId)) {
                        originalBlockCounts.merge(blockId, 1L, Long::sum);
                    }
                }
            }
        }

        // The column count is 0 and species are empty, because anchor areas skip biome and species
        // work.
        return new ProbeScanResult(dynamicBranchBlocks, dynamicLeavesBlocks, Map.copyOf(originalBlockCounts), 0, Map.of());
    }

    /**
     * One biome mapping resolved for scanning. The DT blocks may be null, and the watched ids
     * exclude air and null.
     */
    private record WorldGenProbeTarget(ResourceLocation biomeId,
                                       @Nullable ResourceLocation originalPlacedFeatureId,
                                       List<String> cancellationNamespaces,
                                       @Nullable Block dynamicBranch,
                                       @Nullable Block dynamicLeaves,
                                       List<ResourceLocation> watchedOriginalBlockIds) {
    }

    /**
     * Counts from one scan area. For anchor results, the column field holds the anchor count
     * instead.
     */
    private record ProbeScanResult(long dynamicBranchBlocks,
                                   long dynamicLeavesBlocks,
                                   Map<ResourceLocation, Long> originalBlockCounts,
                                   int targetBiomeColumns,
                                   Map<ResourceLocation, Integer> sampledSpecies) {
        /**
         * Either branch or leaves found counts as DT evidence.
         */
        private boolean hasDynamicTreeBlocks() {
            return dynamicBranchBlocks > 0L || dynamicLeavesBlocks > 0L;
        }

        /**
         * True when any watched original block was counted; an empty map sums to zero and gives
         * false.
         */
        private boolean hasOriginalBlocks() {
            return originalBlockCounts.values().stream().mapToLong(Long::longValue).sum() > 0L;
        }
    }

    /**
     * The anchor positions scanned and their summed counts.
     */
    private record AnchorScanResult(List<BlockPos> anchors, ProbeScanResult scan) {
    }

    /**
     * Result of the runtime feature inventory; only the ambiguous-verdict branch reads it.
     */
    private record RuntimeFeatureSummary(int watchedPathCount,
                                         boolean originalFeaturePresent,
                                         List<ResourceLocation> overlappingPlacedFeatures) {
    }

    /**
     * One configured feature in a placed feature's chain; both ids may be null when the feature is
     * unregistered.
     */
    private record ConfiguredFeatureSnapshot(@Nullable ResourceLocation configuredFeatureId,
                                             @Nullable ResourceLocation featureId,
                                             boolean watchedTreeCandidate) {
    }
}
