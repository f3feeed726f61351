// Stand-in for Forestry's Tree individual: a tree of one species.
package forestry.arboriculture;

public record Tree(TreeSpecies getSpecies) {
}
