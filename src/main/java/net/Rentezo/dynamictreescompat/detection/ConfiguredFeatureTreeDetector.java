/*
 * Adapts the world-gen mapping discovery service to the detector interface by passing each detect
 * call straight to its tree candidate discovery.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.util.Collection;
import java.util.Objects;

import net.Rentezo.dynamictreescompat.worldgen.WorldGenMappingDiscoveryService;

public final class ConfiguredFeatureTreeDetector implements WoodTypeDetector {
    private final WorldGenMappingDiscoveryService configuredFeatureDiscovery;

    public ConfiguredFeatureTreeDetector(WorldGenMappingDiscoveryService configuredFeatureDiscovery) {
        // A null service fails here at construction, not on the first detect call.
        this.configuredFeatureDiscovery = Objects.requireNonNull(configuredFeatureDiscovery);
    }

    @Override
    public Collection<DetectedTreeCandidate> detect(DetectionContext context) {
        return configuredFeatureDiscovery.discoverTreeCandidates(context);
    }
}
