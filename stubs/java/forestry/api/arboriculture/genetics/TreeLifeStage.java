// Stand-in for Forestry's TreeLifeStage: the item forms of a tree individual.
package forestry.api.arboriculture.genetics;

public enum TreeLifeStage {
    SAPLING,
    POLLEN
}
