// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction direction) {
        if (!direction.getAxis().isHorizontal()) return direction;
        for (int turn = 0; turn < ordinal(); turn++) direction = direction.getClockWise();
        return direction;
    }
}
