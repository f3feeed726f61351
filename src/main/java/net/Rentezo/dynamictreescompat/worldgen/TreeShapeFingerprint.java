/*
 * Numeric summary of a tree's dimensions and decoration counts, used to classify its shape.
 */
package net.Rentezo.dynamictreescompat.worldgen;

public record TreeShapeFingerprint(
        int minHeight,
        int maxHeight,
        int trunkWidth,
        int canopyRadius,
        int canopyDepth,
        double foliageDensity,
        int auxiliaryProviderCount,
        int decoratorCount,
        boolean multipleTrunks,
        boolean branchesPresent
) {
    /**
     * All zero except trunk width 1, so hasMeaningfulTopology returns false for it.
     */
    public static final TreeShapeFingerprint EMPTY =
            new TreeShapeFingerprint(0, 0, 1, 0, 0, 0D, 0, 0, false, false);

    public boolean hasMeaningfulTopology() {
        return maxHeight > 0 || canopyRadius > 0 || canopyDepth > 0 || multipleTrunks || branchesPresent;
    }
}
