// Stand-in for Dynamic Trees' DynamicTrees mod class: on the mod bus loads the tree packs at block/item registration (and registers its dirt bucket); fills the biome database at server start.
package com.ferreusveritas.dynamictrees;

import com.ferreusveritas.dynamictrees.api.registry.RegistryHandler;
import com.ferreusveritas.dynamictrees.api.worldgen.FeatureCanceller;
import com.ferreusveritas.dynamictrees.resources.TreePackLoader;
import com.ferreusveritas.dynamictrees.worldgen.featurecancellation.TreeFeatureCanceller;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class DynamicTrees {
    public static final String MOD_ID = "dynamictrees";

    public DynamicTrees(IEventBus modBus) {
        RegistryHandler.setup(MOD_ID);
        ResourceLocation treeCanceller = new ResourceLocation(MOD_ID, "tree");
        if (!FeatureCanceller.REGISTRY.has(treeCanceller)) {
            FeatureCanceller.REGISTRY.register(new TreeFeatureCanceller(treeCanceller));
        }
        modBus.addListener((RegisterEvent event) -> onRegister(event));
        modBus.addListener((FMLCommonSetupEvent event) -> TreePackLoader.bindPrimitives());
    }

    private static void onRegister(RegisterEvent event) {
        if (ForgeRegistries.Keys.BLOCKS.equals(event.getRegistryKey())) {
            TreePackLoader.loadTrees(event);
        } else if (ForgeRegistries.Keys.ITEMS.equals(event.getRegistryKey())) {
            event.register(ForgeRegistries.Keys.ITEMS, new ResourceLocation(MOD_ID, "dirt_bucket"), Item::new);
            TreePackLoader.registerSeeds(event);
        }
    }

    // What DT does when a server loads its data: a fresh default biome database from the packs' world_gen/default.json.
    public static void onServerStarting(MinecraftServer server) {
        TreePackLoader.populateDefaultDatabase(server);
    }
}
