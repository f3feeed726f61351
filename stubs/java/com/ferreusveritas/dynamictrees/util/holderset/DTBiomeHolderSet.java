// Stand-in for Dynamic Trees' DTBiomeHolderSet: the biomes a JSON "select" names (each name a regular expression over biome ids).
package com.ferreusveritas.dynamictrees.util.holderset;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class DTBiomeHolderSet {
    private final List<Pattern> names;

    public DTBiomeHolderSet(List<String> names) {
        this.names = names.stream().map(Pattern::compile).toList();
    }

    public boolean containsKey(ResourceKey<Biome> biome) {
        return contains(biome.m_135782_());
    }

    public boolean contains(ResourceLocation biomeName) {
        String name = biomeName.toString();
        return names.stream().anyMatch(pattern -> pattern.matcher(name).matches());
    }

    @Override
    public String toString() {
        return "DTBiomeHolderSet" + names;
    }
}
