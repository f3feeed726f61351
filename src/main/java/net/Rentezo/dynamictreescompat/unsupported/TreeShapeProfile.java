/*
 * Lists the tree shape choices an unsupported tree entry can carry. Each is paired with a
 * lowercase name that serves as its stored form in the config file and as the suffix of its screen
 * text key. fromSerializedName reverses that mapping.
 */
package net.Rentezo.dynamictreescompat.unsupported;

import net.minecraft.network.chat.Component;

public enum TreeShapeProfile {
    OAK("oak"),
    BIRCH("birch"),
    PINE("pine"),
    JUNGLE("jungle"),
    BROAD_CANOPY("broad_canopy"),
    ACACIA("acacia"),
    MANGROVE("mangrove"),
    PALM("palm"),
    SHRUB("shrub"),
    MEGA("mega"),
    DEAD("dead"),
    UNKNOWN("unknown");

    private final String serializedName;

    TreeShapeProfile(final String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return this.serializedName;
    }

    public Component displayName() {
        return Component.m_237115_("screen.dynamictreescompat.unsupported.shape." + this.serializedName);
    }

    /**
     * Matches without regard to case, so "PINE" and "Pine" both give PINE. A null or unrecognised
     * name throws IllegalArgumentException, which the config loader catches so that it skips just
     * that entry.
     */
    public static TreeShapeProfile fromSerializedName(final String serializedName) {
        for (final TreeShapeProfile value : values()) {
            if (value.serializedName.equalsIgnoreCase(serializedName)) {
                return value;
            }
        }

        throw new IllegalArgumentException("Unknown tree shape profile: " + serializedName);
    }
}
