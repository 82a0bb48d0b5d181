// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.player;

/** What a player may do; the game mode sets these. */
public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
}
