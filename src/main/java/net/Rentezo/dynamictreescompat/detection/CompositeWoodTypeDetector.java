/*
 * Runs each wrapped detector in list order and merges their candidates by tree id. An earlier
 * detector's values win, and later detectors only fill fields that are still null. Each detector's
 * output is sorted by a key built from all its ids before merging. The merged list is then sorted
 * by tree id string, so the result does not depend on the order any detector returns.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class CompositeWoodTypeDetector implements WoodTypeDetector {
    private final List<WoodTypeDetector> detectors;

    public CompositeWoodTypeDetector(List<WoodTypeDetector> detectors) {
        // The copy fixes the detector order, which decides whose values take precedence.
        this.detectors = List.copyOf(detectors);
    }

    @Override
    public Collection<DetectedTreeCandidate> detect(DetectionContext context) {
        Map<ResourceLocation, DetectedTreeCandidate> merged = new LinkedHashMap<>();
        for (WoodTypeDetector detector : detectors) {
            for (DetectedTreeCandidate candidate : detector.detect(context).stream().sorted(
                    Comparator.comparing(CompositeWoodTypeDetector::stableKey)).toList()) {
                // Map.merge passes the stored candidate first, so it keeps its mode and source mod
                // and only takes nulls from the newcomer.
                merged.merge(candidate.treeId(), candidate, DetectedTreeCandidate::mergeMissingFrom);
            }
        }
        return merged.values().stream().sorted(Comparator.comparing(candidate -> candidate.treeId().toString())).toList();
    }

    private static String stableKey(DetectedTreeCandidate candidate) {
        return candidate.treeId() + "|" +
                candidate.primitiveLogBlockId() + "|" +
                candidate.primitiveLeavesBlockId() + "|" +
                candidate.primitiveStrippedLogBlockId() + "|" +
                candidate.primitiveSaplingBlockId() + "|" +
                candidate.primitiveSaplingItemId() + "|" +
                candidate.primitivePlanksBlockId() + "|" +
                candidate.worldGenBranchBlockId();
    }
}
