/*
 * Labels which approach produced a tree candidate.
 */
package net.Rentezo.dynamictreescompat.detection;

public enum DetectionMode {
    CONFIGURED_FEATURE_CONTENT,
    MOONLIGHT_WOOD_TYPE,
    TAG_MODEL_RESOURCE,
    STRUCTURAL_REGISTRY,
    REGISTRY_HEURISTIC,
    MANUAL
}
