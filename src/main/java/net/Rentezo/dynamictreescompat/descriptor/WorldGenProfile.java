package net.Rentezo.dynamictreescompat.descriptor;

/**
 * Configures how world generation interacts with the compat tree.
 */
public record WorldGenProfile(WorldGenPhase phase, boolean cancelOriginalFeatures, boolean installBiomePopulators) {
    /**
     * The builder default, with both cancelling and populator installation switched off.
     */
    public static final WorldGenProfile MANUAL_ONLY = new WorldGenProfile(WorldGenPhase.MANUAL_ONLY, false, false);
}
