// Stand-in for Moonlight's WoodTypeRegistry: collects wood finders until frozen, then holds the wood types they found.
package net.mehvahdjukaar.moonlight.api.set.wood;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class WoodTypeRegistry {
    public static final WoodTypeRegistry INSTANCE = new WoodTypeRegistry();

    private final List<WoodType.Finder> finders = new ArrayList<>();
    private final Map<ResourceLocation, WoodType> values = new LinkedHashMap<>();
    private boolean frozen;

    public synchronized boolean isFrozen() {
        return frozen;
    }

    public synchronized WoodType.Finder addSimpleFinder(ResourceLocation woodTypeId) {
        if (frozen) {
            throw new IllegalStateException("Tried to add wood finder " + woodTypeId + " after the WoodType registry was frozen");
        }
        WoodType.Finder finder = new WoodType.Finder(woodTypeId);
        finders.add(finder);
        return finder;
    }

    // Moonlight freezes after blocks and items are registered: each finder whose planks and log exist becomes a WoodType.
    public synchronized void freeze() {
        if (frozen) {
            return;
        }
        frozen = true;
        for (WoodType.Finder finder : finders) {
            finder.get().ifPresent(woodType -> values.putIfAbsent(woodType.getId(), woodType));
        }
    }

    public synchronized Collection<WoodType> getValues() {
        return Collections.unmodifiableCollection(values.values());
    }
}
