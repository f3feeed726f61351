/*
 * Defines a crafting recipe that converts between a Forestry tree sapling and a seed item, with a
 * dynamictrees:dirt_bucket as the second ingredient. Each instance fixes one direction plus a
 * Forestry species id and a seed item id, which the nested Serializer reads from JSON or the
 * network. Matching and output both branch on seedToSapling: the seed side uses the item registry,
 * while the Forestry side goes through ForestryBridge. ForestryBridge reaches Forestry only by
 * reflection and turns any missing class or method into no match or ItemStack.f_41583_.
 */
package net.Rentezo.dynamictreescompat.recipe;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class ForestrySaplingConversionRecipe extends CustomRecipe {
    /**
     * True means seed plus dirt bucket yields a Forestry sapling; false means a Forestry sapling
     * of speciesId plus dirt bucket yields the seed.
     */
    private final boolean seedToSapling;
    private final ResourceLocation speciesId;
    /**
     * Used as an input id when seedToSapling is true and as the output id otherwise.
     */
    private final ResourceLocation seedId;

    ForestrySaplingConversionRecipe(ResourceLocation id, boolean seedToSapling, ResourceLocation speciesId, ResourceLocation seedId) {
        super(id, CraftingBookCategory.MISC);
        this.seedToSapling = seedToSapling;
        this.speciesId = speciesId;
        this.seedId = seedId;
    }

    /**
     * Needs exactly one dirt bucket and one propagation item in any slots, skipping stacks that
     * m_41619_ flags. For example, bucket plus sapling matches, a lone bucket fails the final
     * check, and a second bucket is rejected.
     */
    public boolean matches(CraftingContainer container, Level level) {
        boolean dirtBucket = false;
        boolean propagation = false;

        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }

            // The !dirtBucket guard sends a second bucket on to the propagation test, where it is
            // rejected unless it also counts as the propagation item.
            if (!dirtBucket && stack.m_150930_(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("dynamictrees", "dirt_bucket")))) {
                dirtBucket = true;
            } else if (!propagation && (seedToSapling
                    ? stack.m_150930_(BuiltInRegistries.f_257033_.m_7745_(seedId))
                    : ForestryBridge.isSaplingOfSpecies(stack, speciesId))) {
                propagation = true;
            } else {
                // Any other item, or a second propagation item, fails the whole grid at once.
                return false;
            }
        }

        return dirtBucket && propagation;
    }

    /**
     * Returns the opposite side of the inputs: the seed for sapling-to-seed, or a default Forestry
     * sapling for seed-to-sapling. A null registry lookup yields ItemStack.f_41583_.
     */
    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        if (!seedToSapling) {
            Item seed = BuiltInRegistries.f_257033_.m_7745_(seedId);
            return seed == null ? ItemStack.f_41583_ : new ItemStack(seed);
        }
        return ForestryBridge.createDefaultSapling(speciesId);
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Two inputs need at least two cells; a 1x2 grid gives 2 and passes, while 1x1 gives 1 and
        // fails.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return CompatRecipeSerializers.FORESTRY_SAPLING_CONVERSION.get();
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        // Returns the same stacks as assemble for each direction, with the branches written in the
        // other order.
        if (seedToSapling) {
            return ForestryBridge.createDefaultSapling(speciesId);
        }
        Item seed = BuiltInRegistries.f_257033_.m_7745_(seedId);
        return seed == null ? ItemStack.f_41583_ : new ItemStack(seed);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        // Delegates to assemble; the cast requires the container to be a CraftingContainer.
        return assemble((CraftingContainer) container, registryAccess);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }

    public static final class Serializer implements RecipeSerializer<ForestrySaplingConversionRecipe> {
        @Override
        public ForestrySaplingConversionRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return new ForestrySaplingConversionRecipe(
                    id,
                    "seed_to_sapling".equals(GsonHelper.m_13906_(json, "direction")),
                    new ResourceLocation(GsonHelper.m_13906_(json, "forestry_species")),
                    new ResourceLocation(GsonHelper.m_13906_(json, "seed"))
            );
        }

        @Override
        public ForestrySaplingConversionRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            // Reads in the order m_6178_ writes: direction flag, species id, seed id. Changing one
            // side alone misaligns the stream.
            return new ForestrySaplingConversionRecipe(id, buffer.readBoolean(), buffer.m_130281_(), buffer.m_130281_());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, ForestrySaplingConversionRecipe recipe) {
            buffer.writeBoolean(recipe.seedToSapling);
            buffer.m_130085_(recipe.speciesId);
            buffer.m_130085_(recipe.seedId);
        }
    }

    private static final class ForestryBridge {
        /**
         * Calls IIndividualHandlerItem's static methods to get the stack's Forestry individual,
         * then compares its species id with expected. A non-individual stack or any reflective or
         * linkage failure gives false.
         */
        static boolean isSaplingOfSpecies(ItemStack stack, ResourceLocation expected) {
            try {
                Class<?> handler = Class.forName("forestry.api.core.genetics.capability.IIndividualHandlerItem");
                if (!Boolean.TRUE.equals(handler.getMethod("isIndividual", ItemStack.class).invoke(null, stack))) {
                    return false;
                }
                Object individual = handler.getMethod("getIndividual", ItemStack.class).invoke(null, stack);
                Object species = individual.getClass().getMethod("getSpecies").invoke(individual);
                return expected.equals(species.getClass().getMethod("id").invoke(species));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return false;
            }
        }

        /**
         * Walks Forestry's API step by step: the INSTANCE object's genetic manager, the TREE
         * species type, then createStack with the species id and the SAPLING life stage. Any
         * failure along the chain, or a result that is not an ItemStack, yields
         * ItemStack.f_41583_.
         */
        static ItemStack createDefaultSapling(ResourceLocation speciesId) {
            try {
                Class<?> apiClass = Class.forName("forestry.api.IForestryApi");
                Field instance = apiClass.getField("INSTANCE");
                Object genetics = apiClass.getMethod("getGeneticManager").invoke(instance.get(null));
                Class<?> types = Class.forName("forestry.api.core.genetics.ForestrySpeciesTypes");
                Object treeType = types.getField("TREE").get(null);
                // findMethod selects by the runtime classes of the arguments rather than by
                // declared parameter classes named up front.
                Object speciesType = findMethod(genetics.getClass(), "getSpeciesTypeSafe", treeType).invoke(genetics, treeType);
                Class<? extends Enum> stageClass = (Class<? extends Enum>) Class.forName("forestry.api.arboriculture.genetics.TreeLifeStage");
                Object stage = Enum.valueOf(stageClass, "SAPLING");
                Object result = findMethod(speciesType.getClass(), "createStack", speciesId, stage).invoke(speciesType, speciesId, stage);
                return result instanceof ItemStack stack ? stack : ItemStack.f_41583_;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return ItemStack.f_41583_;
            }
        }

        // Finds a public method by name whose parameter types accept the given (non-null) arguments
        private static Method findMethod(Class<?> type, String name, Object... args) throws NoSuchMethodException {
            // Scans public methods, including inherited ones, and returns the first that fits.
            // When several overloads fit, the one chosen depends on the order getMethods returns
            // them in.
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    boolean matches = true;
                    for (int i = 0; i < args.length; i++) {
                        // A null argument fits any parameter, while a primitive parameter never
                        // fits, because isInstance is false for primitive classes.
                        if (args[i] != null && !method.getParameterTypes()[i].isInstance(args[i])) {
                            matches = false;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
            // NoSuchMethodException is a ReflectiveOperationException, so createDefaultSapling's
            // catch turns it into ItemStack.f_41583_.
            throw new NoSuchMethodException(name);
        }
    }
}
