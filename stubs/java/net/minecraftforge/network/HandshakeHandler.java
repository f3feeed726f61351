// Stand-in for Forge's HandshakeHandler: the server side of the login handshake, with the login payloads it will send.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.Rentezo.dynamictreescompat.registration.ManifestHandshake;
import net.minecraft.network.Connection;

public class HandshakeHandler {
    private List<NetworkRegistry.LoginPayload> messageList;

    public HandshakeHandler(boolean isLocal) {
        this.messageList = NetworkRegistry.gatherLoginPayloads(isLocal);
        // No Mixin runtime: this is ManifestHandshakeOrderMixin's @Inject at <init> RETURN, with its comparator.
        this.messageList = new ArrayList<>(this.messageList);
        this.messageList.sort(Comparator.comparingInt(payload -> ManifestHandshake.CHANNEL_ID.equals(payload.getChannelName()) ? 0 : 1));
    }

    public List<NetworkRegistry.LoginPayload> getMessageList() {
        return Collections.unmodifiableList(messageList);
    }

    // Plays the client's part: each payload, in order, is decoded by its channel and handed to the channel's consumer.
    // Stops once the connection is disconnected. Returns the contexts of the payloads delivered.
    public List<NetworkEvent.Context> deliverTo(Connection connection) {
        List<NetworkEvent.Context> contexts = new ArrayList<>();
        for (NetworkRegistry.LoginPayload payload : messageList) {
            if (!connection.isConnected()) {
                break;
            }
            NetworkEvent.Context context = new NetworkEvent.Context(connection);
            NetworkRegistry.findTarget(payload.getChannelName()).handleLoginPayload(payload.getData(), context);
            contexts.add(context);
        }
        return contexts;
    }
}
