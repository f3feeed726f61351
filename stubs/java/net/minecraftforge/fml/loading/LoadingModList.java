// Stand-in for Forge's LoadingModList: the mods being loaded and their mod files.
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class LoadingModList {
    private static volatile LoadingModList instance = new LoadingModList(List.of());

    private final List<ModInfo> mods;

    private LoadingModList(List<ModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public static LoadingModList get() {
        return instance;
    }

    public static void set(List<ModInfo> mods) {
        instance = new LoadingModList(mods);
    }

    public List<ModInfo> getMods() {
        return mods;
    }

    public ModFileInfo getModFileById(String modId) {
        return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst().map(ModInfo::getOwningFile).orElse(null);
    }
}
