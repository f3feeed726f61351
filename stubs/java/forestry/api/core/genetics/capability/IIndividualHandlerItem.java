// Stand-in for Forestry's IIndividualHandlerItem: the individual (species) each Forestry germling stack carries, kept per stack as Forge keeps a capability.
package forestry.api.core.genetics.capability;

import forestry.arboriculture.Tree;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;

public interface IIndividualHandlerItem {
    Map<ItemStack, Tree> INDIVIDUALS = Collections.synchronizedMap(new WeakHashMap<>());

    static boolean isIndividual(ItemStack stack) {
        return INDIVIDUALS.containsKey(stack);
    }

    static Tree getIndividual(ItemStack stack) {
        Tree individual = INDIVIDUALS.get(stack);
        if (individual == null) {
            throw new IllegalArgumentException("Not a Forestry individual: " + stack);
        }
        return individual;
    }
}
