/*
 * Reads and writes the unsupported tree list as pretty-printed JSON in one fixed file under the
 * Forge config directory. load turns each stored record into an entry and drops records that are
 * incomplete or malformed; save turns entries back into stored records. Both conversions go
 * through private mutable holder classes that Gson fills or reads field by field. Both methods
 * sort by mod id and then by tree id, so the file order matches the returned order. load and save
 * are synchronized on the instance, so on one repository a read never interleaves with a write
 * from another thread.
 */
package net.Rentezo.dynamictreescompat.unsupported;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class UnsupportedTreeConfigRepository {
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();
    /**
     * Written as formatVersion into each saved file.
     */
    private static final int FORMAT_VERSION = 1;

    private final Logger logger;
    private final Path filePath;

    public UnsupportedTreeConfigRepository(final Logger logger) {
        this.logger = logger;
        // The path is fixed at construction to <config
        // dir>/dynamictreescompat/unsupported_trees.json.
        this.filePath = FMLPaths.CONFIGDIR.get().resolve("dynamictreescompat").resolve("unsupported_trees.json");
    }

    public synchronized List<UnsupportedTreeEntry> load() {
        // A missing file is not an error. It yields an empty immutable list, and nothing is
        // created on disk until save runs.
        if (!Files.exists(this.filePath)) {
            return List.of();
        }

        try (Reader reader = Files.newBufferedReader(this.filePath, StandardCharsets.UTF_8)) {
            final StoredUnsupportedTreeConfig config = GSON.fromJson(reader, StoredUnsupportedTreeConfig.class);
            // Covers an empty file, which Gson reads as null, and a file that sets "entries" to
            // null explicitly.
            if (config == null || config.entries == null) {
                return List.of();
            }

            final List<UnsupportedTreeEntry> entries = new ArrayList<>();
            for (final StoredUnsupportedTreeEntry storedEntry : config.entries) {
                final UnsupportedTreeEntry entry = this.toEntry(storedEntry);
                if (entry != null) {
                    entries.add(entry);
                }
            }

            // Sorts before copying so callers get the same order that save writes, as an immutable
            // list.
            entries.sort(Comparator.comparing(UnsupportedTreeEntry::modId).thenComparing(entry -> entry.treeId().toString()));
            return List.copyOf(entries);
        } catch (final Exception exception) {
            final Path keptPath = this.filePath.resolveSibling(this.filePath.getFileName() + ".invalid");
            this.logger.warn(
                    "Failed to read unsupported tree config {}. Returning an empty list and keeping the file as {}.",
                    this.filePath.toAbsolutePath(),
                    keptPath.toAbsolutePath(),
                    exception
            );
            try {
                // If the move fails, the unreadable file stays where it is, and each later load
                // fails the same way.
                Files.move(this.filePath, keptPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException moveException) {
                this.logger.warn("Failed to keep unreadable unsupported tree config as {}.", keptPath.toAbsolutePath(), moveException);
            }
            return List.of();
        }
    }

    /**
     * Overwrites the whole file with exactly the given entries, so any entry missing from the
     * collection disappears from disk. A write failure surfaces as an IllegalStateException rather
     * than being logged and ignored.
     */
    public synchronized void save(final Collection<UnsupportedTreeEntry> entries) {
        final StoredUnsupportedTreeConfig config = new StoredUnsupportedTreeConfig();
        config.formatVersion = FORMAT_VERSION;

        entries.stream()
                .sorted(Comparator.comparing(UnsupportedTreeEntry::modId).thenComparing(entry -> entry.treeId().toString()))
                .map(this::toStoredEntry)
                .forEach(config.entries::add);

        try {
            // Creates the dynamictreescompat subfolder so that the first save works on a fresh
            // config directory.
            Files.createDirectories(this.filePath.getParent());
            // newBufferedWriter with no options truncates an existing file, so a shorter list
            // leaves no stale tail.
            try (Writer writer = Files.newBufferedWriter(this.filePath, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (final IOException exception) {
            throw new IllegalStateException("Failed to write unsupported tree config to " + this.filePath.toAbsolutePath(), exception);
        }
    }

    public Path filePath() {
        return this.filePath;
    }

    /**
     * Returns null to skip a record. Mod id, tree id, log id and leaves id are required. Stripped
     * log, sapling and shape may be absent. A missing detectionMode falls back to
     * REGISTRY_HEURISTIC, while an unknown detectionMode or shapeProfile name throws inside
     * valueOf or fromSerializedName and is logged and skipped.
     */
    private @Nullable UnsupportedTreeEntry toEntry(final StoredUnsupportedTreeEntry storedEntry) {
        if (storedEntry == null || storedEntry.modId == null || storedEntry.treeId == null
                || storedEntry.logBlockId == null || storedEntry.leavesBlockId == null) {
            return null;
        }

        final ResourceLocation treeId = ResourceLocation.m_135820_(storedEntry.treeId);
        final ResourceLocation logBlockId = ResourceLocation.m_135820_(storedEntry.logBlockId);
        final ResourceLocation leavesBlockId = ResourceLocation.m_135820_(storedEntry.leavesBlockId);
        // If m_135820_ gives null for any required id, the record is dropped instead of building
        // an entry with a null id.
        if (treeId == null || logBlockId == null || leavesBlockId == null) {
            return null;
        }

        try {
            return new UnsupportedTreeEntry(
                    storedEntry.modId,
                    treeId,
                    storedEntry.detectionMode == null
                            ? DetectionMode.REGISTRY_HEURISTIC
                            : DetectionMode.valueOf(storedEntry.detectionMode),
                    logBlockId,
                    parseNullable(storedEntry.strippedLogBlockId),
                    leavesBlockId,
                    parseNullable(storedEntry.saplingBlockId),
                    storedEntry.enabled,
                    storedEntry.shapeProfile == null ? null : TreeShapeProfile.fromSerializedName(storedEntry.shapeProfile)
            );
        } catch (final RuntimeException exception) {
            this.logger.warn("Skipped invalid unsupported tree config entry for {}.", storedEntry.treeId, exception);
            return null;
        }
    }

    private StoredUnsupportedTreeEntry toStoredEntry(final UnsupportedTreeEntry entry) {
        final StoredUnsupportedTreeEntry storedEntry = new StoredUnsupportedTreeEntry();
        storedEntry.modId = entry.modId();
        storedEntry.treeId = entry.treeId().toString();
        storedEntry.detectionMode = entry.detectionMode().name();
        storedEntry.logBlockId = entry.logBlockId().toString();
        storedEntry.strippedLogBlockId = serializeNullable(entry.strippedLogBlockId());
        storedEntry.leavesBlockId = entry.leavesBlockId().toString();
        storedEntry.saplingBlockId = serializeNullable(entry.saplingBlockId());
        storedEntry.enabled = entry.enabled();
        storedEntry.shapeProfile = entry.shapeProfile() == null ? null : entry.shapeProfile().serializedName();
        return storedEntry;
    }

    /**
     * Treats a blank string the same as a missing one, so "" in the file loads as no stripped log
     * or no sapling.
     */
    private static @Nullable ResourceLocation parseNullable(final @Nullable String value) {
        return value == null || value.isBlank() ? null : ResourceLocation.m_135820_(value);
    }

    private static @Nullable String serializeNullable(final @Nullable ResourceLocation value) {
        return value == null ? null : value.toString();
    }

    /**
     * Holds the Gson mapping of the file. The field initialisers supply the defaults when a key is
     * absent from the JSON.
     */
    private static final class StoredUnsupportedTreeConfig {
        int formatVersion = FORMAT_VERSION;
        List<StoredUnsupportedTreeEntry> entries = new ArrayList<>();
    }

    private static final class StoredUnsupportedTreeEntry {
        String modId;
        String treeId;
        String detectionMode;
        String logBlockId;
        String strippedLogBlockId;
        String leavesBlockId;
        String saplingBlockId;
        /**
         * Defaults to true, so a record without an "enabled" key loads as enabled.
         */
        boolean enabled = true;
        String shapeProfile;
    }
}
