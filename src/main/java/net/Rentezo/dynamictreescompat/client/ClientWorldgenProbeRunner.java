/*
 * Runs an automatic worldgen probe from client ticks. When a flag file exists in the game
 * directory's dynamictreescompat folder and f_91080_ is a TitleScreen, it deletes the flag and
 * creates a creative world named with a timestamp. Once f_91074_ is set, it counts ticks until it
 * logs completion and calls m_91395_. Nothing here clears launchRequested, so each runner instance
 * launches at most one probe.
 */
package net.Rentezo.dynamictreescompat.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

import net.Rentezo.dynamictreescompat.DynamicTreesCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ClientWorldgenProbeRunner {
    private static final DateTimeFormatter WORLD_NAME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final Path FLAG_PATH = FMLPaths.GAMEDIR.get().resolve("dynamictreescompat").resolve("auto_probe_world.flag");
    /**
     * Number of counted ticks, those with f_91074_ non-null, before the probe finishes.
     */
    private static final int AUTO_EXIT_DELAY_TICKS = 120;

    private boolean launchRequested;
    private int inWorldTicks;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances the probe once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) {
            return;
        }

        // Until a launch happens, ticks only poll for the flag; the return keeps the launch tick
        // from also counting as an in-world tick.
        if (!launchRequested) {
            tryLaunchProbeWorld(minecraft);
            return;
        }

        if (minecraft.f_91074_ == null) {
            return;
        }

        inWorldTicks++;
        // The entry message is logged once, on the first counted tick; its name part is null when
        // m_91092_() returns null.
        if (inWorldTicks == 1) {
            DynamicTreesCompat.LOGGER.info(
                "Auto worldgen probe entered validation world {} at {}.",
                minecraft.m_91092_() == null ? null : minecraft.m_91092_().m_129910_().m_5462_(),
                minecraft.f_91074_.m_20183_()
            );
        }

        // With the delay at 120, the completion log and m_91395_ call first happen on the 120th
        // counted tick.
        if (inWorldTicks >= AUTO_EXIT_DELAY_TICKS) {
            DynamicTreesCompat.LOGGER.info("Auto worldgen probe completed its post-join delay. Stopping runClient.");
            minecraft.m_91395_();
        }
    }

    private void tryLaunchProbeWorld(Minecraft minecraft) {
        if (!Files.isRegularFile(FLAG_PATH)) {
            return;
        }
        // A flag found while m_91092_() is non-null or another screen is set is left in place and
        // retried on later ticks.
        if (!(minecraft.f_91080_ instanceof TitleScreen) || minecraft.m_91092_() != null) {
            return;
        }

        // The launch flag is set and the file consumed before world creation, so later ticks go to
        // tick counting even if deletion fails.
        launchRequested = true;
        inWorldTicks = 0;
        consumeFlag();

        // The pattern yields dtc_probe_ followed by eight date digits, an underscore and six time
        // digits, so runs started in different seconds get distinct names.
        String worldName = "dtc_probe_" + LocalDateTime.now().format(WORLD_NAME_FORMAT);
        LevelSettings levelSettings = new LevelSettings(
            worldName,
            GameType.CREATIVE,
            false,
            Difficulty.NORMAL,
            true,
            new GameRules(),
            WorldDataConfiguration.f_244649_
        );
        Function<RegistryAccess, WorldDimensions> dimensionsFactory = WorldPresets::m_246552_;

        DynamicTreesCompat.LOGGER.info(
            "Launching auto worldgen probe world {} from {}. Delete or recreate this flag file to trigger another run.",
            worldName,
            FLAG_PATH.toAbsolutePath()
        );
        minecraft.m_240477_().m_168785_(Component.m_237113_("Launching Dynamic Trees compat validation world."));
        minecraft.m_231466_().m_233157_(
            worldName,
            levelSettings,
            WorldOptions.m_247394_(),
            dimensionsFactory
        );
    }

    private void consumeFlag() {
        try {
            Files.deleteIfExists(FLAG_PATH);
        } catch (IOException exception) {
            DynamicTreesCompat.LOGGER.warn("Failed to consume auto worldgen probe flag {}.", FLAG_PATH.toAbsolutePath(), exception);
        }
    }
}
