/*
 * Lists the three display states of an unsupported tree entry. Each has a lowercase name, used as
 * the suffix of its screen text key, and a color used when drawing it.
 */
package net.Rentezo.dynamictreescompat.unsupported;

import net.minecraft.network.chat.Component;

public enum UnsupportedTreeStatus {
    /**
     * The color values leave the top byte at zero.
     */
    UNASSIGNED("unassigned", 0xE0A030),
    CONFIGURED("configured", 0x55CC77),
    DISABLED("disabled", 0xA0A0A0);

    private final String serializedName;
    private final int color;

    UnsupportedTreeStatus(final String serializedName, final int color) {
        this.serializedName = serializedName;
        this.color = color;
    }

    public String serializedName() {
        return this.serializedName;
    }

    public int color() {
        return this.color;
    }

    public Component displayName() {
        return Component.m_237115_("screen.dynamictreescompat.unsupported.status." + this.serializedName);
    }
}
