/*
 * Guesses trees from block names and block classes, without relying on any wood-type API. It first
 * walks every registered block id in sorted order and sorts each block into per-namespace lists of
 * logs, leaves, saplings and planks. It then turns each distinct log base name into a candidate
 * whose other parts are chosen by token similarity. A log with no matching leaves is dropped. The
 * candidates are sorted by tree id and returned as an unmodifiable list.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;

public final class StructuralRegistryDetector implements WoodTypeDetector {
	/**
	 * The first suffix that matches is the one normalizeLogBase strips.
	 */
	private static final List<String> LOG_SUFFIXES = List.of("_log", "_wood", "_stem", "_stalk", "_trunk", "_hyphae");
	private static final List<String> LEAVES_SUFFIXES = List.of("_leaves", "_leaf", "_needles", "_fronds");
	private static final List<String> SAPLING_SUFFIXES = List.of("_sapling", "_seedling", "_propagule");
	private static final List<String> PLANKS_SUFFIXES = List.of("_planks", "_plank");
	/**
	 * These words are removed before tokens are compared, so "oak_log" and "oak_leaves" share only
	 * "oak".
	 */
	private static final Set<String> STOPWORDS = Set.of(
			"stripped", "wood", "log", "stem", "stalk", "trunk", "hyphae",
			"leaves", "leaf", "needles", "fronds", "sapling", "seedling",
			"propagule", "planks", "plank", "block"
	);

	@Override
	public Collection<DetectedTreeCandidate> detect(DetectionContext context) {
		Map<String, NamespaceBlocks> byNamespace = new LinkedHashMap<>();

		// Sorting fixes the iteration order, which decides which log claims a base name first and
		// which candidate wins a tie in findBest.
		for (ResourceLocation blockId : BuiltInRegistries.f_256975_.m_6566_().stream().sorted().toList()) {
			String namespace = blockId.m_135827_();
			if (isIgnoredNamespace(namespace) || !context.isModLoaded(namespace)) {
				continue;
			}

			Block block = BuiltInRegistries.f_256975_.m_7745_(blockId);
			// The namespace entry is created even if the block fits none of the four lists.
			NamespaceBlocks namespaceBlocks = byNamespace.computeIfAbsent(namespace, ignored -> new NamespaceBlocks());
			// The four checks are independent, so one block can end up in several lists.
			if (isLogLike(blockId, block)) {
				namespaceBlocks.logs.add(blockId);
			}
			if (isLeavesLike(block, blockId)) {
				namespaceBlocks.leaves.add(blockId);
			}
			if (isSaplingLike(block, blockId)) {
				namespaceBlocks.saplings.add(blockId);
			}
			if (isPlanksLike(blockId)) {
				namespaceBlocks.planks.add(blockId);
			}
		}

		List<DetectedTreeCandidate> candidates = new ArrayList<>();
		for (Map.Entry<String, NamespaceBlocks> entry : byNamespace.entrySet()) {
			Set<String> detectedBaseNames = new LinkedHashSet<>();
			for (ResourceLocation logId : entry.getValue().logs) {
				String baseName = normalizeLogBase(logId.m_135815_());
				// "oak_log" and "oak_wood" both reduce to "oak". Because "oak_log" sorts first, it
				// claims the name and "oak_wood" is skipped.
				if (baseName.isBlank() || isSuspiciousTreeComponent(logId)
						|| logId.m_135815_().startsWith("stripped_") || !detectedBaseNames.add(baseName)) {
					continue;
				}

				ResourceLocation leavesId = findBest(baseName, entry.getValue().leaves);
				// Leaves are the only required match; sapling, planks and stripped log may stay
				// null.
				if (leavesId == null) {
					continue;
				}

				ResourceLocation treeId = new ResourceLocation(entry.getKey(), baseName);
				ResourceLocation saplingId = findBest(baseName, entry.getValue().saplings);
				ResourceLocation planksId = findBest(baseName, entry.getValue().planks);
				// Only logs whose path contains "stripped" are searched. Since "stripped" is a
				// stopword, the match depends on the base name's tokens.
				ResourceLocation strippedLogId = findBest("stripped_" + baseName,
						entry.getValue().logs.stream().filter(id -> id.m_135815_().contains("stripped")).toList());

				candidates.add(
						DetectedTreeCandidate.builder(DetectionMode.STRUCTURAL_REGISTRY, entry.getKey(), treeId)
								.primitivePlanksBlockId(planksId)
								.primitiveLogBlockId(logId)
								.primitiveStrippedLogBlockId(strippedLogId)
								.primitiveLeavesBlockId(leavesId)
								.primitiveSaplingBlockId(saplingId)
								.primitiveSaplingItemId(blockItemId(saplingId))
								.build());
			}
		}

		candidates.sort(Comparator.comparing(candidate -> candidate.treeId().toString()));
		// Callers get an unmodifiable copy.
		return List.copyOf(candidates);
	}

	/**
	 * The name must end in a log suffix, and the block must also be a RotatedPillarBlock.
	 */
	private static boolean isLogLike(ResourceLocation id, Block block) {
		String path = id.m_135815_().toLowerCase(Locale.ROOT);
		boolean recognizedName = path.endsWith("_log")
				|| path.endsWith("_wood")
				|| path.endsWith("_stem")
				|| path.endsWith("_stalk")
				|| path.endsWith("_trunk")
				|| path.endsWith("_hyphae");

		if (!recognizedName) {
			return false;
		}

		return block instanceof RotatedPillarBlock;
	}

	/**
	 * This is a substring test, so a log whose path contains any of these fragments anywhere is
	 * rejected as a base.
	 */
	private static boolean isSuspiciousTreeComponent(ResourceLocation id) {
		String path = id.m_135815_().toLowerCase(Locale.ROOT);
		return path.contains("_boards")
				|| path.contains("_planks")
				|| path.contains("_bundle")
				|| path.contains("_beam")
				|| path.contains("_post")
				|| path.contains("_pillar")
				|| path.contains("_slab")
				|| path.contains("_stairs")
				|| path.contains("_fence")
				|| path.contains("_door")
				|| path.contains("_trapdoor");
	}

	/**
	 * Any one test passes: a LeavesBlock, a default state with a property named "distance", or a
	 * leaves suffix.
	 */
	private boolean isLeavesLike(Block block, ResourceLocation blockId) {
		String path = blockId.m_135815_().toLowerCase(Locale.ROOT);
		if (block instanceof LeavesBlock) {
			return true;
		}

		if (block.m_49966_().m_61147_().stream().anyMatch(property -> "distance".equals(property.m_61708_()))) {
			return true;
		}

		return LEAVES_SUFFIXES.stream().anyMatch(path::endsWith);
	}

	/**
	 * The block's simple class name is checked before the id suffix.
	 */
	private boolean isSaplingLike(Block block, ResourceLocation blockId) {
		String path = blockId.m_135815_().toLowerCase(Locale.ROOT);
		String className = block.getClass().getSimpleName().toLowerCase(Locale.ROOT);
		if (className.contains("sapling") || className.contains("propagule")) {
			return true;
		}

		return SAPLING_SUFFIXES.stream().anyMatch(path::endsWith);
	}

	private boolean isPlanksLike(ResourceLocation blockId) {
		String path = blockId.m_135815_().toLowerCase(Locale.ROOT);
		// A path containing "wood/planks/" counts whatever its suffix is.
		if (path.contains("wood/planks/")) {
			return true;
		}

		return PLANKS_SUFFIXES.stream().anyMatch(path::endsWith);
	}

	/**
	 * "stripped_birch_log" gives "birch", and "trees/maple_log" gives "trees_maple". A path with
	 * no log suffix is kept whole, with its slashes replaced.
	 */
	private String normalizeLogBase(String rawPath) {
		String path = rawPath.toLowerCase(Locale.ROOT);
		if (path.startsWith("stripped_")) {
			path = path.substring("stripped_".length());
		}

		for (String suffix : LOG_SUFFIXES) {
			if (path.endsWith(suffix)) {
				return path.substring(0, path.length() - suffix.length()).replace('/', '_');
			}
		}

		return path.replace('/', '_');
	}

	@Nullable
	private ResourceLocation findBest(String baseName, Collection<ResourceLocation> candidates) {
		ResourceLocation best = null;
		int bestScore = 0;
		for (ResourceLocation candidate : candidates) {
			int score = similarityScore(baseName, candidate.m_135815_());
			if (score > bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return bestScore >= 4 ? best : null;
	}

	/**
	 * Base "dark_oak" against "dark_oak_leaves" scores 8 for the two tokens, 3 for containing the
	 * base and 2 for starting with it, 13 in total. Against "oak_leaves" it scores only 4.
	 */
	private int similarityScore(String baseName, String candidatePath) {
		Set<String> baseTokens = tokens(baseName);
		Set<String> candidateTokens = tokens(candidatePath);
		int score = 0;
		for (String token : baseTokens) {
			if (candidateTokens.contains(token)) {
				score += 4;
			}
		}

		String normalizedCandidate = candidatePath.toLowerCase(Locale.ROOT).replace('/', '_');
		String normalizedBase = baseName.toLowerCase(Locale.ROOT);
		if (normalizedCandidate.contains(normalizedBase)) {
			score += 3;
		}
		if (normalizedCandidate.startsWith(normalizedBase) || normalizedCandidate.endsWith(normalizedBase)) {
			score += 2;
		}
		return score;
	}

	private Set<String> tokens(String path) {
		Set<String> tokens = new LinkedHashSet<>();
		// Empty pieces from doubled underscores are dropped by the isBlank check.
		for (String token : path.toLowerCase(Locale.ROOT).replace('/', '_').split("_")) {
			if (token.isBlank() || STOPWORDS.contains(token)) {
				continue;
			}
			tokens.add(token);
		}
		return tokens;
	}

	@Nullable
	private ResourceLocation blockItemId(@Nullable ResourceLocation blockId) {
		if (blockId == null) {
			return null;
		}

		Block block = BuiltInRegistries.f_256975_.m_7745_(blockId);
		if (block == null) {
			return null;
		}

		Item item = block.m_5456_();
		return item instanceof BlockItem
				? BuiltInRegistries.f_257033_.m_7981_(item)
				: null;
	}

	/**
	 * Besides the three namespaces the Moonlight detector skips, minecraft and forge are skipped
	 * too.
	 */
	private static boolean isIgnoredNamespace(String namespace) {
		return namespace.equals("minecraft")
				|| namespace.equals("dynamictrees")
				|| namespace.equals("moonlight")
				|| namespace.equals("forge")
				|| namespace.equals("dynamictreescompat");
	}

	/**
	 * Working lists for one namespace during a single detect call, kept in sorted registry order.
	 */
	private static final class NamespaceBlocks {
		private final List<ResourceLocation> logs = new ArrayList<>();
		private final List<ResourceLocation> leaves = new ArrayList<>();
		private final List<ResourceLocation> saplings = new ArrayList<>();
		private final List<ResourceLocation> planks = new ArrayList<>();
	}
}
