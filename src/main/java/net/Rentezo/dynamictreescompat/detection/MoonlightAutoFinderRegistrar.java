package net.Rentezo.dynamictreescompat.detection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.mehvahdjukaar.moonlight.api.set.wood.WoodType;
import net.mehvahdjukaar.moonlight.api.set.wood.WoodTypeRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.slf4j.Logger;

public final class MoonlightAutoFinderRegistrar {
	private final Logger logger;

	public MoonlightAutoFinderRegistrar(Logger logger) {
		this.logger = logger;
	}

	public void register() {
		// Finders only take effect if added before the WoodType registry freezes, so once it is
		// frozen this method does nothing but log.
		if (WoodTypeRegistry.INSTANCE.isFrozen()) {
			logger.debug("Skipped Moonlight auto finder registration because the WoodType registry is already frozen.");
			return;
		}

		DetectionContext context = DetectionContext.create();
		// Linked collections keep discovery order, so finders are registered in the same order on
		// every run.
		Map<ResourceLocation, DetectedTreeCandidate> candidatesByTree = new LinkedHashMap<>();
		Set<ResourceLocation> blockIds = new LinkedHashSet<>();

		for (String modId : context.loadedMods()) {
			if (isIgnoredNamespace(modId)) {
				continue;
			}
			ModFileInfo modFileInfo = LoadingModList.get().getModFileById(modId);
			if (modFileInfo == null) {
				continue;
			}

			// Block ids come from blockstate file names in each mod's resources, not from the
			// block registry.
			Path blockstatesRoot = modFileInfo.getFile().findResource("assets", modId, "blockstates");
			if (blockstatesRoot == null || !Files.exists(blockstatesRoot)) {
				continue;
			}

			try (Stream<Path> walk = Files.walk(blockstatesRoot)) {
				// Sorting makes the walk order independent of the file system, so ids and merge
				// results are stable.
				walk.sorted()
						.filter(Files::isRegularFile)
						.filter(path -> path.toString().endsWith(".json"))
						.map(path -> toId(blockstatesRoot, path, modId))
						.filter(Objects::nonNull)
						.forEach(blockIds::add);
			} catch (IOException ignored) {
			}
		}

		mergeCandidates(candidatesByTree, HeuristicTreeDetectorSupport.collect(blockIds, saplingBlockId -> saplingBlockId));

		int registered = 0;
		for (DetectedTreeCandidate candidate : candidatesByTree.values()) {
			// A finder needs both planks and log ids; trees in the minecraft namespace are
			// skipped.
			if (candidate.primitivePlanksBlockId() == null || candidate.primitiveLogBlockId() == null
					|| candidate.treeId().m_135827_().equals("minecraft")) {
				continue;
			}

			WoodType.Finder finder = WoodTypeRegistry.INSTANCE.addSimpleFinder(candidate.treeId())
					.planks(candidate.primitivePlanksBlockId())
					.log(candidate.primitiveLogBlockId());

			// Optional children are attached only when an id was found.
			addChildBlock(finder, "stripped_log", candidate.primitiveStrippedLogBlockId());
			addChildBlock(finder, "leaves", candidate.primitiveLeavesBlockId());
			addChildBlock(finder, "sapling", candidate.primitiveSaplingBlockId());
			addChildItem(finder, "sapling", candidate.primitiveSaplingItemId());
			registered++;
		}

		logger.info("Registered {} generic Moonlight wood finders before WoodType freeze.", registered);
	}

	private void mergeCandidates(
			Map<ResourceLocation, DetectedTreeCandidate> candidatesByTree,
			Collection<DetectedTreeCandidate> candidates) {
		// Candidates sharing a tree id are combined with mergeMissingFrom; the first one seen is
		// the existing map value.
		for (DetectedTreeCandidate candidate : candidates) {
			candidatesByTree.merge(candidate.treeId(), candidate, DetectedTreeCandidate::mergeMissingFrom);
		}
	}

	private void addChildBlock(WoodType.Finder finder, String childKey, @Nullable ResourceLocation blockId) {
		if (blockId != null) {
			finder.childBlock(childKey, blockId);
		}
	}

	private void addChildItem(WoodType.Finder finder, String childKey, @Nullable ResourceLocation itemId) {
		if (itemId != null) {
			finder.childItem(childKey, itemId);
		}
	}

	@Nullable
	private ResourceLocation toId(Path root, Path path, String namespace) {
		// Backslashes become slashes so Windows paths give valid ids, e.g. "trees\maple_log.json"
		// becomes modid:trees/maple_log.
		String relative = root.relativize(path).toString().replace('\\', '/');
		if (!relative.endsWith(".json")) {
			return null;
		}
		// 5 is the length of ".json".
		return new ResourceLocation(namespace, relative.substring(0, relative.length() - 5));
	}

	/**
	 * Ids in these namespaces are never collected.
	 */
	private static boolean isIgnoredNamespace(String namespace) {
		return namespace.equals("minecraft")
				|| namespace.equals("dynamictrees")
				|| namespace.equals("moonlight")
				|| namespace.equals("forge")
				|| namespace.equals("dynamictreescompat");
	}
}
