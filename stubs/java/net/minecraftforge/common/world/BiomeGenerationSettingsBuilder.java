// Stand-in for Forge's BiomeGenerationSettingsBuilder: mutable per-step feature lists copied from a biome's settings.
package net.minecraftforge.common.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettingsBuilder {
    private final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();

    /**
     * Copies only the feature steps and drops carvers. Forge's builder also copies the biome's
     * carvers.
     */
    public BiomeGenerationSettingsBuilder(BiomeGenerationSettings original) {
        for (HolderSet<PlacedFeature> step : original.m_47818_()) {
            List<Holder<PlacedFeature>> copy = new ArrayList<>();
            step.forEach(copy::add);
            features.add(copy);
        }
    }

    public List<Holder<PlacedFeature>> getFeatures(GenerationStep.Decoration stage) {
        while (features.size() <= stage.ordinal()) {
            features.add(new ArrayList<>());
        }
        return features.get(stage.ordinal());
    }

    public BiomeGenerationSettings build() {
        List<HolderSet<PlacedFeature>> steps = new ArrayList<>();
        for (GenerationStep.Decoration stage : GenerationStep.Decoration.values()) {
            steps.add(HolderSet.direct(List.copyOf(getFeatures(stage))));
        }
        return new BiomeGenerationSettings(steps);
    }
}
