/*
 * Finds blocks from other mods whose registry path looks like a soil and builds a soil
 * compatibility descriptor for each one. discover walks the block registry in sorted order and
 * drops ids whose m_135827_() is ignored or for which context.isModLoaded returns false. It then
 * classifies each remaining path into soil category names and leaves out blocks that match none.
 * Each descriptor gets soil properties and rooty block ids under dynamictreescompat, derived from
 * the block id.
 */
package net.Rentezo.dynamictreescompat.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.Rentezo.dynamictreescompat.descriptor.SoilCompatDescriptor;
import net.Rentezo.dynamictreescompat.detection.DetectionContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class SoilCompatibilityDiscoveryService {
    /**
     * Ids with these m_135827_() values are never discovered, whatever their path.
     */
    private static final Set<String> IGNORED_NAMESPACES = Set.of(
            "minecraft",
            "forge",
            "dynamictrees",
            "moonlight",
            "dynamictreescompat"
    );

    private final Logger logger;
    private final boolean debugMode;

    public SoilCompatibilityDiscoveryService(Logger logger) {
        this.logger = logger;
        // The property is read once at construction. Boolean.parseBoolean accepts "true" in any
        // letter case; any other value, or no value, leaves debug off.
        this.debugMode = Boolean.parseBoolean(System.getProperty("dynamictreescompat.debug", "false"));
    }

    public List<SoilCompatDescriptor> discover(DetectionContext context) {
        // The map is keyed by block id and keeps insertion order, so the returned list follows the
        // sorted registry order and is repeatable for the same set of blocks.
        Map<ResourceLocation, SoilCompatDescriptor> discovered = new LinkedHashMap<>();

        for (ResourceLocation blockId : ForgeRegistries.BLOCKS.getKeys().stream().sorted().toList()) {
            if (blockId == null) {
                continue;
            }

            if (shouldSkip(blockId, context)) {
                continue;
            }

            List<String> acceptableSoils = classify(blockId);
            if (acceptableSoils.isEmpty()) {
                continue;
            }

            // For a block whose m_135827_() is a and m_135815_() is b, the soil properties id
            // becomes dynamictreescompat:a/b and the rooty block id becomes
            // dynamictreescompat:rooty/a/b.
            ResourceLocation soilPropertiesId = new ResourceLocation(
                    "dynamictreescompat",
                    blockId.m_135827_() + "/" + blockId.m_135815_()
            );

            ResourceLocation rootyBlockId = new ResourceLocation(
                    "dynamictreescompat",
                    "rooty/" + blockId.m_135827_() + "/" + blockId.m_135815_()
            );

            discovered.put(blockId, new SoilCompatDescriptor(
                    blockId.m_135827_(),
                    soilPropertiesId,
                    blockId,
                    acceptableSoils,
                    rootyBlockId
            ));
        }

        logger.info("Discovered {} modded DT soil compatibility entries.", discovered.size());
        discovered.values().forEach(d -> logDebug(
                "Discovered DT soil compat: primitiveSoil={}, soilProperties={}, rootyBlock={}, acceptableSoils={}",
                d.primitiveSoilBlockId(),
                d.soilPropertiesId(),
                d.blockRegistryName(),
                d.acceptableSoils()
        ));

        return List.copyOf(discovered.values());
    }

    private boolean shouldSkip(ResourceLocation blockId, DetectionContext context) {
        if (IGNORED_NAMESPACES.contains(blockId.m_135827_())) {
            return true;
        }

        if (!context.isModLoaded(blockId.m_135827_())) {
            return true;
        }

        return false;
    }

    /**
     * Lower-cases the path and collects every matching category in a LinkedHashSet, so repeats
     * collapse and insertion order is kept. Paths starting with suspicious_ are excluded first, so
     * suspicious_sand yields nothing. For example, packed_mud gives mud_like and dirt_like,
     * soul_sand gives sand_like and nether_like, and soul_soil gives dirt_like (through _soil),
     * nether_like and nether_soil_like.
     */
    private List<String> classify(ResourceLocation blockId) {
        String path = blockId.m_135815_().toLowerCase(Locale.ROOT);
        if (path.startsWith("suspicious_")) {
            return List.of();
        }

        Set<String> acceptableSoils = new LinkedHashSet<>();

        if (isMudLike(path)) {
            acceptableSoils.add("mud_like");
            acceptableSoils.add("dirt_like");
        }

        if (isDirtLike(path)) {
            acceptableSoils.add("dirt_like");
        }

        if (isSandLike(path)) {
            acceptableSoils.add("sand_like");
        }

        // Matches terracotta anywhere in the path, so prefixed and glazed variants qualify too.
        if (path.contains("terracotta")) {
            acceptableSoils.add("terracotta_like");
        }

        if (path.equals("clay") || path.endsWith("_clay")) {
            acceptableSoils.add("clay_like");
        }

        if (path.equals("gravel") || path.endsWith("_gravel")) {
            acceptableSoils.add("gravel_like");
        }

        if (isSnowLike(path)) {
            acceptableSoils.add("snow_like");
        }

        if (isNetherLike(path)) {
            acceptableSoils.add("nether_like");
            if (path.contains("soul_soil")) {
                acceptableSoils.add("nether_soil_like");
            }
        }

        // An empty result tells discover to skip the block.
        return new ArrayList<>(acceptableSoils);
    }

    private boolean isMudLike(String path) {
        // The _mud_ test catches paths with mud in the middle, such as packed_mud_bricks.
        return path.equals("mud") || path.endsWith("_mud") || path.contains("_mud_");
    }

    private boolean isDirtLike(String path) {
        // Matches each exact name, and the same name after any prefix ending in an underscore. The
        // last four names match only as suffixes, so loam alone fails but rich_loam passes.
        return path.equals("dirt")
                || path.endsWith("_dirt")
                || path.equals("grass_block")
                || path.endsWith("_grass_block")
                || path.equals("podzol")
                || path.endsWith("_podzol")
                || path.equals("mycelium")
                || path.endsWith("_mycelium")
                || path.equals("moss")
                || path.endsWith("_moss")
                || path.equals("moss_block")
                || path.endsWith("_moss_block")
                || path.equals("rooted_dirt")
                || path.endsWith("_rooted_dirt")
                || path.equals("coarse_dirt")
                || path.endsWith("_coarse_dirt")
                || path.equals("farmland")
                || path.endsWith("_farmland")
                || path.equals("soil")
                || path.endsWith("_soil")
                || path.endsWith("_loam")
                || path.endsWith("_peat")
                || path.endsWith("_humus")
                || path.endsWith("_turf");
    }

    private boolean isSandLike(String path) {
        // Sandstone paths with text after the word count only when they do not end in _stairs,
        // _slab or _wall. So red_sandstone_slab fails, while any path containing _sand_ passes
        // whatever its ending.
        return path.equals("sand")
                || path.endsWith("_sand")
                || path.contains("_sand_")
                || path.equals("sandstone")
                || path.endsWith("_sandstone")
                || (path.contains("_sandstone_") && !path.endsWith("_stairs") && !path.endsWith("_slab") && !path.endsWith("_wall"));
    }

    private boolean isSnowLike(String path) {
        return path.equals("snow")
                || path.equals("snow_block")
                || path.equals("powder_snow")
                || path.endsWith("_snow")
                || path.endsWith("_snow_block")
                || path.endsWith("_powder_snow");
    }

    private boolean isNetherLike(String path) {
        // _nylium counts only as a suffix; there is no bare nylium match.
        return path.equals("netherrack")
                || path.endsWith("_netherrack")
                || path.endsWith("_nylium")
                || path.equals("soul_sand")
                || path.endsWith("_soul_sand")
                || path.equals("soul_soil")
                || path.endsWith("_soul_soil");
    }

    private void logDebug(String message, Object... args) {
        // In debug mode these lines are logged at info, so they show without changing logger
        // levels.
        if (debugMode) {
            logger.info(message, args);
        } else {
            logger.debug(message, args);
        }
    }
}
