/*
 * Fills in a mining-tunnel entrance near the player with blocks matching the surrounding terrain.
 * apply first tries tunnels the tracking model recorded for this player, then scans outward from
 * the anchor for any opening. Each candidate position and heading goes to inspect, which checks
 * for a short walled corridor, picks a fill block per mouth cell and rejects the mouth while a
 * player is inside or near the tunnel. seal then submits those block changes through the context's
 * change applier.
 */
package com.telmevan.raj.anomalies;

import com.telmevan.raj.Anomaly;
import com.telmevan.raj.Terrain;
import com.telmevan.raj.TrackingModel;
import com.telmevan.raj.Visibility;
import com.telmevan.raj.WorldChanges;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SealTunnelAnomaly extends Anomaly {
    /**
     * The mouth cells start at pos and extend width blocks clockwise of direction and height
     * blocks up; changes pairs each cell's current state with its fill state.
     */
    public record Mouth(BlockPos pos, Direction direction, int width, int height, List<WorldChanges.Change> changes) {}

    public SealTunnelAnomaly() {
        super(new Definition("seal_tunnel", "Seal mining tunnel", Trigger.SLEEP,
            1D, 1200, 2, 24, false));
    }

    @Override
    protected Result apply(Context context) {
        ServerLevel level = context.player().serverLevel();
        // Only this player's tunnels in the current dimension are tried, nearest entrance to the
        // anchor first, capped at 32.
        List<TrackingModel.Tunnel> known = context.data().model.tunnels.values().stream()
            .filter(tunnel -> tunnel.player.equals(context.player().getUUID().toString())
                && tunnel.entrance.dimension().equals(level.dimension().location().toString()))
            .sorted(Comparator.comparingDouble((TrackingModel.Tunnel tunnel) -> new BlockPos(
                tunnel.entrance.x(), tunnel.entrance.y(), tunnel.entrance.z()).distSqr(context.anchor())))
            .limit(32).toList();
        for (TrackingModel.Tunnel tunnel : known) {
            BlockPos pos = new BlockPos(tunnel.entrance.x(), tunnel.entrance.y(), tunnel.entrance.z());
            // distSqr is compared with 96 squared, 9216, so entrances farther than 96 blocks are
            // skipped without a square root.
            if (pos.distSqr(context.anchor()) > 96D * 96D) continue;
            // fromDelta gives null unless the stored step is one unit along x or z, for example dx
            // 1, dz 0 for east; such tunnels are not inspected.
            Direction direction = Direction.fromDelta(tunnel.dx, 0, tunnel.dz);
            Mouth mouth = direction == null ? null : inspect(context, pos, direction, tunnel);
            if (mouth != null) return seal(context, mouth);
        }
        // Fallback scan over Chebyshev shells: ring 2 is the 16 columns at distance exactly 2, and
        // each ring is finished, from 8 below to 4 above the anchor, before the next.
        for (int ring = 0; ring <= definition().searchRadius(); ring++) {
            for (int y = context.anchor().getY() - 8; y <= context.anchor().getY() + 4; y++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        int shellDistance = Math.max(Math.abs(dx), Math.abs(dz));
                        if (shellDistance != ring) continue;
                        BlockPos pos = new BlockPos(context.anchor().getX() + dx, y, context.anchor().getZ() + dz);
                        // A candidate must be loaded air standing on a loaded natural block; every
                        // horizontal heading is then tried.
                        if (!Visibility.loaded(level, pos) || !level.getBlockState(pos).isAir() || !Visibility.loaded(level, pos.below())
                            || !Terrain.natural(level.getBlockState(pos.below()))) continue;
                        for (Direction direction : Direction.Plane.HORIZONTAL) {
                            Mouth mouth = inspect(context, pos, direction, null);
                            if (mouth != null) return seal(context, mouth);
                        }
                    }
                }
            }
        }
        return Result.skip("No empty 1- or 2-block mining-tunnel mouth with natural surroundings was found");
    }

    /**
     * Accept only a horizontal mouth/ceiling corridor extending for five blocks.
     * A freshly broken mouth may be only one high, but the cross-section must be
     * empty and supported before it is restored.
     */
    public Mouth inspect(Context context, BlockPos pos, Direction direction, TrackingModel.Tunnel known) {
        ServerLevel level = context.player().serverLevel();
        Direction side = direction.getClockWise();
        // Both the mouth cell and the cell behind it, outside the tunnel, must be air.
        if (!air(context, pos) || !air(context, pos.relative(direction.getOpposite()))) return null;
        // A one-high mouth may be two wide, but a two-high mouth stays one wide, so the
        // cross-section holds at most two cells.
        int height = air(context, pos.above()) ? 2 : 1;
        int width = height == 1 && air(context, pos.relative(side)) ? 2 : 1;
        // Large rooms are not tunnels, and vertical shafts must not be claimed by the horizontal check.
        if (height * width > 2 || air(context, pos.above(height))
            || !air(context, pos.relative(direction.getOpposite()).relative(side.getOpposite()))
            || !air(context, pos.relative(direction.getOpposite()).relative(side, width))) return null;
        // Five slices inward from the mouth must each be an air cross-section with ground floor,
        // ceiling and walls on both sides at every height.
        for (int depth = 0; depth < 5; depth++) {
            BlockPos base = pos.relative(direction, depth);
            for (int w = 0; w < width; w++) {
                for (int h = 0; h < height; h++) {
                    if (!air(context, base.relative(side, w).above(h))) return null;
                }
                if (!ground(context, base.relative(side, w).below())
                    || !ground(context, base.relative(side, w).above(height))) return null;
            }
            for (int h = 0; h < height; h++) {
                if (!ground(context, base.relative(side.getOpposite()).above(h))
                    || !ground(context, base.relative(side, width).above(h))) return null;
            }
        }
        List<WorldChanges.Change> changes = new ArrayList<>();
        for (int w = 0; w < width; w++) {
            for (int h = 0; h < height; h++) {
                BlockPos target = pos.relative(side, w).above(h);
                // A recorded tunnel supplies its remembered lower or upper material; without a
                // tunnel or name, the wall block beside the cell is copied instead.
                String remembered = known == null ? "" : h == 0 ? known.lowerMaterial : known.upperMaterial;
                BlockState material = remembered != null && !remembered.isEmpty()
                    ? BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(remembered)).orElse(Blocks.AIR).defaultBlockState()
                    : level.getBlockState(target.relative(side.getOpposite()));
                if (!Terrain.natural(material) || !material.getFluidState().isEmpty()
                    || !material.isCollisionShapeFullBlock(level, target) || material.getBlock() instanceof FallingBlock) {
                    // A candidate that is not natural, holds fluid, is not a full block or can
                    // fall is replaced by the floor under that column: below(1) for the lower
                    // cell, below(2) for the upper.
                    material = level.getBlockState(target.below(h + 1));
                }
                if (!Terrain.natural(material) || material.getBlock() instanceof FallingBlock) return null;
                changes.add(new WorldChanges.Change(target, level.getBlockState(target), material));
            }
        }
        BlockPos end = pos.relative(direction, 96).relative(side, width - 1).above(height - 1);
        AABB corridor = AABB.encapsulatingFullBlocks(pos, end);
        // The box runs 96 blocks into the tunnel and grows two blocks vertically and across the
        // tunnel; a north or south tunnel, step x 0, grows in x.
        corridor = direction.getStepX() == 0 ? corridor.inflate(2D, 2D, 0D) : corridor.inflate(0D, 2D, 2D);
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.getBoundingBox().intersects(corridor)) return null;
        }
        return new Mouth(pos.immutable(), direction, width, height, changes);
    }

    private Result seal(Context context, Mouth mouth) {
        // All changes go in one call with the definition's change limit; a false result is
        // reported as a skip.
        boolean changed = context.changes().apply(context.player(), context.data(), definition().id(), mouth.changes, definition().maximumChanges());
        return changed
            ? Result.changed(mouth.changes.size(), "Mining tunnel entrance restored with surrounding terrain")
            : Result.skip("The tunnel mouth changed before sealing");
    }

    private boolean air(Context context, BlockPos pos) {
        return Visibility.loaded(context.player().serverLevel(), pos) && context.player().serverLevel().getBlockState(pos).isAir();
    }

    /**
     * Ground means loaded, natural by Terrain and a full collision block, so slabs, stairs or
     * unloaded cells fail floor, ceiling and wall checks.
     */
    private boolean ground(Context context, BlockPos pos) {
        return Visibility.loaded(context.player().serverLevel(), pos)
            && Terrain.natural(context.player().serverLevel().getBlockState(pos))
            && context.player().serverLevel().getBlockState(pos).isCollisionShapeFullBlock(context.player().serverLevel(), pos);
    }
}
