// Stand-in for Minecraft's TreeConfiguration: a tree feature's trunk and foliage block providers.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class TreeConfiguration implements FeatureConfiguration {
    public final BlockStateProvider f_68185_;
    public final BlockStateProvider f_161213_;

    public TreeConfiguration(BlockStateProvider trunk, BlockStateProvider foliage) {
        this.f_68185_ = trunk;
        this.f_161213_ = foliage;
    }
}
