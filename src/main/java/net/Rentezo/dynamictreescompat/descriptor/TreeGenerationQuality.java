/*
 * Grades how closely a compat tree reproduces its source; builders default to EXACT.
 */
package net.Rentezo.dynamictreescompat.descriptor;

public enum TreeGenerationQuality {
    EXACT,
    APPROXIMATE,
    GENERIC_FALLBACK
}
