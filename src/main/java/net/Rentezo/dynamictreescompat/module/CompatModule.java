/*
 * Describes one compat source tied to a mod id. By default a module is enabled when that mod is
 * loaded and accepts only candidates whose sourceModId equals its own. Its Moonlight finder
 * registration and descriptor customization do nothing unless overridden.
 */
package net.Rentezo.dynamictreescompat.module;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionContext;

public interface CompatModule {
    String sourceModId();

    default boolean isEnabled(DetectionContext context) {
        return context.isModLoaded(sourceModId());
    }

    default void registerMoonlightFinders() {
    }

    default boolean accepts(DetectedTreeCandidate candidate) {
        return sourceModId().equals(candidate.sourceModId());
    }

    default void customize(CompatTreeDescriptor.Builder builder, DetectedTreeCandidate candidate) {
    }
}
