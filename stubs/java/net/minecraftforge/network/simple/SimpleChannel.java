// Stand-in for Forge's SimpleChannel: indexed messages with their codec, login packet generator and consumer.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import org.apache.commons.lang3.tuple.Pair;

public class SimpleChannel {
    private final ResourceLocation name;
    /**
     * The version supplier and both predicates are only stored here; Forge checks them against the
     * other side's protocol version while connecting.
     */
    private final Supplier<String> networkProtocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, MessageBuilder<?>> messages = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    // Forge's login gathering: every generated message is encoded at once (discriminator byte, then the encoder).
    public List<NetworkRegistry.LoginPayload> buildLoginPackets(boolean isLocal) {
        List<NetworkRegistry.LoginPayload> payloads = new ArrayList<>();
        messages.values().forEach(message -> message.gather(isLocal, payloads));
        return payloads;
    }

    // Forge's receiving side: read the discriminator, decode with that message's decoder, call its consumer.
    public void handleLoginPayload(ByteBuf data, NetworkEvent.Context context) {
        int index = data.readUnsignedByte();
        MessageBuilder<?> message = messages.get(index);
        // An unknown index throws here, whereas Forge logs this same text as an error and drops
        // the message.
        if (message == null) {
            throw new IllegalStateException("Received invalid discriminator byte " + index + " on channel " + name);
        }
        message.consume(new FriendlyByteBuf(data), context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        /**
         * Stored but never checked when a payload is handled, while Forge drops a message that
         * arrives in the wrong direction.
         */
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private Function<Boolean, List<Pair<String, M>>> loginPacketGenerators;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        /**
         * Set by noResponse but never read in this stub; Forge uses it so the login handshake does
         * not wait for a reply to this message.
         */
        private boolean noResponse;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> buildLoginPacketList(Function<Boolean, List<Pair<String, M>>> loginPacketGenerators) {
            this.loginPacketGenerators = loginPacketGenerators;
            return this;
        }

        public MessageBuilder<M> noResponse() {
            this.noResponse = true;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (index < 0 || index > 255) {
                throw new IllegalArgumentException("Message index out of byte range: " + index);
            }
            if (channel.messages.putIfAbsent(index, this) != null) {
                throw new IllegalStateException("Message index " + index + " already used on channel " + channel.name);
            }
        }

        private void gather(boolean isLocal, List<NetworkRegistry.LoginPayload> payloads) {
            if (loginPacketGenerators == null) {
                return;
            }
            for (Pair<String, M> packet : loginPacketGenerators.apply(isLocal)) {
                ByteBuf data = Unpooled.buffer();
                data.writeByte(index);
                if (encoder != null) {
                    encoder.accept(packet.getValue(), new FriendlyByteBuf(data));
                }
                payloads.add(new NetworkRegistry.LoginPayload(data, channel.name, packet.getKey()));
            }
        }

        private void consume(FriendlyByteBuf data, NetworkEvent.Context context) {
            M message = decoder == null ? null : decoder.apply(data);
            if (consumer != null) {
                consumer.accept(message, () -> context);
            }
        }
    }
}
