/*
 * Wraps a read-only, sorted snapshot of loaded mod ids that detectors query or iterate.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraftforge.fml.loading.LoadingModList;

public final class DetectionContext {
    private final Set<String> loadedMods;

    public DetectionContext(Set<String> loadedMods) {
        // The TreeSet copy sorts ids alphabetically and detaches from the caller's set, so
        // iteration order is stable whatever order mods loaded in.
        this.loadedMods = Collections.unmodifiableSet(new TreeSet<>(loadedMods));
    }

    public static DetectionContext create() {
        // Reads ids from Forge's loading mod list; the constructor re-sorts them anyway.
        return new DetectionContext(LoadingModList.get().getMods().stream()
                .map(modInfo -> modInfo.getModId())
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    public boolean isModLoaded(String modId) {
        return loadedMods.contains(modId);
    }

    public Set<String> loadedMods() {
        return loadedMods;
    }
}
