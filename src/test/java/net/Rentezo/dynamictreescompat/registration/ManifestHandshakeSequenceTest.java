/*
 * Registers the manifest channel, publishes a two-entry manifest, and feeds declaration chunks to
 * the client's login handler over a fresh connection each time. Ordered, complete sequences keep
 * the connection. A second start, a missing start, out-of-order paths or too many chunks
 * disconnect it with a reason.
 */
package net.Rentezo.dynamictreescompat.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client side of the manifest login: declaration chunks that break the sequence disconnect the login. */
class ManifestHandshakeSequenceTest {
    @BeforeAll
    static void registerChannel() {
        ManifestHandshake.register();
        // The expected manifest: a.json with value 1 and b.json with value 2.
        ManifestHandshake.publish(Map.of("a/species/a.json", "1", "a/species/b.json", "2"));
    }

    private static ManifestHandshake.Declaration chunk(boolean first, boolean last, String... paths) {
        // A TreeMap keeps paths sorted within a chunk, and values follow the published manifest by
        // file name.
        Map<String, String> entries = new java.util.TreeMap<>();
        for (String path : paths) {
            entries.put(path, path.endsWith("a.json") ? "1" : "2");
        }
        return new ManifestHandshake.Declaration(entries, first, last);
    }

    /** Delivers the chunks in order, as the login does, and returns the disconnect reason (null while connected). */
    private static String receive(List<ManifestHandshake.Declaration> chunks) {
        // Each sequence starts on a new connection.
        Connection connection = new Connection(new EmbeddedChannel());
        for (ManifestHandshake.Declaration declaration : chunks) {
            ByteBuf data = Unpooled.buffer();
            // Each payload starts with a 0 byte written before the encoded declaration.
            data.writeByte(0);
            declaration.encode(new FriendlyByteBuf(data));
            NetworkRegistry.findTarget(ManifestHandshake.CHANNEL_ID).handleLoginPayload(data, new NetworkEvent.Context(connection));
            if (!connection.isConnected()) {
                return connection.disconnectReason().getString();
            }
        }
        return null;
    }

    @Test
    void aCompleteSequenceInOrderIsAccepted() {
        assertNull(receive(List.of(chunk(true, false, "a/species/a.json"), chunk(false, true, "a/species/b.json"))));
        // The chunks that ManifestHandshake.chunks builds from the published map must also be
        // accepted.
        assertNull(receive(ManifestHandshake.chunks(Map.of("a/species/a.json", "1", "a/species/b.json", "2"))));
    }

    @Test
    void brokenSequencesDisconnect() {
        assertEquals("Duplicate DynamicTreesCompat manifest start",
            receive(List.of(chunk(true, false, "a/species/a.json"), chunk(true, true, "a/species/b.json"))));
        assertEquals("Invalid DynamicTreesCompat manifest sequence",
            receive(List.of(chunk(false, true, "a/species/a.json"))));
        // The right paths in the wrong order, b before a, still break the sequence.
        assertEquals("Invalid DynamicTreesCompat manifest sequence",
            receive(List.of(chunk(true, false, "a/species/b.json"), chunk(false, true, "a/species/a.json"))));
    }

    @Test
    void tooManyChunksDisconnect() {
        List<ManifestHandshake.Declaration> chunks = new ArrayList<>();
        // A start followed by 128 empty middle chunks, none marked last: 129 chunks in all, which
        // must disconnect.
        chunks.add(chunk(true, false));
        for (int index = 0; index < 128; index++) {
            chunks.add(chunk(false, false));
        }
        assertEquals("Invalid DynamicTreesCompat manifest sequence", receive(chunks));
    }
}
