/*
 * Decides whether a detected tree candidate is already covered, either by trees this compat layer
 * has prepared or by what Dynamic Trees itself registers. Each source is turned into a
 * SupportIndex of id sets, and a Snapshot holds both indexes so many candidates can be checked
 * against one build. Matching tries the tree id, then the sapling, log, stripped log and leaves
 * block ids, and the first hit names the reason. The compat index is always consulted before the
 * registry index.
 */
package net.Rentezo.dynamictreescompat.unsupported;

import com.ferreusveritas.dynamictrees.api.TreeRegistry;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.tree.family.Family;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class UnsupportedTreeSupportResolver {

    /**
     * Builds a new snapshot on every call, which includes a full walk of the Dynamic Trees
     * registries. When classifying many candidates, call snapshot once and reuse it.
     */
    public SupportDecision classify(DetectedTreeCandidate candidate, List<PreparedDynamicTree> preparedTrees) {
        return snapshot(preparedTrees).classify(candidate);
    }

    /**
     * The registry index reads the Dynamic Trees registries at the moment of this call. Later
     * registrations are not seen by the returned snapshot.
     */
    public Snapshot snapshot(List<PreparedDynamicTree> preparedTrees) {
        return new Snapshot(
                SupportIndex.fromPreparedTrees(preparedTrees),
                SupportIndex.fromDynamicTreesRegistries()
        );
    }

    /**
     * Holds the two indexes built once, so repeated classify calls only do set lookups.
     */
    public static final class Snapshot {
        private final SupportIndex compatIndex;
        private final SupportIndex dynamicTreesIndex;

        private Snapshot(SupportIndex compatIndex, SupportIndex dynamicTreesIndex) {
            this.compatIndex = compatIndex;
            this.dynamicTreesIndex = dynamicTreesIndex;
        }

        /**
         * The compat index takes precedence. For example, a candidate whose sapling id is in both
         * indexes yields owner "compat" and reason "sapling".
         */
        public SupportDecision classify(DetectedTreeCandidate candidate) {
            String compatReason = this.compatIndex.matchReason(candidate);
            if (compatReason != null) {
                return new SupportDecision(true, "compat", compatReason);
            }

            String dynamicTreesReason = this.dynamicTreesIndex.matchReason(candidate);
            if (dynamicTreesReason != null) {
                return new SupportDecision(true, "dynamictrees", dynamicTreesReason);
            }

            return SupportDecision.unsupported();
        }
    }

    /**
     * Unsupported decisions carry null owner and reason. Otherwise owner is "compat" or
     * "dynamictrees", and reason is one of tree_id, sapling, log, stripped_log or leaves.
     */
    public record SupportDecision(boolean supported, @Nullable String owner, @Nullable String reason) {
        public static SupportDecision unsupported() {
            return new SupportDecision(false, null, null);
        }
    }

    /**
     * One id set per match kind; the LinkedHashSets collapse duplicates, so many trees sharing a
     * log block add that id only once.
     */
    private record SupportIndex(
            Set<ResourceLocation> treeIds,
            Set<ResourceLocation> logIds,
            Set<ResourceLocation> strippedLogIds,
            Set<ResourceLocation> leavesIds,
            Set<ResourceLocation> saplingIds
    ) {
        private static SupportIndex fromPreparedTrees(List<PreparedDynamicTree> preparedTrees) {
            Set<ResourceLocation> treeIds = new LinkedHashSet<>();
            Set<ResourceLocation> logIds = new LinkedHashSet<>();
            Set<ResourceLocation> strippedLogIds = new LinkedHashSet<>();
            Set<ResourceLocation> leavesIds = new LinkedHashSet<>();
            Set<ResourceLocation> saplingIds = new LinkedHashSet<>();

            // Every prepared tree contributes its source tree id without a null check. Its block
            // ids go through add, which drops nulls.
            for (PreparedDynamicTree preparedTree : preparedTrees) {
                treeIds.add(preparedTree.descriptor().sourceTreeId());
                add(logIds, preparedTree.descriptor().assets().primitiveLogBlockId());
                add(strippedLogIds, preparedTree.descriptor().assets().primitiveStrippedLogBlockId());
                add(leavesIds, preparedTree.descriptor().assets().primitiveLeavesBlockId());
                add(saplingIds, preparedTree.descriptor().assets().primitiveSaplingBlockId());
            }

            return new SupportIndex(treeIds, logIds, strippedLogIds, leavesIds, saplingIds);
        }

        /**
         * treeIds is left empty here, so this index can match only by sapling, log, stripped log
         * or leaves ids, never by "tree_id".
         */
        private static SupportIndex fromDynamicTreesRegistries() {
            Set<ResourceLocation> treeIds = new LinkedHashSet<>();
            Set<ResourceLocation> logIds = new LinkedHashSet<>();
            Set<ResourceLocation> strippedLogIds = new LinkedHashSet<>();
            Set<ResourceLocation> leavesIds = new LinkedHashSet<>();
            Set<ResourceLocation> saplingIds = new LinkedHashSet<>();

            for (ResourceLocation familyId : Family.REGISTRY.getRegistryNames()) {
                // Entries whose m_135827_() equals "dynamictreescompat" are skipped, so this index
                // holds only ids from other registrations. Compat-prepared trees are covered by
                // the compat index instead.
                if (familyId.m_135827_().equals("dynamictreescompat")) {
                    continue;
                }
                Family family = Family.REGISTRY.get(familyId);
                // An empty Optional, or a block with no registry key, becomes null here and is
                // then dropped by add.
                add(logIds, family.getPrimitiveLog().map(ForgeRegistries.BLOCKS::getKey).orElse(null));
                add(strippedLogIds, family.getPrimitiveStrippedLog().map(ForgeRegistries.BLOCKS::getKey).orElse(null));
            }

            for (ResourceLocation leavesId : LeavesProperties.REGISTRY.getRegistryNames()) {
                if (leavesId.m_135827_().equals("dynamictreescompat")) {
                    continue;
                }
                LeavesProperties leavesProperties = LeavesProperties.REGISTRY.get(leavesId);
                add(leavesIds, leavesProperties.getPrimitiveLeavesBlock().map(ForgeRegistries.BLOCKS::getKey).orElse(null));
            }

            // The skip test reads the replacer's registry name, not the sapling block's own key.
            for (Block saplingBlock : TreeRegistry.SAPLING_REPLACERS.keySet()) {
                if (TreeRegistry.SAPLING_REPLACERS.get(saplingBlock).getRegistryName().m_135827_().equals("dynamictreescompat")) {
                    continue;
                }
                add(saplingIds, ForgeRegistries.BLOCKS.getKey(saplingBlock));
            }

            return new SupportIndex(treeIds, logIds, strippedLogIds, leavesIds, saplingIds);
        }

        @Nullable
        private String matchReason(DetectedTreeCandidate candidate) {
            if (this.treeIds.contains(candidate.treeId())) {
                return "tree_id";
            }
            if (candidate.primitiveSaplingBlockId() != null && this.saplingIds.contains(candidate.primitiveSaplingBlockId())) {
                return "sapling";
            }
            if (candidate.primitiveLogBlockId() != null && this.logIds.contains(candidate.primitiveLogBlockId())) {
                return "log";
            }
            if (candidate.primitiveStrippedLogBlockId() != null
                    && this.strippedLogIds.contains(candidate.primitiveStrippedLogBlockId())) {
                return "stripped_log";
            }
            if (candidate.primitiveLeavesBlockId() != null && this.leavesIds.contains(candidate.primitiveLeavesBlockId())) {
                return "leaves";
            }
            return null;
        }

        /**
         * Keeps null out of the sets, so a lookup can never match on a missing id.
         */
        private static void add(Set<ResourceLocation> values, @Nullable ResourceLocation id) {
            if (id != null) {
                values.add(id);
            }
        }
    }
}
