// Stand-in for Moonlight's WoodType: a wood set (planks, log and named child blocks/items) found in the registries.
package net.mehvahdjukaar.moonlight.api.set.wood;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class WoodType {
    public final Block planks;
    public final Block log;
    private final ResourceLocation id;
    private final Map<String, Object> children;

    WoodType(ResourceLocation id, Block planks, Block log, Map<String, Object> children) {
        this.id = id;
        this.planks = planks;
        this.log = log;
        this.children = Map.copyOf(children);
    }

    public ResourceLocation getId() {
        return id;
    }

    public String getNamespace() {
        return id.m_135827_();
    }

    public boolean isVanilla() {
        return "minecraft".equals(getNamespace());
    }

    public Block getBlockOfThis(String childKey) {
        return children.get(childKey) instanceof Block block ? block : null;
    }

    public Item getItemOfThis(String childKey) {
        return children.get(childKey) instanceof Item item ? item : null;
    }

    @Override
    public String toString() {
        return "WoodType{" + id + "}";
    }

    public static class Finder {
        private final ResourceLocation id;
        private final Map<String, ResourceLocation> childBlocks = new LinkedHashMap<>();
        private final Map<String, ResourceLocation> childItems = new LinkedHashMap<>();
        private ResourceLocation planks;
        private ResourceLocation log;

        public Finder(ResourceLocation id) {
            this.id = id;
        }

        public Finder planks(ResourceLocation planks) {
            this.planks = planks;
            return this;
        }

        public Finder log(ResourceLocation log) {
            this.log = log;
            return this;
        }

        public Finder childBlock(String childKey, ResourceLocation block) {
            childBlocks.put(childKey, block);
            return this;
        }

        public Finder childItem(String childKey, ResourceLocation item) {
            childItems.put(childKey, item);
            return this;
        }

        // The wood type, when its planks and log are registered; registered children are attached, items after blocks.
        public Optional<WoodType> get() {
            if (planks == null || log == null || !BuiltInRegistries.f_256975_.m_7804_(planks) || !BuiltInRegistries.f_256975_.m_7804_(log)) {
                return Optional.empty();
            }
            Map<String, Object> children = new LinkedHashMap<>();
            childBlocks.forEach((key, name) -> {
                if (BuiltInRegistries.f_256975_.m_7804_(name)) {
                    children.put(key, BuiltInRegistries.f_256975_.m_7745_(name));
                }
            });
            childItems.forEach((key, name) -> {
                if (BuiltInRegistries.f_257033_.m_7804_(name)) {
                    children.put(key, BuiltInRegistries.f_257033_.m_7745_(name));
                }
            });
            return Optional.of(new WoodType(id, BuiltInRegistries.f_256975_.m_7745_(planks), BuiltInRegistries.f_256975_.m_7745_(log), children));
        }
    }
}
