// Stand-in for Forestry's TreeSpecies: a tree species, known by its id.
package forestry.arboriculture;

import net.minecraft.resources.ResourceLocation;

public record TreeSpecies(ResourceLocation id) {
}
