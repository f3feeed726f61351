// Stand-in for Minecraft's BlockTags: the vanilla block tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13106_ = TagKey.m_203882_(Registries.BLOCK, new ResourceLocation("minecraft", "logs"));
    public static final TagKey<Block> f_13035_ = TagKey.m_203882_(Registries.BLOCK, new ResourceLocation("minecraft", "leaves"));

    private BlockTags() {
    }
}
