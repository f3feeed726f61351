/*
 * Maps a shape fingerprint to an approximate profile by testing height, trunk, canopy and foliage
 * thresholds in a fixed order, where the first match wins. The evidence for the choice is appended
 * to the caller's reason.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import net.Rentezo.dynamictreescompat.unsupported.TreeShapeProfile;

public final class TreeShapeClassifier {
    public TopologyResolution classify(final TreeShapeFingerprint fp, final String reason) {
        // A fingerprint with no height, canopy, extra trunks or branches, or with a non-positive
        // maximum height, gets the generic oak fallback instead of an approximate guess.
        if (!fp.hasMeaningfulTopology() || fp.maxHeight() <= 0) {
            return new TopologyResolution(TopologyResolutionKind.GENERIC_FALLBACK, TreeShapeProfile.OAK, fp, "fingerprint",
                    reason + "; no usable height and canopy dimensions were exposed, selected generic oak fallback");
        }
        final TreeShapeProfile profile;
        final String evidence;
        // Order matters for overlapping cases: height 30 with canopy radius 6 becomes MEGA, never
        // BROAD_CANOPY.
        if (fp.multipleTrunks() || fp.trunkWidth() >= 2 || fp.maxHeight() >= 28) {
            profile = TreeShapeProfile.MEGA;
            evidence = "wide/multiple or very tall trunk";
        } else if (fp.maxHeight() >= 15 && fp.canopyDepth() > 0 && fp.canopyDepth() <= 3 && fp.canopyRadius() <= 3) {
            profile = TreeShapeProfile.PINE;
            evidence = "tall narrow canopy";
        } else if (fp.maxHeight() >= 12 && fp.canopyRadius() >= 5) {
            profile = TreeShapeProfile.BROAD_CANOPY;
            evidence = "tall wide canopy";
        } else if (fp.maxHeight() <= 4 || (fp.canopyDepth() > 0 && fp.canopyDepth() <= 1 && fp.maxHeight() <= 6)) {
            profile = TreeShapeProfile.SHRUB;
            evidence = "short shallow canopy";
        } else if (fp.foliageDensity() > 0 && fp.foliageDensity() < 0.35D) {
            profile = TreeShapeProfile.DEAD;
            evidence = "sparse foliage";
        } else if (fp.maxHeight() >= 10 && fp.canopyRadius() <= 3) {
            profile = TreeShapeProfile.BIRCH;
            evidence = "medium-tall narrow trunk";
        } else {
            profile = TreeShapeProfile.OAK;
            evidence = "balanced trunk and canopy";
        }
        return new TopologyResolution(TopologyResolutionKind.APPROXIMATE, profile, fp, "fingerprint",
                reason + "; selected " + profile.serializedName() + " from " + evidence);
    }
}
