/*
 * Detects a small enclosed room around the anchor bed and, when no player is near it or able to
 * see it, replaces its untouched natural floor with the block used most in the middle of its
 * walls. room walks outward from above the bed to find four walls, checks the wall ring, and picks
 * the majority wall-center material. It then records roof-level blocks and builds one change per
 * interior floor block; any failed check yields an empty result. apply enforces the distance and
 * visibility rules before passing every floor change to WorldChanges in a single call.
 */
package com.telmevan.raj.anomalies;

import com.telmevan.raj.Anomaly;
import com.telmevan.raj.BehaviorTracker;
import com.telmevan.raj.Terrain;
import com.telmevan.raj.Visibility;
import com.telmevan.raj.WorldChanges;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class NaturalFloorAnomaly extends Anomaly {
    /**
     * bounds drives the proximity checks, walls lists every position whose visibility is tested,
     * and floor holds the before and after states for each interior floor block.
     */
    public record Room(
            AABB bounds,
            List<BlockPos> walls,
            List<WorldChanges.Change> floor,
            BlockState material
    ) {
    }

    public NaturalFloorAnomaly() {
        super(new Definition(
                "natural_floor",
                "Natural house floor",
                Trigger.PERIODIC,
                1.0D,
                6000,
                256,
                16,
                true
        ));
    }

    @Override
    protected Result apply(Context context) {
        Optional<Room> found = room(context);
        if (found.isEmpty()) {
            return Result.skip("No enclosed room with an untouched natural floor and a clear wall-center material");
        }

        Room room = found.get();
        ServerPlayer player = context.player();
        // Inflating by 32 horizontally and 16 vertically means the player must be more than 32
        // blocks away sideways, or more than 16 above or below the house.
        if (room.bounds.inflate(32.0D, 16.0D, 32.0D).contains(player.position())) {
            return Result.skip("The player must be at least 32 blocks away from the house");
        }
        // Any non-spectator in the level blocks the change if their bounding box touches the house
        // bounds grown by 8 blocks.
        for (ServerPlayer other : player.serverLevel().players()) {
            if (!other.isSpectator() && other.getBoundingBox().intersects(room.bounds.inflate(8.0D))) {
                return Result.skip("Another player is in or near the house");
            }
        }
        if (!Visibility.unseenByEveryone(player.serverLevel(), room.walls)) {
            return Result.skip("A player can see the house, or visibility is uncertain");
        }

        // The change list is capped by the definition's change limit. A false result is reported
        // as the room having changed.
        boolean changed = context.changes().apply(
                player,
                context.data(),
                definition().id(),
                room.floor,
                definition().maximumChanges()
        );
        return changed
                ? Result.changed(room.floor.size(), "Natural floor replaced with wall-center material")
                : Result.skip("The room changed before replacement");
    }

    public Optional<Room> room(Context context) {
        ServerLevel level = context.player().serverLevel();
        BlockPos bed = context.anchor();
        if (!Visibility.loaded(level, bed) || !(level.getBlockState(bed).getBlock() instanceof BedBlock)) {
            return Optional.empty();
        }

        // The floor is the layer the bed rests on. The wall search starts from the block above the
        // bed, which is the second of the two wall layers checked later.
        int bedFloorY = bed.getY() - 1;
        BlockPos start = bed.above();
        BlockPos west = findWall(context, start, Direction.WEST);
        BlockPos east = findWall(context, start, Direction.EAST);
        BlockPos north = findWall(context, start, Direction.NORTH);
        BlockPos south = findWall(context, start, Direction.SOUTH);
        if (west == null || east == null || north == null || south == null) {
            return Optional.empty();
        }

        int minX = west.getX();
        int maxX = east.getX();
        int minZ = north.getZ();
        int maxZ = south.getZ();
        // Wall coordinates are inclusive, so the interior is the span minus one. For example, west
        // at x=0 and east at x=4 give a width of 3, and with a depth of 2 the area is 6.
        int interiorWidth = maxX - minX - 1;
        int interiorDepth = maxZ - minZ - 1;
        int interiorArea = interiorWidth * interiorDepth;
        // A span of at least 3 guarantees at least two interior blocks per axis. The area must
        // also fit within the change limit, because every interior block becomes one change.
        if (maxX - minX < 3 || maxZ - minZ < 3 || interiorArea < 4 || interiorArea > definition().maximumChanges()) {
            return Optional.empty();
        }

        List<BlockPos> walls = new ArrayList<>();
        Map<Block, Integer> centerMaterials = new HashMap<>();
        int completeColumns = 0;
        // Only the boundary ring is visited; interior columns are skipped.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean boundaryX = x == minX || x == maxX;
                boolean boundaryZ = z == minZ || z == maxZ;
                if (!boundaryX && !boundaryZ) {
                    continue;
                }

                boolean complete = false;
                // Two layers above the floor are tested. Every tested position goes into walls for
                // the visibility check, whether or not it is a wall. A column counts as complete
                // if either layer is a wall.
                for (int y = bedFloorY + 1; y <= bedFloorY + 2; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!Visibility.loaded(level, pos)) {
                        return Optional.empty();
                    }
                    walls.add(pos);
                    if (!wall(context, pos)) {
                        continue;
                    }
                    complete = true;

                    // A sample counts as wall-center only on a non-corner side and within roughly
                    // its middle third, with a tolerance of at least half a block. For minZ=0 and
                    // maxZ=6 the center is 3 and the tolerance is 1, so z = 2 to 4 qualify.
                    boolean wallMiddle = (boundaryX && !boundaryZ && Math.abs(z - (minZ + maxZ) / 2.0D) <= Math.max(0.5D, (maxZ - minZ) / 6.0D))
                            || (boundaryZ && !boundaryX && Math.abs(x - (minX + maxX) / 2.0D) <= Math.max(0.5D, (maxX - minX) / 6.0D));
                    if (wallMiddle) {
                        centerMaterials.merge(level.getBlockState(pos).getBlock(), 1, Integer::sum);
                    }
                }
                if (complete) {
                    completeColumns++;
                }
            }
        }
        // At this point walls holds two entries per ring column, so half its size is the column
        // count. For example, 16 columns need at least 12 complete ones.
        if (completeColumns < (walls.size() / 2) * 0.75
                || centerMaterials.isEmpty()) {
            return Optional.empty();
        }
        // Ties cannot pass the next check, because two equal top counts can each be at most half
        // of the samples.
        Map.Entry<Block, Integer> material = centerMaterials.entrySet().stream()
                .max(Comparator.comparingInt(Map.Entry::getValue))
                .orElseThrow();
        int materialSamples = centerMaterials.values().stream().mapToInt(Integer::intValue).sum();
        // The winning material needs at least 4 samples and a strict majority: 5 of 9 passes, but
        // 5 of 10 fails.
        if (material.getValue() < 4 || material.getValue() <= materialSamples * 0.5D) {
            return Optional.empty();
        }
        // Scans layers 3 to 8 above the floor across the whole rectangle, edges included. Full
        // blocks found there are added to walls so they must also be unseen, but gaps at these
        // heights never reject the room.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = bedFloorY + 3; y <= bedFloorY + 8; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!Visibility.loaded(level, pos)) {
                        return Optional.empty();
                    }
                    if (level.getBlockState(pos).isCollisionShapeFullBlock(level, pos)) {
                        walls.add(pos);
                    }
                }
            }
        }

        BlockState floorMaterial = material.getKey().defaultBlockState();
        List<WorldChanges.Change> floor = new ArrayList<>();
        for (int x = minX + 1; x < maxX; x++) {
            for (int z = minZ + 1; z < maxZ; z++) {
                BlockPos pos = new BlockPos(x, bedFloorY, z);
                if (!Visibility.loaded(level, pos)) {
                    return Optional.empty();
                }
                BlockState before = level.getBlockState(pos);
                // A single unsuitable interior block rejects the whole room, so the floor is
                // replaced entirely or not at all. Player-confirmed material, fluids, block
                // entities and blocks already of the target material all reject, as does a target
                // that is not a full block or that carries a block entity.
                if (!Terrain.natural(before)
                        || !context.data().model.confirmedMaterial(BehaviorTracker.point(level, pos)).isEmpty()
                        || !before.getFluidState().isEmpty()
                        || before.hasBlockEntity()
                        || before == floorMaterial
                        || !floorMaterial.isCollisionShapeFullBlock(level, pos)
                        || floorMaterial.hasBlockEntity()) {
                    return Optional.empty();
                }
                floor.add(new WorldChanges.Change(pos, before, floorMaterial));
            }
        }

        return Optional.of(new Room(
                new AABB(minX, bedFloorY, minZ, maxX + 1.0D, bedFloorY + 4.0D, maxZ + 1.0D),
                walls,
                floor,
                floorMaterial
        ));
    }

    private BlockPos findWall(Context context, BlockPos origin, Direction direction) {
        // opening is perpendicular to the search direction and is used to look sideways for the
        // edges of a gap.
        Direction opening = direction.getClockWise();
        // An unloaded block ends the search with null, and so does reaching the search radius
        // without finding a wall.
        for (int distance = 1; distance <= definition().searchRadius(); distance++) {
            BlockPos pos = origin.relative(direction, distance);
            if (!Visibility.loaded(context.player().serverLevel(), pos)) {
                return null;
            }
            if (wall(context, pos)) {
                return pos;
            }

            // A non-wall position is accepted as a gap in the wall when walls exist on both sides
            // along the perpendicular axis and neither of them continues one block further out. In
            // that case the side walls end at this depth instead of running outward along the
            // search line.
            BlockPos left = directWall(context, pos, opening);
            BlockPos right = directWall(context, pos, opening.getOpposite());
            if (left != null
                    && right != null
                    && Visibility.loaded(context.player().serverLevel(), left.relative(direction))
                    && Visibility.loaded(context.player().serverLevel(), right.relative(direction))
                    && !wall(context, left.relative(direction))
                    && !wall(context, right.relative(direction))) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Returns the first wall block within the search radius along direction. It returns null on an
     * unloaded block or when no wall is found.
     */
    private BlockPos directWall(Context context, BlockPos origin, Direction direction) {
        for (int distance = 1; distance <= definition().searchRadius(); distance++) {
            BlockPos pos = origin.relative(direction, distance);
            if (!Visibility.loaded(context.player().serverLevel(), pos)) {
                return null;
            }
            if (wall(context, pos)) {
                return pos;
            }
        }
        return null;
    }

    private boolean wall(Context context, BlockPos pos) {
        ServerLevel level = context.player().serverLevel();
        BlockState state = level.getBlockState(pos);
        // Only full, breakable blocks with no fluid, no block entity and no falling behavior
        // count. A destroy speed below zero marks an unbreakable block.
        if (!state.isCollisionShapeFullBlock(level, pos)
                || !state.getFluidState().isEmpty()
                || state.hasBlockEntity()
                || state.getBlock() instanceof FallingBlock
                || state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        // Natural terrain counts only when the tracking model has confirmed a material at that
        // point, so unconfirmed natural blocks never form walls.
        return !Terrain.natural(state)
                || !context.data().model.confirmedMaterial(BehaviorTracker.point(level, pos)).isEmpty();
    }
}
