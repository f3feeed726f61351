/*
 * Sets up the client side: register() adds two listener objects to Forge's event bus and gives the
 * mod's loading context a config screen factory that opens UnsupportedTreesScreen over the parent
 * screen.
 */
package net.Rentezo.dynamictreescompat.client;

import net.Rentezo.dynamictreescompat.DynamicTreesCompat;
import net.Rentezo.dynamictreescompat.client.screen.UnsupportedTreesScreen;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;

public final class ClientBootstrap {
    private ClientBootstrap() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new PendingRestartScreenController());
        MinecraftForge.EVENT_BUS.register(new ClientWorldgenProbeRunner());
        // Both the factory and the manager lookup sit inside lambdas, so each opening of the
        // config screen builds a new screen with the manager DynamicTreesCompat returns at that
        // moment.
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (minecraft, parent) -> new UnsupportedTreesScreen(parent, DynamicTreesCompat.unsupportedTreeManager())
                )
        );
    }
}
