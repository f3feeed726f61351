// Stand-in for Minecraft's GuiGraphics: records each piece of text drawn with its position and colour.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/**
 * Each non-empty string is added to a list that drawn() returns, and nothing is drawn to the
 * screen, unlike Minecraft's GuiGraphics, which renders the text.
 */
public class GuiGraphics {
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final List<DrawnText> drawn = new ArrayList<>();

    public GuiGraphics() {
    }

    public List<DrawnText> drawn() {
        return Collections.unmodifiableList(this.drawn);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        drawString(font, string, x - font.width(string) / 2, y, color, true);
    }

    public void m_280554_(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (String line : font.split(text.getString(), lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    private int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (!text.isEmpty()) {
            this.drawn.add(new DrawnText(text, x, y, color));
        }
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }
}
