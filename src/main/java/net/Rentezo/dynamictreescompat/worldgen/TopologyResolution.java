/*
 * Immutable outcome of resolving a tree's shape: how it was resolved, the chosen profile, the
 * source fingerprint, which resolver produced it and why.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import java.util.Objects;

import net.Rentezo.dynamictreescompat.unsupported.TreeShapeProfile;

public record TopologyResolution(
        TopologyResolutionKind kind,
        TreeShapeProfile profile,
        TreeShapeFingerprint fingerprint,
        String resolver,
        String reason
) {
    /**
     * Every component is required, so a null in any of them throws NullPointerException at
     * construction.
     */
    public TopologyResolution {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(profile);
        Objects.requireNonNull(fingerprint);
        Objects.requireNonNull(resolver);
        Objects.requireNonNull(reason);
    }

    public static TopologyResolution unresolved(final TreeShapeFingerprint fingerprint, final String reason) {
        return new TopologyResolution(TopologyResolutionKind.UNRESOLVED, TreeShapeProfile.UNKNOWN,
                fingerprint, "none", reason);
    }
}
