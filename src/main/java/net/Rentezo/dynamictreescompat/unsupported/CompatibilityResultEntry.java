package net.Rentezo.dynamictreescompat.unsupported;

import java.util.List;

/** Auditable result for an automatic discovery target. */
public record CompatibilityResultEntry(
    String treeId,
    String sourceMod,
    String detectionMode,
    String state,
    String primitiveLog,
    String primitiveLeaves,
    String primitiveBranch,
    String configuredFeatureId,
    String configuredFeatureType,
    String approximation,
    String reason,
    List<String> sourcePlacedFeatures
) {
}
