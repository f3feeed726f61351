/*
 * Builds in-memory JSON client assets for one compat tree descriptor: four blockstates, branch,
 * stripped-branch and sapling block models, and branch and seed item models. createResources first
 * asks ClientModelTextureResolver for the textures of the descriptor's primitive log, stripped log
 * and leaves blocks. It then fills each JSON template with those textures, or with a vanilla oak
 * texture wherever one could not be found. An asset is generated only when the classpath has no
 * resource at the same path, and the result is returned as an unmodifiable list.
 */
package net.Rentezo.dynamictreescompat.registration;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class ClientAssetGenerator {
    private final Logger logger;
    /**
     * Each generator builds its own resolver, and both log through the same logger.
     */
    private final ClientModelTextureResolver modelResolver;

    public ClientAssetGenerator(Logger logger) {
        this.logger = logger;
        this.modelResolver = new ClientModelTextureResolver(logger);
    }

    /**
     * Returns up to nine assets, fewer when some already exist on the classpath; a failed texture
     * lookup does not stop generation but only swaps in oak fallbacks.
     */
    public List<GeneratedTreeResource> createResources(CompatTreeDescriptor descriptor) {
        List<GeneratedTreeResource> resources = new ArrayList<>();
        ClientModelTextureResolver.ResolvedBlockModel logModel = resolve(descriptor.assets().primitiveLogBlockId());
        // When the descriptor names no stripped log, the plain log block is resolved a second
        // time, so the stripped textures then match the normal branch.
        ClientModelTextureResolver.ResolvedBlockModel strippedModel = resolve(fallbackStrippedLogId(descriptor));
        ClientModelTextureResolver.ResolvedBlockModel leavesModel = resolve(descriptor.assets().primitiveLeavesBlockId());

        // The branch and stripped-branch blockstates point at block models in the tree's own
        // m_135827_, which the branch model entries below generate at the matching paths.
        addIfMissing(resources, blockstatePath(descriptor, branchPath(descriptor)),
                createSingleVariantBlockstate(modelId(descriptor, "block/" + branchPath(descriptor))));
        addIfMissing(resources, blockstatePath(descriptor, strippedBranchPath(descriptor)),
                createSingleVariantBlockstate(modelId(descriptor, "block/" + strippedBranchPath(descriptor))));
        // The leaves blockstate reuses the source leaves block's own model instead of a generated
        // one, and falls back to oak_leaves only when no model was found; its file name comes from
        // leavesPropertiesId rather than compatTreeId.
        addIfMissing(resources, blockstatePath(descriptor, leavesPath(descriptor)),
                createSingleVariantBlockstate(modelOrFallback(leavesModel.modelId(), "minecraft:block/oak_leaves")));
        // Points at block/saplings/<m_135815_>, the same location that saplingModelPath writes
        // below.
        addIfMissing(resources, blockstatePath(descriptor, saplingPath(descriptor)),
                createSingleVariantBlockstate(modelId(descriptor, "block/saplings/" + descriptor.assets().compatTreeId().m_135815_())));

        addIfMissing(resources, blockModelPath(descriptor, branchPath(descriptor)),
                createBranchModel(textureOrFallback(logModel.barkTexture(), "minecraft:block/oak_log"),
                        textureOrFallback(logModel.endTexture(), "minecraft:block/oak_log_top")));
        // Stripped textures fall back first to the unstripped log's textures and only then to oak,
        // so a stripped block without its own model still gets the matching bark.
        addIfMissing(resources, blockModelPath(descriptor, strippedBranchPath(descriptor)),
                createBranchModel(textureOrFallback(strippedModel.barkTexture(), textureOrFallback(logModel.barkTexture(), "minecraft:block/oak_log")),
                        textureOrFallback(strippedModel.endTexture(), textureOrFallback(logModel.endTexture(), "minecraft:block/oak_log_top"))));
        // The sapling model combines the leaves block's foliage texture with the log's bark
        // texture.
        addIfMissing(resources, saplingModelPath(descriptor),
                createSaplingModel(textureOrFallback(leavesModel.foliageTexture(), "minecraft:block/oak_leaves"),
                        textureOrFallback(logModel.barkTexture(), "minecraft:block/oak_log")));
        addIfMissing(resources, itemModelPath(descriptor, branchPath(descriptor)),
                createBranchItemModel(textureOrFallback(logModel.barkTexture(), "minecraft:block/oak_log"),
                        textureOrFallback(logModel.endTexture(), "minecraft:block/oak_log_top")));
        // The seed item's texture is a seed item texture from the dynamictrees namespace, chosen
        // by joCodeTemplate rather than derived from the source blocks.
        addIfMissing(resources, itemModelPath(descriptor, seedPath(descriptor)), createSeedItemModel(seedTexture(descriptor)));
        return List.copyOf(resources);
    }

    // Resources shipped explicitly on the classpath take precedence over generated ones.
    private void addIfMissing(List<GeneratedTreeResource> resources, String path, JsonObject content) {
        // The lookup uses this class's class loader, so only resources visible to it count; on a
        // hit the generated JSON is dropped and the skip is logged at info level.
        if (getClass().getClassLoader().getResource(path) != null) {
            logger.info("Skipped generated DT client asset {} because an explicit resource already exists.", path);
            return;
        }
        resources.add(GeneratedTreeResource.json(path, content));
    }

    private JsonObject createSingleVariantBlockstate(ResourceLocation model) {
        JsonObject root = new JsonObject();
        JsonObject variants = new JsonObject();
        JsonObject variant = new JsonObject();
        variant.addProperty("model", model.toString());
        // The empty variant key matches every block state, so one model serves all property
        // combinations.
        variants.add("", variant);
        root.add("variants", variants);
        return root;
    }

    private JsonObject createBranchModel(ResourceLocation bark, ResourceLocation rings) {
        JsonObject root = new JsonObject();
        // Branch models use the dynamictrees:branch loader with bark and rings textures instead of
        // a parent model.
        root.addProperty("loader", "dynamictrees:branch");
        JsonObject textures = new JsonObject();
        textures.addProperty("bark", bark.toString());
        textures.addProperty("rings", rings.toString());
        root.add("textures", textures);
        return root;
    }

    private JsonObject createSaplingModel(ResourceLocation leaves, ResourceLocation log) {
        JsonObject root = new JsonObject();
        root.addProperty("parent", "dynamictrees:block/smartmodel/sapling");
        root.addProperty("render_type", "minecraft:cutout_mipped");
        JsonObject textures = new JsonObject();
        textures.addProperty("leaves", leaves.toString());
        textures.addProperty("log", log.toString());
        root.add("textures", textures);
        return root;
    }

    private JsonObject createBranchItemModel(ResourceLocation bark, ResourceLocation rings) {
        JsonObject root = new JsonObject();
        // The item model takes the same bark and rings texture keys as the block model, but
        // inherits from a parent model instead of naming a loader.
        root.addProperty("parent", "dynamictrees:item/branch");
        JsonObject textures = new JsonObject();
        textures.addProperty("bark", bark.toString());
        textures.addProperty("rings", rings.toString());
        root.add("textures", textures);
        return root;
    }

    private JsonObject createSeedItemModel(ResourceLocation seedTexture) {
        JsonObject root = new JsonObject();
        root.addProperty("parent", "dynamictrees:item/standard_seed");
        JsonObject textures = new JsonObject();
        textures.addProperty("layer0", seedTexture.toString());
        root.add("textures", textures);
        return root;
    }

    private String branchPath(CompatTreeDescriptor descriptor) {
        return descriptor.assets().compatTreeId().m_135815_() + "_branch";
    }

    private String strippedBranchPath(CompatTreeDescriptor descriptor) {
        return "stripped_" + descriptor.assets().compatTreeId().m_135815_() + "_branch";
    }

    private String leavesPath(CompatTreeDescriptor descriptor) {
        return descriptor.assets().leavesPropertiesId().m_135815_() + "_leaves";
    }

    private String saplingPath(CompatTreeDescriptor descriptor) {
        return descriptor.assets().compatTreeId().m_135815_() + "_sapling";
    }

    private String seedPath(CompatTreeDescriptor descriptor) {
        return descriptor.assets().compatTreeId().m_135815_() + "_seed";
    }

    private String blockstatePath(CompatTreeDescriptor descriptor, String path) {
        // For example, a compatTreeId whose m_135827_ is "foo" and m_135815_ is "bar" gives
        // assets/foo/blockstates/bar_branch.json for the branch.
        return "assets/" + descriptor.assets().compatTreeId().m_135827_() + "/blockstates/" + path + ".json";
    }

    private String blockModelPath(CompatTreeDescriptor descriptor, String path) {
        return "assets/" + descriptor.assets().compatTreeId().m_135827_() + "/models/block/" + path + ".json";
    }

    private String saplingModelPath(CompatTreeDescriptor descriptor) {
        // Unlike blockModelPath, this adds a saplings subfolder and uses the bare tree m_135815_
        // with no suffix.
        return "assets/" + descriptor.assets().compatTreeId().m_135827_()
                + "/models/block/saplings/" + descriptor.assets().compatTreeId().m_135815_() + ".json";
    }

    private String itemModelPath(CompatTreeDescriptor descriptor, String path) {
        return "assets/" + descriptor.assets().compatTreeId().m_135827_() + "/models/item/" + path + ".json";
    }

    private ResourceLocation modelId(CompatTreeDescriptor descriptor, String path) {
        return new ResourceLocation(descriptor.assets().compatTreeId().m_135827_(), path);
    }

    private ClientModelTextureResolver.ResolvedBlockModel resolve(@Nullable ResourceLocation blockId) {
        if (blockId == null) {
            // A missing block id produces a failure record without a warning, unlike resolver
            // failures, which are logged below.
            return new ClientModelTextureResolver.ResolvedBlockModel(null, null, null, null, "no primitive block");
        }
        ClientModelTextureResolver.ResolvedBlockModel resolved = modelResolver.resolve(blockId);
        if (resolved.failureReason() != null) {
            // A failure still returns the record, whose texture fields are all null, so every
            // caller falls back to oak.
            logger.warn("Falling back to a DT default visual for {}: {}", blockId, resolved.failureReason());
        }
        return resolved;
    }

    private ResourceLocation modelOrFallback(@Nullable ResourceLocation value, String fallback) {
        // The fallback string is only parsed when value is null.
        return value == null ? ResourceLocation.m_135820_(fallback) : value;
    }

    private ResourceLocation textureOrFallback(@Nullable ResourceLocation value, String fallback) {
        return value == null ? ResourceLocation.m_135820_(fallback) : value;
    }

    /**
     * Taking an already-built fallback lets calls nest, as in the stripped branch chain.
     */
    private ResourceLocation textureOrFallback(@Nullable ResourceLocation value, ResourceLocation fallback) {
        return value == null ? fallback : value;
    }

    private ResourceLocation seedTexture(CompatTreeDescriptor descriptor) {
        // A null or blank template picks oak; any other text is used as is, so "birch" gives
        // dynamictrees:item/birch_seed.
        String template = descriptor.joCodeTemplate() == null || descriptor.joCodeTemplate().isBlank()
                ? "oak"
                : descriptor.joCodeTemplate();
        return new ResourceLocation("dynamictrees", "item/" + template + "_seed");
    }

    private ResourceLocation fallbackStrippedLogId(CompatTreeDescriptor descriptor) {
        return descriptor.assets().primitiveStrippedLogBlockId() != null
                ? descriptor.assets().primitiveStrippedLogBlockId()
                : descriptor.assets().primitiveLogBlockId();
    }
}
