/*
 * Keeps compat modules in registration order and fans calls out to them. registerMoonlightFinders
 * reaches every module, while customize hands the builder only to modules that are enabled for the
 * context and accept the candidate.
 */
package net.Rentezo.dynamictreescompat.module;

import java.util.ArrayList;
import java.util.List;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionContext;

public final class CompatModuleRegistry {
    private final List<CompatModule> modules = new ArrayList<>();

    public void register(CompatModule module) {
        modules.add(module);
    }

    public void registerMoonlightFinders() {
        modules.forEach(CompatModule::registerMoonlightFinders);
    }

    public void customize(CompatTreeDescriptor.Builder builder, DetectedTreeCandidate candidate, DetectionContext context) {
        for (CompatModule module : modules) {
            // Several modules can match one candidate; each edits the same builder in registration
            // order, so later modules see earlier changes.
            if (module.isEnabled(context) && module.accepts(candidate)) {
                module.customize(builder, candidate);
            }
        }
    }
}
