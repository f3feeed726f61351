// Stand-in for Forge's ModFile: a mod's file rooted at a directory; resources resolve under that root.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

public class ModFile {
    private final Path root;

    public ModFile(Path root) {
        this.root = root;
    }

    // Like Forge, returns the path whether or not anything exists there.
    public Path findResource(String... pathName) {
        if (pathName.length < 1) {
            throw new IllegalArgumentException("Missing path");
        }
        Path path = root;
        for (String part : pathName) {
            path = path.resolve(part);
        }
        return path;
    }
}
