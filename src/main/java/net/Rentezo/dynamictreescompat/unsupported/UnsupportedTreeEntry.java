/*
 * Immutable record of one detected tree that is not generated automatically. It holds the source
 * mod, the tree id, the block ids and two user choices: the enabled flag and the shape profile.
 * Edits go through the withEnabled and withShapeProfile copies, and status derives the display
 * state from those two choices.
 */
package net.Rentezo.dynamictreescompat.unsupported;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record UnsupportedTreeEntry(
        String modId,
        ResourceLocation treeId,
        DetectionMode detectionMode,
        ResourceLocation logBlockId,
        @Nullable ResourceLocation strippedLogBlockId,
        ResourceLocation leavesBlockId,
        @Nullable ResourceLocation saplingBlockId,
        boolean enabled,
        @Nullable TreeShapeProfile shapeProfile
) {
    /**
     * Block ids and detection mode come fresh from the candidate, while enabled and shape profile
     * carry over from existing. With no existing entry, the result is enabled with no shape, which
     * status reports as UNASSIGNED.
     */
    public static UnsupportedTreeEntry fromCandidate(final DetectedTreeCandidate candidate, final @Nullable UnsupportedTreeEntry existing) {
        return new UnsupportedTreeEntry(
                candidate.sourceModId(),
                candidate.treeId(),
                candidate.detectionMode(),
                candidate.primitiveLogBlockId(),
                candidate.primitiveStrippedLogBlockId(),
                candidate.primitiveLeavesBlockId(),
                candidate.primitiveSaplingBlockId(),
                existing == null || existing.enabled(),
                existing == null ? null : existing.shapeProfile()
        );
    }

    /**
     * The tree id string is the key that the manager uses to match stored entries to newly
     * detected candidates.
     */
    public String key() {
        return this.treeId.toString();
    }

    /**
     * Disabled takes precedence over shape, so a disabled entry with a shape profile still reports
     * DISABLED.
     */
    public UnsupportedTreeStatus status() {
        if (!this.enabled) {
            return UnsupportedTreeStatus.DISABLED;
        }

        return this.shapeProfile == null ? UnsupportedTreeStatus.UNASSIGNED : UnsupportedTreeStatus.CONFIGURED;
    }

    public Component displayName() {
        // Underscores and slashes in the m_135815_ string become spaces, and the first letter is
        // raised: "dark_oak/tall" becomes "Dark oak tall". If nothing remains after trimming, the
        // full tree id string is shown instead.
        final String path = this.treeId.m_135815_().replace('_', ' ').replace('/', ' ').trim();
        if (path.isEmpty()) {
            return Component.m_237113_(this.treeId.toString());
        }

        return Component.m_237113_(Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }

    public UnsupportedTreeEntry withEnabled(final boolean enabled) {
        return new UnsupportedTreeEntry(
                this.modId,
                this.treeId,
                this.detectionMode,
                this.logBlockId,
                this.strippedLogBlockId,
                this.leavesBlockId,
                this.saplingBlockId,
                enabled,
                this.shapeProfile
        );
    }

    public UnsupportedTreeEntry withShapeProfile(final @Nullable TreeShapeProfile shapeProfile) {
        return new UnsupportedTreeEntry(
                this.modId,
                this.treeId,
                this.detectionMode,
                this.logBlockId,
                this.strippedLogBlockId,
                this.leavesBlockId,
                this.saplingBlockId,
                this.enabled,
                shapeProfile
        );
    }
}
