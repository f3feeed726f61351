/*
 * Runs a fresh launch in this JVM, so it stages a pack, while capturing System.out. It then checks
 * that the restart prompt was printed with its title, text and Quit button. The client that main
 * installed stays reachable afterwards, so the test presses that button and checks that the game
 * stops.
 */
package examplewoods;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import net.Rentezo.dynamictreescompat.client.screen.PendingRestartScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestartPromptTest {
    @Test
    void aLaunchThatStagedAPackPromptsForARestartAndItsButtonStopsTheGame(@TempDir Path gameDir) throws Exception {
        // The console is restored in finally so later tests print normally even if main throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush keeps each println in the buffer as it happens.
        System.setOut(new PrintStream(printed, true));
        try {
            ExampleLaunch.main(new String[] {gameDir.toString()});
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("Screen open: PendingRestartScreen"), printed.toString());
        assertTrue(printed.toString().contains("Dynamic Trees Compat restart required"), printed.toString());
        assertTrue(printed.toString().contains("Your generated Dynamic Trees compatibility pack is"), printed.toString());
        assertTrue(printed.toString().contains("Quit Minecraft"), printed.toString());

        Minecraft minecraft = Minecraft.m_91087_();
        // After main returns, the client's f_91080_ must still hold the restart screen.
        PendingRestartScreen screen = assertInstanceOf(PendingRestartScreen.class, minecraft.f_91080_);
        assertFalse(minecraft.isStopped());
        // Screens.widget picks the first Button whose label starts with "Quit Minecraft".
        Screens.widget(screen, Button.class, "Quit Minecraft").onPress();
        assertTrue(minecraft.isStopped());
    }
}
