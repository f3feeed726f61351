/*
 * After an example launch, registers the Forestry germling item and the larch seed item, prepares
 * a larch tree through the tree factory, and reads both generated conversion recipes with the
 * registered serializer. The tests then craft in a 3 by 3 grid: the dirt bucket with the seed
 * gives a larch sapling, a larch sapling with the bucket gives the seed, and any other mix fails
 * to match.
 */
package net.Rentezo.dynamictreescompat.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import examplewoods.ExampleLaunch;

import forestry.api.arboriculture.genetics.TreeLifeStage;
import forestry.api.core.genetics.capability.IIndividualHandlerItem;
import forestry.arboriculture.TreeSpeciesType;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.Rentezo.dynamictreescompat.registration.ClientAssetGenerator;
import net.Rentezo.dynamictreescompat.registration.DynamicTreeFactory;
import net.Rentezo.dynamictreescompat.registration.GeneratedTreeResource;
import net.Rentezo.dynamictreescompat.registration.JoCodeTemplateProvider;
import net.Rentezo.dynamictreescompat.registration.SeedResolver;
import net.Rentezo.dynamictreescompat.registration.SoilResourceGenerator;
import net.Rentezo.dynamictreescompat.worldgen.RuntimeWorldGenMappingDiscoveryService;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenCompatManager;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenMappingCacheRepository;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenObservationRepository;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** A Forestry tree's generated conversion recipes, read by the registered serializer and crafted in a grid. */
class ForestrySaplingConversionTest {
    @TempDir
    static Path gameDir;
    /**
     * Both recipes are read once in generateAndReadTheRecipes and shared by the tests, which only
     * match and assemble them.
     */
    static ForestrySaplingConversionRecipe saplingToSeed;
    static ForestrySaplingConversionRecipe seedToSapling;
    /**
     * Items used in the grids; dirtBucket and otherItem come from the registry, while seed is
     * registered here.
     */
    static Item dirtBucket;
    static Item seed;
    static Item otherItem;

    @BeforeAll
    static void generateAndReadTheRecipes() throws Exception {
        // Runs first, since the later registry lookups for the dirt bucket and the maple planks
        // expect the launch to have registered them.
        ExampleLaunch.main(new String[] {gameDir.toString()});
        // What Forestry and, on the next launch, Dynamic Trees register: the germling item and the tree's seed.
        BuiltInRegistries.f_257033_.register(new ResourceLocation("forestry", "sapling"), new Item());
        seed = BuiltInRegistries.f_257033_.register(new ResourceLocation("dynamictreescompat", "forestry/larch_seed"), new Item()).m_203334_();
        dirtBucket = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("dynamictrees", "dirt_bucket"));
        otherItem = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("examplewoods", "maple_planks"));

        // A registry-found larch whose sapling block and item both use forestry:sapling, the item
        // that crafted saplings are checked against below.
        DetectedTreeCandidate larch = DetectedTreeCandidate.builder(DetectionMode.REGISTRY_HEURISTIC, "forestry", new ResourceLocation("forestry", "larch"))
            .primitiveLogBlockId(new ResourceLocation("forestry", "larch_log"))
            .primitiveLeavesBlockId(new ResourceLocation("forestry", "tree_larch_default_leaves"))
            .primitiveSaplingBlockId(new ResourceLocation("forestry", "sapling"))
            .primitiveSaplingItemId(new ResourceLocation("forestry", "sapling"))
            .build();
        var logger = LoggerFactory.getLogger("test");
        SoilResourceGenerator soils = new SoilResourceGenerator(logger);
        // The factory is built with the same logger for each part, including the worldgen manager
        // and its discovery, cache and observation repositories.
        DynamicTreeFactory factory = new DynamicTreeFactory(new SeedResolver(), new JoCodeTemplateProvider(logger), new ClientAssetGenerator(logger), soils,
            new WorldGenCompatManager(new RuntimeWorldGenMappingDiscoveryService(logger), new WorldGenMappingCacheRepository(logger),
                new WorldGenObservationRepository(logger), logger), logger);
        // Keeps only resources under the recipes folder, keyed by path; Collectors.toMap throws
        // IllegalStateException if two resources share a path.
        Map<String, JsonObject> recipes = factory.prepare(CompatTreeDescriptor.builder(larch).build()).resources().stream()
            .filter(resource -> resource.relativePath().startsWith("data/dynamictreescompat/recipes/"))
            .collect(Collectors.toMap(GeneratedTreeResource::relativePath, resource -> resource.jsonContents().getAsJsonObject()));

        @SuppressWarnings("unchecked")
        RecipeSerializer<ForestrySaplingConversionRecipe> serializer = (RecipeSerializer<ForestrySaplingConversionRecipe>)
            ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation("dynamictreescompat", "forestry_sapling_conversion"));
        // Fails here, not later with a null pointer, when no serializer is registered under
        // forestry_sapling_conversion.
        assertNotNull(serializer);
        // Both recipe files must exist at these paths; a missing one hands read a null json, which
        // then fails.
        saplingToSeed = read(serializer, recipes.get("data/dynamictreescompat/recipes/forestry/larch_sapling_to_seed.json"));
        seedToSapling = read(serializer, recipes.get("data/dynamictreescompat/recipes/forestry/larch_seed_to_sapling.json"));
    }

    /** Reads the recipe from its JSON, then sends it through the network form and reads it back, as a client would. */
    private static ForestrySaplingConversionRecipe read(RecipeSerializer<ForestrySaplingConversionRecipe> serializer, JsonObject json) {
        assertEquals("dynamictreescompat:forestry_sapling_conversion", json.get("type").getAsString());
        // The same fixed id is used for reading from JSON and from the buffer.
        ResourceLocation id = new ResourceLocation("dynamictreescompat", "conversion");
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        serializer.m_6178_(buffer, serializer.m_6729_(id, json));
        return serializer.m_8005_(id, buffer);
    }

    private static TransientCraftingContainer grid(ItemStack... stacks) {
        // Places the given stacks in slots 0, 2, 4 and so on, leaving gaps: two stacks fill slots
        // 0 and 2. Matching must not depend on adjacency, and more than five stacks would pass
        // slot 8 of the 9.
        TransientCraftingContainer grid = new TransientCraftingContainer(3, 3);
        for (int slot = 0; slot < stacks.length; slot++) {
            grid.setItem(slot * 2, stacks[slot]);
        }
        return grid;
    }

    private static ItemStack sapling(String species) {
        // A Forestry sapling stack carrying the named species, in the forestry namespace.
        return TreeSpeciesType.INSTANCE.createStack(new ResourceLocation("forestry", species), TreeLifeStage.SAPLING);
    }

    @Test
    void theDirtBucketTurnsTheSeedIntoTheForestrySaplingAndBack() {
        TransientCraftingContainer seedGrid = grid(new ItemStack(dirtBucket), new ItemStack(seed));
        assertTrue(seedToSapling.m_5818_(seedGrid, new Level()));
        ItemStack crafted = seedToSapling.m_5874_(seedGrid, RegistryAccess.of());
        assertSame(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("forestry", "sapling")), crafted.getItem());
        // The crafted sapling carries larch as its species, not only the bare sapling item.
        assertEquals(new ResourceLocation("forestry", "larch"), IIndividualHandlerItem.getIndividual(crafted).getSpecies().id());

        TransientCraftingContainer saplingGrid = grid(sapling("larch"), new ItemStack(dirtBucket));
        assertTrue(saplingToSeed.m_5818_(saplingGrid, new Level()));
        assertSame(seed, saplingToSeed.m_5874_(saplingGrid, RegistryAccess.of()).getItem());
        // m_7707_ must return the very serializer object registered through
        // CompatRecipeSerializers.
        assertSame(CompatRecipeSerializers.FORESTRY_SAPLING_CONVERSION.get(), saplingToSeed.m_7707_());
    }

    @Test
    void gridsWithAnythingElseOrOnlyOneIngredientDoNotMatch() {
        Level level = new Level();
        assertFalse(seedToSapling.m_5818_(grid(new ItemStack(dirtBucket)), level));
        assertFalse(seedToSapling.m_5818_(grid(new ItemStack(seed)), level));
        // An extra item, even in a free slot, stops the match.
        assertFalse(seedToSapling.m_5818_(grid(new ItemStack(dirtBucket), new ItemStack(seed), new ItemStack(otherItem)), level));
        // A second bucket counts as an extra ingredient too.
        assertFalse(seedToSapling.m_5818_(grid(new ItemStack(dirtBucket), new ItemStack(dirtBucket), new ItemStack(seed)), level));
        // Each recipe accepts only its own direction: a sapling in the seed-to-sapling recipe
        // fails.
        assertFalse(seedToSapling.m_5818_(grid(new ItemStack(dirtBucket), sapling("larch")), level));
        // An oak sapling is the wrong species for the larch recipe.
        assertFalse(saplingToSeed.m_5818_(grid(new ItemStack(dirtBucket), sapling("oak")), level));
        assertFalse(saplingToSeed.m_5818_(grid(new ItemStack(dirtBucket), new ItemStack(seed)), level));
        // A bare forestry:sapling stack, made from the item rather than through createStack, does
        // not match.
        assertFalse(saplingToSeed.m_5818_(grid(new ItemStack(dirtBucket),
            new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("forestry", "sapling")))), level));
    }
}
