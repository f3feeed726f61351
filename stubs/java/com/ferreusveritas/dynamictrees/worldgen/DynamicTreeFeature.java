// Stand-in for Dynamic Trees' DynamicTreeFeature: only its GeneratorResult outcomes (no world generation here).
package com.ferreusveritas.dynamictrees.worldgen;

public final class DynamicTreeFeature {
    private DynamicTreeFeature() {
    }

    public enum GeneratorResult { GENERATED, NO_TREE, UNHANDLED_BIOME, FAIL_SOIL, FAIL_CHANCE, FAIL_GENERATION, NO_JO_CODE }
}
