// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX, stepY, stepZ;

    Direction(int stepX, int stepY, int stepZ) { this.stepX = stepX; this.stepY = stepY; this.stepZ = stepZ; }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Vec3i getNormal() { return new Vec3i(stepX, stepY, stepZ); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public int get3DDataValue() { return ordinal(); }
    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public Direction getOpposite() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }

    /** Turning right seen from above: north, east, south, west. */
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("No clockwise turn of " + this); };
    }

    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    /** 0 south, 1 west, 2 north, 3 east (wrapping). */
    public static Direction from2DDataValue(int value) { return Plane.ORDER.get(Math.floorMod(value, 4)); }

    /** The horizontal facing of a yaw in degrees (0 south, 90 west, 180 north, 270 east). */
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5)); }

    public static Direction fromDelta(int dx, int dy, int dz) {
        for (Direction d : values()) if (d.stepX == dx && d.stepY == dy && d.stepZ == dz) return d;
        return null;
    }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Starting from negative infinity, a zero vector gives DOWN here, the first direction
        // whose dot product of 0 beats it; the game starts from the smallest positive float, so it
        // keeps NORTH for that input.
        double most = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > most) { most = dot; best = d; }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        private static final List<Direction> ORDER = List.of(SOUTH, WEST, NORTH, EAST);

        @Override public Iterator<Direction> iterator() { return List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
    }
}
