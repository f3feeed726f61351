/*
 * Collects a tree candidate for each non-vanilla wood type in Moonlight's WoodTypeRegistry whose
 * namespace is a loaded mod and not one of three ignored namespaces. Each candidate is tagged
 * MOONLIGHT_WOOD_TYPE. Blocks and items are turned into registry ids through the keyOf overloads,
 * which pass null through, so a wood type missing a part yields a null id for it. Forestry leaves
 * go through stableForestryLeaves first, and each call builds a fresh list.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.mehvahdjukaar.moonlight.api.set.wood.WoodType;
import net.mehvahdjukaar.moonlight.api.set.wood.WoodTypeRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class MoonlightWoodTypeDetector implements WoodTypeDetector {
	@Override
	public Collection<DetectedTreeCandidate> detect(DetectionContext context) {
		List<DetectedTreeCandidate> candidates = new ArrayList<>();
		for (WoodType woodType : WoodTypeRegistry.INSTANCE.getValues()) {
			if (woodType.isVanilla()) {
				continue;
			}

			String sourceModId = woodType.getNamespace();
			// A namespace must pass both tests: loaded according to the context, and not ignored.
			if (!context.isModLoaded(sourceModId) || isIgnoredNamespace(sourceModId)) {
				continue;
			}

			Block leaves = woodType.getBlockOfThis("leaves");
			// The sapling block id is taken from this item, so a sapling item that is not a
			// BlockItem leaves the block id null.
			Item saplingItem = woodType.getItemOfThis("sapling");
			ResourceLocation leavesId = stableForestryLeaves(sourceModId, woodType.getId(), keyOf(leaves));

			candidates.add(
					DetectedTreeCandidate.builder(DetectionMode.MOONLIGHT_WOOD_TYPE, sourceModId, woodType.getId())
							.primitivePlanksBlockId(keyOf(woodType.planks))
							.primitiveLogBlockId(keyOf(woodType.log))
							.primitiveStrippedLogBlockId(keyOf(woodType.getBlockOfThis("stripped_log")))
							.primitiveLeavesBlockId(leavesId)
							.primitiveSaplingBlockId(keyOf(asBlock(saplingItem)))
							.primitiveSaplingItemId(keyOf(saplingItem))
							.build());
		}
		return candidates;
	}

	/**
	 * These three namespaces are skipped even when the mod is loaded.
	 */
	private static boolean isIgnoredNamespace(String namespace) {
		return namespace.equals("dynamictrees")
				|| namespace.equals("moonlight")
				|| namespace.equals("dynamictreescompat");
	}

	/**
	 * Maps Forestry leaf variants to their "_default_leaves" block when that block is registered,
	 * otherwise returns the given leaves unchanged.
	 */
	@Nullable
	private static ResourceLocation stableForestryLeaves(String namespace, ResourceLocation treeId, @Nullable ResourceLocation leaves) {
		// Any other namespace, or missing leaves, is returned untouched.
		if (!"forestry".equals(namespace) || leaves == null) {
			return leaves;
		}

		String path = leaves.m_135815_();
		// Examples: "x_default_leaves_fruit" becomes "x_default_leaves", "x_decorative_leaves"
		// becomes "x_default_leaves", and a tree id path "x_fireproof" gives "x_default_leaves".
		// Otherwise the path is unchanged and the lookup returns the same id.
		if (path.endsWith("_default_leaves_fruit")) {
			path = path.substring(0, path.length() - "_fruit".length());
		} else if (path.endsWith("_decorative_leaves")) {
			path = path.substring(0, path.length() - "_decorative_leaves".length()) + "_default_leaves";
		} else if (treeId.m_135815_().endsWith("_fireproof")) {
			path = treeId.m_135815_().substring(0, treeId.m_135815_().length() - "_fireproof".length()) + "_default_leaves";
		}

		ResourceLocation stable = new ResourceLocation("forestry", path);
		return BuiltInRegistries.f_256975_.m_7804_(stable) ? stable : leaves;
	}

	@Nullable
	private static Block asBlock(@Nullable Item item) {
		// A null item fails instanceof, so it also yields null.
		return item instanceof BlockItem blockItem ? blockItem.m_40614_() : null;
	}

	@Nullable
	private static ResourceLocation keyOf(@Nullable Block block) {
		return block == null ? null : BuiltInRegistries.f_256975_.m_7981_(block);
	}

	@Nullable
	private static ResourceLocation keyOf(@Nullable Item item) {
		return item == null ? null : BuiltInRegistries.f_257033_.m_7981_(item);
	}
}
