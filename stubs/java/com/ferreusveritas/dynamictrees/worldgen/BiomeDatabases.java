// Stand-in for Dynamic Trees' BiomeDatabases: holds the default (overworld) biome database.
package com.ferreusveritas.dynamictrees.worldgen;

public final class BiomeDatabases {
    private static final BiomeDatabase DEFAULT = new BiomeDatabase();

    private BiomeDatabases() {
    }

    public static BiomeDatabase getDefault() {
        return DEFAULT;
    }
}
