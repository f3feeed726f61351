/*
 * Builds the compat pipeline once and forwards lifecycle events to it. The constructor wires tree
 * detectors, worldgen mapping services, soil and tree factories into one RegistryOrchestrator,
 * sharing instances across consumers; for example, the same detector feeds both the orchestrator
 * and the UnsupportedTreeManager. At runtime the orchestrator registers its pack when Dynamic
 * Trees asks for loaders and generates tree registrations after one chosen registry completes. It
 * also verifies registrations in common setup and checks worldgen state on server start, while
 * GeneratedTreePackWriter's folder is offered as client and data packs.
 */
package net.Rentezo.dynamictreescompat.bootstrap;

import com.ferreusveritas.dynamictrees.api.event.AddResourceLoadersEvent;

import java.nio.file.Path;
import java.util.List;

import net.Rentezo.dynamictreescompat.detection.CompositeWoodTypeDetector;
import net.Rentezo.dynamictreescompat.detection.ConfiguredFeatureTreeDetector;
import net.Rentezo.dynamictreescompat.detection.FallbackRegistryDetector;
import net.Rentezo.dynamictreescompat.detection.ModResourceTreeDetector;
import net.Rentezo.dynamictreescompat.detection.MoonlightAutoFinderRegistrar;
import net.Rentezo.dynamictreescompat.detection.MoonlightWoodTypeDetector;
import net.Rentezo.dynamictreescompat.detection.StructuralRegistryDetector;
import net.Rentezo.dynamictreescompat.detection.TagModelTreeDetector;
import net.Rentezo.dynamictreescompat.detection.WoodTypeDetector;
import net.Rentezo.dynamictreescompat.module.CompatModuleRegistry;
import net.Rentezo.dynamictreescompat.registration.ClientAssetGenerator;
import net.Rentezo.dynamictreescompat.registration.DynamicTreeFactory;
import net.Rentezo.dynamictreescompat.registration.GeneratedTreePackWriter;
import net.Rentezo.dynamictreescompat.registration.JoCodeTemplateProvider;
import net.Rentezo.dynamictreescompat.registration.RegistryOrchestrator;
import net.Rentezo.dynamictreescompat.registration.SeedResolver;
import net.Rentezo.dynamictreescompat.registration.SoilCompatibilityDiscoveryService;
import net.Rentezo.dynamictreescompat.registration.SoilResourceGenerator;
import net.Rentezo.dynamictreescompat.unsupported.ConfiguredTreeDescriptorFactory;
import net.Rentezo.dynamictreescompat.unsupported.UnsupportedTreeConfigRepository;
import net.Rentezo.dynamictreescompat.unsupported.UnsupportedTreeManager;
import net.Rentezo.dynamictreescompat.worldgen.RuntimeWorldGenMappingDiscoveryService;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenCompatManager;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenMappingCacheRepository;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenMappingDiscoveryService;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenObservationRepository;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.resource.PathPackResources;

import org.slf4j.Logger;

public final class CompatBootstrap {
    private static final String GENERATED_CLIENT_PACK_ID = "dynamictreescompat_generated_assets";
    private static final String GENERATED_SERVER_PACK_ID = "dynamictreescompat_generated_data";
    // Runtime tree registrations are generated once this registry has been registered
    private static final ResourceKey<? extends Registry<?>> GENERATION_TRIGGER_REGISTRY = ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS;

    private final RegistryOrchestrator orchestrator;
    private final UnsupportedTreeManager unsupportedTreeManager;
    private final GeneratedTreePackWriter generatedTreePackWriter;
    private final Logger logger;

    public CompatBootstrap(Logger logger) {
        this.logger = logger;
        // Both Moonlight finder registrations happen here, before any detector or service is
        // constructed.
        new MoonlightAutoFinderRegistrar(logger).register();
        var moduleRegistry = new CompatModuleRegistry();
        moduleRegistry.registerMoonlightFinders();
        // One discovery service instance is used by both the configured-feature detector and the
        // descriptor factory below.
        var worldGenMappingDiscoveryService = new WorldGenMappingDiscoveryService(logger);
        // The composite receives the six detectors in this list order, from configured-feature
        // detection through to the registry fallback.
        WoodTypeDetector detector = new CompositeWoodTypeDetector(List.of(
            new ConfiguredFeatureTreeDetector(worldGenMappingDiscoveryService),
            new MoonlightWoodTypeDetector(),
            new TagModelTreeDetector(),
            new StructuralRegistryDetector(),
            new ModResourceTreeDetector(),
            new FallbackRegistryDetector()
        ));
        // The cache repository is shared by the WorldGenCompatManager and the descriptor factory;
        // the manager also gets the observation repository.
        var worldGenMappingCacheRepository = new WorldGenMappingCacheRepository(logger);
        var observationRepository = new WorldGenObservationRepository(logger);
        var worldGenCompatManager = new WorldGenCompatManager(
            new RuntimeWorldGenMappingDiscoveryService(logger),
            worldGenMappingCacheRepository,
            observationRepository,
            logger
        );
        // The same soil generator instance goes to both DynamicTreeFactory and the orchestrator.
        var soilResourceGenerator = new SoilResourceGenerator(logger);
        var dynamicTreeFactory = new DynamicTreeFactory(
            new SeedResolver(),
            new JoCodeTemplateProvider(logger),
            new ClientAssetGenerator(logger),
            soilResourceGenerator,
            worldGenCompatManager,
            logger
        );
        var unsupportedTreeConfigRepository = new UnsupportedTreeConfigRepository(logger);
        // Kept as a field because onAddPackFinders needs its scaffold path, besides being passed
        // to the orchestrator.
        this.generatedTreePackWriter = new GeneratedTreePackWriter(logger);
        this.orchestrator = new RegistryOrchestrator(
            detector,
            new ConfiguredTreeDescriptorFactory(
                unsupportedTreeConfigRepository,
                moduleRegistry,
                worldGenMappingCacheRepository,
                worldGenMappingDiscoveryService,
                logger
            ),
            dynamicTreeFactory,
            generatedTreePackWriter,
            new SoilCompatibilityDiscoveryService(logger),
            soilResourceGenerator,
            worldGenCompatManager,
            logger
        );
        // Shares the detector with the orchestrator and the config repository with the descriptor
        // factory.
        this.unsupportedTreeManager = new UnsupportedTreeManager(detector, unsupportedTreeConfigRepository, logger);
    }

    public void onAddResourceLoaders(AddResourceLoadersEvent event) {
        orchestrator.registerRuntimePack(event);
    }

    public void onRegisterCompleted(RegisterEvent event) {
        // RegisterEvent is posted once per registry, so without this filter generation would run
        // once for every registry; only the trigger registry's event continues.
        if (!GENERATION_TRIGGER_REGISTRY.equals(event.getRegistryKey())) {
            return;
        }
        orchestrator.generateRuntimeRegistrations();
    }

    public void onAddPackFinders(AddPackFindersEvent event) {
        // Client resources and server data each get their own pack, both built over the same
        // scaffold folder; every other pack type is ignored.
        if (event.getPackType() != PackType.CLIENT_RESOURCES && event.getPackType() != PackType.SERVER_DATA) {
            return;
        }

        // ensurePackScaffold runs on each qualifying event, before the repository source that
        // reads packRoot is added.
        Path packRoot = generatedTreePackWriter.ensurePackScaffold();
        // For example, a CLIENT_RESOURCES event yields id dynamictreescompat_generated_assets with
        // the "Generated Assets" name, while SERVER_DATA yields the _generated_data id and name.
        String packId = event.getPackType() == PackType.CLIENT_RESOURCES ? GENERATED_CLIENT_PACK_ID : GENERATED_SERVER_PACK_ID;
        String displayName = event.getPackType() == PackType.CLIENT_RESOURCES
            ? "Dynamic Trees Compat Generated Assets"
            : "Dynamic Trees Compat Generated Data";
        // The source lambda captures packId, displayName and packRoot; each pack resources object
        // is created for the requested id over packRoot.
        event.addRepositorySource(consumer -> {
            Pack pack = Pack.m_245429_(
                packId,
                Component.m_237113_(displayName),
                true,
                id -> new PathPackResources(id, true, packRoot),
                event.getPackType(),
                Pack.Position.TOP,
                PackSource.f_10528_
            );
            // A null pack is logged as a warning and never passed to the consumer.
            if (pack != null) {
                consumer.accept(pack);
                logger.info("Registered generated DT {} pack {} at {}.", event.getPackType(), packId, packRoot.toAbsolutePath());
            } else {
                logger.warn("Failed to register generated DT {} pack {} from {}.", event.getPackType(), packId, packRoot.toAbsolutePath());
            }
        });
    }

    public void onCommonSetup(FMLCommonSetupEvent event) {
        // Both steps run in this order inside one queued task, so the unsupported manager is
        // refreshed from the orchestrator's active prepared trees only after verifyRegistrations
        // returns.
        event.enqueueWork(() -> {
            orchestrator.verifyRegistrations();
            unsupportedTreeManager.refreshFromRuntimeState(orchestrator.getActivePreparedTrees());
        });
    }

    public void onServerStarted(ServerStartedEvent event) {
        orchestrator.verifyWorldGenState(event.getServer());
    }

    public UnsupportedTreeManager unsupportedTreeManager() {
        return unsupportedTreeManager;
    }
}
