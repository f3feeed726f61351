// Stand-in for Forge's NetworkEvent: holds the context a received message is handled in.
package net.minecraftforge.network;

import net.minecraft.network.Connection;

public class NetworkEvent {
    private NetworkEvent() {
    }

    public static class Context {
        private final Connection connection;
        private boolean packetHandled;

        public Context(Connection connection) {
            this.connection = connection;
        }

        public Connection getNetworkManager() {
            return connection;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
