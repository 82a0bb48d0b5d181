// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean bedWorks, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, false, true, -64, 384);
    public static final DimensionType NETHER = new DimensionType(false, true, true, false, 0, 256);
    public static final DimensionType END = new DimensionType(false, false, false, false, 0, 256);
}
