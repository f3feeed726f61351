/*
 * Finds tree candidates by scanning every id in the block registry and handing them to the shared
 * name-suffix heuristic. It only keeps ids whose namespace belongs to a loaded mod outside a fixed
 * ignore list. A sapling's item id comes from the item its block returns, when that item is a
 * BlockItem.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class FallbackRegistryDetector implements WoodTypeDetector {
    @Override
    public Collection<DetectedTreeCandidate> detect(DetectionContext context) {
        List<ResourceLocation> blockIds = BuiltInRegistries.f_256975_.m_6566_().stream()
                .filter(blockId -> !isIgnoredNamespace(blockId.m_135827_()))
                .filter(blockId -> context.isModLoaded(blockId.m_135827_()))
                .toList();

        return HeuristicTreeDetectorSupport.collect(blockIds, this::keyOfBlockItem);
    }

    /**
     * Same five namespaces as ModResourceTreeDetector, so both detectors skip the same mods.
     */
    private static boolean isIgnoredNamespace(String namespace) {
        return namespace.equals("minecraft")
                || namespace.equals("dynamictrees")
                || namespace.equals("moonlight")
                || namespace.equals("forge")
                || namespace.equals("dynamictreescompat");
    }

    @Nullable
    private ResourceLocation keyOfBlockItem(ResourceLocation blockId) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(blockId);
        if (block == null) {
            return null;
        }

        Item item = block.m_5456_();
        if (item instanceof BlockItem) {
            return BuiltInRegistries.f_257033_.m_7981_(item);
        }

        return null;
    }
}
