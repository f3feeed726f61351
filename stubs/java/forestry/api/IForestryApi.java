// Stand-in for Forestry's IForestryApi: the API entry point; here it only hands out the genetic manager.
package forestry.api;

import forestry.core.genetics.GeneticManager;

public interface IForestryApi {
    IForestryApi INSTANCE = () -> GeneticManager.INSTANCE;

    GeneticManager getGeneticManager();
}
