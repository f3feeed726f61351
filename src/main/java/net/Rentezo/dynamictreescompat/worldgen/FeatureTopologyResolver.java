/*
 * Strategy that maps a topology to a resolution; an empty Optional means no result.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import java.util.Optional;

@FunctionalInterface
public interface FeatureTopologyResolver {
    Optional<TopologyResolution> resolve(ConfiguredFeatureTopology topology);
}
