/*
 * Registers blocks and their block items for several mods once, then runs the registry detectors
 * against a context listing which mods count. It checks which trees come out and which ids fill
 * each candidate's log, stripped log, leaves, sapling and planks slots.
 */
package net.Rentezo.dynamictreescompat.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SaplingBlock;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RegistryDetectorsTest {
    /**
     * Counts minecraft and testwoods only, so the absentwoods yew is never considered.
     */
    private static final DetectionContext CONTEXT = new DetectionContext(Set.of("minecraft", "testwoods"));

    private static ResourceLocation id(String path) {
        return new ResourceLocation("testwoods", path);
    }

    /**
     * Registers the block and a BlockItem for it under the same id, so each sapling's item id
     * equals its block id.
     */
    private static void block(String namespace, String path, Block block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation(namespace, path), block);
        BuiltInRegistries.f_257033_.register(new ResourceLocation(namespace, path), new BlockItem(block));
    }

    @BeforeAll
    static void registerBlocks() {
        block("testwoods", "ash_log", new RotatedPillarBlock());
        block("testwoods", "stripped_ash_log", new RotatedPillarBlock());
        block("testwoods", "ash_leaves", new LeavesBlock());
        block("testwoods", "ash_sapling", new SaplingBlock());
        block("testwoods", "ash_planks", new Block());
        block("testwoods", "fir_log", new RotatedPillarBlock());
        block("testwoods", "oak_fence_log", new RotatedPillarBlock());
        // A minecraft-namespace log and leaves pair; although minecraft is in CONTEXT, the tests
        // expect only ash, so elm never appears.
        block("minecraft", "elm_log", new RotatedPillarBlock());
        block("minecraft", "elm_leaves", new LeavesBlock());
        block("absentwoods", "yew_log", new RotatedPillarBlock());
        block("absentwoods", "yew_leaves", new LeavesBlock());
        block("willowwoods", "stripped_willow_log", new RotatedPillarBlock());
        block("willowwoods", "willow_log", new RotatedPillarBlock());
        block("willowwoods", "willow_wood", new RotatedPillarBlock());
        block("willowwoods", "willow_leaves", new LeavesBlock());
        block("willowwoods", "teak_log", new RotatedPillarBlock());
        block("willowwoods", "teak_leaves", new LeavesBlock());
    }

    @Test
    void structuralDetectorGroupsALoadedModsBlocksByTreeNameAndTheCompositeMergesThem() {
        // Both detectors find ash; the composite must return it once, and the merged candidate
        // keeps the structural detector's mode.
        List<DetectedTreeCandidate> candidates = List.copyOf(new CompositeWoodTypeDetector(
            List.of(new StructuralRegistryDetector(), new FallbackRegistryDetector())).detect(CONTEXT));
        assertEquals(List.of(id("ash")), candidates.stream().map(DetectedTreeCandidate::treeId).toList());
        DetectedTreeCandidate ash = candidates.get(0);
        assertEquals(DetectionMode.STRUCTURAL_REGISTRY, ash.detectionMode());
        assertEquals(id("ash_log"), ash.primitiveLogBlockId());
        assertEquals(id("stripped_ash_log"), ash.primitiveStrippedLogBlockId());
        assertEquals(id("ash_leaves"), ash.primitiveLeavesBlockId());
        assertEquals(id("ash_sapling"), ash.primitiveSaplingBlockId());
        assertEquals(id("ash_sapling"), ash.primitiveSaplingItemId());
        assertEquals(id("ash_planks"), ash.primitivePlanksBlockId());
    }

    @Test
    void fallbackDetectorFindsTheSameTreeFromNamesAndBlockItems() {
        // Run alone, the fallback detector still yields just ash with its leaves and sapling item;
        // fir, lacking leaves, and oak_fence_log do not appear.
        List<DetectedTreeCandidate> candidates = List.copyOf(new FallbackRegistryDetector().detect(CONTEXT));
        assertEquals(List.of(id("ash")), candidates.stream().map(DetectedTreeCandidate::treeId).toList());
        assertEquals(id("ash_leaves"), candidates.get(0).primitiveLeavesBlockId());
        assertEquals(id("ash_sapling"), candidates.get(0).primitiveSaplingItemId());
    }

    @Test
    void aLogWithoutLeavesIsNoCandidate() {
        // Fir has a log but no leaves, so the structural detector must not produce it.
        assertNull(new StructuralRegistryDetector().detect(CONTEXT).stream()
            .filter(candidate -> candidate.treeId().equals(id("fir"))).findAny().orElse(null));
    }

    @Test
    void structuralDetectorGivesEachTreeOneCandidateWithItsPlainLogAndOnlyARealStrippedLog() {
        // Only willowwoods counts here; its blocks were registered willow first, so the expected
        // order, teak then willow, is not registration order.
        var context = new DetectionContext(Set.of("willowwoods"));
        List<DetectedTreeCandidate> candidates = List.copyOf(new StructuralRegistryDetector().detect(context));
        assertEquals(List.of("willowwoods:teak", "willowwoods:willow"),
            candidates.stream().map(candidate -> candidate.treeId().toString()).toList());
        // Teak has no stripped log block, so the slot stays null.
        assertNull(candidates.get(0).primitiveStrippedLogBlockId());
        // Of stripped_willow_log, willow_log and willow_wood, all pillar blocks, only willow_log
        // is the plain log and only stripped_willow_log fills the stripped slot.
        assertEquals(new ResourceLocation("willowwoods", "willow_log"), candidates.get(1).primitiveLogBlockId());
        assertEquals(new ResourceLocation("willowwoods", "stripped_willow_log"), candidates.get(1).primitiveStrippedLogBlockId());
    }
}
