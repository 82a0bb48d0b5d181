// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.network;

/** Extra menu data for a client; the stand-in game has no client connection, so nothing reads it. */
public class RegistryFriendlyByteBuf {
}
