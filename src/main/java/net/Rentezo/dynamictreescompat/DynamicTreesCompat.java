/*
 * Mod entry point that wires the compat mod into Forge. The constructor sets up the Dynamic Trees
 * registry handler, the manifest handshake and the recipe serializers. It then builds one
 * CompatBootstrap and routes mod-bus and Forge-bus lifecycle events to it. Most handlers forward
 * straight to the bootstrap, but server stopping flushes WorldGenTreeTrace instead. The
 * bootstrap's UnsupportedTreeManager is also published through a static accessor for callers that
 * have no instance.
 */
package net.Rentezo.dynamictreescompat;

import com.ferreusveritas.dynamictrees.api.event.AddResourceLoadersEvent;
import com.ferreusveritas.dynamictrees.api.registry.RegistryHandler;
import com.mojang.logging.LogUtils;

import net.Rentezo.dynamictreescompat.bootstrap.CompatBootstrap;
import net.Rentezo.dynamictreescompat.client.ClientBootstrap;
import net.Rentezo.dynamictreescompat.recipe.CompatRecipeSerializers;
import net.Rentezo.dynamictreescompat.registration.ManifestHandshake;
import net.Rentezo.dynamictreescompat.unsupported.UnsupportedTreeManager;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenTreeTrace;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;

@Mod(DynamicTreesCompat.MODID)
public final class DynamicTreesCompat {
    public static final String MODID = "dynamictreescompat";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static copy of the bootstrap's manager, set in the constructor; it stays null until Forge
     * has constructed the mod.
     */
    private static UnsupportedTreeManager unsupportedTreeManager;

    private final CompatBootstrap bootstrap;

    public DynamicTreesCompat() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        RegistryHandler.setup(MODID);
        ManifestHandshake.register();
        CompatRecipeSerializers.register(modEventBus);

        bootstrap = new CompatBootstrap(LOGGER);
        unsupportedTreeManager = bootstrap.unsupportedTreeManager();

        modEventBus.addListener(this::onAddPackFinders);
        modEventBus.addListener(this::onAddResourceLoaders);
        modEventBus.addListener(this::onRegisterCompleted);
        modEventBus.addListener(this::onCommonSetup);
        // enqueueWork hands the capture to Forge's main-thread work queue, and load completion is
        // the last mod lifecycle stage, so the capture runs after the earlier registration stages.
        modEventBus.addListener((FMLLoadCompleteEvent event) -> event.enqueueWork(ManifestHandshake::captureRegisteredEntries));
        // Server start and stop are posted on the game-wide Forge bus rather than the mod bus, so
        // these two listeners are added there.
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);

        // ClientBootstrap is registered only on the client distribution, so a dedicated server
        // never reaches client setup through this constructor.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientBootstrap.register();
        }
    }

    private void onAddResourceLoaders(AddResourceLoadersEvent event) {
        bootstrap.onAddResourceLoaders(event);
    }

    private void onAddPackFinders(AddPackFindersEvent event) {
        bootstrap.onAddPackFinders(event);
    }

    private void onRegisterCompleted(RegisterEvent event) {
        bootstrap.onRegisterCompleted(event);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        bootstrap.onCommonSetup(event);
    }

    private void onServerStarted(ServerStartedEvent event) {
        bootstrap.onServerStarted(event);
    }

    private void onServerStopping(ServerStoppingEvent event) {
        WorldGenTreeTrace.reportAndReset(LOGGER);
    }

    public static UnsupportedTreeManager unsupportedTreeManager() {
        return unsupportedTreeManager;
    }
}
