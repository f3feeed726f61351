/*
 * Finds the textures a block uses by reading its blockstate and model JSON directly from the
 * classpath. resolve takes the first model named in the blockstate's variants, or else in its
 * multipart entries, then walks that model's parent chain collecting texture keys. From those keys
 * it picks bark, end and foliage textures by ordered key preference, following #references. Read
 * and parse problems become a null or an unresolved record carrying a reason rather than an
 * exception.
 */
package net.Rentezo.dynamictreescompat.registration;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class ClientModelTextureResolver {
    /**
     * One static Gson instance is shared by all resolvers.
     */
    private static final Gson GSON = new Gson();
    private final Logger logger;

    public ClientModelTextureResolver(Logger logger) {
        this.logger = logger;
    }

    /**
     * The preference lists overlap: a model that only defines "all" gets that texture for bark,
     * end and foliage, while a column model with side and end gets side as bark and end as rings.
     */
    public ResolvedBlockModel resolve(ResourceLocation blockId) {
        ResourceLocation modelId = resolveBlockstateModel(blockId);
        if (modelId == null) {
            return ResolvedBlockModel.unresolved(blockId, "no blockstate model was found");
        }
        Map<String, String> textures = new LinkedHashMap<>();
        // Only a failure to read the top model counts; a missing parent further up is ignored and
        // the textures gathered so far are kept.
        if (!collectModelTextures(modelId, textures, 0)) {
            return ResolvedBlockModel.unresolved(blockId, "model " + modelId + " could not be read");
        }
        return new ResolvedBlockModel(
                modelId,
                pick(textures, List.of("bark", "side", "north", "east", "south", "west", "all", "texture", "particle")),
                pick(textures, List.of("rings", "end", "top", "up", "down", "all", "side", "particle")),
                pick(textures, List.of("leaves", "all", "north", "east", "south", "west", "texture", "particle")),
                null
        );
    }

    private @Nullable ResourceLocation resolveBlockstateModel(ResourceLocation blockId) {
        String namespace = blockId.m_135827_();
        // Model ids in the blockstate that lack a colon default to the block's own m_135827_,
        // whereas parents and textures default to minecraft.
        JsonObject blockstate = readJson("assets/" + namespace + "/blockstates/" + blockId.m_135815_() + ".json");
        if (blockstate == null) {
            return null;
        }
        JsonElement variants = blockstate.get("variants");
        if (variants != null && variants.isJsonObject()) {
            // Picks the first variant in JSON order, not any particular block state; multipart is
            // consulted only if no variant yields a model.
            for (Map.Entry<String, JsonElement> entry : variants.getAsJsonObject().entrySet()) {
                ResourceLocation model = modelFromVariant(entry.getValue(), namespace);
                if (model != null) {
                    return model;
                }
            }
        }
        JsonElement multipart = blockstate.get("multipart");
        if (multipart != null && multipart.isJsonArray()) {
            for (JsonElement part : multipart.getAsJsonArray()) {
                if (part.isJsonObject()) {
                    ResourceLocation model = modelFromVariant(part.getAsJsonObject().get("apply"), namespace);
                    if (model != null) {
                        return model;
                    }
                }
            }
        }
        return null;
    }

    private @Nullable ResourceLocation modelFromVariant(@Nullable JsonElement element, String namespace) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            // For a weighted list of models, only the first entry is used; an empty list yields
            // null.
            return array.size() == 0 ? null : modelFromVariant(array.get(0), namespace);
        }
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        JsonElement model = object.get("model");
        return model != null && model.isJsonPrimitive() ? id(model.getAsString(), namespace) : null;
    }

    // Parents are read first so that textures declared by the child override inherited ones.
    private boolean collectModelTextures(ResourceLocation modelId, Map<String, String> textures, int depth) {
        // The depth cap stops parent cycles; past it the branch returns false, which a nested
        // caller ignores.
        if (depth > 16) {
            return false;
        }
        JsonObject json = readJson("assets/" + modelId.m_135827_() + "/models/" + modelId.m_135815_() + ".json");
        if (json == null) {
            return false;
        }
        JsonElement parent = json.get("parent");
        if (parent != null && parent.isJsonPrimitive()) {
            ResourceLocation parentId = id(parent.getAsString(), "minecraft");
            if (parentId != null) {
                collectModelTextures(parentId, textures, depth + 1);
            }
        }
        JsonElement modelTextures = json.get("textures");
        if (modelTextures != null && modelTextures.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : modelTextures.getAsJsonObject().entrySet()) {
                // Non-string texture values are skipped.
                if (entry.getValue().isJsonPrimitive()) {
                    textures.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return true;
    }

    private @Nullable ResourceLocation pick(Map<String, String> textures, List<String> keys) {
        for (String key : keys) {
            // Each key is resolved through aliases before parsing; if the chain ends at a missing
            // key or a value still starting with #, the next key is tried. For example, with side
            // "#all" and all "minecraft:block/stone", bark resolves to minecraft:block/stone.
            String value = resolveAlias(textures.get(key), textures, 0);
            ResourceLocation id = value == null ? null : id(value, "minecraft");
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    // Follows "#name" texture references to their target value.
    private @Nullable String resolveAlias(@Nullable String value, Map<String, String> textures, int depth) {
        // Beyond the depth cap the value is returned still prefixed with #, so cyclic references
        // like a→#b, b→#a are rejected later by id.
        if (value == null || depth > 16) {
            return value;
        }
        return value.startsWith("#") ? resolveAlias(textures.get(value.substring(1)), textures, depth + 1) : value;
    }

    private @Nullable ResourceLocation id(String value, String defaultNamespace) {
        // Values without a colon get defaultNamespace; a result whose m_135815_ begins with # is
        // rejected as an unresolved reference.
        ResourceLocation id = ResourceLocation.m_135820_(value.contains(":") ? value : defaultNamespace + ":" + value);
        return id == null || id.m_135815_().startsWith("#") ? null : id;
    }

    private @Nullable JsonObject readJson(String path) {
        // A missing resource returns null quietly, while I/O or parse errors are logged at debug
        // level and also return null.
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            return GSON.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception exception) {
            logger.debug("Unable to resolve source model resource {}.", path, exception);
            return null;
        }
    }

    /**
     * On success failureReason is null, though individual textures may still be null; unresolved
     * records have every other field null.
     */
    public record ResolvedBlockModel(
            @Nullable ResourceLocation modelId,
            @Nullable ResourceLocation barkTexture,
            @Nullable ResourceLocation endTexture,
            @Nullable ResourceLocation foliageTexture,
            @Nullable String failureReason
    ) {
        private static ResolvedBlockModel unresolved(ResourceLocation blockId, String reason) {
            // The reason is prefixed with the block id so the caller's warning names the block
            // that failed.
            return new ResolvedBlockModel(null, null, null, null, blockId + ": " + reason);
        }
    }
}
