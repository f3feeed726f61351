// Stand-in for Dynamic Trees' FeatureCancellationRegistry: the feature cancellations loaded from the packs' feature_cancellers.json.
package com.ferreusveritas.dynamictrees.worldgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors.NormalFeatureCancellation;
import com.ferreusveritas.dynamictrees.util.holderset.DTBiomeHolderSet;

public final class FeatureCancellationRegistry {
    private static final List<Entry> CANCELLATIONS = new ArrayList<>();

    private FeatureCancellationRegistry() {
    }

    public static List<Entry> getCancellations() {
        return Collections.unmodifiableList(CANCELLATIONS);
    }

    public static void addCancellations(DTBiomeHolderSet biomes, BiomeDatabase.Operation operation, NormalFeatureCancellation cancellations) {
        CANCELLATIONS.add(new Entry(biomes, cancellations, operation));
    }

    public record Entry(DTBiomeHolderSet biomes, NormalFeatureCancellation cancellations, BiomeDatabase.Operation operation) {
    }
}
