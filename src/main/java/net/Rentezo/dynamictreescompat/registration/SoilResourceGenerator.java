package net.Rentezo.dynamictreescompat.registration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.descriptor.SoilCompatDescriptor;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Turns each soil compat descriptor into two generated JSON resources: a soil-properties file and
 * a rooty-soil blockstate.
 */
public final class SoilResourceGenerator {
    private final Logger logger;

    public SoilResourceGenerator(Logger logger) {
        this.logger = logger;
    }

    public List<GeneratedTreeResource> createResources(CompatTreeDescriptor descriptor) {
        return createResources(descriptor.soilCompatDescriptors(), descriptor.assets().compatTreeId().toString());
    }

    /**
     * Emits exactly two resources per descriptor, in descriptor order. An empty list returns an
     * empty immutable list and logs nothing. ownerLabel appears only in the log line.
     */
    public List<GeneratedTreeResource> createResources(List<SoilCompatDescriptor> soilDescriptors, String ownerLabel) {
        if (soilDescriptors.isEmpty()) {
            return List.of();
        }

        List<GeneratedTreeResource> resources = new ArrayList<>();

        for (SoilCompatDescriptor soilDescriptor : soilDescriptors) {
            resources.add(GeneratedTreeResource.json(
                treeResourcePath("soil_properties", soilDescriptor.soilPropertiesId()),
                createSoilPropertiesJson(soilDescriptor)
            ));
            resources.add(GeneratedTreeResource.json(
                blockstatePath(soilDescriptor.blockRegistryName()),
                createRootySoilBlockstate(soilDescriptor.primitiveSoilBlockId())
            ));
            logger.info(
                "Prepared DT soil compat for {}: soilProperties={}, primitiveSoil={}, rootyBlock={}, acceptableSoils={}",
                ownerLabel,
                soilDescriptor.soilPropertiesId(),
                soilDescriptor.primitiveSoilBlockId(),
                soilDescriptor.blockRegistryName(),
                soilDescriptor.acceptableSoils()
            );
        }

        // The caller receives an immutable list and cannot append to it.
        return List.copyOf(resources);
    }

    private JsonObject createSoilPropertiesJson(SoilCompatDescriptor soilDescriptor) {
        JsonObject json = new JsonObject();
        json.addProperty("primitive_soil", soilDescriptor.primitiveSoilBlockId().toString());
        json.add("acceptable_soils", toStringArray(soilDescriptor.acceptableSoils()));
        json.addProperty("block_registry_name", soilDescriptor.blockRegistryName().toString());
        // Written as the source mod id, the same value the candidate was detected from.
        json.addProperty("only_if_loaded", soilDescriptor.sourceModId());
        return json;
    }

    /**
     * Neither layer has a "when" condition, so both models apply in every block state: the
     * primitive soil model, then the shared roots model.
     */
    private JsonObject createRootySoilBlockstate(ResourceLocation primitiveSoilBlockId) {
        JsonObject root = new JsonObject();
        JsonArray multipart = new JsonArray();

        JsonObject soilLayer = new JsonObject();
        JsonObject soilApply = new JsonObject();
        soilApply.addProperty("model", primitiveBlockModelId(primitiveSoilBlockId).toString());
        soilLayer.add("apply", soilApply);
        multipart.add(soilLayer);

        JsonObject rootsLayer = new JsonObject();
        JsonObject rootsApply = new JsonObject();
        rootsApply.addProperty("model", "dynamictrees:block/roots");
        rootsLayer.add("apply", rootsApply);
        multipart.add(rootsLayer);

        root.add("multipart", multipart);
        return root;
    }

    private JsonArray toStringArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /**
     * Unlike blockstatePath, this path has no assets/ prefix. Where the file lands depends on how
     * GeneratedTreeResource.json is consumed.
     */
    private String treeResourcePath(String folder, ResourceLocation registryName) {
        return registryName.m_135827_() + "/" + folder + "/" + registryName.m_135815_() + ".json";
    }

    private String blockstatePath(ResourceLocation blockRegistryName) {
        return "assets/" + blockRegistryName.m_135827_() + "/blockstates/" + blockRegistryName.m_135815_() + ".json";
    }

    /**
     * Assumes the primitive soil's model uses the block's own name under block/. A block whose
     * model is named differently yields a model reference with no file behind it.
     */
    private ResourceLocation primitiveBlockModelId(ResourceLocation primitiveSoilBlockId) {
        return new ResourceLocation(
            primitiveSoilBlockId.m_135827_(),
            "block/" + primitiveSoilBlockId.m_135815_()
        );
    }
}
