/*
 * Keeps a PendingRestartScreen up while GeneratedTreePackWriter reports that a pending pack needs
 * a restart. On each END-phase client tick it passes a new screen to m_91152_ unless f_91080_
 * already holds one, so the screen is not recreated every tick but is reopened if replaced.
 */
package net.Rentezo.dynamictreescompat.client;

import net.Rentezo.dynamictreescompat.client.screen.PendingRestartScreen;
import net.Rentezo.dynamictreescompat.registration.GeneratedTreePackWriter;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class PendingRestartScreenController {

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!GeneratedTreePackWriter.isRestartRequiredForPendingPack()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (!(minecraft.f_91080_ instanceof PendingRestartScreen)) {
            minecraft.m_91152_(new PendingRestartScreen());
        }
    }
}
