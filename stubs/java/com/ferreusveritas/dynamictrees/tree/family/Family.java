// Stand-in for Dynamic Trees' Family: a tree family with its primitive logs, common leaves/species and DT's branch blocks.
package com.ferreusveritas.dynamictrees.tree.family;

import java.util.Optional;

import com.ferreusveritas.dynamictrees.api.registry.RegistryEntry;
import com.ferreusveritas.dynamictrees.api.registry.TypedRegistry;
import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.tree.species.Species;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class Family extends RegistryEntry<Family> {
    public static final Family NULL_FAMILY = new Family(NULL_NAME);
    public static final TypedRegistry<Family> REGISTRY = new TypedRegistry<>("families", NULL_FAMILY);

    private Block primitiveLog;
    private Block primitiveStrippedLog;
    private BranchBlock branch;
    private BranchBlock strippedBranch;
    private LeavesProperties commonLeaves = LeavesProperties.NULL;
    private Species commonSpecies;
    private int maxBranchRadius = 8;

    public Family(ResourceLocation registryName) {
        super(registryName);
    }

    public Optional<BranchBlock> getBranch() {
        return Optional.ofNullable(branch);
    }

    public Optional<BranchBlock> getStrippedBranch() {
        return Optional.ofNullable(strippedBranch);
    }

    public void setBranches(BranchBlock branch, BranchBlock strippedBranch) {
        this.branch = branch;
        this.strippedBranch = strippedBranch;
    }

    public Optional<Block> getPrimitiveLog() {
        return Optional.ofNullable(primitiveLog);
    }

    public Family setPrimitiveLog(Block primitiveLog) {
        this.primitiveLog = primitiveLog;
        return this;
    }

    public Optional<Block> getPrimitiveStrippedLog() {
        return Optional.ofNullable(primitiveStrippedLog);
    }

    public Family setPrimitiveStrippedLog(Block primitiveStrippedLog) {
        this.primitiveStrippedLog = primitiveStrippedLog;
        return this;
    }

    public LeavesProperties getCommonLeaves() {
        return commonLeaves;
    }

    public void setCommonLeaves(LeavesProperties commonLeaves) {
        this.commonLeaves = commonLeaves;
    }

    public Species getCommonSpecies() {
        return commonSpecies == null ? Species.NULL_SPECIES : commonSpecies;
    }

    public void setCommonSpecies(Species commonSpecies) {
        this.commonSpecies = commonSpecies;
    }

    public int getMaxBranchRadius() {
        return maxBranchRadius;
    }

    public void setMaxBranchRadius(int maxBranchRadius) {
        this.maxBranchRadius = maxBranchRadius;
    }
}
