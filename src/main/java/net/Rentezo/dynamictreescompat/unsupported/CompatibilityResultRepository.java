/*
 * Writes the given result entries to compatibility_results.json in the dynamictreescompat folder
 * of the Forge config directory. Each save overwrites the whole file with pretty-printed JSON. An
 * I/O failure is logged as a warning and swallowed, so callers never see it.
 */
package net.Rentezo.dynamictreescompat.unsupported;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Writes the current automatic compatibility result audit. */
public final class CompatibilityResultRepository {
    /**
     * Turning off HTML escaping keeps characters such as < > = ' literal in the JSON, which keeps
     * ids and reasons readable.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final Logger logger;
    private final Path filePath = FMLPaths.CONFIGDIR.get().resolve("dynamictreescompat").resolve("compatibility_results.json");

    public CompatibilityResultRepository(Logger logger) {
        this.logger = logger;
    }

    public void save(Collection<CompatibilityResultEntry> entries) {
        try {
            // The folder is created first because newBufferedWriter fails when the parent
            // directory does not exist.
            Files.createDirectories(filePath.getParent());
            try (Writer writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
                GSON.toJson(entries, writer);
            }
        } catch (IOException exception) {
            // The exception is passed after the placeholder argument so SLF4J logs its stack trace
            // as well.
            logger.warn("Failed to write compatibility result audit {}.", filePath.toAbsolutePath(), exception);
        }
    }
}
