// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure;

/** A placed structure; the plain generator places none, so any start is the empty one. */
public class StructureStart {
    public boolean isValid() { return false; }
}
