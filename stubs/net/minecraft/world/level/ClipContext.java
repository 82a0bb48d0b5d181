// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** A ray from one point to another, and which blocks and fluids stop it. */
public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }

    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    /** Solid blocks stop a COLLIDER or VISUAL ray; an OUTLINE ray also stops at plants and other non-solid blocks. */
    public boolean stops(BlockState state, BlockGetter level, BlockPos pos) {
        boolean solid = block == Block.OUTLINE ? !state.isAir() && !(state.getBlock() instanceof LiquidBlock) : !state.getCollisionShape(level, pos).isEmpty();
        FluidState liquid = state.getFluidState();
        return solid || switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> liquid.isSource();
            case ANY -> !liquid.isEmpty();
            case WATER -> liquid.is(FluidTags.WATER);
        };
    }
}
