// Stand-in for Dynamic Trees' FlatTreeResourcePack: a tree pack whose <namespace>/<folder> trees sit directly under its root.
package com.ferreusveritas.dynamictrees.resources;

import java.nio.file.Path;

import com.ferreusveritas.dynamictrees.api.resource.TreeResourcePack;

import net.minecraftforge.resource.PathPackResources;

public class FlatTreeResourcePack extends PathPackResources implements TreeResourcePack {
    public FlatTreeResourcePack(String packId, boolean isBuiltin, Path source) {
        super(packId, isBuiltin, source);
    }
}
