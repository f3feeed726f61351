/*
 * Registers a full sandstone brick block and its stairs, slab and wall in namespace sandwoods,
 * then runs soil discovery there. It expects a single descriptor, for the bricks, whose only
 * acceptable soil is sand_like.
 */
package net.Rentezo.dynamictreescompat.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import net.Rentezo.dynamictreescompat.descriptor.SoilCompatDescriptor;
import net.Rentezo.dynamictreescompat.detection.DetectionContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class SoilCompatibilityDiscoveryServiceTest {
    @Test
    void sandstoneStairsSlabsAndWallsAreNoSoil() {
        for (String path : List.of("red_sandstone_bricks", "red_sandstone_stairs", "red_sandstone_slab", "red_sandstone_wall")) {
            // All four are plain Block objects, so they differ only in their registry paths.
            BuiltInRegistries.f_256975_.register(new ResourceLocation("sandwoods", path), new Block());
        }
        List<SoilCompatDescriptor> soils = new SoilCompatibilityDiscoveryService(LoggerFactory.getLogger("test"))
            .discover(new DetectionContext(Set.of("sandwoods")));
        assertEquals(List.of(new ResourceLocation("sandwoods", "red_sandstone_bricks")),
            soils.stream().map(SoilCompatDescriptor::primitiveSoilBlockId).toList());
        assertEquals(List.of("sand_like"), soils.get(0).acceptableSoils());
    }
}
