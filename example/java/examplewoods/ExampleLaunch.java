/*
 * Runs one single-player client launch in one process. It registers the sample mod and the two
 * tree mods on a single mod bus, posts the registry, pack and setup events in a fixed order, and
 * builds an integrated server from the sample mod's worldgen JSON. It then ticks a client for a
 * bounded number of ticks and prints the screen left open. Every server started is kept in a list:
 * the first world, plus any world later created through WorldOpenFlows.levelCreator. When the
 * client returns, main posts a stopping event for each server in that list.
 */
package examplewoods;

import com.ferreusveritas.dynamictrees.DynamicTrees;
import com.ferreusveritas.dynamictrees.api.event.AddResourceLoadersEvent;
import com.ferreusveritas.dynamictrees.resources.Resources;
import com.ferreusveritas.dynamictrees.worldgen.biomemodifiers.RunFeatureCancellersBiomeModifier;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.Rentezo.dynamictreescompat.DynamicTreesCompat;
import net.mehvahdjukaar.moonlight.api.set.wood.WoodTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** Plays Forge's part for one launch of a single-player client with the sample mod examplewoods installed. */
public final class ExampleLaunch {
    /**
     * Upper bound on the client tick events posted by runClient. The loop ends sooner if the game
     * stops, so a launch always gets past runClient after at most 300 ticks.
     */
    private static final int MAX_CLIENT_TICKS = 300;
    /**
     * One shared feature instance. main registers it as minecraft:tree, and every configured
     * feature that startServer builds wraps this same object.
     */
    private static final Feature<TreeConfiguration> TREE = new Feature<>();

    public static void main(String[] args) throws Exception {
        // Under `mvn -q exec:java` Maven's own slf4j logger would hide the game's INFO log; keep it visible.
        for (String logger : List.of("net", "dynamictrees")) {
            // The default "info" applies only when the caller passed no value. For example,
            // -Dorg.slf4j.simpleLogger.log.net=debug stays debug.
            System.setProperty("org.slf4j.simpleLogger.log." + logger, System.getProperty("org.slf4j.simpleLogger.log." + logger, "info"));
        }
        // Made absolute so that later resolves under the game directory don't depend on the
        // working directory. The tests pass a temporary directory here.
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        // Two levels above assets/examplewoods is the root holding both assets and data.
        // startServer reads data/ under this root.
        Path modRoot = Path.of(ExampleLaunch.class.getResource("/assets/examplewoods").toURI()).getParent().getParent();
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        // All six ids share one ModFileInfo rooted at the sample mod, so each listed id appears in
        // the loading mod list.
        ModFileInfo modFile = new ModFileInfo(new ModFile(modRoot));
        LoadingModList.set(Stream.of("minecraft", "forge", "dynamictrees", "moonlight", DynamicTreesCompat.MODID, "examplewoods")
            .map(modId -> new ModInfo(modId, modFile)).toList());

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // The sample mod's DeferredRegisters must be on the bus before the first RegisterEvent
        // below. They are subscribed before Dynamic Trees and the compat mod are constructed.
        registerSampleMod(modBus);
        new DynamicTrees(modBus);
        new DynamicTreesCompat();

        modBus.post(new AddResourceLoadersEvent(Resources.MANAGER));
        // Blocks are posted before items because each item supplier calls block.get(), which needs
        // its block already registered.
        modBus.post(new RegisterEvent(ForgeRegistries.Keys.BLOCKS, BuiltInRegistries.f_256975_));
        modBus.post(new RegisterEvent(ForgeRegistries.Keys.ITEMS, BuiltInRegistries.f_257033_));
        // Frozen only after the block and item events and before feature registration, so the wood
        // type registry stops changing at that point in the sequence.
        WoodTypeRegistry.INSTANCE.freeze();
        // Registered directly, ahead of the features event, so the feature is already in the
        // registry when listeners of that event run.
        BuiltInRegistries.FEATURE.register(new ResourceLocation("minecraft", "tree"), TREE);
        modBus.post(new RegisterEvent(ForgeRegistries.Keys.FEATURES, BuiltInRegistries.FEATURE));
        modBus.post(new RegisterEvent(ForgeRegistries.Keys.RECIPE_SERIALIZERS, BuiltInRegistries.RECIPE_SERIALIZER));
        modBus.post(new RegisterEvent(ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, null));
        // For each pack type, the event gathers repository sources. The callback given to each
        // source prints every pack it hands over, so the log shows which packs were added per
        // type.
        for (PackType packType : List.of(PackType.CLIENT_RESOURCES, PackType.SERVER_DATA)) {
            AddPackFindersEvent packFinders = new AddPackFindersEvent(packType);
            modBus.post(packFinders);
            packFinders.sources().forEach(source -> source.m_7686_(pack ->
                System.out.println("Pack added: " + pack.getId() + " (" + packType + ")")));
        }
        // Common setup and load complete come last, after every registry and pack event.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLLoadCompleteEvent());

        // The list is mutable because levelCreator appends each world the client creates after
        // this first one.
        List<MinecraftServer> servers = new ArrayList<>(List.of(startServer(modRoot, "Example World")));
        // Each world the client creates is built from the same mod data by startServer and
        // remembered, so the loop after runClient reaches it too.
        WorldOpenFlows.levelCreator = worldName -> {
            IntegratedServer server = startServer(modRoot, worldName);
            servers.add(server);
            return server;
        };
        runClient();
        // Stopping events are posted in start order, with "Example World" first.
        servers.forEach(server -> MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
    }

    /**
     * Registers ten sample blocks under the examplewoods namespace, each with a BlockItem of the
     * same name.
     */
    private static void registerSampleMod(IEventBus modBus) {
        DeferredRegister<Block> blocks = DeferredRegister.create(ForgeRegistries.BLOCKS, "examplewoods");
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "examplewoods");
        // Map.of has no defined iteration order, so the TreeMap fixes registration to alphabetical
        // order: forest_loam first, stripped_maple_log last.
        Map<String, Supplier<Block>> content = new TreeMap<>(Map.of(
            "maple_log", RotatedPillarBlock::new, "stripped_maple_log", RotatedPillarBlock::new,
            "maple_leaves", LeavesBlock::new, "maple_sapling", SaplingBlock::new, "maple_planks", Block::new,
            "palm_log", RotatedPillarBlock::new, "palm_leaves", LeavesBlock::new, "palm_sapling", SaplingBlock::new,
            "palm_planks", Block::new, "forest_loam", Block::new));
        content.forEach((name, factory) -> {
            var block = blocks.register(name, factory);
            // The supplier resolves the block lazily, only when the items event runs.
            items.register(name, () -> new BlockItem(block.get()));
        });
        // Without attaching both registers to the bus, the RegisterEvent posts in main would add
        // none of these entries.
        blocks.register(modBus);
        items.register(modBus);
    }

    /** The integrated server: the sample world's biomes with the sample placed features added (Forge's add_features). */
    private static IntegratedServer startServer(Path modRoot, String worldName) {
        // Fresh registries for each world, so every server gets its own configured features,
        // placed features and biomes.
        var configured = new MappedRegistry<ConfiguredFeature<?, ?>>(Registries.f_256911_);
        var placed = new MappedRegistry<PlacedFeature>(Registries.f_256988_);
        var biomes = new MappedRegistry<Biome>(Registries.f_256952_);

        Path data = modRoot.resolve("data");
        // Each configured_feature JSON becomes a TREE feature whose trunk and foliage come from
        // trunk_provider and foliage_provider; other config fields are not read. For example,
        // data/examplewoods/worldgen/configured_feature/maple.json registers as
        // examplewoods:maple.
        for (var entry : readJson(data, "worldgen/configured_feature").entrySet()) {
            JsonObject config = entry.getValue().getAsJsonObject("config");
            configured.register(entry.getKey(), new ConfiguredFeature<>(TREE, new TreeConfiguration(
                stateProvider(config.getAsJsonObject("trunk_provider")),
                stateProvider(config.getAsJsonObject("foliage_provider")))));
        }
        // A placed feature's "feature" id must name a configured feature read above, or
        // orElseThrow fails the launch. Placement modifiers are left empty.
        for (var entry : readJson(data, "worldgen/placed_feature").entrySet()) {
            var feature = configured.m_203636_(ResourceKey.m_135785_(Registries.f_256911_,
                new ResourceLocation(entry.getValue().get("feature").getAsString()))).orElseThrow();
            placed.register(entry.getKey(), new PlacedFeature(feature, List.of()));
        }

        // Maps each biome id to one list of placed features per decoration step, indexed by the
        // step's ordinal. minecraft:plains is present even when no modifier names it.
        Map<ResourceLocation, List<List<Holder<PlacedFeature>>>> biomeFeatures = new TreeMap<>();
        biomeFeatures.put(new ResourceLocation("minecraft", "plains"), emptySteps());
        for (JsonObject modifier : readJson(data, "forge/biome_modifier").values()) {
            // Only forge:add_features modifiers add features; modifiers of any other type are
            // skipped.
            if (!"forge:add_features".equals(modifier.get("type").getAsString())) {
                continue;
            }
            // The step is lowercase in the JSON. "vegetal_decoration" becomes VEGETAL_DECORATION,
            // whose ordinal picks the list. An unknown name makes valueOf throw
            // IllegalArgumentException. Locale.ROOT keeps the upper-casing independent of the
            // system locale.
            int step = GenerationStep.Decoration.valueOf(modifier.get("step").getAsString().toUpperCase(Locale.ROOT)).ordinal();
            // "biomes" and "features" may each be a single string or an array; asList accepts
            // both.
            for (JsonElement biome : asList(modifier.get("biomes"))) {
                // A biome gets its empty step lists the first time any modifier names it. Later
                // modifiers for the same biome append to those lists.
                var steps = biomeFeatures.computeIfAbsent(new ResourceLocation(biome.getAsString()), id -> emptySteps());
                for (JsonElement feature : asList(modifier.get("features"))) {
                    steps.get(step).add(placed.m_203636_(ResourceKey.m_135785_(
                        Registries.f_256988_, new ResourceLocation(feature.getAsString()))).orElseThrow());
                }
            }
        }
        // Each biome's lists become direct holder sets in ordinal order, registered in biome id
        // order because of the TreeMap.
        biomeFeatures.forEach((id, steps) -> biomes.register(id, new Biome(new BiomeGenerationSettings(
            steps.stream().map(HolderSet::direct).toList()))));

        RegistryAccess registryAccess = RegistryAccess.of(BuiltInRegistries.FEATURE, configured, placed, biomes);
        // Dynamic Trees' feature-canceller biome modifier runs over each biome, as Forge applies biome modifiers.
        BiomeModifier canceller = new RunFeatureCancellersBiomeModifier();
        biomes.m_203611_().forEach(biome -> biome.m_203334_().modifiableBiomeInfo().applyBiomeModifiers(biome, List.of(canceller)));
        // Only plains and biomes named by an add_features modifier exist. If no modifier names
        // examplewoods:maple_forest, orElseThrow fails here.
        Holder<Biome> defaultBiome = biomes.m_203636_(ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("examplewoods", "maple_forest"))).orElseThrow();
        IntegratedServer server = new IntegratedServer(registryAccess, new ServerLevel(registryAccess, defaultBiome), worldName);
        // The Dynamic Trees server-start hook runs before ServerStartedEvent is posted.
        DynamicTrees.onServerStarting(server);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /**
     * After the ticks, one of two things happens. If something stopped the game, the method prints
     * "Game stopped." and returns without printing a screen. Otherwise, if f_91080_ still holds
     * titleScreen, the mod's config screen replaces it, with titleScreen as its parent. Whatever
     * f_91080_ then holds is printed.
     */
    private static void runClient() {
        Minecraft minecraft = new Minecraft();
        Minecraft.setInstance(minecraft);
        TitleScreen titleScreen = new TitleScreen();
        minecraft.m_91152_(titleScreen);
        // Every tick posts END-phase client tick events only. The loop leaves early once isStopped
        // turns true.
        for (int tick = 0; tick < MAX_CLIENT_TICKS && !minecraft.isStopped(); tick++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        if (minecraft.isStopped()) {
            System.out.println("Game stopped.");
            return;
        }
        if (minecraft.f_91080_ == titleScreen) {
            // The config screen factory comes from the current ModLoadingContext. orElseThrow
            // fails the launch if none was registered.
            minecraft.m_91152_(ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                .orElseThrow().screenFunction().apply(minecraft, titleScreen));
        }
        printScreen(minecraft.f_91080_);
    }

    /**
     * Hands a fresh GuiGraphics to the screen through m_88315_, with 0, 0 and 0.0F. It then prints
     * the screen's simple class name and every text the graphics recorded, for example "  [10,20]
     * Quit Minecraft". The tests search this output for "Screen open: ".
     */
    private static void printScreen(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0.0F);
        System.out.println("Screen open: " + screen.getClass().getSimpleName());
        graphics.drawn().forEach(text -> System.out.println("  [" + text.x() + "," + text.y() + "] " + text.text()));
    }

    /**
     * One empty mutable list per GenerationStep.Decoration value, so any step's ordinal is a valid
     * index.
     */
    private static List<List<Holder<PlacedFeature>>> emptySteps() {
        List<List<Holder<PlacedFeature>>> steps = new ArrayList<>();
        for (int i = 0; i < GenerationStep.Decoration.values().length; i++) {
            steps.add(new ArrayList<>());
        }
        return steps;
    }

    private static BlockStateProvider stateProvider(JsonObject provider) {
        // Only state.Name is read, for example "examplewoods:maple_log". It is looked up in the
        // block registry that the BLOCKS event filled, and any Properties in the JSON are not
        // read.
        String name = provider.getAsJsonObject("state").get("Name").getAsString();
        return BlockStateProvider.simple(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(name)).m_49966_());
    }

    private static List<JsonElement> asList(JsonElement element) {
        // An array becomes its elements, and anything else becomes a one-element list, so
        // "minecraft:plains" becomes [minecraft:plains].
        return element.isJsonArray() ? element.getAsJsonArray().asList() : List.of(element);
    }

    /** Reads data/<namespace>/<folder>/*.json of the installed mods, by id. */
    private static Map<ResourceLocation, JsonObject> readJson(Path data, String folder) {
        // Sorted by id so that registration order doesn't depend on the order of the directory
        // listing.
        Map<ResourceLocation, JsonObject> found = new TreeMap<>();
        try (var namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                // Each directory directly under data/ is a namespace. Namespaces without this
                // folder are skipped, and subdirectories inside the folder are not descended.
                Path dir = namespace.resolve(folder);
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                try (var files = Files.list(dir)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                        String name = file.getFileName().toString().replace(".json", "");
                        // A file whose top level is not a JSON object makes getAsJsonObject throw.
                        found.put(new ResourceLocation(namespace.getFileName().toString(), name),
                            JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                    }
                }
            }
        } catch (IOException failure) {
            // Wrapped as unchecked so that startServer, and the levelCreator lambda that calls it,
            // need not declare IOException.
            throw new UncheckedIOException(failure);
        }
        return found;
    }
}
