// Stand-in for Forestry's genetic manager: looks up a species type (here only trees) by its id.
package forestry.core.genetics;

import forestry.api.core.genetics.ForestrySpeciesTypes;
import forestry.arboriculture.TreeSpeciesType;

import net.minecraft.resources.ResourceLocation;

public final class GeneticManager {
    public static final GeneticManager INSTANCE = new GeneticManager();

    private GeneticManager() {
    }

    public TreeSpeciesType getSpeciesTypeSafe(ResourceLocation typeId) {
        if (!ForestrySpeciesTypes.TREE.equals(typeId)) {
            throw new IllegalArgumentException("Unknown Forestry species type " + typeId);
        }
        return TreeSpeciesType.INSTANCE;
    }
}
