// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.phys.shapes;

/** A block's collision box: the stand-in only knows empty, partial and full cubes. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(false), PARTIAL = new VoxelShape(false), BLOCK = new VoxelShape(true);
    private final boolean full;

    private VoxelShape(boolean full) { this.full = full; }

    public boolean isEmpty() { return this == EMPTY; }
    public boolean isFull() { return full; }
}
