/*
 * Resolves the test resources' ash_log model and checks which textures fill its bark and end
 * slots.
 */
package net.Rentezo.dynamictreescompat.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** Reads src/test/resources/assets/ttmodels: a log whose model names a base-game texture without a namespace. */
class ClientModelTextureResolverTest {
    @Test
    void aTextureWithoutANamespaceIsTheBaseGames() {
        var model = new ClientModelTextureResolver(LoggerFactory.getLogger("test")).resolve(new ResourceLocation("ttmodels", "ash_log"));
        // The bark texture, named without a namespace, resolves into minecraft, while the end
        // texture keeps ttmodels.
        assertEquals(new ResourceLocation("minecraft", "block/oak_log"), model.barkTexture());
        assertEquals(new ResourceLocation("ttmodels", "block/ash_log_top"), model.endTexture());
    }
}
