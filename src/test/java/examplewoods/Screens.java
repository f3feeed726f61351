package examplewoods;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Looks at a screen as the player would: the text it draws, and its widgets by label. */
final class Screens {
    private Screens() {
    }

    static List<String> drawn(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        // Uses the same render call and arguments as ExampleLaunch.printScreen.
        screen.m_88315_(graphics, 0, 0, 0.0F);
        return graphics.drawn().stream().map(GuiGraphics.DrawnText::text).toList();
    }

    /**
     * Returns the first widget of the type whose label starts with the prefix. If none matches,
     * the AssertionError names the prefix.
     */
    static <T extends AbstractWidget> T widget(Screen screen, Class<T> type, String labelPrefix) {
        return screen.widgets(type).stream()
            .filter(widget -> widget.getMessage().getString().startsWith(labelPrefix))
            .findFirst().orElseThrow(() -> new AssertionError("No widget labelled " + labelPrefix));
    }
}
