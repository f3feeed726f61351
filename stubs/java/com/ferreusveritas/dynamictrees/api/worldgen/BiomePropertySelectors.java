// Stand-in for Dynamic Trees' BiomePropertySelectors: species/density/chance selectors of a biome entry and feature cancellations.
package com.ferreusveritas.dynamictrees.api.worldgen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ferreusveritas.dynamictrees.tree.species.Species;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;

public final class BiomePropertySelectors {
    private BiomePropertySelectors() {
    }

    @FunctionalInterface
    public interface SpeciesSelector {
        SpeciesSelection getSpecies(BlockPos pos, BlockState dirt, RandomSource random);
    }

    @FunctionalInterface
    public interface DensitySelector {
        double getDensity(RandomSource random, double noiseDensity);
    }

    @FunctionalInterface
    public interface ChanceSelector {
        Chance getChance(RandomSource random, Species species, int radius);
    }

    public enum Chance { OK, CANCEL, UNHANDLED }

    public static class SpeciesSelection {
        private final boolean handled;
        private final Species species;

        // Unhandled: this selector has nothing to say for the biome.
        public SpeciesSelection() {
            this.handled = false;
            this.species = Species.NULL_SPECIES;
        }

        public SpeciesSelection(Species species) {
            this.handled = true;
            this.species = species;
        }

        public boolean isHandled() {
            return handled;
        }

        public Species getSpecies() {
            return species;
        }
    }

    public static class StaticSpeciesSelector implements SpeciesSelector {
        private final SpeciesSelection selection;

        public StaticSpeciesSelector(Species species) {
            this.selection = new SpeciesSelection(species);
        }

        @Override
        public SpeciesSelection getSpecies(BlockPos pos, BlockState dirt, RandomSource random) {
            return selection;
        }
    }

    public static class RandomSpeciesSelector implements SpeciesSelector {
        private final List<Species> species = new ArrayList<>();
        private final List<Integer> weights = new ArrayList<>();
        private int totalWeight;

        public RandomSpeciesSelector add(Species species, int weight) {
            if (weight > 0) {
                this.species.add(species);
                this.weights.add(weight);
                this.totalWeight += weight;
            }
            return this;
        }

        @Override
        public SpeciesSelection getSpecies(BlockPos pos, BlockState dirt, RandomSource random) {
            if (totalWeight <= 0) {
                return new SpeciesSelection();
            }
            int pick = Math.min(totalWeight - 1, (int) (random.m_188500_() * totalWeight));
            for (int i = 0; i < species.size(); i++) {
                pick -= weights.get(i);
                if (pick < 0) {
                    return new SpeciesSelection(species.get(i));
                }
            }
            return new SpeciesSelection(species.get(species.size() - 1));
        }
    }

    // Which features to cancel in a biome: by canceller, by the feature type's namespace, in which decoration steps.
    public static class NormalFeatureCancellation {
        private final Set<FeatureCanceller> cancellers = new LinkedHashSet<>();
        private final Set<String> namespaces = new LinkedHashSet<>();
        private final Set<GenerationStep.Decoration> decorationSteps = new LinkedHashSet<>();

        public void reset() {
            cancellers.clear();
            namespaces.clear();
            decorationSteps.clear();
        }

        public void addFrom(NormalFeatureCancellation other) {
            cancellers.addAll(other.cancellers);
            namespaces.addAll(other.namespaces);
            decorationSteps.addAll(other.decorationSteps);
        }

        public void addCanceller(FeatureCanceller canceller) {
            cancellers.add(canceller);
        }

        public void addNamespace(String namespace) {
            namespaces.add(namespace);
        }

        public void addDecorationStep(GenerationStep.Decoration step) {
            decorationSteps.add(step);
        }

        public boolean shouldCancelNamespace(String namespace) {
            return namespaces.contains(namespace);
        }

        public Set<FeatureCanceller> getCancellers() {
            return cancellers;
        }

        public Set<String> getNamespaces() {
            return namespaces;
        }

        public Collection<GenerationStep.Decoration> getDecorationSteps() {
            return decorationSteps.isEmpty() ? List.of(GenerationStep.Decoration.VEGETAL_DECORATION) : decorationSteps;
        }
    }
}
