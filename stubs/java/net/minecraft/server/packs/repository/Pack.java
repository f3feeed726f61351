// Stand-in for Minecraft's Pack: a pack offered to the game, created only when its pack.mcmeta can be read.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger(Pack.class);

    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final PackType packType;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, PackType packType) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.packType = packType;
    }

    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType packType, Position position, PackSource source) {
        // Position and source are ignored, and the pack's description, format and features are not
        // kept. Minecraft's Pack stores all of them.
        try (InputStream meta = resources.open(id).getRootResource("pack.mcmeta")) {
            if (meta == null) {
                LOGGER.warn("Missing metadata in pack {}", id);
                return null;
            }
            JsonElement root = JsonParser.parseReader(new InputStreamReader(meta, StandardCharsets.UTF_8));
            if (!root.isJsonObject() || !root.getAsJsonObject().has("pack") || !root.getAsJsonObject().get("pack").isJsonObject()) {
                LOGGER.warn("Missing metadata in pack {}", id);
                return null;
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Failed to read pack metadata of {}", id, failure);
            return null;
        }
        return new Pack(id, title, required, resources, packType);
    }

    public String getId() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    public PackType getPackType() {
        return packType;
    }

    public boolean isRequired() {
        return required;
    }

    public PackResources open() {
        return resources.open(id);
    }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    public enum Position {
        TOP,
        BOTTOM
    }
}
