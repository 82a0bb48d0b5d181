/*
 * Plans placing up to 8 blocks. For each target it clears the position, then makes sure the block
 * below has a sturdy top face by clearing and filling downward. It then appends the placements
 * themselves and prices the whole plan. A states map overlays planned changes on the live world,
 * so later checks see air or support where earlier steps put them. Any target that cannot be
 * cleared or supported makes plan return null.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class ActorPlacement {
    private ActorPlacement() {
    }

    public record Plan(List<ExtrapolationModel.Step> steps, double cost,
            int cleared, int supports) {
    }

    /**
     * True only for sources with one of the three prefixes and a block that
     * ActorPriors.clearableByHand accepts.
     */
    public static boolean handClearance(String source, ServerLevel level,
            BlockPos pos, BlockState state) {
        return (source.startsWith("actor:equipment")
                || source.startsWith("actor:worksite")
                || source.startsWith("actor:preset:"))
                && ActorPriors.clearableByHand(level, pos, state);
    }

    public static Plan plan(ServerLevel level, TrackingData data,
            ActorInventory inventory,
            List<ExtrapolationModel.Step> placements) {
        // Empty lists and lists of more than 8 placements yield no plan.
        if (placements.isEmpty() || placements.size() > 8) {
            return null;
        }
        var steps = new ArrayList<ExtrapolationModel.Step>();
        var states = new LinkedHashMap<BlockPos, BlockState>();
        // Pick the most plentiful solid, non-station block to use as support material
        var support = inventory.slots.stream()
                .filter(stack -> !stack.isEmpty()
                        && stack.getItem() instanceof BlockItem blockItem
                        && !(blockItem.getBlock() instanceof FallingBlock)
                        && !(blockItem.getBlock() instanceof LeavesBlock)
                        && !blockItem.getBlock().defaultBlockState().hasBlockEntity()
                        && !ActorEngine.get(level.getServer(), data).recipes()
                                .isStation(ActorInventory.id(stack))
                        && placements.stream().noneMatch(placed -> placed.after()
                                .id().equals(ActorInventory.id(stack)))
                        && blockItem.getBlock().defaultBlockState()
                                .isCollisionShapeFullBlock(level,
                                        ActorWorld.pos(placements.getFirst().point()))
                        && blockItem.getBlock().defaultBlockState().isFaceSturdy(level,
                                ActorWorld.pos(placements.getFirst().point()),
                                Direction.UP))
                .max(Comparator.comparingInt(ItemStack::getCount))
                .orElse(ItemStack.EMPTY);
        // The chosen stack must be a placeable solid block with no block entity, not a station,
        // not one of the blocks being placed, and full and sturdy at the first target. With no
        // such stack, dirt is assumed and each support costs 20 instead of 1.
        BlockState supportState = support.isEmpty()
                ? Blocks.DIRT.defaultBlockState()
                : ((BlockItem) support.getItem())
                        .getBlock().defaultBlockState();
        for (var placement : placements) {
            var pos = ActorWorld.pos(placement.point());
            // Every placement shares the same states and steps, so an earlier target's clearing is
            // visible to later ones.
            if (!clear(level, data, inventory, pos, states, steps)
                    || !support(level, data, inventory, pos.below(), supportState,
                            states, steps, 0)) {
                return null;
            }
        }
        // At this point steps hold only excavations and supports, so anything not becoming air is
        // a support.
        int supports = (int) steps.stream()
                .filter(step -> !step.after().id().equals("minecraft:air")).count();
        int cleared = steps.size() - supports;
        // With 2 excavations and 1 stocked support the base cost is 2*2 + 1*1 = 5, and with the
        // dirt fallback it is 2*2 + 20 = 24; each excavation then adds its block's destroy speed
        // times 10, with negatives counted as 0.
        double cost = cleared * 2 + supports * (support.isEmpty() ? 20 : 1);
        for (var step : steps) {
            if (step.after().id().equals("minecraft:air")) {
                cost += Math.max(0f, BlockValues.state(step.before())
                        .orElse(Blocks.AIR.defaultBlockState())
                        .getDestroySpeed(level, ActorWorld.pos(step.point()))) * 10.0f;
            }
        }
        // Placements come after all clearing and support steps, and each records its before value
        // from the overlay, so a cleared spot shows air.
        for (var placement : placements) {
            var state = BlockValues.state(placement.after()).orElse(null);
            if (state == null) {
                // One placement whose after value has no block state voids the whole plan.
                return null;
            }
            var pos = ActorWorld.pos(placement.point());
            steps.add(new ExtrapolationModel.Step(placement.point(),
                    BlockValues.of(states.getOrDefault(pos, level.getBlockState(pos))),
                    placement.after(), placement.action()));
            // Recording the placed state lets a later placement at the same position see it as its
            // before value.
            states.put(pos, state);
        }
        return new Plan(steps, cost, cleared, supports);
    }

    /**
     * Refuses unloaded positions and any position where ActorWorld.safe reports something; air
     * needs only canModify and adds no step.
     */
    private static boolean clear(ServerLevel level, TrackingData data,
            ActorInventory inventory, BlockPos pos,
            Map<BlockPos, BlockState> states,
            List<ExtrapolationModel.Step> steps) {
        if (!Visibility.loaded(level, pos)
                || !ActorWorld.safe(level, data, pos).isEmpty()) {
            return false;
        }
        var state = states.getOrDefault(pos, level.getBlockState(pos));
        if (state.isAir()) {
            return ActorPolicy.canModify(level, data, pos);
        }
        var base = data.model.actor.base();
        var point = BehaviorTracker.point(level, pos);
        // Refuses disallowed blocks, block entities, fluids, base-learned blocks, workstations and
        // storage, non-gatherable or unbreakable blocks, and blocks needing a tool the inventory
        // lacks when they are not clearable by hand.
        if (!ActorPolicy.canModify(level, data, pos)
                || state.hasBlockEntity() || !state.getFluidState().isEmpty()
                || (base != null
                && (base.learnedBlocks.contains(TrackingModel.blockKey(point))
                || base.workstations.contains(point) || base.storage.contains(point)))
                || !ActorWorld.gatherable(state)
                || state.getDestroySpeed(level, pos) < 0
                || (!ActorPriors.clearableByHand(level, pos, state)
                && inventory.tool(state) < 0)) {
            return false;
        }
        // All six neighbours are read from the live world, not the overlay, and any block entity
        // or falling block among them blocks the excavation.
        for (var direction : Direction.values()) {
            var adjacent = pos.relative(direction);
            if (level.getBlockEntity(adjacent) != null
                    || level.getBlockState(adjacent).getBlock() instanceof FallingBlock) {
                return false;
            }
        }
        steps.add(new ExtrapolationModel.Step(point, BlockValues.of(state),
                BlockValues.of(Blocks.AIR.defaultBlockState()), "excavate"));
        // The overlay marks the position as air so later checks treat it as cleared.
        states.put(pos, Blocks.AIR.defaultBlockState());
        return true;
    }

    /**
     * Returns true at once if the overlay state has a sturdy top face; otherwise it clears the
     * position, secures the one below, and fills this one. Depths 0 to 2 may be filled, so up to
     * three blocks can be stacked under a target, and the fourth block down must already be
     * sturdy.
     */
    private static boolean support(ServerLevel level, TrackingData data,
            ActorInventory inventory, BlockPos pos, BlockState material,
            Map<BlockPos, BlockState> states,
            List<ExtrapolationModel.Step> steps, int depth) {
        if (!Visibility.loaded(level, pos)) {
            return false;
        }
        var state = states.getOrDefault(pos, level.getBlockState(pos));
        if (state.isFaceSturdy(level, pos, Direction.UP)) {
            return true;
        }
        if (depth >= 3) {
            return false;
        }
        if (!clear(level, data, inventory, pos, states, steps)
                || !support(level, data, inventory, pos.below(), material,
                states, steps, depth + 1)) {
            return false;
        }
        // The place step is added after the recursion returns, so supports are listed bottom-up
        // and each rests on one already planned.
        steps.add(new ExtrapolationModel.Step(BehaviorTracker.point(level, pos),
                BlockValues.of(Blocks.AIR.defaultBlockState()),
                BlockValues.of(material), "place"));
        states.put(pos, material);
        return true;
    }
}
