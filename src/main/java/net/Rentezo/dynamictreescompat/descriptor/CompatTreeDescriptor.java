/*
 * Describes one detected tree for exposure through Dynamic Trees, assembled with a fluent builder.
 * builder(candidate) fixes the source mod id, detection mode and tree id, derives default assets
 * through CompatTreeAssets.fromCandidate and picks a starting seed strategy. Setters then override
 * the defaults, and build() freezes the state into a descriptor whose two list fields are
 * deduplicated, unmodifiable copies. The descriptor has only getters, so any change means building
 * again.
 */
package net.Rentezo.dynamictreescompat.descriptor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.minecraft.resources.ResourceLocation;

/**
 * Normalized, detector-independent description of a tree exposed through Dynamic Trees.
 */
public final class CompatTreeDescriptor {
    private final String sourceModId;
    private final DetectionMode detectionMode;
    private final ResourceLocation sourceTreeId;
    private final CompatTreeAssets assets;
    private final GrowthProfile growthProfile;
    private final SeedStrategy seedStrategy;
    private final WorldGenProfile worldGenProfile;
    private final List<WorldGenMapping> worldGenMappings;
    private final List<SoilCompatDescriptor> soilCompatDescriptors;
    /**
     * Null when the builder never received a template, because the builder neither sets a default
     * nor checks it.
     */
    private final String joCodeTemplate;
    private final boolean generateSeedIfMissing;
    private final boolean generateSaplingIfMissing;
    private final boolean replaceSaplingGrowth;
    private final TreeGenerationQuality generationQuality;
    /**
     * Free text that explains generationQuality; it defaults to "module-defined topology".
     */
    private final String topologyReason;
    @Nullable
    private final ResourceLocation configuredFeatureId;
    @Nullable
    private final ResourceLocation configuredFeatureType;

    /**
     * Takes each builder value once, so calls made on the builder afterwards do not reach this
     * descriptor.
     */
    private CompatTreeDescriptor(Builder builder) {
        this.sourceModId = builder.sourceModId;
        this.detectionMode = builder.detectionMode;
        this.sourceTreeId = builder.sourceTreeId;
        this.assets = builder.assets;
        this.growthProfile = builder.growthProfile;
        this.seedStrategy = builder.seedStrategy;
        this.worldGenProfile = builder.worldGenProfile;
        // Passing through a LinkedHashSet drops duplicates by record equality and keeps first-seen
        // order; for example, [A, B, A] becomes [A, B]. List.copyOf then makes the list
        // unmodifiable and throws NullPointerException for a null element, which can arrive
        // through worldGenMappings(List).
        this.worldGenMappings = List.copyOf(new LinkedHashSet<>(builder.worldGenMappings));
        // Soil descriptors are deduplicated the same way; they arrive only through
        // addSoilCompatDescriptor, which already rejects null.
        this.soilCompatDescriptors = List.copyOf(new LinkedHashSet<>(builder.soilCompatDescriptors));
        this.joCodeTemplate = builder.joCodeTemplate;
        this.generateSeedIfMissing = builder.generateSeedIfMissing;
        this.generateSaplingIfMissing = builder.generateSaplingIfMissing;
        this.replaceSaplingGrowth = builder.replaceSaplingGrowth;
        this.generationQuality = builder.generationQuality;
        this.topologyReason = builder.topologyReason;
        this.configuredFeatureId = builder.configuredFeatureId;
        this.configuredFeatureType = builder.configuredFeatureType;
    }

    /**
     * The identity values and assets all come from the candidate, and the Builder constructor
     * throws NullPointerException if any of the four is null.
     */
    public static Builder builder(DetectedTreeCandidate candidate) {
        Builder builder = new Builder(
                candidate.sourceModId(),
                candidate.detectionMode(),
                candidate.treeId(),
                CompatTreeAssets.fromCandidate(candidate));
        // A candidate with a sapling item gets SOURCE_SAPLING_RECIPE. Without one, the strategy is
        // GENERATE_DYNAMIC_SEED, the same as the field default, and callers can still override it
        // with seedStrategy.
        builder.seedStrategy = candidate.primitiveSaplingItemId() != null
                ? SeedStrategy.SOURCE_SAPLING_RECIPE
                : SeedStrategy.GENERATE_DYNAMIC_SEED;
        return builder;
    }

    public String sourceModId() {
        return sourceModId;
    }

    public DetectionMode detectionMode() {
        return detectionMode;
    }

    public ResourceLocation sourceTreeId() {
        return sourceTreeId;
    }

    public CompatTreeAssets assets() {
        return assets;
    }

    public GrowthProfile growthProfile() {
        return growthProfile;
    }

    public SeedStrategy seedStrategy() {
        return seedStrategy;
    }

    public WorldGenProfile worldGenProfile() {
        return worldGenProfile;
    }

    public List<WorldGenMapping> worldGenMappings() {
        return worldGenMappings;
    }

    public List<SoilCompatDescriptor> soilCompatDescriptors() {
        return soilCompatDescriptors;
    }

    public String joCodeTemplate() {
        return joCodeTemplate;
    }

    public boolean generateSeedIfMissing() {
        return generateSeedIfMissing;
    }

    public boolean generateSaplingIfMissing() {
        return generateSaplingIfMissing;
    }

    public boolean replaceSaplingGrowth() {
        return replaceSaplingGrowth;
    }

    public TreeGenerationQuality generationQuality() {
        return generationQuality;
    }

    public String topologyReason() {
        return topologyReason;
    }

    @Nullable
    public ResourceLocation configuredFeatureId() {
        return configuredFeatureId;
    }

    @Nullable
    public ResourceLocation configuredFeatureType() {
        return configuredFeatureType;
    }

    /**
     * Every setter returns this for chaining. Apart from joCodeTemplate and configuredFeature, the
     * object setters reject null, so the defaults below stay valid until a non-null value replaces
     * them.
     */
    public static final class Builder {
        private final String sourceModId;
        private final DetectionMode detectionMode;
        private final ResourceLocation sourceTreeId;
        private CompatTreeAssets assets;
        /**
         * Defaults when a module sets nothing: GrowthProfile.DEFAULT, manual-only world generation
         * and EXACT quality.
         */
        private GrowthProfile growthProfile = GrowthProfile.DEFAULT;
        private SeedStrategy seedStrategy = SeedStrategy.GENERATE_DYNAMIC_SEED;
        private WorldGenProfile worldGenProfile = WorldGenProfile.MANUAL_ONLY;
        private final List<WorldGenMapping> worldGenMappings = new ArrayList<>();
        private final List<SoilCompatDescriptor> soilCompatDescriptors = new ArrayList<>();
        private String joCodeTemplate;
        /**
         * All three flags start true and stay true unless a module turns them off.
         */
        private boolean generateSeedIfMissing = true;
        private boolean generateSaplingIfMissing = true;
        private boolean replaceSaplingGrowth = true;
        private TreeGenerationQuality generationQuality = TreeGenerationQuality.EXACT;
        private String topologyReason = "module-defined topology";
        @Nullable
        private ResourceLocation configuredFeatureId;
        @Nullable
        private ResourceLocation configuredFeatureType;

        private Builder(String sourceModId, DetectionMode detectionMode, ResourceLocation sourceTreeId,
                        CompatTreeAssets assets) {
            this.sourceModId = Objects.requireNonNull(sourceModId);
            this.detectionMode = Objects.requireNonNull(detectionMode);
            this.sourceTreeId = Objects.requireNonNull(sourceTreeId);
            this.assets = Objects.requireNonNull(assets);
        }

        public Builder assets(CompatTreeAssets assets) {
            this.assets = Objects.requireNonNull(assets);
            return this;
        }

        public Builder growthProfile(GrowthProfile growthProfile) {
            this.growthProfile = Objects.requireNonNull(growthProfile);
            return this;
        }

        public Builder seedStrategy(SeedStrategy seedStrategy) {
            this.seedStrategy = Objects.requireNonNull(seedStrategy);
            return this;
        }

        public Builder worldGenProfile(WorldGenProfile worldGenProfile) {
            this.worldGenProfile = Objects.requireNonNull(worldGenProfile);
            return this;
        }

        public Builder joCodeTemplate(String joCodeTemplate) {
            this.joCodeTemplate = joCodeTemplate;
            return this;
        }

        /**
         * Replaces, rather than appends to, the mappings gathered so far. The elements are copied
         * into the builder's own list, so later changes to the caller's list have no effect here.
         */
        public Builder worldGenMappings(List<WorldGenMapping> worldGenMappings) {
            this.worldGenMappings.clear();
            this.worldGenMappings.addAll(Objects.requireNonNull(worldGenMappings));
            return this;
        }

        /**
         * Appends; duplicates are accepted here and removed at build().
         */
        public Builder addWorldGenMapping(WorldGenMapping worldGenMapping) {
            this.worldGenMappings.add(Objects.requireNonNull(worldGenMapping));
            return this;
        }

        public Builder addSoilCompatDescriptor(SoilCompatDescriptor soilCompatDescriptor) {
            this.soilCompatDescriptors.add(Objects.requireNonNull(soilCompatDescriptor));
            return this;
        }

        public Builder generateSeedIfMissing(boolean generateSeedIfMissing) {
            this.generateSeedIfMissing = generateSeedIfMissing;
            return this;
        }

        public Builder generateSaplingIfMissing(boolean generateSaplingIfMissing) {
            this.generateSaplingIfMissing = generateSaplingIfMissing;
            return this;
        }

        public Builder replaceSaplingGrowth(boolean replaceSaplingGrowth) {
            this.replaceSaplingGrowth = replaceSaplingGrowth;
            return this;
        }

        public Builder generationQuality(TreeGenerationQuality generationQuality) {
            this.generationQuality = Objects.requireNonNull(generationQuality);
            return this;
        }

        public Builder topologyReason(String topologyReason) {
            this.topologyReason = Objects.requireNonNull(topologyReason);
            return this;
        }

        /**
         * Sets both feature values in one call and overwrites earlier values, even with null.
         */
        public Builder configuredFeature(@Nullable ResourceLocation configuredFeatureId,
                                         @Nullable ResourceLocation configuredFeatureType) {
            this.configuredFeatureId = configuredFeatureId;
            this.configuredFeatureType = configuredFeatureType;
            return this;
        }

        /**
         * May be called repeatedly; each call yields a separate descriptor reflecting the
         * builder's current state.
         */
        public CompatTreeDescriptor build() {
            return new CompatTreeDescriptor(this);
        }
    }
}
