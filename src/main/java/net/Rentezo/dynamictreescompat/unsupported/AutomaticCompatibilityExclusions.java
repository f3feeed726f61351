/*
 * Decides whether an automatically detected tree candidate is permanently excluded from
 * conversion. A candidate is excluded when its tree id or its primitive log, leaves or sapling id
 * contains "bamboo", and the fixed bamboo reason is then returned.
 */
package net.Rentezo.dynamictreescompat.unsupported;

import java.util.Locale;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.minecraft.resources.ResourceLocation;

/** Permanently excluded automatic discovery targets. */
public final class AutomaticCompatibilityExclusions {
    private static final String BAMBOO = "bamboo";
    private static final String BAMBOO_REASON = "bamboo is intentionally excluded from Dynamic Trees tree conversion; the original bamboo worldgen remains active";

    private AutomaticCompatibilityExclusions() {
    }

    @Nullable
    public static String reasonFor(DetectedTreeCandidate candidate) {
        // Evaluation stops at the first id that matches. Every match gives the same reason, and a
        // null result tells the caller the candidate is not excluded.
        return containsBamboo(candidate.treeId())
            || containsBamboo(candidate.primitiveLogBlockId())
            || containsBamboo(candidate.primitiveLeavesBlockId())
            || containsBamboo(candidate.primitiveSaplingBlockId())
            ? BAMBOO_REASON
            : null;
    }

    private static boolean containsBamboo(@Nullable ResourceLocation id) {
        // The text is lowercased with Locale.ROOT so the match ignores case and the default
        // locale. It is a substring test, so any id containing "bamboo" matches. A null id counts
        // as no match.
        return id != null && id.m_135815_().toLowerCase(Locale.ROOT).contains(BAMBOO);
    }
}
