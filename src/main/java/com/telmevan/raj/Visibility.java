/*
 * Decides on the server whether a player can see a point, block, box or entity, and returns a
 * Result so callers can tell distance, view cone, occlusion and unloaded chunks apart. point
 * checks distance first, then the view cone, then lineOfSight. lineOfSight walks the chunk columns
 * along the segment and then runs a block ray trace that passes through glass, leaves and ice.
 * block and the box form of canSee test eleven sample points and stop at the first visible one.
 * Nothing is stored between calls.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Visibility {
    public enum Result {VISIBLE, OUT_OF_VIEW, OCCLUDED, UNLOADED, TOO_FAR}
    private Visibility() {}

    /**
     * fov is the full cone angle in degrees, so the target's angle off the look axis is compared
     * with half of it through cosines: for fov 150 the limit is cos 75° ≈ 0.259, so targets up to
     * 75° off axis pass. A target within 0.01 blocks of the eye counts as in view, which avoids
     * normalizing a near-zero vector.
     */
    public static boolean inView(Vec3 eye, Vec3 look, Vec3 target, double fov) {
        Vec3 delta = target.subtract(eye); if (delta.lengthSqr() < 0.0001) return true;
        return delta.normalize().dot(look.normalize()) >= Math.cos(Math.toRadians(fov / 2.0));
    }

    /**
     * Block coordinates are shifted right by 4 to get chunk coordinates, and a null from
     * getChunkNow counts as not loaded.
     */
    public static boolean loaded(ServerLevel level, BlockPos pos) {
        return level.isInWorldBounds(pos) && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * The checks run cheapest first, and distance is compared squared, so distance 512 means
     * 262144.
     */
    public static Result point(ServerPlayer player, Vec3 target, double fov, double distance) {
        Vec3 eye = player.getEyePosition();
        if (eye.distanceToSqr(target) > distance * distance) return Result.TOO_FAR;
        if (!inView(eye, player.getViewVector(1F), target, fov)) return Result.OUT_OF_VIEW;
        return lineOfSight(player, target);
    }

    /**
     * Ignores the view cone and applies its own 512-block cap, whatever distance the caller used.
     * A trace that stops within about 0.11 blocks of the target (squared 0.012) counts as reaching
     * it.
     */
    public static Result lineOfSight(ServerPlayer player, Vec3 target) {
        ServerLevel level = player.serverLevel(); Vec3 eye = player.getEyePosition();
        if (eye.distanceToSqr(target) > 512 * 512) return Result.TOO_FAR;
        if (!loadedLine(level, eye, target)) return Result.UNLOADED;
        // Step through translucent blocks until the ray reaches the target or something opaque.
        BlockHitResult hit = trace(player, target);
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(target) < 0.012 ? Result.VISIBLE : Result.OCCLUDED;
    }

    /**
     * Defaults to a 150° cone and 512 blocks.
     */
    public static Result block(ServerPlayer player, BlockPos pos) { return block(player, pos, 150.0, 512.0); }
    public static Result block(ServerPlayer player, BlockPos pos, double fov, double distance) {
        if (!loaded(player.serverLevel(), pos)) return Result.UNLOADED;
        // One visible sample of the block is enough.
        boolean unloaded = false;
        // Shrinking the box by 0.01 keeps the samples just inside the block, not on faces shared
        // with neighbours.
        for (Vec3 point : samples(new AABB(pos).inflate(-0.01))) {
            Result result = point(player, point, fov, distance);
            if (result == Result.VISIBLE) return result;
            // If the ray that is stopped short hits this very block, it reached the block's
            // surface, so the block counts as seen.
            if (result == Result.OCCLUDED) {
                BlockHitResult hit = trace(player, point);
                if (hit.getBlockPos().equals(pos)) return Result.VISIBLE;
            }
            unloaded |= result == Result.UNLOADED;
        }
        // UNLOADED wins over OCCLUDED so callers can treat uncertainty as possibly seen;
        // OUT_OF_VIEW and TOO_FAR samples end up as OCCLUDED.
        return unloaded ? Result.UNLOADED : Result.OCCLUDED;
    }

    /**
     * Walks chunk columns in X and Z only, from the eye's chunk to the target's chunk. tx and tz
     * are the fraction of the segment needed to cross one 16-block chunk, and nextX and nextZ are
     * the fraction at the next border. For eye x=5 and target x=37: dx=32, tx=0.5,
     * nextX=(16-5)/32≈0.344, and the chunk column goes 0, 1, 2.
     */
    private static boolean loadedLine(ServerLevel level, Vec3 eye, Vec3 target) {
        if (!loaded(level, BlockPos.containing(eye)) || !loaded(level, BlockPos.containing(target))) return false;
        int x = Mth.floor(eye.x) >> 4, z = Mth.floor(eye.z) >> 4, endX = Mth.floor(target.x) >> 4, endZ = Mth.floor(target.z) >> 4;
        double dx = target.x - eye.x, dz = target.z - eye.z;
        int stepX = Double.compare(dx, 0), stepZ = Double.compare(dz, 0);
        double tx = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dx), tz = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(dz);
        double nextX = stepX == 0 ? Double.POSITIVE_INFINITY : ((x + (stepX > 0 ? 1 : 0)) * 16 - eye.x) / dx;
        double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((z + (stepZ > 0 ? 1 : 0)) * 16 - eye.z) / dz;
        for (int step = 0; step < 128; step++) {
            if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            if (x == endX && z == endZ) return true;
            if (nextX == nextZ) {
                // Touching chunk corners must load every chunk the segment crosses.
                if (level.getChunkSource().getChunkNow(x + stepX, z) == null || level.getChunkSource().getChunkNow(x, z + stepZ) == null) return false;
                x += stepX; z += stepZ; nextX += tx; nextZ += tz;
            } else if (nextX < nextZ) { x += stepX; nextX += tx; }
            else { z += stepZ; nextZ += tz; }
        }
        // A walk longer than 128 chunks is reported as not loaded.
        return false;
    }

    /**
     * Clips with visual shapes and no fluids. When the hit block is translucent (its path contains
     * "glass", it is tagged as leaves, or it is ice or frosted ice), tracing restarts just past
     * that block, for up to 32 blocks. It stops at a miss, at the target's own block or at the
     * first opaque block.
     */
    private static BlockHitResult trace(ServerPlayer player, Vec3 target) {
        Vec3 from = player.getEyePosition(), direction = target.subtract(from).normalize();
        for (int bodies = 0; bodies < 32; bodies++) {
            BlockHitResult hit = player.serverLevel().clip(new ClipContext(from, target, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(BlockPos.containing(target))) return hit;
            BlockState state = player.serverLevel().getBlockState(hit.getBlockPos());
            String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            boolean translucent = name.contains("glass") || state.is(BlockTags.LEAVES)
                    || name.equals("ice") || name.equals("frosted_ice");
            if (!translucent) return hit;
            // Continue from the actual ray/block-boundary intersection.
            Vec3 start = hit.getLocation(); BlockPos current = hit.getBlockPos(); double exit = Double.POSITIVE_INFINITY;
            double[] p = {start.x, start.y, start.z}, d = {direction.x, direction.y, direction.z};
            int[] c = {current.getX(), current.getY(), current.getZ()};
            // For each axis that is not parallel to the ray, t is the distance to the block's far
            // face; the smallest t is where the ray leaves the block. Hitting x=10.0 with
            // direction (1,0,0) gives plane 11, t=1, and the next start x=11.002.
            for (int i = 0; i < 3; i++) if (Math.abs(d[i]) > 1.0E-5) {
                double plane = c[i] + (d[i] > 0 ? 1 : 0), t = (plane - p[i]) / d[i];
                if (t >= -1.0E-5) exit = Math.min(exit, Math.max(0, t));
            }
            from = start.add(direction.scale(exit + 0.002));
            // The ray has passed the target with only translucent blocks in between.
            if (from.subtract(target).dot(direction) >= 0) return BlockHitResult.miss(target, Direction.getNearest(direction.x, direction.y, direction.z), BlockPos.containing(target));
        }
        // After 32 translucent blocks, one last clip decides the result, whatever it hits.
        return player.serverLevel().clip(new ClipContext(from, target, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
    }

    /**
     * UNLOADED counts as not seen here.
     */
    public static boolean canSee(ServerPlayer player, BlockPos pos) { return block(player, pos) == Result.VISIBLE; }

    /** True when no non-spectator player can see, or might see, any of the positions. */
    public static boolean unseenByEveryone(ServerLevel level, Iterable<BlockPos> positions) {
        // Spectators are skipped, and UNLOADED counts as possibly seen. With no players or no
        // positions the result is true.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            for (BlockPos pos : positions) {
                Result result = block(player, pos);
                if (result == Result.VISIBLE || result == Result.UNLOADED) return false;
            }
        }
        return true;
    }
    /**
     * Unlike block, the box is not shrunk, and an occluding hit on the box itself does not count
     * as seen.
     */
    public static boolean canSee(ServerPlayer player, AABB box) {
        for (Vec3 point : samples(box)) if (point(player, point, 150, 512) == Result.VISIBLE) return true;
        return false;
    }

    public static boolean canSee(ServerPlayer player, Entity entity) {
        // Entities in another level, or invisible to this player, are never seen.
        return entity.level() == player.level() && !entity.isInvisibleTo(player) && canSee(player, entity.getBoundingBox());
    }

    /**
     * Eleven points: the centre, six face centres and two pairs of opposite corners. The centre
     * comes first, so the usual case ends after one trace.
     */
    private static Vec3[] samples(AABB box) {
        double x = (box.minX + box.maxX) / 2, y = (box.minY + box.maxY) / 2, z = (box.minZ + box.maxZ) / 2;
        return new Vec3[] {new Vec3(x, y, z), new Vec3(box.minX, y, z), new Vec3(box.maxX, y, z), new Vec3(x, box.minY, z), new Vec3(x, box.maxY, z), new Vec3(x, y, box.minZ), new Vec3(x, y, box.maxZ), new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.maxX, box.maxY, box.maxZ), new Vec3(box.minX, box.maxY, box.maxZ), new Vec3(box.maxX, box.minY, box.minZ)};
    }
}
