/*
 * Keeps an in-memory history of tree generation attempts per species, newest first, and trims the
 * oldest once a species exceeds its cap. State is one static concurrent map shared by all callers,
 * so record can run from several threads. getSuccessfulRecords reads that history back, filtered
 * to generated trees, and clear wipes every species.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import com.ferreusveritas.dynamictrees.worldgen.DynamicTreeFeature.GeneratorResult;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class CompatGenerationTracker {
    /**
     * The cap is read once from a system property and defaults to 256. With a value of 0 or below,
     * the trim loop removes each record right after it is added.
     */
    private static final int MAX_RECORDS_PER_SPECIES = Integer.getInteger("dynamictreescompat.generationTrackerLimit", 256);
    private static final ConcurrentHashMap<ResourceLocation, ConcurrentLinkedDeque<GenerationRecord>> RECORDS = new ConcurrentHashMap<>();

    private CompatGenerationTracker() {
    }

    public static void clear() {
        RECORDS.clear();
    }

    public static void record(
            ResourceLocation speciesId,
            @Nullable ResourceLocation biomeId,
            BlockPos originPos,
            BlockPos groundPos,
            GeneratorResult result,
            int radius
    ) {
        // Each position is stored as its m_7949_() result, not the reference passed in.
        GenerationRecord record = new GenerationRecord(
                speciesId,
                biomeId,
                originPos.m_7949_(),
                groundPos.m_7949_(),
                result,
                radius
        );
        // Newest entries go to the head and trimming pops the tail. With the default 256, the
        // 257th record evicts the oldest.
        ConcurrentLinkedDeque<GenerationRecord> records = RECORDS.computeIfAbsent(speciesId, ignored -> new ConcurrentLinkedDeque<>());
        records.addFirst(record);
        while (records.size() > MAX_RECORDS_PER_SPECIES) {
            records.pollLast();
        }
    }

    public static List<GenerationRecord> getSuccessfulRecords(
            ResourceLocation speciesId,
            @Nullable ResourceLocation biomeId,
            int limit
    ) {
        ConcurrentLinkedDeque<GenerationRecord> records = RECORDS.get(speciesId);
        // An unknown species, an empty history or a non-positive limit all give an empty immutable
        // list.
        if (records == null || records.isEmpty() || limit <= 0) {
            return List.of();
        }

        // Iterates newest first. A null biomeId accepts any biome, while records stored with a
        // null biome never match a non-null filter.
        return records.stream()
                .filter(record -> record.result() == GeneratorResult.GENERATED)
                .filter(record -> biomeId == null || biomeId.equals(record.biomeId()))
                .limit(limit)
                .toList();
    }

    public record GenerationRecord(
            ResourceLocation speciesId,
            @Nullable ResourceLocation biomeId,
            BlockPos originPos,
            BlockPos groundPos,
            GeneratorResult result,
            int radius
    ) {
    }
}
