/*
 * Builds a small server for worldgen tests, plus static helpers to drive it. The constructor puts
 * blocks and the minecraft:tree feature into the static BuiltInRegistries, which every TestWorld
 * shares. Configured features, placed features and biomes go into this instance's own
 * MappedRegistry fields. A RegistryAccess then joins them for the ServerLevel and MinecraftServer
 * built last. preparedTree builds a descriptor that claims features by the same tt ids, and logged
 * captures what the code under test prints while it runs.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenPhase;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenProfile;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;
import net.Rentezo.dynamictreescompat.registration.SeedPlan;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * A small server for the worldgen rule tests: namespace "tt", a biome "tt:meadow" with no features and a biome
 * "tt:grove" whose vegetal step holds a placed tree feature "tt:&lt;tree&gt;_trees" for each tree given, each a minecraft:tree of "&lt;tree&gt;_log" (tagged
 * minecraft:logs, as a mod's data would) and "&lt;tree&gt;_leaves".
 */
final class TestWorld {
    static final ResourceLocation GROVE = new ResourceLocation("tt", "grove");
    static final ResourceLocation MEADOW = new ResourceLocation("tt", "meadow");

    /**
     * These registries are filled only by the constructor; tests look features up in them by id,
     * as WorldGenTreeTraceTest does.
     */
    final MappedRegistry<ConfiguredFeature<?, ?>> configured = new MappedRegistry<>(Registries.f_256911_);
    final MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.f_256988_);
    final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_);
    /**
     * Every configured tree of this world uses this one feature object, so the trace reports
     * featureType=minecraft:tree for each of them.
     */
    final Feature<TreeConfiguration> tree = new Feature<>();
    final MinecraftServer server;
    final WorldGenRegion region;

    TestWorld(String... trees) {
        BuiltInRegistries.FEATURE.register(new ResourceLocation("minecraft", "tree"), this.tree);
        List<Holder<PlacedFeature>> vegetal = new ArrayList<>();
        for (String name : trees) {
            Block log = new RotatedPillarBlock();
            Block leaves = new LeavesBlock();
            BuiltInRegistries.f_256975_.register(id(name + "_log"), log);
            log.tags().add(BlockTags.f_13106_);
            BuiltInRegistries.f_256975_.register(id(name + "_leaves"), leaves);
            // tt:<name>_tree pairs this.tree with a TreeConfiguration whose first provider gives
            // the log's m_49966_ state and whose second gives the leaves' state.
            var configuredTree = this.configured.register(id(name + "_tree"), new ConfiguredFeature<>(this.tree,
                new TreeConfiguration(BlockStateProvider.simple(log.m_49966_()), BlockStateProvider.simple(leaves.m_49966_()))));
            // tt:<name>_trees wraps the configured tree with an empty modifier list and is
            // collected for the grove's vegetal step.
            vegetal.add(this.placed.register(id(name + "_trees"), new PlacedFeature(configuredTree, List.of())));
        }
        List<HolderSet<PlacedFeature>> steps = new ArrayList<>();
        List<HolderSet<PlacedFeature>> noSteps = new ArrayList<>();
        // One HolderSet is added per decoration step in enum order, so a list index equals that
        // step's ordinal; vegetalFeatures depends on this when it reads index
        // VEGETAL_DECORATION.ordinal().
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            steps.add(HolderSet.direct(step == GenerationStep.Decoration.VEGETAL_DECORATION ? vegetal : List.of()));
            noSteps.add(HolderSet.direct(List.of()));
        }
        this.biomes.register(MEADOW, new Biome(new BiomeGenerationSettings(noSteps)));
        Holder<Biome> grove = this.biomes.register(GROVE, new Biome(new BiomeGenerationSettings(steps)));
        // RegistryAccess.of gets the shared FEATURE registry and the three instance registries.
        // The level is built on the grove holder, and region wraps that same level for the trace
        // calls.
        RegistryAccess access = RegistryAccess.of(BuiltInRegistries.FEATURE, this.configured, this.placed, this.biomes);
        ServerLevel level = new ServerLevel(access, grove);
        this.server = new MinecraftServer(access, level, "test world");
        this.region = new WorldGenRegion(level);
    }

    static ResourceLocation id(String path) {
        return new ResourceLocation("tt", path);
    }

    Biome grove() {
        return this.biomes.m_7745_(GROVE);
    }

    /**
     * Returns the ids of the grove's vegetal placed features in order; a holder with no key makes
     * orElseThrow fail the caller.
     */
    List<ResourceLocation> vegetalFeatures() {
        List<ResourceLocation> ids = new ArrayList<>();
        grove().m_47536_().m_47818_().get(GenerationStep.Decoration.VEGETAL_DECORATION.ordinal())
            .forEach(holder -> ids.add(holder.m_203543_().orElseThrow().m_135782_()));
        return ids;
    }

    /** A prepared tree of the world's "&lt;tree&gt;" blocks, claiming the given biomes' "&lt;tree&gt;_trees" feature. */
    static PreparedDynamicTree preparedTree(String name, double chance, ResourceLocation... biomes) {
        // The candidate names the tt:<name>_log and tt:<name>_leaves ids that the constructor
        // registers, but nothing here checks that those blocks exist; RuntimeWorldGenTest passes
        // oak, which its world lacks.
        DetectedTreeCandidate candidate = DetectedTreeCandidate.builder(DetectionMode.CONFIGURED_FEATURE_CONTENT, "tt", id(name))
            .primitiveLogBlockId(id(name + "_log"))
            .primitiveLeavesBlockId(id(name + "_leaves"))
            .build();
        CompatTreeDescriptor.Builder descriptor = CompatTreeDescriptor.builder(candidate)
            .worldGenProfile(new WorldGenProfile(WorldGenPhase.FEATURE_REPLACEMENT, true, true));
        // Each biome passed gets one mapping aimed at tt:<name>_trees with the caller's chance, so
        // no biomes gives a descriptor with no mappings. The 2.0 reappears as density=2.0 in
        // RuntimeWorldGenTest's log.
        for (ResourceLocation biome : biomes) {
            descriptor.addWorldGenMapping(new WorldGenMapping(biome, id(name + "_trees"), "tree", List.of("tt"),
                List.of(2.0), chance, 1.0F, List.of(id(name + "_log"), id(name + "_leaves"))));
        }
        return new PreparedDynamicTree(descriptor.build(), new SeedPlan(SeedPlan.Mode.GENERATE_DYNAMIC_SEED, null, true, false), List.of());
    }

    /** Runs the work and returns what it logged (slf4j-simple writes to System.err). */
    static String logged(Runnable work) {
        // The old stream is kept so that the finally block restores it even when work throws;
        // otherwise later output would keep landing in this buffer.
        PrintStream console = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once.
        System.setErr(new PrintStream(captured, true));
        try {
            work.run();
        } finally {
            System.setErr(console);
        }
        // toString decodes the bytes with the platform's default charset.
        return captured.toString();
    }
}
