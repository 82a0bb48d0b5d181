// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure;

/** A kind of generated structure; the plain generator places none. */
public abstract class Structure {
}
