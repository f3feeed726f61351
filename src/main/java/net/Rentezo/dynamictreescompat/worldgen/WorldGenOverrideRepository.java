/*
 * Reads the placed feature ids that are forced to convert from a JSON overrides file in the config
 * directory, and writes a default file with an empty list when none exists. Every call to
 * forcedFeatures reads the file again, so edits are seen on the next call. A read failure yields
 * an empty set for that call only.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class WorldGenOverrideRepository {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final Logger logger;
    private final Path filePath = FMLPaths.CONFIGDIR.get().resolve("dynamictreescompat").resolve("worldgen_overrides.json");

    public WorldGenOverrideRepository(Logger logger) {
        this.logger = logger;
    }

    public synchronized Set<String> forcedFeatures() {
        StoredOverrides stored = loadOrCreate();
        // Copying into a set removes duplicate ids, and removing null discards JSON null entries,
        // which Set.copyOf would otherwise reject with an exception.
        Set<String> features = new LinkedHashSet<>(stored.forceConvertFeatures);
        features.remove(null);
        return Set.copyOf(features);
    }

    /**
     * Creates the directory and a default file holding an empty forceConvertFeatures array. A file
     * that parses to null, or that lacks the field, falls back to the same empty defaults.
     */
    private StoredOverrides loadOrCreate() {
        try {
            Files.createDirectories(filePath.getParent());
            if (!Files.exists(filePath)) {
                StoredOverrides defaults = new StoredOverrides();
                try (Writer writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
                    GSON.toJson(defaults, writer);
                }
                return defaults;
            }
            try (Reader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
                StoredOverrides loaded = GSON.fromJson(reader, StoredOverrides.class);
                return loaded == null || loaded.forceConvertFeatures == null ? new StoredOverrides() : loaded;
            }
        } catch (Exception exception) {
            // Directory, write, read and parse errors all land here and return empty defaults, so
            // a broken file forces nothing.
            logger.warn("Failed to read worldgen overrides {}. Ignoring shrub overrides for this launch.",
                    filePath.toAbsolutePath(), exception);
            return new StoredOverrides();
        }
    }

    private static final class StoredOverrides {
        /**
         * The field name is the JSON key users edit, and the empty default is what a newly created
         * file contains.
         */
        List<String> forceConvertFeatures = List.of();
    }
}
