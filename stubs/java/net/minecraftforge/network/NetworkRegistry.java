// Stand-in for Forge's NetworkRegistry: creates and keeps the named network channels; gathers their login payloads.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    // A HashMap as in Forge: the gathering order of channels is not their creation order.
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = Collections.synchronizedMap(new HashMap<>());

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        synchronized (CHANNELS) {
            if (CHANNELS.containsKey(name)) {
                throw new IllegalArgumentException("NetworkDirection channel {" + name + "} already registered.");
            }
            SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
            CHANNELS.put(name, channel);
            return channel;
        }
    }

    static List<LoginPayload> gatherLoginPayloads(boolean isLocal) {
        List<LoginPayload> payloads = new ArrayList<>();
        synchronized (CHANNELS) {
            CHANNELS.values().forEach(channel -> payloads.addAll(channel.buildLoginPackets(isLocal)));
        }
        return payloads;
    }

    /**
     * Gives the channel or null, where Forge returns an Optional of its network instance.
     */
    public static SimpleChannel findTarget(ResourceLocation name) {
        return CHANNELS.get(name);
    }

    public static class LoginPayload {
        private final ByteBuf data;
        private final ResourceLocation channelName;
        private final String messageContext;

        public LoginPayload(ByteBuf data, ResourceLocation channelName, String messageContext) {
            this.data = data;
            this.channelName = channelName;
            this.messageContext = messageContext;
        }

        // The encoded message (discriminator byte, then the encoder's bytes); each call reads from the start.
        public ByteBuf getData() {
            // Returns a fresh read-only view on each call, unlike Forge, which hands back the
            // stored buffer itself.
            return data.asReadOnly().duplicate();
        }

        public ResourceLocation getChannelName() {
            return channelName;
        }

        public String getMessageContext() {
            return messageContext;
        }
    }
}
