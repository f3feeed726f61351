// Stand-in for Forge's FMLPaths: the game directory and its config directory, set by whoever starts the game.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static volatile Path gameDir;

    public static void setGameDir(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        try {
            Files.createDirectories(absolute.resolve("config"));
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot create game directory " + absolute, failure);
        }
        gameDir = absolute;
    }

    public Path get() {
        Path root = gameDir;
        // Unlike Forge, which returns null before setup, this throws.
        if (root == null) {
            throw new IllegalStateException("FMLPaths used before the game directory was set");
        }
        return this == GAMEDIR ? root : root.resolve("config");
    }
}
