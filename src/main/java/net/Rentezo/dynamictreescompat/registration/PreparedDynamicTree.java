/*
 * Bundles a descriptor with its seed plan and generated resources. The three id accessors read
 * from descriptor.assets() on each call instead of storing their own values.
 */
package net.Rentezo.dynamictreescompat.registration;

import java.util.List;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.minecraft.resources.ResourceLocation;

public record PreparedDynamicTree(
        CompatTreeDescriptor descriptor,
        SeedPlan seedPlan,
        List<GeneratedTreeResource> resources
) {
    public ResourceLocation familyId() { return descriptor.assets().familyId(); }
    public ResourceLocation speciesId() { return descriptor.assets().speciesId(); }
    public ResourceLocation leavesPropertiesId() { return descriptor.assets().leavesPropertiesId(); }
}
