/*
 * Immutable bundle of the growth settings for a generated tree and its sapling, including which
 * soils it accepts for planting and for world generation. The two shorter constructors fill the
 * omitted trailing values with null, empty lists or false. Every path ends in the canonical
 * constructor, which copies both soil lists.
 */
package net.Rentezo.dynamictreescompat.descriptor;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Tunable growth values for the generated dynamic tree and its sapling.
 */
public record GrowthProfile(
        float tapering,
        int upProbability,
        int lowestBranchHeight,
        float signalEnergy,
        float growthRate,
        @Nullable String growthLogicKit,
        @Nullable String speciesType,
        List<String> acceptableSoils,
        List<String> worldGenAcceptableSoils,
        boolean plantableOnFluid,
        @Nullable String familyType,
        @Nullable String leavesPropertiesType
) {
    /**
     * Built with the ten-argument constructor, so familyType and leavesPropertiesType are null.
     */
    public static final GrowthProfile DEFAULT = new GrowthProfile(0.3F, 2, 3, 16F, 1F, null, null,
            List.of(), List.of(), false);

    public GrowthProfile(float tapering, int upProbability, int lowestBranchHeight, float signalEnergy,
                         float growthRate) {
        this(tapering, upProbability, lowestBranchHeight, signalEnergy, growthRate, null, null,
                List.of(), List.of(), false, null, null);
    }

    public GrowthProfile(float tapering, int upProbability, int lowestBranchHeight, float signalEnergy,
                         float growthRate, @Nullable String growthLogicKit, @Nullable String speciesType,
                         List<String> acceptableSoils, List<String> worldGenAcceptableSoils,
                         boolean plantableOnFluid) {
        this(tapering, upProbability, lowestBranchHeight, signalEnergy, growthRate, growthLogicKit, speciesType,
                acceptableSoils, worldGenAcceptableSoils, plantableOnFluid, null, null);
    }

    /**
     * List.copyOf makes both lists unmodifiable and throws NullPointerException for a null list or
     * a null element.
     */
    public GrowthProfile {
        acceptableSoils = List.copyOf(acceptableSoils);
        worldGenAcceptableSoils = List.copyOf(worldGenAcceptableSoils);
    }
}
