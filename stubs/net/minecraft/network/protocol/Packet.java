// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.network.protocol;

/** Something a server sends to a client; the stand-in game has no network, so packets are only built. */
public interface Packet<T> {
}
