/*
 * Builds every generated data and asset file for one compat tree described by a
 * CompatTreeDescriptor. prepare resolves a SeedPlan and collects the pieces into one
 * PreparedDynamicTree: registration JSON for leaves properties, family and species, an English
 * language file, optional sapling and seed conversion recipes, an optional jo-code template, and
 * the resources from the client asset, soil and world-gen helpers. Each piece is a
 * GeneratedTreeResource holding a relative path plus JSON or text. The private helpers here only
 * build Gson objects and path strings and write nothing themselves.
 */
package net.Rentezo.dynamictreescompat.registration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.descriptor.GrowthProfile;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenCompatManager;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Keeps no mutable state of its own, since every collaborator is injected once through the
 * constructor, so one instance can prepare any number of descriptors.
 */
public final class DynamicTreeFactory {
    private final SeedResolver seedResolver;
    private final JoCodeTemplateProvider joCodeTemplateProvider;
    private final ClientAssetGenerator clientAssetGenerator;
    private final SoilResourceGenerator soilResourceGenerator;
    private final WorldGenCompatManager worldGenCompatManager;
    private final Logger logger;

    public DynamicTreeFactory(SeedResolver seedResolver, JoCodeTemplateProvider joCodeTemplateProvider, ClientAssetGenerator clientAssetGenerator, SoilResourceGenerator soilResourceGenerator, WorldGenCompatManager worldGenCompatManager, Logger logger) {
        this.seedResolver = seedResolver;
        this.joCodeTemplateProvider = joCodeTemplateProvider;
        this.clientAssetGenerator = clientAssetGenerator;
        this.soilResourceGenerator = soilResourceGenerator;
        this.worldGenCompatManager = worldGenCompatManager;
        this.logger = logger;
    }

    /**
     * Resources are appended in a fixed order: registration files, language file, conversion
     * recipes, the jo-code template when one is produced, then client, soil and world-gen
     * resources. The list is frozen with List.copyOf, which rejects null elements, so a helper
     * list containing null makes this throw.
     */
    public PreparedDynamicTree prepare(CompatTreeDescriptor descriptor) {
        SeedPlan seedPlan = seedResolver.resolve(descriptor);
        // createRegistrationResources resolves its own SeedPlan from the same descriptor; the plan
        // resolved above feeds the recipes and the returned PreparedDynamicTree.
        List<GeneratedTreeResource> resources = new ArrayList<>(createRegistrationResources(descriptor));
        resources.add(createLanguageResource(descriptor));
        resources.addAll(createSaplingConversionRecipes(descriptor, seedPlan));
        GeneratedTreeResource joCodeTemplateResource = joCodeTemplateProvider.createResource(descriptor);
        // The template provider returns null when it has nothing to add, so null is filtered out
        // here before it can reach List.copyOf.
        if (joCodeTemplateResource != null) {
            resources.add(joCodeTemplateResource);
        }
        resources.addAll(clientAssetGenerator.createResources(descriptor));
        resources.addAll(soilResourceGenerator.createResources(descriptor));
        resources.addAll(worldGenCompatManager.createResources(descriptor));
        PreparedDynamicTree preparedTree = new PreparedDynamicTree(descriptor, seedPlan, List.copyOf(resources));
        logger.debug("Prepared DT runtime resources for {}", descriptor.assets().compatTreeId());
        return preparedTree;
    }

    /**
     * Produces exactly three JSON files, for leaves properties, family and species.
     * treeResourcePath places each one under the folder for its kind, keyed by that kind's own id
     * from the descriptor's assets.
     */
    public List<GeneratedTreeResource> createRegistrationResources(CompatTreeDescriptor descriptor) {
        SeedPlan seedPlan = seedResolver.resolve(descriptor);
        JsonObject leavesPropertiesJson = createLeavesPropertiesJson(descriptor);
        JsonObject familyJson = createFamilyJson(descriptor);
        JsonObject speciesJson = createSpeciesJson(descriptor, seedPlan);
        List<GeneratedTreeResource> resources = new ArrayList<>();
        resources.add(GeneratedTreeResource.json(treeResourcePath("leaves_properties", descriptor.assets().leavesPropertiesId()), leavesPropertiesJson));
        resources.add(GeneratedTreeResource.json(treeResourcePath("families", descriptor.assets().familyId()), familyJson));
        resources.add(GeneratedTreeResource.json(treeResourcePath("species", descriptor.assets().speciesId()), speciesJson));
        return List.copyOf(resources);
    }

    private JsonObject createLeavesPropertiesJson(CompatTreeDescriptor descriptor) {
        JsonObject json = new JsonObject();
        // Each optional type is written only when the growth profile sets it, so the key is
        // otherwise absent.
        if (descriptor.growthProfile().leavesPropertiesType() != null) {
            json.addProperty("type", descriptor.growthProfile().leavesPropertiesType());
        }
        addResourceLocation(json, "primitive_leaves", descriptor.assets().primitiveLeavesBlockId());
        // only_if_loaded names the m_135827_ part of the primitive leaves block when there is one,
        // and otherwise falls back to the source mod id.
        json.addProperty("only_if_loaded", descriptor.assets().primitiveLeavesBlockId() == null ? descriptor.sourceModId() : descriptor.assets().primitiveLeavesBlockId().m_135827_());
        return json;
    }

    private JsonObject createFamilyJson(CompatTreeDescriptor descriptor) {
        JsonObject json = new JsonObject();
        if (descriptor.growthProfile().familyType() != null) {
            json.addProperty("type", descriptor.growthProfile().familyType());
        }
        // The family refers to the leaves properties and the species by their full ids. These are
        // the same ids createRegistrationResources uses for their file paths, so the three files
        // stay linked.
        json.addProperty("common_leaves", descriptor.assets().leavesPropertiesId().toString());
        json.addProperty("common_species", descriptor.assets().speciesId().toString());
        addResourceLocation(json, "primitive_log", descriptor.assets().primitiveLogBlockId());
        addResourceLocation(json, "primitive_stripped_log", descriptor.assets().primitiveStrippedLogBlockId());
        // Branch radius is fixed at 8 for every generated family; nothing in the descriptor
        // changes it.
        json.addProperty("max_branch_radius", 8);
        json.addProperty("only_if_loaded", descriptor.sourceModId());
        return json;
    }

    private JsonObject createSpeciesJson(CompatTreeDescriptor descriptor, SeedPlan seedPlan) {
        JsonObject json = new JsonObject();
        GrowthProfile growthProfile = descriptor.growthProfile();
        if (growthProfile.speciesType() != null) {
            json.addProperty("type", growthProfile.speciesType());
        }
        json.addProperty("family", descriptor.assets().familyId().toString());
        json.addProperty("tapering", growthProfile.tapering());
        json.addProperty("up_probability", growthProfile.upProbability());
        json.addProperty("lowest_branch_height", growthProfile.lowestBranchHeight());
        json.addProperty("signal_energy", growthProfile.signalEnergy());
        json.addProperty("growth_rate", growthProfile.growthRate());
        if (growthProfile.growthLogicKit() != null) {
            json.addProperty("growth_logic_kit", growthProfile.growthLogicKit());
        }
        json.addProperty("leaves_properties", descriptor.assets().leavesPropertiesId().toString());
        json.addProperty("generate_seed", descriptor.generateSeedIfMissing());
        json.addProperty("generate_sapling", descriptor.generateSaplingIfMissing());
        // Soil lists are written only when non-empty, so an empty list leaves the key out rather
        // than writing an empty array.
        if (!growthProfile.acceptableSoils().isEmpty()) {
            json.add("acceptable_soils", toStringArray(growthProfile.acceptableSoils()));
        }
        if (!growthProfile.worldGenAcceptableSoils().isEmpty()) {
            json.add("world_gen_acceptable_soils", toStringArray(growthProfile.worldGenAcceptableSoils()));
        }
        // Only true is written; false leaves the key out.
        if (growthProfile.plantableOnFluid()) {
            json.addProperty("plantable_on_fluid", true);
        }
        json.addProperty("only_if_loaded", descriptor.sourceModId());
        // The seed name override comes from treeDisplayName, so a source tree path "dark_oak"
        // gives "Dark Oak Seed".
        JsonObject langOverrides = new JsonObject();
        langOverrides.addProperty("seed", seedDisplayName(descriptor));
        json.add("lang_overrides", langOverrides);
        // The seed resolver runs last and receives the otherwise finished species object together
        // with the plan.
        seedResolver.applyToSpeciesJson(json, descriptor, seedPlan);
        return json;
    }

    private JsonArray toStringArray(List<String> values) {
        JsonArray array = new JsonArray();
        // Keeps list order, and each value becomes a JSON string.
        values.forEach(array::add);
        return array;
    }

    private String treeResourcePath(String folder, ResourceLocation registryName) {
        // Joins the id's m_135827_ part, the folder and the id's m_135815_ part. For example, an
        // id with m_135827_ "a" and m_135815_ "b" in folder "species" gives "a/species/b.json".
        return registryName.m_135827_() + "/" + folder + "/" + registryName.m_135815_() + ".json";
    }

    /**
     * Skips null values, so optional block ids simply leave their key out.
     */
    private void addResourceLocation(JsonObject json, String key, ResourceLocation value) {
        if (value != null) {
            json.addProperty(key, value.toString());
        }
    }

    private String seedDisplayName(CompatTreeDescriptor descriptor) {
        return treeDisplayName(descriptor) + " Seed";
    }

    private GeneratedTreeResource createLanguageResource(CompatTreeDescriptor descriptor) {
        JsonObject entries = new JsonObject();
        String treeName = treeDisplayName(descriptor);
        // The word "tree" is checked without regard to case so it is not doubled. "Palm Tree"
        // stays as it is, while "Dark Oak" becomes "Dark Oak Tree".
        String treeBlockName = treeName.toLowerCase(Locale.ROOT).contains("tree") ? treeName : treeName + " Tree";
        // Branch and sapling keys come from the compat tree id's m_135815_ part, while the leaves
        // key comes from the leaves properties id, so the two ids may differ.
        String compatPath = descriptor.assets().compatTreeId().m_135815_();
        entries.addProperty(blockTranslationKey(compatPath + "_branch"), treeBlockName);
        entries.addProperty(blockTranslationKey("stripped_" + compatPath + "_branch"), "Stripped " + treeBlockName);
        entries.addProperty(blockTranslationKey(descriptor.assets().leavesPropertiesId().m_135815_() + "_leaves"), treeName + " Leaves");
        entries.addProperty(blockTranslationKey(compatPath + "_sapling"), treeName + " Sapling");
        // All four entries go into a single en_us.json under the compat tree id's m_135827_
        // folder.
        return GeneratedTreeResource.json("assets/" + descriptor.assets().compatTreeId().m_135827_() + "/lang/en_us.json", entries);
    }

    private List<GeneratedTreeResource> createSaplingConversionRecipes(CompatTreeDescriptor descriptor, SeedPlan seedPlan) {
        // No recipes are made unless the seed plan asks for them.
        if (!seedPlan.createPrimitiveSaplingRecipe()) {
            return List.of();
        }
        // The sapling item id is preferred and the sapling block id is the fallback; with neither,
        // no recipe is made.
        ResourceLocation sourceItem = descriptor.assets().primitiveSaplingItemId();
        if (sourceItem == null) {
            sourceItem = descriptor.assets().primitiveSaplingBlockId();
        }
        if (sourceItem == null) {
            return List.of();
        }
        // The seed id always has "dynamictreescompat" as its first part and is named from the
        // compat path, so compat path "oak" gives dynamictreescompat:oak_seed.
        ResourceLocation seed = new ResourceLocation("dynamictreescompat", descriptor.assets().compatTreeId().m_135815_() + "_seed");
        // A sapling whose m_135827_ part is "forestry" gets the custom recipe type keyed by
        // Forestry species instead of a crafting recipe. If no species can be derived from the
        // leaves, no recipes are made at all.
        if ("forestry".equals(sourceItem.m_135827_())) {
            ResourceLocation species = forestrySpecies(descriptor.assets().primitiveLeavesBlockId());
            if (species == null) {
                return List.of();
            }
            return List.of(createForestryConversionRecipe(descriptor, species, seed, "sapling_to_seed"), createForestryConversionRecipe(descriptor, species, seed, "seed_to_sapling"));
        }
        // The same builder serves both directions with input and output swapped. Sapling plus dirt
        // bucket gives the seed, and seed plus dirt bucket gives the sapling.
        return List.of(createSaplingConversionRecipe(descriptor, sourceItem, seed, "sapling_to_seed"), createSaplingConversionRecipe(descriptor, seed, sourceItem, "seed_to_sapling"));
    }

    private GeneratedTreeResource createForestryConversionRecipe(CompatTreeDescriptor descriptor, ResourceLocation species, ResourceLocation seed, String direction) {
        JsonObject recipe = new JsonObject();
        recipe.addProperty("type", "dynamictreescompat:forestry_sapling_conversion");
        recipe.addProperty("direction", direction);
        recipe.addProperty("forestry_species", species.toString());
        recipe.addProperty("seed", seed.toString());
        // The file name is the compat path plus the direction, for example
        // "oak_sapling_to_seed.json", so each tree has at most one recipe per direction.
        return GeneratedTreeResource.json("data/dynamictreescompat/recipes/" + descriptor.assets().compatTreeId().m_135815_() + "_" + direction + ".json", recipe);
    }

    // Derives a Forestry species id from leaves named like "forestry:tree_<species>_default_leaves".
    private ResourceLocation forestrySpecies(ResourceLocation leaves) {
        if (leaves == null || !"forestry".equals(leaves.m_135827_())) {
            return null;
        }
        String path = leaves.m_135815_();
        String suffix = "_default_leaves";
        if (!path.endsWith(suffix)) {
            return null;
        }
        // For example, "tree_larch_default_leaves" loses the suffix to become "tree_larch", then
        // loses the optional "tree_" prefix to become "larch". A path of just "_default_leaves"
        // leaves nothing and yields null.
        path = path.substring(0, path.length() - suffix.length());
        if (path.startsWith("tree_")) {
            path = path.substring("tree_".length());
        }
        return path.isBlank() ? null : new ResourceLocation("forestry", path);
    }

    private GeneratedTreeResource createSaplingConversionRecipe(CompatTreeDescriptor descriptor, ResourceLocation input, ResourceLocation output, String direction) {
        JsonObject recipe = new JsonObject();
        recipe.addProperty("type", "minecraft:crafting_shapeless");
        JsonArray ingredients = new JsonArray();
        ingredients.add(itemIngredient(input));
        ingredients.add(itemIngredient(new ResourceLocation("dynamictrees", "dirt_bucket")));
        recipe.add("ingredients", ingredients);
        JsonObject result = new JsonObject();
        result.addProperty("item", output.toString());
        recipe.add("result", result);
        // Uses the same file naming as the Forestry recipes. The two kinds never both appear for
        // one tree, because the Forestry branch returns before this builder is reached.
        return GeneratedTreeResource.json("data/dynamictreescompat/recipes/" + descriptor.assets().compatTreeId().m_135815_() + "_" + direction + ".json", recipe);
    }

    private JsonObject itemIngredient(ResourceLocation item) {
        JsonObject ingredient = new JsonObject();
        ingredient.addProperty("item", item.toString());
        return ingredient;
    }

    private String blockTranslationKey(String blockPath) {
        // Slashes become dots, so a path "a/b_branch" gives the key
        // "block.dynamictreescompat.a.b_branch".
        return "block.dynamictreescompat." + blockPath.replace('/', '.');
    }

    private String treeDisplayName(CompatTreeDescriptor descriptor) {
        // Slashes and underscores become spaces, and then the first letter of each word is
        // upper-cased while the remaining letters keep their case. "dark_oak" gives "Dark Oak" and
        // "trees/big_oak" gives "Trees Big Oak".
        String path = descriptor.sourceTreeId().m_135815_().replace('/', ' ').replace('_', ' ').trim();
        if (path.isEmpty()) {
            // A path made only of separators or spaces trims to empty, so this fallback name is
            // used.
            return "Compat";
        }
        StringBuilder displayName = new StringBuilder(path.length());
        for (String word : path.split("\\s+")) {
            if (!word.isEmpty()) {
                if (!displayName.isEmpty()) {
                    displayName.append(' ');
                }
                displayName.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return displayName.toString();
    }
}
