/*
 * Grades how a resolution was reached, from exact to unresolved.
 */
package net.Rentezo.dynamictreescompat.worldgen;

public enum TopologyResolutionKind {
    EXACT,
    APPROXIMATE,
    GENERIC_FALLBACK,
    UNRESOLVED
}
