// Stand-in for Forge's ModifiableBiomeInfo: a biome's original info and, once modifiers ran, its modified info.
package net.minecraftforge.common.world;

import java.util.List;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.mixin.ModifiableBiomeInfoAccessor;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;

// No Mixin runtime: implementing the mod's ModifiableBiomeInfoAccessor here is that @Accessor mixin's effect.
public class ModifiableBiomeInfo implements ModifiableBiomeInfoAccessor {
    private final BiomeInfo originalBiomeInfo;
    @Nullable
    private BiomeInfo modifiedBiomeInfo = null;

    public ModifiableBiomeInfo(BiomeInfo originalBiomeInfo) {
        this.originalBiomeInfo = originalBiomeInfo;
    }

    public BiomeInfo get() {
        return modifiedBiomeInfo == null ? originalBiomeInfo : modifiedBiomeInfo;
    }

    // As Forge does at server start: every modifier for each phase in order, over one builder, then keep the result.
    public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> biomeModifiers) {
        if (modifiedBiomeInfo != null) {
            throw new IllegalStateException("Biome " + biome + " already modified");
        }
        BiomeInfo.Builder builder = BiomeInfo.Builder.copyOf(originalBiomeInfo);
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values()) {
            for (BiomeModifier modifier : biomeModifiers) {
                modifier.modify(biome, phase, builder);
            }
        }
        modifiedBiomeInfo = builder.build();
    }

    @Override
    public BiomeInfo dynamictreescompat$getModifiedBiomeInfo() {
        return modifiedBiomeInfo;
    }

    @Override
    public void dynamictreescompat$setModifiedBiomeInfo(BiomeInfo biomeInfo) {
        this.modifiedBiomeInfo = biomeInfo;
    }

    /**
     * Carries only the generation settings. Forge's BiomeInfo also holds climate, special effects
     * and mob spawn settings, and its builder copies those too.
     */
    public record BiomeInfo(BiomeGenerationSettings generationSettings) {
        public static class Builder {
            private final BiomeGenerationSettingsBuilder generationSettings;

            private Builder(BiomeGenerationSettingsBuilder generationSettings) {
                this.generationSettings = generationSettings;
            }

            public static Builder copyOf(BiomeInfo original) {
                return new Builder(new BiomeGenerationSettingsBuilder(original.generationSettings()));
            }

            public BiomeGenerationSettingsBuilder getGenerationSettings() {
                return generationSettings;
            }

            public BiomeInfo build() {
                return new BiomeInfo(generationSettings.build());
            }
        }
    }
}
