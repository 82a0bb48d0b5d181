/*
 * Plans a short route toward a destination as block steps queued under the "actor:connection"
 * source, using blocks from the actor's materials, the most plentiful first. A straight stair or
 * bridge run of placed blocks is tried first; when it yields no placements, a ladder column is
 * planned instead. room hands off to ActorLearning.startBuild.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Creates only physically reachable spatial infrastructure with actual carried blocks. */
public final class ActorConstruction {
    private ActorConstruction() {
    }

    public static boolean connection(ServerLevel level, TrackingData data, TrackingModel.Point destination) {
        ActorModel actor = data.model.actor;
        // Refuses while a connection job is already queued, so only one runs at a time.
        if (actor.position == null || actor.jobs.stream().anyMatch(job -> job.source.startsWith("actor:connection"))) return false;
        BlockPos actorPos = ActorWorld.pos(actor.position);
        int deltaX = destination.x() - actorPos.getX();
        int deltaZ = destination.z() - actorPos.getZ();
        // Follows the dominant horizontal axis, with ties going east or west. For example, dx -5
        // and dz 3 give WEST.
        Direction direction = Math.abs(deltaX) >= Math.abs(deltaZ) ? deltaX >= 0 ? Direction.EAST : Direction.WEST : deltaZ >= 0 ? Direction.SOUTH : Direction.NORTH;
        String stair = actor.materials.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .filter(entry -> BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(entry.getKey())).orElse(Blocks.AIR) instanceof StairBlock)
                .map(Map.Entry::getKey).findFirst().orElse("");
        // Counts as ascending only when the destination is at least two blocks higher.
        boolean ascending = destination.y() > actorPos.getY() + 1;
        // Without a climb, or with no stairs carried, the most plentiful full solid block is used.
        if (!ascending || stair.isEmpty()) stair = actor.materials.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .filter(entry -> BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(entry.getKey())).orElse(Blocks.AIR).defaultBlockState().isSolidRender(level, actorPos)).map(Map.Entry::getKey).findFirst().orElse("");
        if (stair.isEmpty()) return false;
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(stair)).defaultBlockState();
        // Stairs are turned to face the direction of travel only when ascending.
        if (ascending && state.getBlock() instanceof StairBlock) state = state.setValue(StairBlock.FACING, direction);
        List<ExtrapolationModel.Step> steps = new ArrayList<>();
        // The run is clamped to 3 to 12 blocks; for example, a 20-block gap gives 12 and a 1-block
        // gap gives 3.
        int distance = Math.max(3, Math.min(12, Math.max(Math.abs(deltaX), Math.abs(deltaZ))));
        int rise = destination.y() > actorPos.getY() ? 1 : 0;
        BlockPos first = actorPos.relative(direction).below();
        if (!Visibility.loaded(level, first)) return false;
        // The path becomes a bridge when the ground just ahead is not sturdy on top.
        boolean bridge = !level.getBlockState(first).isFaceSturdy(level, first, Direction.UP);
        for (int index = 1; index <= distance; index++) {
            // Ascending raises the floor one block per step from feet level, so step 3 sits two
            // blocks up. A bridge stays at feet level, and otherwise the existing ground below is
            // used.
            BlockPos floor = actorPos.relative(direction, index).offset(0, ascending ? index - 1 : bridge ? 0 : -1, 0);
            // Any unloaded cell or blocked two-block headroom aborts the whole plan.
            if (!Visibility.loaded(level, floor) || !Visibility.loaded(level, floor.above())
                    || !Visibility.loaded(level, floor.above(2)) || !level.getBlockState(floor.above()).getCollisionShape(level, floor.above()).isEmpty() || !level.getBlockState(floor.above(2)).getCollisionShape(level, floor.above(2)).isEmpty()) return false;
            // Only air cells outside protected areas become placements; existing blocks are walked
            // on as they are.
            if (level.getBlockState(floor).isAir() && !WorldGuard.protectedBlock(level, data, floor))
                steps.add(new ExtrapolationModel.Step(BehaviorTracker.point(level, floor), BlockValues.of(level.getBlockState(floor)), BlockValues.of(state), "place"));
        }
        if (steps.isEmpty()) {
            String ladder = actor.materials.keySet().stream().filter(id -> BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElse(Blocks.AIR) instanceof LadderBlock).findFirst().orElse("");
            // A ladder needs a carried ladder block and a destination more than two blocks above.
            if (ladder.isEmpty() || destination.y() <= actorPos.getY() + 2) return false;
            // Example: a destination 5 blocks higher plans 5 ladders from feet level upward,
            // capped at 16.
            for (int index = 0; index < Math.min(16, destination.y() - actorPos.getY()); index++) {
                BlockPos position = actorPos.above(index);
                if (!Visibility.loaded(level, position) || !level.getBlockState(position).isAir() || WorldGuard.protectedBlock(level, data, position)) return false;
                BlockState ladderState = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(ladder)).defaultBlockState();
                boolean supported = false;
                // Takes the first horizontal facing on which the ladder can survive.
                for (Direction candidate : Direction.Plane.HORIZONTAL) {
                    ladderState = ladderState.setValue(LadderBlock.FACING, candidate);
                    if (ladderState.canSurvive(level, position)) { supported = true; break; }
                }
                if (!supported) return false;
                steps.add(new ExtrapolationModel.Step(BehaviorTracker.point(level, position), BlockValues.of(level.getBlockState(position)), BlockValues.of(ladderState), "place"));
            }
        }
        if (steps.isEmpty()) {
            BlockPos carve = actorPos.relative(direction);
            for (int index = 0; index < 3; index++) {
                BlockPos feet = carve.offset(0, rise == 0 ? 0 : index, 0);
                for (BlockPos target : List.of(feet, feet.above())) {
                    if (!Visibility.loaded(level, target) || WorldGuard.protectedBlock(level, data, target) || !Terrain.natural(level.getBlockState(target))
                            || !level.getBlockState(target).getFluidState().isEmpty()) return false;
                    steps.add(new ExtrapolationModel.Step(BehaviorTracker.point(level, target), BlockValues.of(level.getBlockState(target)), BlockValues.of(Blocks.AIR.defaultBlockState()), "excavate"));
                }
                BlockPos floor = feet.below();
                if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) return false;
                carve = carve.relative(direction);
            }
        }
        return ActorEngine.queue(data, "actor:connection", actor.patternPlayer, steps, false);
    }

    public static boolean room(ServerLevel level, TrackingData data) {
        return ActorLearning.startBuild(data);
    }
}
