// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.network.syncher;

/** The id of one synced value of an entity. */
public record EntityDataAccessor<T>(int id) {
}
