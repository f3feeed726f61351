/*
 * Checks the login manifest exchange against the server of a launch where the maple is active.
 * Before the tests, a first launch in a child JVM stages the maple pack and a second launch in
 * this JVM activates it. The second launch also writes the registration manifest, which is read
 * into a sorted map. login publishes the server's manifest, builds the server handler, then
 * publishes the client's manifest and delivers to an embedded connection.
 */
package examplewoods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.Rentezo.dynamictreescompat.registration.ManifestHandshake;
import net.Rentezo.dynamictreescompat.registration.RegistrationManifest;
import net.minecraft.network.Connection;
import net.minecraftforge.network.HandshakeHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A remote client logs in to the server of the launch where the maple is active, as Forge plays the login. */
class ManifestLoginTest {
    @TempDir
    static Path gameDir;
    static Map<String, String> serverManifest = new TreeMap<>();

    @BeforeAll
    static void launchServer() throws Exception {
        Launch.run(gameDir);
        // Run in this JVM so that the client and registry state it leaves behind stays reachable
        // by the handshake code below.
        ExampleLaunch.main(new String[] {gameDir.toString()});
        JsonParser.parseString(Files.readString(gameDir.resolve("dynamictreescompat/registration_manifest.json")))
            .getAsJsonObject().entrySet().forEach(entry -> serverManifest.put(entry.getKey(), entry.getValue().getAsString()));
    }

    /** The server gathers its login payloads; the client, with its own manifest, receives them. */
    private static Connection login(Map<String, String> clientManifest) {
        // The server handler must be built while the server manifest is the published one. The
        // client's manifest replaces it only after that.
        ManifestHandshake.publish(serverManifest);
        HandshakeHandler server = new HandshakeHandler(false);
        ManifestHandshake.publish(clientManifest);
        Connection connection = new Connection(new EmbeddedChannel());
        server.deliverTo(connection);
        return connection;
    }

    @Test
    void aClientWithTheSameManifestStaysConnected() {
        // The maple species key shows that the manifest comes from a launch where the maple is
        // active.
        assertTrue(serverManifest.containsKey("registry/dynamictrees:species/dynamictreescompat:examplewoods/maple"), serverManifest.toString());
        Connection connection = login(serverManifest);
        assertTrue(connection.isConnected());
        assertNull(connection.disconnectReason());
    }

    @Test
    void aClientWhoseGeneratedPackDiffersIsDisconnectedWithTheDifference() {
        // Removing one key and changing one value gives missing=1, extra=0 and changed=1 from the
        // server's point of view.
        Map<String, String> client = new TreeMap<>(serverManifest);
        client.remove("registry/dynamictrees:species/dynamictreescompat:examplewoods/maple");
        client.put("dynamictreescompat/families/examplewoods/maple.json", "another pack");
        Connection connection = login(client);
        // The disconnect text must equal RegistrationManifest.difference for the same two maps.
        assertEquals(RegistrationManifest.difference(serverManifest, client), connection.disconnectReason().getString());
        assertTrue(connection.disconnectReason().getString().startsWith("DynamicTreesCompat definitions differ: missing=1, extra=0, changed=1."));
    }

    @Test
    void aLocalConnectionGetsNoManifestPayloads() {
        // A handler built with true, the local case this test names, carries no manifest payload.
        // One built with false carries exactly one.
        ManifestHandshake.publish(serverManifest);
        assertTrue(new HandshakeHandler(true).getMessageList().stream()
            .noneMatch(payload -> ManifestHandshake.CHANNEL_ID.equals(payload.getChannelName())));
        assertEquals(1, new HandshakeHandler(false).getMessageList().stream()
            .filter(payload -> ManifestHandshake.CHANNEL_ID.equals(payload.getChannelName())).count());
    }
}
