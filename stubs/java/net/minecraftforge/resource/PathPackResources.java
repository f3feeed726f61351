// Stand-in for Forge's PathPackResources: a pack whose files live under a directory.
package net.minecraftforge.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.PackResources;

public class PathPackResources implements PackResources {
    private final String packId;
    private final boolean isBuiltin;
    private final Path source;

    public PathPackResources(String packId, boolean isBuiltin, Path source) {
        this.packId = packId;
        this.isBuiltin = isBuiltin;
        this.source = source;
    }

    public Path getSource() {
        return source;
    }

    @Override
    public String m_5542_() {
        return packId;
    }

    @Override
    public InputStream getRootResource(String fileName) {
        Path path = source.resolve(fileName);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            return Files.newInputStream(path);
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot open " + path, failure);
        }
    }

    @Override
    public String toString() {
        return "PathPackResources{" + packId + (isBuiltin ? ", builtin" : "") + ", " + source + "}";
    }
}
