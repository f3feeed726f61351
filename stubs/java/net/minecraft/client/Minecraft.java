// Stand-in for Minecraft's Minecraft: the client singleton holding the open screen, player, server and font.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    public static final int SCREEN_WIDTH = 640;
    public static final int SCREEN_HEIGHT = 360;

    @Nullable
    private static Minecraft instance;

    @Nullable
    public LocalPlayer f_91074_;
    @Nullable
    public Screen f_91080_;
    public final Font f_91062_ = new Font();

    private final GameNarrator narrator = new GameNarrator();
    @Nullable
    private IntegratedServer singleplayerServer;
    private boolean stopped;

    /**
     * Unlike the game's constructor, which sets the singleton, this one does not: m_91087_ stays
     * null until setInstance is called.
     */
    public Minecraft() {
    }

    @Nullable
    public static Minecraft m_91087_() {
        return instance;
    }

    public static void setInstance(@Nullable Minecraft minecraft) {
        instance = minecraft;
    }

    @Nullable
    public IntegratedServer m_91092_() {
        return this.singleplayerServer;
    }

    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public void setPlayer(@Nullable LocalPlayer player) {
        this.f_91074_ = player;
    }

    public void m_91395_() {
        this.stopped = true;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    // As in the game: with no world loaded, closing a screen lands on the title screen.
    public void m_91152_(@Nullable Screen screen) {
        if (screen == null && this.f_91074_ == null) {
            screen = new TitleScreen();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            // The size is fixed here, while the game passes the window's GUI-scaled width and
            // height.
            screen.init(this, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    public GameNarrator m_240477_() {
        return this.narrator;
    }

    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows(this);
    }
}
