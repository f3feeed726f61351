// Stand-in for Forge's ModInfo: one loaded mod's id and the mod file it comes from.
package net.minecraftforge.fml.loading.moddiscovery;

public class ModInfo {
    private final String modId;
    private final ModFileInfo owningFile;

    public ModInfo(String modId, ModFileInfo owningFile) {
        this.modId = modId;
        this.owningFile = owningFile;
    }

    public String getModId() {
        return modId;
    }

    public ModFileInfo getOwningFile() {
        return owningFile;
    }
}
