// Stand-in for Forestry's TreeSpeciesType: creates germling stacks (Forestry's registered forestry:sapling item) carrying a tree of the given species.
package forestry.arboriculture;

import forestry.api.arboriculture.genetics.TreeLifeStage;
import forestry.api.core.genetics.capability.IIndividualHandlerItem;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TreeSpeciesType {
    public static final TreeSpeciesType INSTANCE = new TreeSpeciesType();

    private TreeSpeciesType() {
    }

    public ItemStack createStack(ResourceLocation speciesId, TreeLifeStage stage) {
        ResourceLocation itemId = new ResourceLocation("forestry", stage.name().toLowerCase(Locale.ROOT));
        Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        if (item == null) {
            throw new IllegalStateException("Forestry item " + itemId + " is not registered");
        }
        ItemStack stack = new ItemStack(item);
        IIndividualHandlerItem.INDIVIDUALS.put(stack, new Tree(new TreeSpecies(speciesId)));
        return stack;
    }
}
