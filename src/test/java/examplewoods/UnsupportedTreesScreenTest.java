/*
 * Drives the mod's config screen after an example launch, checking the listed trees, the search
 * filter, the vertical layout and the shape and enabled controls. It saves a palm shape, then
 * launches again to see the saved file decide the descriptors. Finally it reopens the screen,
 * disables palm, and checks that the next launch drops palm but keeps maple.
 */
package examplewoods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnsupportedTreesScreenTest {
    @TempDir
    Path gameDir;

    /**
     * Gets the screen from the config-screen factory registered with the mod loading context, with
     * parent as the screen to return to; orElseThrow fails the test when no factory is registered.
     * The screen is then shown through m_91152_.
     */
    private static Screen openConfigScreen(Minecraft minecraft, Screen parent) {
        Screen screen = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
            .orElseThrow().screenFunction().apply(minecraft, parent);
        minecraft.m_91152_(screen);
        return screen;
    }

    @Test
    void theScreenEditsTheUnsupportedTreesAndTheNextLaunchFollowsWhatWasSaved() throws Exception {
        ExampleLaunch.main(new String[] {this.gameDir.toString()});
        Minecraft minecraft = Minecraft.m_91087_();
        TitleScreen title = new TitleScreen();
        Screen screen = openConfigScreen(minecraft, title);
        List<String> drawn = Screens.drawn(screen);
        assertTrue(drawn.containsAll(List.of("Unsupported Trees", "Maple", "Palm", "examplewoods - palm", "Unassigned",
            "Tree", "examplewoods:maple", "Log", "examplewoods:maple_log")), drawn.toString());

        EditBox search = screen.widgets(EditBox.class).get(0);
        // The filter applies as soon as the text is set, with no extra step; a term matching
        // nothing shows the empty-list message instead.
        search.m_94144_("nothing-matches");
        drawn = Screens.drawn(screen);
        assertFalse(drawn.contains("Palm") || drawn.contains("Maple"), drawn.toString());
        assertTrue(drawn.contains("No unsupported trees match."), drawn.toString());
        // Upper case still finds Palm, so matching ignores case; the mod id on the next query
        // matches both trees.
        search.m_94144_("PALM");
        drawn = Screens.drawn(screen);
        assertTrue(drawn.contains("Palm") && !drawn.contains("Maple"), drawn.toString());
        search.m_94144_("examplewoods");
        assertTrue(Screens.drawn(screen).containsAll(List.of("Palm", "Maple")));

        // Selects the second entry, which is palm, as the drawn palm_leaves id then shows.
        screen.widgets(ObjectSelectionList.class).get(0).clickEntry(1);
        assertTrue(Screens.drawn(screen).contains("examplewoods:palm_leaves"));
        // Lines of text are 9 pixels high; the Enabled button is 20, and Minecraft draws its label 6 below its top.
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0.0F);
        Map<String, Integer> rowOf = graphics.drawn().stream()
            .collect(Collectors.toMap(GuiGraphics.DrawnText::text, GuiGraphics.DrawnText::y, (first, second) -> first));
        assertTrue(rowOf.get("Search by mod or tree") >= rowOf.get("Unsupported Trees") + 9, rowOf.toString());
        // The button's top is its label y minus 6 and its bottom 20 below that: with the label at
        // 46 the top is 40, so Status must sit at 60 or lower.
        assertTrue(rowOf.get("Status") >= rowOf.get("Enabled: ON") - 6 + 20, rowOf.toString());
        CycleButton<?> shape = Screens.widget(screen, CycleButton.class, "Shape");
        CycleButton<?> enabled = Screens.widget(screen, CycleButton.class, "Enabled");
        Button save = Screens.widget(screen, Button.class, "Save");
        assertEquals("Shape: Unassigned", shape.getMessage().getString());
        // f_93623_ is false while nothing has changed, so Save starts off.
        assertFalse(save.f_93623_);
        // Cycles the shape options until Palm comes round; the loop never ends if Palm is not
        // among them.
        while (!shape.getMessage().getString().equals("Shape: Palm")) {
            shape.onPress();
        }
        assertTrue(save.f_93623_);
        assertTrue(Screens.drawn(screen).contains("Configured"));
        save.onPress();
        // After a save the screen counts as unchanged again, and the change only takes effect
        // after a restart.
        assertFalse(save.f_93623_);
        assertTrue(Screens.drawn(screen).contains("Restart Minecraft to rebuild Dynamic Trees compat."));
        Path config = this.gameDir.resolve("config/dynamictreescompat/unsupported_trees.json");
        assertTrue(Files.readString(config).contains("\"shapeProfile\": \"palm\""));
        Screens.widget(screen, Button.class, "Done").onPress();
        // Done returns to the exact TitleScreen given as parent.
        assertSame(title, minecraft.f_91080_);

        String next = Launch.run(this.gameDir);
        // The saved shape becomes a user-selected override marked as approximate, and the palm
        // species lands in the pending-restart pack.
        assertTrue(next.contains("Prepared config-driven compat descriptor dynamictreescompat:examplewoods/palm from examplewoods:palm"
            + " using shape=palm, quality=APPROXIMATE (user-selected shape override;"), next);
        assertTrue(next.contains("Accepted compat descriptor dynamictreescompat:examplewoods/palm"), next);
        assertTrue(Files.readString(this.gameDir.resolve("dynamictreescompat/generated_trees_pending_restart/.dynamictreescompat-descriptors.json"))
            .contains("\"speciesType\": \"palm\""));

        screen = openConfigScreen(minecraft, title);
        enabled = Screens.widget(screen, CycleButton.class, "Enabled");
        shape = Screens.widget(screen, CycleButton.class, "Shape");
        // With no entry selected the shape button shows Unassigned; selecting palm loads its saved
        // Palm shape and its ON state.
        assertEquals("Shape: Unassigned", shape.getMessage().getString());
        screen.widgets(ObjectSelectionList.class).get(0).clickEntry(1);
        assertEquals("Shape: Palm", shape.getMessage().getString());
        assertEquals("Enabled: ON", enabled.getMessage().getString());
        enabled.onPress();
        Screens.widget(screen, Button.class, "Save").onPress();
        assertTrue(Screens.drawn(screen).contains("Disabled"));
        String disabled = Launch.run(this.gameDir);
        // Disabling palm removes its descriptor altogether, while maple is still accepted.
        assertFalse(disabled.contains("compat descriptor dynamictreescompat:examplewoods/palm"), disabled);
        assertTrue(disabled.contains("Accepted compat descriptor dynamictreescompat:examplewoods/maple"), disabled);
    }
}
