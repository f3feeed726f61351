// Stand-in for Minecraft's Connection: a network connection over a netty channel; disconnecting records the reason and closes it.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.chat.Component;

public class Connection {
    private final Channel channel;
    private Component disconnectReason;

    public Connection(EmbeddedChannel channel) {
        this.channel = channel;
    }

    public Channel channel() {
        return channel;
    }

    public void m_129507_(Component reason) {
        if (channel.isOpen()) {
            channel.close().awaitUninterruptibly();
            disconnectReason = reason;
        }
    }

    public Component disconnectReason() {
        return disconnectReason;
    }

    public boolean isConnected() {
        return channel.isOpen();
    }
}
