// Stand-in for Dynamic Trees' tree resource loaders: reads the added packs' trees, cancellers and world gen and registers them.
package com.ferreusveritas.dynamictrees.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.ferreusveritas.dynamictrees.api.TreeRegistry;
import com.ferreusveritas.dynamictrees.api.registry.RegistryHandler;
import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors;
import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors.Chance;
import com.ferreusveritas.dynamictrees.api.worldgen.FeatureCanceller;
import com.ferreusveritas.dynamictrees.block.DynamicSaplingBlock;
import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.block.rooty.RootyBlock;
import com.ferreusveritas.dynamictrees.block.rooty.SoilProperties;
import com.ferreusveritas.dynamictrees.item.Seed;
import com.ferreusveritas.dynamictrees.systems.SeedSaplingRecipe;
import com.ferreusveritas.dynamictrees.tree.family.Family;
import com.ferreusveritas.dynamictrees.tree.species.Species;
import com.ferreusveritas.dynamictrees.util.holderset.DTBiomeHolderSet;
import com.ferreusveritas.dynamictrees.worldgen.BiomeDatabase;
import com.ferreusveritas.dynamictrees.worldgen.BiomeDatabases;
import com.ferreusveritas.dynamictrees.worldgen.FeatureCancellationRegistry;
import com.ferreusveritas.dynamictrees.worldgen.JoCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.resource.PathPackResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TreePackLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("dynamictrees");
    private static final List<BooleanSupplier> PENDING_BINDINGS = new ArrayList<>();
    private static final List<Species> SEEDS_TO_REGISTER = new ArrayList<>();
    private static boolean loaded;

    private TreePackLoader() {
    }

    // On the block RegisterEvent: every tree entry of every pack, and the dynamic blocks DT owns for them.
    public static synchronized void loadTrees(RegisterEvent event) {
        if (loaded) {
            return;
        }
        loaded = true;
        eachFile("leaves_properties", ".json", (name, file) -> loadLeaves(event, name, readObject(file)));
        eachFile("families", ".json", (name, file) -> loadFamily(event, name, readObject(file)));
        eachFile("species", ".json", (name, file) -> loadSpecies(event, name, readObject(file)));
        eachFile("soil_properties", ".json", (name, file) -> loadSoil(event, name, readObject(file)));
        eachFile("jo_codes", ".txt", TreePackLoader::loadJoCodes);
        eachNamespaceFile("world_gen/feature_cancellers.json", TreePackLoader::loadCancellers);
        bindPrimitives();
        LOGGER.info("Loaded tree packs: {} families, {} species, {} leaves properties, {} soil properties",
            Family.REGISTRY.getRegistryNames().size(), Species.REGISTRY.getRegistryNames().size(),
            LeavesProperties.REGISTRY.getRegistryNames().size(), SoilProperties.REGISTRY.getRegistryNames().size());
    }

    // On the item RegisterEvent: the seeds of species that generate one.
    public static synchronized void registerSeeds(RegisterEvent event) {
        for (Species species : SEEDS_TO_REGISTER) {
            Seed seed = new Seed(species);
            species.setSeed(seed);
            event.register(ForgeRegistries.Keys.ITEMS, suffixed(species.getRegistryName(), "", "_seed"), () -> seed);
        }
        SEEDS_TO_REGISTER.clear();
        bindPrimitives();
    }

    // Binds primitive blocks, saplings and seeds named by the JSON as soon as they are registered.
    public static synchronized void bindPrimitives() {
        PENDING_BINDINGS.removeIf(BooleanSupplier::getAsBoolean);
    }

    /**
     * Of a leaves properties JSON this stub reads only primitive_leaves and only_if_loaded and
     * ignores every other key, while Dynamic Trees also reads keys such as the cell kit and
     * smother settings.
     */
    private static void loadLeaves(RegisterEvent event, ResourceLocation name, JsonObject json) {
        if (!shouldLoad(LeavesProperties.REGISTRY.has(name), name, json)) {
            return;
        }
        LeavesProperties leaves = LeavesProperties.REGISTRY.register(new LeavesProperties(name));
        whenBlock(json, "primitive_leaves", block -> {
            if (leaves.getPrimitiveLeavesBlock().isEmpty()) {
                leaves.setPrimitiveLeaves(block);
            }
        });
        DynamicLeavesBlock block = new DynamicLeavesBlock(leaves);
        leaves.setDynamicLeavesBlock(block);
        registerBlock(event, suffixed(name, "", "_leaves"), block);
    }

    /**
     * Of a family JSON only common_leaves, common_species, max_branch_radius, primitive_log,
     * primitive_stripped_log and only_if_loaded are read; any further family key that Dynamic
     * Trees understands is ignored here.
     */
    private static void loadFamily(RegisterEvent event, ResourceLocation name, JsonObject json) {
        if (!shouldLoad(Family.REGISTRY.has(name), name, json)) {
            return;
        }
        Family family = Family.REGISTRY.register(new Family(name));
        ResourceLocation commonLeaves = id(json, "common_leaves");
        if (commonLeaves != null) {
            family.setCommonLeaves(LeavesProperties.REGISTRY.get(commonLeaves));
        }
        ResourceLocation commonSpecies = id(json, "common_species");
        if (commonSpecies != null) {
            PENDING_BINDINGS.add(() -> {
                if (!Species.REGISTRY.has(commonSpecies)) {
                    return false;
                }
                family.setCommonSpecies(Species.REGISTRY.get(commonSpecies));
                return true;
            });
        }
        if (json.has("max_branch_radius")) {
            family.setMaxBranchRadius(json.get("max_branch_radius").getAsInt());
        }
        whenBlock(json, "primitive_log", block -> {
            if (family.getPrimitiveLog().isEmpty()) {
                family.setPrimitiveLog(block);
            }
        });
        whenBlock(json, "primitive_stripped_log", block -> {
            if (family.getPrimitiveStrippedLog().isEmpty()) {
                family.setPrimitiveStrippedLog(block);
            }
        });
        BranchBlock branch = new BranchBlock(family, false);
        BranchBlock strippedBranch = new BranchBlock(family, true);
        family.setBranches(branch, strippedBranch);
        registerBlock(event, suffixed(name, "", "_branch"), branch);
        registerBlock(event, suffixed(name, "stripped_", "_branch"), strippedBranch);
    }

    /**
     * Of a species JSON only the five growth numbers, acceptable_soils, the sapling and seed keys,
     * primitive_sapling and only_if_loaded are read; keys such as growth_logic_kit or
     * drop_creators, which Dynamic Trees reads, are ignored here.
     */
    private static void loadSpecies(RegisterEvent event, ResourceLocation name, JsonObject json) {
        if (!shouldLoad(Species.REGISTRY.has(name), name, json)) {
            return;
        }
        ResourceLocation familyName = id(json, "family");
        Family family = familyName == null ? Family.NULL_FAMILY : Family.REGISTRY.get(familyName);
        if (!family.isValid()) {
            LOGGER.warn("Skipped species {}: family {} is not registered.", name, familyName);
            return;
        }
        ResourceLocation leavesName = id(json, "leaves_properties");
        LeavesProperties leaves = leavesName == null ? family.getCommonLeaves() : LeavesProperties.REGISTRY.get(leavesName);
        Species species = Species.REGISTRY.register(new Species(name, family, leaves));
        species.setBasicGrowingParameters(number(json, "tapering", 0.3).floatValue(), number(json, "signal_energy", 16).floatValue(),
            number(json, "up_probability", 2).intValue(), number(json, "lowest_branch_height", 3).intValue(),
            number(json, "growth_rate", 1).floatValue());
        strings(json.get("acceptable_soils")).forEach(species::addAcceptableSoils);
        if (bool(json, "generate_sapling", true)) {
            DynamicSaplingBlock sapling = new DynamicSaplingBlock(species);
            species.setSapling(sapling);
            registerBlock(event, suffixed(name, "", "_sapling"), sapling);
        }
        if (bool(json, "generate_seed", true)) {
            SEEDS_TO_REGISTER.add(species);
        } else if (id(json, "seed") != null) {
            ResourceLocation seedName = id(json, "seed");
            PENDING_BINDINGS.add(() -> {
                if (!(ForgeRegistries.ITEMS.getValue(seedName) instanceof Seed seed)) {
                    return false;
                }
                species.setSeed(seed);
                return true;
            });
        }
        whenBlock(json, "primitive_sapling", block -> TreeRegistry.registerSaplingReplacer(block, species));
        ResourceLocation saplingName = id(json, "primitive_sapling");
        if (saplingName != null) {
            PENDING_BINDINGS.add(() -> {
                Block block = block(saplingName);
                Item item = block == null ? Items.f_41852_ : block.m_5456_();
                if (item == null || item == Items.f_41852_) {
                    return false;
                }
                species.addPrimitiveSaplingRecipe(new SeedSaplingRecipe(block, item));
                return true;
            });
        }
    }

    /**
     * Of a soil properties JSON only acceptable_soils, primitive_soil, block_registry_name and
     * only_if_loaded are read; any other key Dynamic Trees accepts for soils is ignored here.
     */
    private static void loadSoil(RegisterEvent event, ResourceLocation name, JsonObject json) {
        if (!shouldLoad(SoilProperties.REGISTRY.has(name), name, json)) {
            return;
        }
        SoilProperties soil = SoilProperties.REGISTRY.register(new SoilProperties(name));
        soil.getAcceptableSoils().addAll(strings(json.get("acceptable_soils")));
        whenBlock(json, "primitive_soil", block -> {
            if (soil.getPrimitiveSoilBlock().isEmpty()) {
                soil.setPrimitiveSoilBlock(block);
            }
        });
        ResourceLocation blockName = id(json, "block_registry_name");
        RootyBlock rooty = new RootyBlock(soil);
        soil.setBlock(rooty);
        registerBlock(event, blockName != null ? blockName : suffixed(name, "rooty_", ""), rooty);
    }

    private static void loadJoCodes(ResourceLocation speciesName, Path file) {
        if (!Species.REGISTRY.has(speciesName)) {
            LOGGER.debug("Ignored jo-codes {}: no species {} is registered.", file, speciesName);
            return;
        }
        Species species = Species.REGISTRY.get(speciesName);
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                JoCode code = JoCode.parse(line);
                if (code != null) {
                    species.addJoCode(code);
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot read jo-codes " + file, failure);
        }
    }

    private static void loadCancellers(String namespace, Path file) {
        for (JsonObject entry : entries(file)) {
            JsonObject cancellers = entry.has("cancellers") ? entry.getAsJsonObject("cancellers") : null;
            if (cancellers == null || !modLoaded(entry)) {
                continue;
            }
            BiomePropertySelectors.NormalFeatureCancellation cancellation = new BiomePropertySelectors.NormalFeatureCancellation();
            for (String type : strings(cancellers.get("type"))) {
                ResourceLocation typeName = type.contains(":") ? new ResourceLocation(type) : new ResourceLocation("dynamictrees", type);
                FeatureCanceller canceller = FeatureCanceller.REGISTRY.get(typeName);
                if (canceller.isValid()) {
                    cancellation.addCanceller(canceller);
                } else {
                    LOGGER.warn("Unknown feature canceller type {} in {}.", typeName, file);
                }
            }
            strings(cancellers.get("namespaces")).forEach(cancellation::addNamespace);
            for (String stage : strings(cancellers.get("stage"))) {
                cancellation.addDecorationStep(GenerationStep.Decoration.valueOf(stage.toUpperCase(Locale.ROOT)));
            }
            FeatureCancellationRegistry.addCancellations(selection(entry), operation(entry, BiomeDatabase.Operation.SPLICE_AFTER), cancellation);
        }
    }

    // At server start: a default database entry for every biome of the server, then each pack's world_gen/default.json.
    public static synchronized void populateDefaultDatabase(MinecraftServer server) {
        Registry<Biome> biomes = server.m_206579_().m_175515_(Registries.f_256952_);
        List<ResourceLocation> biomeNames = biomes.m_203611_().map(holder -> holder.m_205785_().m_135782_()).toList();
        BiomeDatabase database = BiomeDatabases.getDefault();
        database.reset();
        biomeNames.forEach(database::addEntry);
        eachNamespaceFile("world_gen/default.json", (namespace, file) -> {
            for (JsonObject entry : entries(file)) {
                JsonObject apply = entry.has("apply") ? entry.getAsJsonObject("apply") : null;
                if (apply == null || !modLoaded(entry)) {
                    continue;
                }
                DTBiomeHolderSet selected = selection(entry);
                BiomeDatabase.Operation operation = operation(entry, BiomeDatabase.Operation.REPLACE);
                // Only species, density, chance and forestness are taken from apply; other apply
                // keys that Dynamic Trees supports, such as multipass, are ignored by this stub.
                BiomePropertySelectors.SpeciesSelector species = apply.has("species") ? speciesSelector(apply.get("species"), file) : null;
                BiomePropertySelectors.DensitySelector density = apply.has("density") ? densitySelector(apply.get("density")) : null;
                BiomePropertySelectors.ChanceSelector chance = apply.has("chance") ? chanceSelector(apply.get("chance")) : null;
                for (ResourceLocation biomeName : biomeNames) {
                    if (!selected.contains(biomeName)) {
                        continue;
                    }
                    BiomeDatabase.Entry biomeEntry = database.addEntry(biomeName);
                    if (species != null) {
                        biomeEntry.setSpeciesSelector(species, operation);
                    }
                    if (density != null) {
                        biomeEntry.setDensitySelector(density, operation);
                    }
                    if (chance != null) {
                        biomeEntry.setChanceSelector(chance, operation);
                    }
                    if (apply.has("forestness")) {
                        biomeEntry.setForestness(apply.get("forestness").getAsFloat());
                    }
                }
            }
        });
        database.setPopulated(true);
    }

    private static BiomePropertySelectors.SpeciesSelector speciesSelector(JsonElement json, Path file) {
        if (json.isJsonObject() && json.getAsJsonObject().has("random")) {
            BiomePropertySelectors.RandomSpeciesSelector selector = new BiomePropertySelectors.RandomSpeciesSelector();
            for (Map.Entry<String, JsonElement> weighted : json.getAsJsonObject().getAsJsonObject("random").entrySet()) {
                Species species = species(weighted.getKey(), file);
                if (species.isValid()) {
                    selector.add(species, weighted.getValue().getAsInt());
                }
            }
            return selector;
        }
        String name = json.isJsonObject() ? json.getAsJsonObject().get("static").getAsString() : json.getAsString();
        Species species = species(name, file);
        return species.isValid() ? new BiomePropertySelectors.StaticSpeciesSelector(species) : null;
    }

    private static Species species(String name, Path file) {
        Species species = Species.REGISTRY.get(new ResourceLocation(name));
        if (!species.isValid()) {
            LOGGER.warn("Unknown species {} in {}.", name, file);
        }
        return species;
    }

    // A number is a fixed density; an array [scale, offset, multiplier] scales the noise density.
    private static BiomePropertySelectors.DensitySelector densitySelector(JsonElement json) {
        if (json.isJsonObject() && json.getAsJsonObject().has("static")) {
            return densitySelector(json.getAsJsonObject().get("static"));
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            double scale = array.size() > 0 ? array.get(0).getAsDouble() : 1.0;
            double offset = array.size() > 1 ? array.get(1).getAsDouble() : 0.0;
            double multiplier = array.size() > 2 ? array.get(2).getAsDouble() : 1.0;
            return (random, noiseDensity) -> (noiseDensity * scale + offset) * multiplier;
        }
        double density = json.getAsDouble();
        return (random, noiseDensity) -> density;
    }

    private static BiomePropertySelectors.ChanceSelector chanceSelector(JsonElement json) {
        double chance = json.isJsonObject() ? json.getAsJsonObject().get("static").getAsDouble() : json.getAsDouble();
        return (random, species, radius) -> random.m_188500_() < chance ? Chance.OK : Chance.CANCEL;
    }

    /**
     * Biomes are selected here only by the names under select (a string, an array or a name
     * field); selection by biome tag, which Dynamic Trees also allows, is not read.
     */
    private static DTBiomeHolderSet selection(JsonObject entry) {
        JsonElement select = entry.get("select");
        JsonElement names = select != null && select.isJsonObject() ? select.getAsJsonObject().get("name") : select;
        return new DTBiomeHolderSet(strings(names));
    }

    private static BiomeDatabase.Operation operation(JsonObject entry, BiomeDatabase.Operation fallback) {
        return entry.has("method") ? BiomeDatabase.Operation.valueOf(entry.get("method").getAsString().toUpperCase(Locale.ROOT)) : fallback;
    }

    private static boolean shouldLoad(boolean alreadyRegistered, ResourceLocation name, JsonObject json) {
        if (alreadyRegistered) {
            LOGGER.warn("Skipped {}: an entry of that name is already loaded from an earlier pack.", name);
            return false;
        }
        if (!modLoaded(json)) {
            LOGGER.debug("Skipped {}: mod {} is not loaded.", name, json.get("only_if_loaded").getAsString());
            return false;
        }
        return true;
    }

    private static boolean modLoaded(JsonObject json) {
        if (!json.has("only_if_loaded")) {
            return true;
        }
        String modId = json.get("only_if_loaded").getAsString();
        return LoadingModList.get().getMods().stream().anyMatch(mod -> modId.equals(mod.getModId()));
    }

    private static void whenBlock(JsonObject json, String key, Consumer<Block> action) {
        ResourceLocation blockName = id(json, key);
        if (blockName != null) {
            PENDING_BINDINGS.add(() -> {
                Block block = block(blockName);
                if (block == null) {
                    return false;
                }
                action.accept(block);
                return true;
            });
        }
    }

    private static Block block(ResourceLocation name) {
        return ForgeRegistries.BLOCKS.containsKey(name) ? ForgeRegistries.BLOCKS.getValue(name) : null;
    }

    private static void registerBlock(RegisterEvent event, ResourceLocation name, Block block) {
        event.register(ForgeRegistries.Keys.BLOCKS, RegistryHandler.registryName(name), () -> block);
    }

    private static ResourceLocation suffixed(ResourceLocation name, String prefix, String suffix) {
        return RegistryHandler.registryName(new ResourceLocation(name.m_135827_(), prefix + name.m_135815_() + suffix));
    }

    private static ResourceLocation id(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? new ResourceLocation(json.get(key).getAsString()) : null;
    }

    private static Number number(JsonObject json, String key, Number fallback) {
        return json.has(key) ? json.get(key).getAsNumber() : fallback;
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        return json.has(key) ? json.get(key).getAsBoolean() : fallback;
    }

    private static List<String> strings(JsonElement json) {
        List<String> values = new ArrayList<>();
        if (json != null && json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> values.add(element.getAsString()));
        } else if (json != null && json.isJsonPrimitive()) {
            values.add(json.getAsString());
        }
        return values;
    }

    private static JsonObject readObject(Path file) {
        return read(file).getAsJsonObject();
    }

    private static List<JsonObject> entries(Path file) {
        JsonElement json = read(file);
        List<JsonObject> entries = new ArrayList<>();
        (json.isJsonArray() ? json.getAsJsonArray() : List.of(json)).forEach(element -> entries.add(element.getAsJsonObject()));
        return entries;
    }

    private static JsonElement read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot read tree resource " + file, failure);
        } catch (RuntimeException failure) {
            throw new IllegalStateException("Cannot parse tree resource " + file, failure);
        }
    }

    // Each file <pack root>/<namespace>/<folder>/<path><extension>, named <namespace>:<path>, pack by pack.
    private static void eachFile(String folder, String extension, BiConsumer<ResourceLocation, Path> action) {
        for (Namespace namespace : namespaces()) {
            Path directory = namespace.directory().resolve(folder);
            if (!Files.isDirectory(directory)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(directory)) {
                for (Path file : walk.filter(Files::isRegularFile).filter(path -> path.toString().endsWith(extension)).sorted().toList()) {
                    String relative = directory.relativize(file).toString().replace('\\', '/');
                    ResourceLocation name = ResourceLocation.m_214293_(namespace.name(), relative.substring(0, relative.length() - extension.length()));
                    if (name == null) {
                        LOGGER.warn("Ignored tree resource {}: its path is no valid registry name.", file);
                    } else {
                        action.accept(name, file);
                    }
                }
            } catch (IOException failure) {
                throw new UncheckedIOException("Cannot list tree resources in " + directory, failure);
            }
        }
    }

    private static void eachNamespaceFile(String relativePath, BiConsumer<String, Path> action) {
        for (Namespace namespace : namespaces()) {
            Path file = namespace.directory().resolve(relativePath);
            if (Files.isRegularFile(file)) {
                action.accept(namespace.name(), file);
            }
        }
    }

    // The namespace directories of every path-based pack in the manager, pack by pack.
    private static List<Namespace> namespaces() {
        List<Namespace> namespaces = new ArrayList<>();
        List<Path> roots = Resources.MANAGER.m_7536_().filter(PathPackResources.class::isInstance)
            .map(pack -> ((PathPackResources) pack).getSource()).toList();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> children = Files.list(root)) {
                children.filter(Files::isDirectory).sorted()
                    .forEach(child -> namespaces.add(new Namespace(child.getFileName().toString(), child)));
            } catch (IOException failure) {
                throw new UncheckedIOException("Cannot list tree pack " + root, failure);
            }
        }
        return namespaces;
    }

    private record Namespace(String name, Path directory) {
    }
}
