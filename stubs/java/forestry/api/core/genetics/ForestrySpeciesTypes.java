// Stand-in for Forestry's ForestrySpeciesTypes: the ids of Forestry's species types (here only trees).
package forestry.api.core.genetics;

import net.minecraft.resources.ResourceLocation;

public final class ForestrySpeciesTypes {
    public static final ResourceLocation TREE = new ResourceLocation("forestry", "tree");

    private ForestrySpeciesTypes() {
    }
}
