// Stand-in for Dynamic Trees' BranchBlock: the (stripped or not) branch block DT registers for a Family.
package com.ferreusveritas.dynamictrees.block.branch;

import com.ferreusveritas.dynamictrees.tree.family.Family;

import net.minecraft.world.level.block.Block;

public class BranchBlock extends Block {
    private final Family family;
    private final boolean stripped;

    public BranchBlock(Family family, boolean stripped) {
        this.family = family;
        this.stripped = stripped;
    }

    public Family getFamily() {
        return family;
    }

    public boolean isStripped() {
        return stripped;
    }
}
