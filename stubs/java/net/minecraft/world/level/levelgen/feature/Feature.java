// Stand-in for Minecraft's Feature: a kind of world feature (registered by id; it places nothing here).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class Feature<FC extends FeatureConfiguration> {
    public Feature() {
    }
}
