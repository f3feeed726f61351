/*
 * Stages of world-generation involvement; WorldGenProfile.MANUAL_ONLY uses MANUAL_ONLY.
 */
package net.Rentezo.dynamictreescompat.descriptor;

public enum WorldGenPhase {
    MANUAL_ONLY,
    SAPLING_COMPAT,
    FEATURE_REPLACEMENT
}
