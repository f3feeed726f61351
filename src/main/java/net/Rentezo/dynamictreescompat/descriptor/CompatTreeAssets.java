/*
 * Turns a detected tree candidate into the identifiers needed to clone it as a Dynamic Trees tree.
 * fromCandidate builds one id in the "dynamictreescompat" namespace and uses it for the compat
 * tree, the family and the species. It derives the leaves-properties id from the primitive leaves
 * block when the candidate has one. All primitive block and item ids are passed through unchanged,
 * so each of them may be null.
 */
package net.Rentezo.dynamictreescompat.descriptor;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.minecraft.resources.ResourceLocation;

/**
 * Primitive Dynamic Trees asset references used to clone a source tree.
 */
public record CompatTreeAssets(
        ResourceLocation compatTreeId,
        ResourceLocation familyId,
        ResourceLocation speciesId,
        ResourceLocation leavesPropertiesId,
        @Nullable ResourceLocation primitivePlanksBlockId,
        @Nullable ResourceLocation primitiveLogBlockId,
        @Nullable ResourceLocation primitiveStrippedLogBlockId,
        @Nullable ResourceLocation primitiveLeavesBlockId,
        @Nullable ResourceLocation worldGenBranchBlockId,
        @Nullable ResourceLocation primitiveSaplingBlockId,
        @Nullable ResourceLocation primitiveSaplingItemId
) {
    public static CompatTreeAssets fromCandidate(DetectedTreeCandidate candidate) {
        // The path joins the source mod id and the m_135815_ of the tree id with a slash, so trees
        // from different mods get different ids even when their tree parts match.
        String compatPath = candidate.sourceModId() + "/" + candidate.treeId().m_135815_();
        ResourceLocation compatTreeId = new ResourceLocation("dynamictreescompat", compatPath);
        // Without a primitive leaves block, the leaves properties reuse the compat tree id.
        // Otherwise the path is "materials/leaves/" plus both parts of the leaves block id, so two
        // trees sharing one leaves block end up with the same leaves-properties id.
        ResourceLocation leavesPropertiesId = candidate.primitiveLeavesBlockId() == null
                ? compatTreeId
                : new ResourceLocation("dynamictreescompat", "materials/leaves/"
                + candidate.primitiveLeavesBlockId().m_135827_() + "/" + candidate.primitiveLeavesBlockId().m_135815_());
        return new CompatTreeAssets(
                compatTreeId,
                compatTreeId,
                compatTreeId,
                leavesPropertiesId,
                candidate.primitivePlanksBlockId(),
                candidate.primitiveLogBlockId(),
                candidate.primitiveStrippedLogBlockId(),
                candidate.primitiveLeavesBlockId(),
                candidate.worldGenBranchBlockId(),
                candidate.primitiveSaplingBlockId(),
                candidate.primitiveSaplingItemId());
    }
}
