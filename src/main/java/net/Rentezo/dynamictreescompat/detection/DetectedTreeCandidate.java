/*
 * Holds one detected tree: how and from which mod it was found, its tree id, and optional block
 * and item ids for planks, logs, leaves, branches and saplings. Candidates are filled in field by
 * field through the builder, which rejects null for the three identity values. A candidate can be
 * combined with another so that values already present are kept and only its null slots are
 * filled. Each combination returns a new instance.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * The record's own constructor performs no null checks, so only the builder guards mode, source
 * mod and tree id; the seven ids after them may each be null.
 */
public record DetectedTreeCandidate(
        DetectionMode detectionMode,
        String sourceModId,
        ResourceLocation treeId,
        @Nullable ResourceLocation primitivePlanksBlockId,
        @Nullable ResourceLocation primitiveLogBlockId,
        @Nullable ResourceLocation primitiveStrippedLogBlockId,
        @Nullable ResourceLocation primitiveLeavesBlockId,
        @Nullable ResourceLocation worldGenBranchBlockId,
        @Nullable ResourceLocation primitiveSaplingBlockId,
        @Nullable ResourceLocation primitiveSaplingItemId) {

    public static Builder builder(DetectionMode detectionMode, String sourceModId, ResourceLocation treeId) {
        return new Builder(detectionMode, sourceModId, treeId);
    }

    /**
     * Returns this unchanged when the tree ids differ, so candidates of different trees never swap
     * blocks; with equal ids it defers to absorbMissingFrom.
     */
    public DetectedTreeCandidate mergeMissingFrom(DetectedTreeCandidate other) {
        if (!treeId.equals(other.treeId)) {
            return this;
        }

        return absorbMissingFrom(other);
    }

    /**
     * Keeps this candidate's mode, source mod and tree id whatever other holds. Each of the seven
     * optional ids comes from this when non-null, otherwise from other. Example: this has log a
     * and null leaves, other has log b and leaves c; the result has log a and leaves c. No tree id
     * check is made here.
     */
    public DetectedTreeCandidate absorbMissingFrom(DetectedTreeCandidate other) {
        return new DetectedTreeCandidate(
                detectionMode,
                sourceModId,
                treeId,
                firstNonNull(primitivePlanksBlockId, other.primitivePlanksBlockId),
                firstNonNull(primitiveLogBlockId, other.primitiveLogBlockId),
                firstNonNull(primitiveStrippedLogBlockId, other.primitiveStrippedLogBlockId),
                firstNonNull(primitiveLeavesBlockId, other.primitiveLeavesBlockId),
                firstNonNull(worldGenBranchBlockId, other.worldGenBranchBlockId),
                firstNonNull(primitiveSaplingBlockId, other.primitiveSaplingBlockId),
                firstNonNull(primitiveSaplingItemId, other.primitiveSaplingItemId));
    }

    @Nullable
    private static <T> T firstNonNull(@Nullable T first, @Nullable T second) {
        return first != null ? first : second;
    }

    /**
     * Each setter overwrites its field, accepts null to clear it and returns the same builder for
     * chaining. Every build call creates a record from the values set so far.
     */
    public static final class Builder {
        private final DetectionMode detectionMode;
        private final String sourceModId;
        private final ResourceLocation treeId;

        @Nullable
        private ResourceLocation primitivePlanksBlockId;
        @Nullable
        private ResourceLocation primitiveLogBlockId;
        @Nullable
        private ResourceLocation primitiveStrippedLogBlockId;
        @Nullable
        private ResourceLocation primitiveLeavesBlockId;
        @Nullable
        private ResourceLocation worldGenBranchBlockId;
        @Nullable
        private ResourceLocation primitiveSaplingBlockId;
        @Nullable
        private ResourceLocation primitiveSaplingItemId;

        /**
         * Private, so builders come only from DetectedTreeCandidate.builder; a null mode, source
         * mod or tree id throws NullPointerException here.
         */
        private Builder(DetectionMode detectionMode, String sourceModId, ResourceLocation treeId) {
            this.detectionMode = Objects.requireNonNull(detectionMode);
            this.sourceModId = Objects.requireNonNull(sourceModId);
            this.treeId = Objects.requireNonNull(treeId);
        }

        public Builder primitivePlanksBlockId(@Nullable ResourceLocation primitivePlanksBlockId) {
            this.primitivePlanksBlockId = primitivePlanksBlockId;
            return this;
        }

        public Builder primitiveLogBlockId(@Nullable ResourceLocation primitiveLogBlockId) {
            this.primitiveLogBlockId = primitiveLogBlockId;
            return this;
        }

        public Builder primitiveStrippedLogBlockId(@Nullable ResourceLocation primitiveStrippedLogBlockId) {
            this.primitiveStrippedLogBlockId = primitiveStrippedLogBlockId;
            return this;
        }

        public Builder primitiveLeavesBlockId(@Nullable ResourceLocation primitiveLeavesBlockId) {
            this.primitiveLeavesBlockId = primitiveLeavesBlockId;
            return this;
        }

        public Builder worldGenBranchBlockId(@Nullable ResourceLocation worldGenBranchBlockId) {
            this.worldGenBranchBlockId = worldGenBranchBlockId;
            return this;
        }

        public Builder primitiveSaplingBlockId(@Nullable ResourceLocation primitiveSaplingBlockId) {
            this.primitiveSaplingBlockId = primitiveSaplingBlockId;
            return this;
        }

        public Builder primitiveSaplingItemId(@Nullable ResourceLocation primitiveSaplingItemId) {
            this.primitiveSaplingItemId = primitiveSaplingItemId;
            return this;
        }

        public DetectedTreeCandidate build() {
            return new DetectedTreeCandidate(
                    detectionMode,
                    sourceModId,
                    treeId,
                    primitivePlanksBlockId,
                    primitiveLogBlockId,
                    primitiveStrippedLogBlockId,
                    primitiveLeavesBlockId,
                    worldGenBranchBlockId,
                    primitiveSaplingBlockId,
                    primitiveSaplingItemId);
        }
    }
}
