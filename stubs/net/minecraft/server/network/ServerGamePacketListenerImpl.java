// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

/** A player's connection. The stand-in game has no network and no client, so what is sent goes nowhere. */
public class ServerGamePacketListenerImpl {
    public void send(Packet<?> packet) {
    }
}
