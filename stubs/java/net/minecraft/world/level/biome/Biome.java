// Stand-in for Minecraft's Biome: a biome with its generation settings, patched by Forge's biome modifiers.
package net.minecraft.world.level.biome;

import net.minecraftforge.common.world.ModifiableBiomeInfo;

public class Biome {
    private final ModifiableBiomeInfo modifiableBiomeInfo;

    public Biome(BiomeGenerationSettings settings) {
        this.modifiableBiomeInfo = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(settings));
    }

    public ModifiableBiomeInfo modifiableBiomeInfo() {
        return modifiableBiomeInfo;
    }

    public BiomeGenerationSettings m_47536_() {
        return modifiableBiomeInfo().get().generationSettings();
    }
}
