// Stand-in for Dynamic Trees' BiomeDatabase: per-biome species, density and chance selectors and forestness.
package com.ferreusveritas.dynamictrees.worldgen;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors.Chance;
import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors.ChanceSelector;
import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors.DensitySelector;
import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors.SpeciesSelection;
import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors.SpeciesSelector;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class BiomeDatabase {
    private final Map<ResourceLocation, Entry> entries = new LinkedHashMap<>();
    private boolean populated;

    // The biome's entry, or null when the database holds none for it (it was not in the server's biome registry).
    public Entry getEntry(Holder<Biome> biome) {
        return biome.m_203543_().map(ResourceKey::m_135782_).map(entries::get).orElse(null);
    }

    public Entry addEntry(ResourceLocation biomeName) {
        return entries.computeIfAbsent(biomeName, name -> new Entry());
    }

    public Map<ResourceLocation, Entry> getEntries() {
        return entries;
    }

    public boolean isPopulated() {
        return populated;
    }

    public void setPopulated(boolean populated) {
        this.populated = populated;
    }

    public void reset() {
        entries.clear();
        populated = false;
    }

    public enum Operation { REPLACE, SPLICE_BEFORE, SPLICE_AFTER }

    public static class Entry {
        private SpeciesSelector speciesSelector = (pos, dirt, random) -> new SpeciesSelection();
        private DensitySelector densitySelector = (random, noiseDensity) -> -1.0;
        private ChanceSelector chanceSelector = (random, species, radius) -> Chance.UNHANDLED;
        private float forestness;

        public SpeciesSelector getSpeciesSelector() {
            return speciesSelector;
        }

        public DensitySelector getDensitySelector() {
            return densitySelector;
        }

        public ChanceSelector getChanceSelector() {
            return chanceSelector;
        }

        public float getForestness() {
            return forestness;
        }

        // Splicing asks the first selector and falls back to the second when the first does not handle the biome.
        public void setSpeciesSelector(SpeciesSelector selector, Operation operation) {
            SpeciesSelector old = speciesSelector;
            speciesSelector = switch (operation) {
                case REPLACE -> selector;
                case SPLICE_BEFORE -> splice(selector, old);
                case SPLICE_AFTER -> splice(old, selector);
            };
        }

        public void setDensitySelector(DensitySelector selector, Operation operation) {
            DensitySelector old = densitySelector;
            densitySelector = switch (operation) {
                case REPLACE -> selector;
                case SPLICE_BEFORE -> splice(selector, old);
                case SPLICE_AFTER -> splice(old, selector);
            };
        }

        public void setChanceSelector(ChanceSelector selector, Operation operation) {
            ChanceSelector old = chanceSelector;
            chanceSelector = switch (operation) {
                case REPLACE -> selector;
                case SPLICE_BEFORE -> splice(selector, old);
                case SPLICE_AFTER -> splice(old, selector);
            };
        }

        public void setForestness(float forestness) {
            this.forestness = forestness;
        }

        private static SpeciesSelector splice(SpeciesSelector first, SpeciesSelector second) {
            return (pos, dirt, random) -> {
                SpeciesSelection selection = first.getSpecies(pos, dirt, random);
                return selection.isHandled() ? selection : second.getSpecies(pos, dirt, random);
            };
        }

        private static DensitySelector splice(DensitySelector first, DensitySelector second) {
            return (random, noiseDensity) -> {
                double density = first.getDensity(random, noiseDensity);
                return density >= 0 ? density : second.getDensity(random, noiseDensity);
            };
        }

        private static ChanceSelector splice(ChanceSelector first, ChanceSelector second) {
            return (random, species, radius) -> {
                Chance chance = first.getChance(random, species, radius);
                return chance != Chance.UNHANDLED ? chance : second.getChance(random, species, radius);
            };
        }
    }
}
