// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.network;

import java.net.SocketAddress;

/** The server's listening side. The stand-in game has no network: the in-memory channel only hands out an address. */
public class ServerConnectionListener {
    private SocketAddress memoryChannel;

    /** Opens the in-memory channel a local client connects through (once) and returns its address. */
    public synchronized SocketAddress startMemoryChannel() {
        if (memoryChannel == null) memoryChannel = new MemoryAddress();
        return memoryChannel;
    }

    private static final class MemoryAddress extends SocketAddress {
        @Override
        public String toString() { return "local:server"; }
    }
}
