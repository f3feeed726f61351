/*
 * Keeps the DynamicTreesCompat manifest this side holds and checks at login that the server's copy
 * matches it. captureRegisteredEntries adds registered ids to the published map. register sets up
 * a login channel that sends the active map as sorted chunks, and the receiving side rebuilds them
 * in a per-connection netty attribute. After the last chunk arrives, the rebuilt map is compared
 * with the local active map, and any difference disconnects.
 */
package net.Rentezo.dynamictreescompat.registration;

import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.block.rooty.SoilProperties;
import com.ferreusveritas.dynamictrees.tree.family.Family;
import com.ferreusveritas.dynamictrees.tree.species.Species;
import com.google.gson.GsonBuilder;

import io.netty.util.AttributeKey;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.Rentezo.dynamictreescompat.DynamicTreesCompat;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.commons.lang3.tuple.Pair;

public final class ManifestHandshake {
    public static final ResourceLocation CHANNEL_ID = new ResourceLocation("dynamictreescompat", "manifest");

    /**
     * Only publish replaces this map, and it is never changed in place. It is volatile so the
     * login network thread reads the latest map.
     */
    private static volatile Map<String, String> active = Map.of();
    private static SimpleChannel channel;
    /**
     * Chunk progress is stored per connection on the netty channel, so concurrent logins keep
     * separate state.
     */
    private static final AttributeKey<ReceivedManifest> RECEIVED = AttributeKey.valueOf("dynamictreescompat:received_manifest");

    private ManifestHandshake() {
    }

    public static void publish(Map<String, String> manifest) {
        active = Map.copyOf(manifest);
    }

    /// Adds this mod's registered blocks, items and tree registry entries to the published declarations
    /// and writes the resulting manifest to the game directory.
    public static void captureRegisteredEntries() {
        Map<String, String> manifest = new TreeMap<>(active);
        // Ids whose m_135827_() equals dynamictreescompat become keys of the form
        // registry/minecraft:block/ followed by the id. Each has the value present, so only
        // presence is compared.
        ForgeRegistries.BLOCKS.getKeys().stream()
                .filter(id -> id.m_135827_().equals("dynamictreescompat"))
                .forEach(id -> manifest.put("registry/minecraft:block/" + id, "present"));
        ForgeRegistries.ITEMS.getKeys().stream()
                .filter(id -> id.m_135827_().equals("dynamictreescompat"))
                .forEach(id -> manifest.put("registry/minecraft:item/" + id, "present"));
        captureTreeRegistry(manifest, "family", Family.REGISTRY.getRegistryNames());
        captureTreeRegistry(manifest, "species", Species.REGISTRY.getRegistryNames());
        captureTreeRegistry(manifest, "leaves_properties", LeavesProperties.REGISTRY.getRegistryNames());
        captureTreeRegistry(manifest, "soil_properties", SoilProperties.REGISTRY.getRegistryNames());
        // Publishing happens before the file write, so a failed write still leaves the merged map
        // active.
        publish(manifest);

        Path path = FMLPaths.GAMEDIR.get().resolve("dynamictreescompat/registration_manifest.json");
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(manifest));
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot write DT registration manifest " + path, failure);
        }
        DynamicTreesCompat.LOGGER.info("DT login manifest: {} declarations/entries, sha256={}, path={}", manifest.size(), RegistrationManifest.digest(manifest), path);
    }

    public static void register() {
        // Both version checks accept only the string "1", so a peer reporting any other channel
        // version is refused.
        channel = NetworkRegistry.newSimpleChannel(CHANNEL_ID, () -> "1", version -> "1".equals(version), version -> "1".equals(version));
        // Local connections get no packets and therefore no check. Otherwise each chunk of the
        // active map is sent as its own login packet.
        channel.messageBuilder(Declaration.class, 0, NetworkDirection.LOGIN_TO_CLIENT)
                .encoder(Declaration::encode)
                .decoder(Declaration::decode)
                .buildLoginPacketList(isLocal -> isLocal ? List.of() : chunks(active).stream().map(chunk -> Pair.of("DT registration manifest", chunk)).toList())
                .noResponse()
                .consumerNetworkThread((message, supplier) -> {
                    var context = supplier.get();
                    context.setPacketHandled(true);
                    var received = context.getNetworkManager().channel().attr(RECEIVED);
                    var sequence = received.get();
                    // A sequence must begin with a first chunk and may begin only once per
                    // connection. Any other chunk that arrives with no open sequence is rejected.
                    if (message.first()) {
                        if (sequence != null) {
                            disconnect(context, "Duplicate DynamicTreesCompat manifest start");
                            return;
                        }
                        sequence = new ReceivedManifest(new TreeMap<>(), null, 0);
                        received.set(sequence);
                    } else if (sequence == null) {
                        disconnect(context, "Invalid DynamicTreesCompat manifest sequence");
                        return;
                    }
                    var entries = sequence.entries();
                    // This rejects three cases: a 129th chunk (128 × 256 is 32768, the same as
                    // RegistrationManifest.MAX_ENTRIES), a running total above MAX_ENTRIES, and a
                    // non-empty chunk whose first key, as its map yields it, does not sort
                    // strictly after the previous chunk's lastPath.
                    if (sequence.chunks() >= Declaration.MAX_CHUNKS
                            || entries.size() + message.entries().size() > RegistrationManifest.MAX_ENTRIES
                            || !message.entries().isEmpty()
                            && sequence.lastPath() != null
                            && message.entries().keySet().iterator().next().compareTo(sequence.lastPath()) <= 0) {
                        disconnect(context, "Invalid DynamicTreesCompat manifest sequence");
                        return;
                    }
                    for (var entry : message.entries().entrySet()) {
                        // A non-null result means the key arrived in an earlier chunk, so the
                        // sequence is rejected instead of the value being overwritten.
                        if (entries.put(entry.getKey(), entry.getValue()) != null) {
                            disconnect(context, "Duplicate DynamicTreesCompat manifest entry");
                            return;
                        }
                    }
                    // An empty chunk keeps the previous bound. Otherwise this chunk's largest key
                    // becomes the bound for the next chunk.
                    var lastPath = message.entries().isEmpty() ? sequence.lastPath() : new TreeMap<>(message.entries()).lastKey();
                    sequence = new ReceivedManifest(entries, lastPath, sequence.chunks() + 1);
                    received.set(sequence);
                    if (!message.last()) {
                        return;
                    }
                    received.set(null);
                    // The received map is passed as the server argument and the local map as the
                    // client argument, so missing counts keys the server declared but this side
                    // lacks.
                    var difference = RegistrationManifest.difference(entries, active);
                    if (!difference.isEmpty()) {
                        DynamicTreesCompat.LOGGER.error(difference);
                        disconnect(context, difference);
                    }
                })
                .add();
    }

    private static void captureTreeRegistry(Map<String, String> manifest, String registry, Collection<ResourceLocation> names) {
        names.stream()
                .filter(id -> id.m_135827_().equals("dynamictreescompat"))
                .forEach(id -> manifest.put("registry/dynamictrees:" + registry + "/" + id, "present"));
    }

    private static void disconnect(NetworkEvent.Context context, String message) {
        context.getNetworkManager().m_129507_(Component.m_237113_(message));
    }

    /**
     * Sorts the manifest and cuts it into slices of Declaration.MAX_ENTRIES. For 600 entries the
     * slices are 0–256, 256–512 and 512–600; only the first is flagged first and only the third is
     * flagged last. The start == 0 term makes an empty manifest still yield one empty chunk
     * flagged both first and last.
     */
    static List<Declaration> chunks(Map<String, String> manifest) {
        if (manifest.size() > RegistrationManifest.MAX_ENTRIES) {
            throw new IllegalStateException("DT manifest exceeds protocol limit");
        }
        var ordered = new ArrayList<>(new TreeMap<>(manifest).entrySet());
        List<Declaration> chunks = new ArrayList<>();
        for (int start = 0; start < ordered.size() || start == 0; start += Declaration.MAX_ENTRIES) {
            int end = Math.min(start + Declaration.MAX_ENTRIES, ordered.size());
            Map<String, String> entries = new TreeMap<>();
            ordered.subList(start, end).forEach(entry -> entries.put(entry.getKey(), entry.getValue()));
            chunks.add(new Declaration(Map.copyOf(entries), start == 0, end == ordered.size()));
        }
        return List.copyOf(chunks);
    }

    record Declaration(Map<String, String> entries, boolean first, boolean last) {
        private static final int MAX_ENTRIES = 256;
        private static final int MAX_CHUNKS = 128;

        /**
         * Writes both flags and the count, then each pair in key order. The path is capped at 512
         * characters and the value at 64, which is exactly the length of a SHA-256 hex string.
         */
        void encode(FriendlyByteBuf buffer) {
            if (entries.size() > MAX_ENTRIES) {
                throw new IllegalStateException("DT manifest exceeds protocol limit");
            }
            buffer.writeBoolean(first);
            buffer.writeBoolean(last);
            buffer.m_130130_(entries.size());
            new TreeMap<>(entries).forEach((path, hash) -> {
                buffer.m_130072_(path, 512);
                buffer.m_130072_(hash, 64);
            });
        }

        /**
         * Reads the fields in encode's order. It rejects a count outside 0 to 256 before reading
         * any entry, and rejects a key repeated within one chunk.
         */
        static Declaration decode(FriendlyByteBuf buffer) {
            boolean first = buffer.readBoolean();
            boolean last = buffer.readBoolean();
            int size = buffer.m_130242_();
            if (size < 0 || size > MAX_ENTRIES) {
                throw new IllegalArgumentException("Invalid DT manifest size: " + size);
            }
            var entries = new TreeMap<String, String>();
            for (int index = 0; index < size; index++) {
                if (entries.put(buffer.m_130136_(512), buffer.m_130136_(64)) != null) {
                    throw new IllegalArgumentException("Duplicate DT manifest entry");
                }
            }
            return new Declaration(Map.copyOf(entries), first, last);
        }
    }

    /**
     * Holds the entries gathered so far, the largest key of the last non-empty chunk (null until
     * one arrives), and the number of chunks accepted.
     */
    private record ReceivedManifest(Map<String, String> entries, String lastPath, int chunks) {
    }
}
