// Stand-in for Dynamic Trees' Species: a tree species with its family, leaves, growth values, soils, seed, sapling and jo-codes.
package com.ferreusveritas.dynamictrees.tree.species;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.ferreusveritas.dynamictrees.api.registry.RegistryEntry;
import com.ferreusveritas.dynamictrees.api.registry.TypedRegistry;
import com.ferreusveritas.dynamictrees.block.DynamicSaplingBlock;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.item.Seed;
import com.ferreusveritas.dynamictrees.systems.SeedSaplingRecipe;
import com.ferreusveritas.dynamictrees.tree.family.Family;
import com.ferreusveritas.dynamictrees.worldgen.JoCode;

import net.minecraft.resources.ResourceLocation;

public class Species extends RegistryEntry<Species> {
    public static final Species NULL_SPECIES = new Species(NULL_NAME, Family.NULL_FAMILY, LeavesProperties.NULL);
    public static final TypedRegistry<Species> REGISTRY = new TypedRegistry<>("species", NULL_SPECIES);

    private final Family family;
    private final LeavesProperties leavesProperties;
    private final Set<String> acceptableSoils = new LinkedHashSet<>();
    private final Set<SeedSaplingRecipe> primitiveSaplingRecipes = new LinkedHashSet<>();
    private final List<JoCode> joCodes = new ArrayList<>();
    private float tapering = 0.3f;
    private float signalEnergy = 16.0f;
    private int upProbability = 2;
    private int lowestBranchHeight = 3;
    private float growthRate = 1.0f;
    private Seed seed;
    private DynamicSaplingBlock sapling;

    public Species(ResourceLocation registryName, Family family, LeavesProperties leavesProperties) {
        super(registryName);
        this.family = family;
        this.leavesProperties = leavesProperties;
    }

    public Family getFamily() {
        return family;
    }

    public LeavesProperties getLeavesProperties() {
        return leavesProperties;
    }

    public Species setBasicGrowingParameters(float tapering, float energy, int upProbability, int lowestBranchHeight, float growthRate) {
        this.tapering = tapering;
        this.signalEnergy = energy;
        this.upProbability = upProbability;
        this.lowestBranchHeight = lowestBranchHeight;
        this.growthRate = growthRate;
        return this;
    }

    public void addAcceptableSoils(String... soilTypes) {
        Collections.addAll(acceptableSoils, soilTypes);
    }

    public Set<String> getAcceptableSoils() {
        return Collections.unmodifiableSet(acceptableSoils);
    }

    public Optional<Seed> getSeed() {
        return Optional.ofNullable(seed);
    }

    public void setSeed(Seed seed) {
        this.seed = seed;
    }

    public Optional<DynamicSaplingBlock> getSapling() {
        return Optional.ofNullable(sapling);
    }

    public void setSapling(DynamicSaplingBlock sapling) {
        this.sapling = sapling;
    }

    public Set<SeedSaplingRecipe> getPrimitiveSaplingRecipes() {
        return Collections.unmodifiableSet(primitiveSaplingRecipes);
    }

    public void addPrimitiveSaplingRecipe(SeedSaplingRecipe recipe) {
        primitiveSaplingRecipes.add(recipe);
    }

    public Collection<JoCode> getJoCodes() {
        return Collections.unmodifiableList(joCodes);
    }

    public void addJoCode(JoCode joCode) {
        joCodes.add(joCode);
    }

    @Override
    public String toString() {
        return "Species{" + getRegistryName() + ", tapering=" + tapering + ", energy=" + signalEnergy + ", up="
            + upProbability + ", lowestBranch=" + lowestBranchHeight + ", growthRate=" + growthRate + "}";
    }
}
