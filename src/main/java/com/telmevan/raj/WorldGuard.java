/*
 * Static checks run before the world is edited. They test whether any player is within a radius of
 * the positions, whether any player is near enough or might see them (with a reason string), and
 * whether a single block must be left alone. observers returns a message that vetoes the edit, or
 * an empty string for no objection.
 */
package com.telmevan.raj;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Checks that veto world edits. */
public final class WorldGuard {
    private WorldGuard() {}

    public static boolean nearby(ServerLevel level, Collection<BlockPos> positions, int radius) {
        for (ServerPlayer player : level.players()) for (BlockPos pos : positions)
            if (player.position().distanceToSqr(Vec3.atCenterOf(pos)) < (double) radius * radius) return true;
        return false;
    }

    /** Empty means no player is near or can see any of the positions. */
    public static String observers(ServerLevel level, Collection<BlockPos> positions, int radius) {
        for (ServerPlayer player : level.players()) for (BlockPos pos : positions) {
            // The cheap distance test runs before the ray traces, and the first reason found is
            // returned.
            if (player.position().distanceToSqr(Vec3.atCenterOf(pos)) < (double) radius * radius) return "A player is nearby";
            Visibility.Result seen = Visibility.block(player, pos);
            if (seen == Visibility.Result.VISIBLE || seen == Visibility.Result.UNLOADED)
                return "A player can see the work, or visibility is uncertain";
        }
        return "";
    }

    /** True when the block must not be touched. */
    public static boolean protectedBlock(ServerLevel level, TrackingData data, BlockPos pos) {
        TrackingModel.Point point = BehaviorTracker.point(level, pos);
        boolean reservedAir = level.getBlockState(pos).isAir()
                && (data.model.extrapolation.protectedAir.containsKey(TrackingModel.blockKey(point))
                || data.model.extrapolation.blockedAirRegions.contains(point.regionKey()));
        // A block is protected if the safety limit is saturated, if it is air reserved by its key
        // or region, if it lies in an excluded structure, if it has a confirmed material, if it
        // holds a block entity, or if it has a negative destroy speed (unbreakable).
        return data.model.extrapolation.safetySaturated || reservedAir || GeneratedStructures.excluded(level, pos) || !data.model.confirmedMaterial(point).isEmpty()
                || level.getBlockEntity(pos) != null || level.getBlockState(pos).getDestroySpeed(level, pos) < 0;
    }
}
