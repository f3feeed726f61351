// Stand-in for Dynamic Trees' AddResourceLoadersEvent: posted on the mod bus so mods can add tree packs to DT's manager.
package com.ferreusveritas.dynamictrees.api.event;

import com.ferreusveritas.dynamictrees.api.resource.TreeResourceManager;

import net.minecraftforge.eventbus.api.Event;

public class AddResourceLoadersEvent extends Event {
    private final TreeResourceManager resourceManager;

    public AddResourceLoadersEvent(TreeResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public TreeResourceManager getResourceManager() {
        return resourceManager;
    }
}
