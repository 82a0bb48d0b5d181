/*
 * Applies one recorded actor job to the live server level and keeps the actor's memory of its base
 * in step with what changed. safe runs the location checks that every edit shares. change handles
 * a single block: it re-checks the recorded before-state, reach, policy, support and tools.
 * Removals that come from actor sources break the block through a player context; every other edit
 * is simulated on a copied inventory and then written directly. pair does the same for a two-block
 * door or bed, and both finish through record. Each public job method returns an empty string on
 * success and a human-readable refusal otherwise.
 */
package com.telmevan.raj;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class ActorWorld {
    private ActorWorld() {
    }

    /**
     * Returns the first failing reason, or an empty string when the position is usable. It checks
     * loading and the world border, then generated structures, fluid in the target and the actor's
     * dimension, and finally all six neighbours.
     */
    public static String safe(ServerLevel level, TrackingData data, BlockPos pos) {
        if (!Visibility.loaded(level, pos) || !level.getWorldBorder().isWithinBounds(pos)) return "Target is not loaded or is outside the world border";
        if (GeneratedStructures.excluded(level, pos)) return "Target is in a generated structure";
        BlockState target = level.getBlockState(pos);
        if (!target.getFluidState().isEmpty()) return "Target contains fluid";
        // The actor's stored dimension is a string, so it is compared with the level key's
        // location string; an actor with no position yet is always refused here.
        if (data.model.actor.position == null || !data.model.actor.position.dimension().equals(level.dimension().location().toString()))
            return "Actor has not reached this dimension";
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            if (!Visibility.loaded(level, next)) return "A safety neighbor is unloaded";
            FluidState fluid = level.getBlockState(next).getFluidState();
            // A fluid neighbour is tolerated only when the target is air and that fluid is water.
            // For example, breaking stone beside water is refused, while placing into an air cell
            // beside water passes.
            if (!fluid.isEmpty() && (!target.isAir() || !fluid.is(FluidTags.WATER))) return "Work could expose fluid";
        }
        return "";
    }

    /**
     * Each guard returns its refusal before anything is written. When a check fails after need has
     * been set, the caller can see which item to acquire.
     */
    public static String change(ServerLevel level, TrackingData data, ActorInventory inventory, ExtrapolationModel.Step step,
            String source, boolean anomaly, WorldChanges changes) {
        BlockPos pos = pos(step.point());
        Optional<BlockState> before = BlockValues.state(step.before());
        Optional<BlockState> after = BlockValues.state(step.after());
        // A missing decoded state also counts as changed. The identity comparison works because
        // block states are shared singletons in the game.
        if (before.isEmpty() || after.isEmpty() || level.getBlockState(pos) != before.get()) return "Target changed since the job was recorded";
        String failure = safe(level, data, pos);
        if (!failure.isEmpty()) return failure;
        if (!ActorNavigation.inReach(data.model.actor.position, step.point())) return "Actor must reach the work site";
        // A water_source step is handed off as a whole once safety and reach pass, so none of the
        // checks below apply to it.
        if (step.action().equals("water_source")) return ActorPresets.placeWater(level, data, inventory, step, changes);
        // When a solid block would fill the actor's own cell, the actor first tries to stand up,
        // then north, south, west and east, skipping cells that are not walkable.
        if (!after.get().isAir() && pos.equals(pos(data.model.actor.position))) {
            for (Direction direction : List.of(Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST)) {
                BlockPos next = pos.relative(direction);
                if (!ActorNavigation.walkable(level, next)) continue;
                // With physical walking the step is abandoned for now and the actor walks to the
                // first standable cell, so the job must be retried after it arrives.
                if (data.model.actor.preferences.physicalWalking) {
                    if (!ActorWalking.standable(level, next)) continue;
                    data.model.actor.destination = BehaviorTracker.point(level, next);
                    ActorWalking.approach(level, data, data.model.actor.destination);
                    return "Walking out of the placement space";
                }
                data.model.actor.position = BehaviorTracker.point(level, next);
                ActorPresentation.sync(level, data, inventory);
                break;
            }
            // Still sharing the cell means no candidate was taken, because the loop otherwise
            // moved the actor.
            if (pos.equals(pos(data.model.actor.position))) return "No nearby space to stand while placing this block";
        }
        // own is true only when the base remembers exactly this block id at this point, meaning
        // the actor put it there.
        boolean own = owned(data, step.point(), before.get());
        // A resource job may take a block outside the learned set if breaking it supplies the item
        // currently in need.
        boolean requestedResource = source.startsWith("actor:resource:") && after.get().isAir()
                && !data.model.actor.need.isEmpty() && supplies(level, pos, before.get(), data.model.actor.need, inventory);
        if (!anomaly && !ActorPolicy.canModify(level, data, pos) && !own) return "Target is protected player progress";
        if (before.get().hasBlockEntity()) return "Existing block entities cannot be replaced";
        // Only living entities, boats and minecarts block a placement; dropped items and other
        // entities do not.
        if (!after.get().isAir() && !level.getEntities((Entity) null, new AABB(pos), ActorWorld::blocking).isEmpty())
            return "An entity occupies the target";
        // With protectBuilds on, a non-air target must be gatherable unless the job is an anomaly,
        // actor-owned or a requested resource.
        if (!before.get().isAir() && !anomaly && !own && !requestedResource && data.model.actor.preferences.protectBuilds && !gatherable(before.get()))
            return "Target is not a learned natural resource";
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            BlockState state = level.getBlockState(neighbor);
            // Only the block directly above matters. Removing or replacing a solid block is
            // refused when a falling block or any block entity sits on top of it.
            if (!before.get().isAir() && direction == Direction.UP && (state.getBlock() instanceof FallingBlock
                    || level.getBlockEntity(neighbor) != null)) return "Work would disturb a supported block or container";
        }
        if (after.get().getBlock() instanceof DoorBlock || after.get().getBlock() instanceof BedBlock)
            return "Paired blocks require an atomic pair operation";
        if (!after.get().isAir() && !after.get().canSurvive(level, pos))
            return "Addition does not have valid support";
        // Removals from these actor sources go through the game's own player break, so the game or
        // other code can refuse them. That refusal is checked after the break.
        if (after.get().isAir()
                && (source.startsWith("actor:resource:") || source.startsWith("actor:worksite")
                || source.startsWith("actor:equipment") || source.startsWith("actor:preset:") || source.equals("actor:passive_gather"))) {
            int slot = ActorAcquisition.tool(inventory, before.get(), data.model.actor.need);
            // Resource jobs never use hand clearance, so a tool-requiring block without a tool
            // always records a need on that path.
            boolean handClearance = !source.startsWith("actor:resource:") && ActorPriors.clearableByHand(level, pos, before.get());
            // A negative destroy speed marks blocks that cannot be mined at all.
            if (before.get().getDestroySpeed(level, pos) < 0) return "Block cannot be broken";
            if (before.get().requiresCorrectToolForDrops() && slot < 0 && !handClearance) {
                data.model.actor.need = ActorEngine.requiredTool(before.get());
                data.model.actor.needCount = 1;
                return "A suitable tool is required";
            }
            if (slot < 0 && handClearance) inventory.selectEmptyHand(data.model.actor);
            else inventory.select(data.model.actor, slot);
            ActorPresentation.sync(level, data, inventory);
            ServerPlayer player = ActorPresentation.context(level, data);
            // The context player's hotbar selection is forced to the actor's so that the main hand
            // holds the chosen tool, or nothing.
            player.getInventory().selected = data.model.actor.selected;
            // For quick hand breaks, loose item counts within one block are summed before and
            // after. For example, 2 items before and 3 after records a successful hand break for
            // the prior.
            boolean quickHand = player.getMainHandItem().isEmpty() && ActorPriors.quickByHand(level, pos, before.get());
            int looseBefore = quickHand ? level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).stream()
                    .mapToInt(entity -> entity.getItem().getCount()).sum() : 0;
            boolean destroyed = player.gameMode.destroyBlock(pos);
            // Copied back before the success check, so the actor inventory mirrors the player's
            // even when the break fails.
            ActorPresentation.copyBack(player, inventory);
            if (quickHand) {
                int looseAfter = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).stream()
                        .mapToInt(entity -> entity.getItem().getCount()).sum();
                ActorPriors.observe(data, "quick_hand_break", destroyed && looseAfter > looseBefore);
                ActorDebug.event(data, "prior.hand_break", "block=" + before.get() + ", destroyed=" + destroyed
                        + ", newLooseItems=" + (looseAfter - looseBefore));
            }
            // A reported success that left the old state in place is treated as a refusal too.
            if (!destroyed || level.getBlockState(pos) == before.get()) return "The block break was refused by the game or another mod";
            data.model.actor.pickupTarget = BehaviorTracker.point(level, pos);
            // The pickup window lasts 80 units of the model clock from now.
            data.model.actor.pickupUntil = data.model.clock + 80;
            // The state read back after the break is recorded, which need not be air.
            record(level, data, pos, before.get(), level.getBlockState(pos), source, changes);
            data.model.actor.learnAction("raj", "break", BlockEvidence.id(before.get()),
                    ActorInventory.id(player.getMainHandItem()), BlockEvidence.id(level.getBlockState(pos)));
            return "";
        }
        // All cost, tool and drop bookkeeping happens on a copy. The real inventory is overwritten
        // only after the block write succeeds, so any earlier refusal leaves it untouched.
        ActorInventory working = inventory.copy();
        String actionTool = after.get().isAir() ? "minecraft:air"
                : ActorInventory.id(new ItemStack(after.get().getBlock().asItem()));
        // Placements pay one clone item. The support action is exempt because tilling soil
        // consumes nothing but hoe durability.
        if (!after.get().isAir() && !step.action().equals("support")) {
            ItemStack cost = after.get().getBlock().getCloneItemStack(level, pos, after.get());
            if (cost.isEmpty()) return "The new block has no supported placement item";
            if (!working.take(cost, 1)) {
                data.model.actor.need = ActorInventory.id(cost);
                data.model.actor.needCount = 1;
                return "Missing placement item " + ActorInventory.id(cost);
            }
        }
        if (step.action().equals("support")) {
            // The only supported soil operation is dirt or grass becoming farmland.
            if (!after.get().is(Blocks.FARMLAND) || (!before.get().is(Blocks.DIRT) && !before.get().is(Blocks.GRASS_BLOCK))) return "Unsupported soil operation";
            int hoe = -1;
            // Takes the first hoe among the 36 main inventory slots, and wears it by one point
            // further down.
            for (int i = 0; i < 36; i++) if (working.slots.get(i).is(ItemTags.HOES)) {
                hoe = i;
                break;
            }
            if (hoe < 0) {
                data.model.actor.need = "minecraft:wooden_hoe";
                data.model.actor.needCount = 1;
                return "A hoe is required";
            }
            actionTool = ActorInventory.id(working.slots.get(hoe));
            damage(working.slots.get(hoe));
        } else if (!before.get().isAir()) {
            int toolSlot = working.tool(before.get());
            boolean handClearance = ActorPriors.clearableByHand(level, pos, before.get());
            if (before.get().getDestroySpeed(level, pos) < 0) return "Block cannot be broken";
            if (before.get().requiresCorrectToolForDrops() && toolSlot < 0 && !handClearance) {
                data.model.actor.need = ActorEngine.requiredTool(before.get());
                data.model.actor.needCount = 1;
                return "A suitable tool is required";
            }
            if (toolSlot < 0 && handClearance) working.selectEmptyHand(data.model.actor);
            else working.select(data.model.actor, toolSlot);
            ItemStack tool = toolSlot < 0 ? ItemStack.EMPTY : working.slots.get(data.model.actor.selected);
            actionTool = ActorInventory.id(tool);
            List<ItemStack> drops = Block.getDrops(before.get(), level, pos, null, null, tool);
            for (ItemStack drop : drops) if (!working.add(drop)) return "Actor inventory is full";
            if (!tool.isEmpty()) damage(tool);
        }
        // Neighbour updates are left out of this write and sent explicitly after record has run.
        if (!level.setBlock(pos, after.get(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) return "Block write was refused";
        String action = after.get().isAir() ? "break" : "place";
        String input = after.get().isAir() ? BlockEvidence.id(before.get()) : BlockEvidence.id(after.get());
        data.model.actor.learnAction("raj", action, input, actionTool, BlockEvidence.id(after.get()));
        // Commits the simulated slots, including spent items, new drops and tool wear.
        for (int i = 0; i < 36; i++) inventory.slots.set(i, working.slots.get(i));
        record(level, data, pos, before.get(), after.get(), source, changes);
        level.updateNeighborsAt(pos, after.get().getBlock());
        after.get().updateNeighbourShapes(level, pos, Block.UPDATE_ALL);
        return "";
    }

    /**
     * Runs the bookkeeping after any successful actor write. Base memory is touched only within 40
     * blocks of the base centre, and every call marks the data dirty.
     */
    public static void record(ServerLevel level, TrackingData data, BlockPos pos, BlockState before, BlockState after,
            String source, WorldChanges changes) {
        ActorResourcePois.observe(level, data, pos, after, false);
        ActorTrials.record(level, data, pos, before, after, source);
        changes.recordActor(level, data, source, List.of(new WorldChanges.Change(pos, before, after)));
        ActorModel actor = data.model.actor;
        ActorModel.Base base = actor.base();
        TrackingModel.Point point = BehaviorTracker.point(level, pos);
        if (base != null && ActorModel.sameArea(base.center, point, 40)) {
            String key = TrackingModel.blockKey(point);
            if (after.isAir()) base.learnedBlocks.remove(key);
            else if (((source.startsWith("actor:learned:") && !actor.activityTrial) || source.startsWith("actor:preset:"))
                    && base.learnedBlocks.size() < 8192)
                base.learnedBlocks.add(key);
            // The base stores the block id for additions and "minecraft:air" for actor-made
            // removals, so owned can match later. Any other case, including a full map of 8192
            // keys, drops the key.
            if (!after.isAir() && base.blocks.size() < 8192) base.blocks.put(key, BlockEvidence.id(after));
            else if (after.isAir() && source.startsWith("actor:") && base.blocks.size() < 8192) base.blocks.put(key, "minecraft:air");
            else base.blocks.remove(key);
            // At most one farm entry per point: an existing one is replaced, up to 256 entries.
            if (after.getBlock() instanceof CropBlock && base.farms.size() < 256) {
                base.farms.removeIf(resource -> resource.point().equals(point));
                base.farms.add(new ActorModel.Resource(point, BlockValues.of(after.getBlock().defaultBlockState()),
                        actor.patternPlayer, data.model.clock));
            }
            if (after.hasBlockEntity() && ActorStorage.general(level, data, pos) && !base.storage.contains(point)) base.storage.add(point);
            // Block entities and any block the recipes mark as a station count as workstations;
            // duplicates are skipped.
            if ((after.hasBlockEntity() || ActorEngine.get(level.getServer(), data).recipes().isStation(BlockEvidence.id(after)))
                    && !base.workstations.contains(point)) base.workstations.add(point);
        }
        // Points turned into air are reserved in the extrapolation model.
        if (after.isAir()) data.model.extrapolation.reserve(point);
        actor.actions++;
        actor.lastProgress = data.model.clock;
        // A bed counts only when placed on air inside the base area. Since pair records both
        // halves in order, the second half's point ends up stored.
        if (after.getBlock() instanceof BedBlock && before.isAir() && base != null && ActorModel.sameArea(base.center, point, 40))
            actor.bed = point;
        data.setDirty();
    }

    public static String pair(ServerLevel level, TrackingData data, ActorInventory inventory, List<ExtrapolationModel.Step> steps,
            String source, boolean anomaly, WorldChanges changes) {
        // Exactly two steps are required: the first is position a and the last is position b.
        if (steps.size() != 2) return "Unsupported paired block operation";
        ExtrapolationModel.Step first = steps.getFirst();
        ExtrapolationModel.Step second = steps.getLast();
        BlockPos a = pos(first.point());
        BlockPos b = pos(second.point());
        // An undecodable after-state becomes air, which then fails the door or bed check below.
        BlockState afterA = BlockValues.state(first.after()).orElse(Blocks.AIR.defaultBlockState());
        BlockState afterB = BlockValues.state(second.after()).orElse(Blocks.AIR.defaultBlockState());
        BlockState beforeA = level.getBlockState(a);
        BlockState beforeB = level.getBlockState(b);
        if (!BlockValues.of(beforeA).equals(first.before()) || !BlockValues.of(beforeB).equals(second.before()))
            return "Target changed since the job was recorded";
        if (afterA.getBlock() != afterB.getBlock() || a.distManhattan(b) != 1) return "Unsupported mismatched block pair";
        boolean door = afterA.getBlock() instanceof DoorBlock;
        boolean bed = afterA.getBlock() instanceof BedBlock;
        if (!door && !bed) return "Unsupported block pair";
        // Door halves must differ in HALF, share FACING and share x and z. Together with the
        // distance check, this makes them vertically stacked.
        if (door && (afterA.getValue(DoorBlock.HALF) == afterB.getValue(DoorBlock.HALF)
                || afterA.getValue(DoorBlock.FACING) != afterB.getValue(DoorBlock.FACING)
                || a.getX() != b.getX() || a.getZ() != b.getZ())) return "Unsupported door pair";
        // The other half must lie from the foot toward FACING, or from the head the opposite way.
        // For example, a foot at 0,64,0 facing north requires b at 0,64,-1.
        if (bed && (afterA.getValue(BedBlock.PART) == afterB.getValue(BedBlock.PART)
                || afterA.getValue(BedBlock.FACING) != afterB.getValue(BedBlock.FACING)
                || !a.relative(afterA.getValue(BedBlock.PART) == BedPart.FOOT ? afterA.getValue(BedBlock.FACING)
                : afterA.getValue(BedBlock.FACING).getOpposite()).equals(b))) return "Unsupported bed pair";
        for (ExtrapolationModel.Step step : steps) {
            BlockPos point = pos(step.point());
            String safety = safe(level, data, point);
            if (!safety.isEmpty()) return safety;
            if (!ActorNavigation.inReach(data.model.actor.position, step.point())) return "Actor must reach the work site";
            if (!level.getEntities((Entity) null, new AABB(point), ActorWorld::blocking).isEmpty()) return "An entity occupies the target";
            BlockState before = level.getBlockState(point);
            if (bed && before.getBlock() instanceof BedBlock && before.getValue(BedBlock.OCCUPIED)) return "The bed is occupied";
            // Without an anomaly, both cells must be air and, if protected, owned. Because &&
            // binds tighter than ||, any non-air cell fails by itself.
            if (!anomaly && (!before.isAir() || WorldGuard.protectedBlock(level, data, point)
                    && !owned(data, BehaviorTracker.point(level, point), before))) return "Target is protected player progress";
            // Anomaly pairs may only replace cells that already hold bed blocks.
            if (anomaly && !(before.getBlock() instanceof BedBlock)) return "Unsupported anomaly pair";
        }
        ActorInventory working = inventory.copy();
        // One item pays for both halves.
        ItemStack cost = new ItemStack(afterA.getBlock().asItem());
        if (!working.take(cost, 1)) {
            data.model.actor.need = ActorInventory.id(cost);
            data.model.actor.needCount = 1;
            return "Missing placement item " + ActorInventory.id(cost);
        }
        // Only the first position's old block is returned as an item.
        if (!beforeA.isAir() && !working.add(new ItemStack(beforeA.getBlock().asItem()))) return "Actor inventory is full";
        if (!level.setBlock(a, afterA, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) return "Block write was refused";
        // If the second write fails or either half cannot survive, both positions are written back
        // to their old states and the inventory is left uncommitted.
        if (!level.setBlock(b, afterB, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)
                || !afterA.canSurvive(level, a) || !afterB.canSurvive(level, b)) {
            level.setBlock(a, beforeA, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            level.setBlock(b, beforeB, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            return "Unsupported paired block support";
        }
        for (int i = 0; i < 36; i++) inventory.slots.set(i, working.slots.get(i));
        record(level, data, a, beforeA, afterA, source, changes);
        record(level, data, b, beforeB, afterB, source, changes);
        level.updateNeighborsAt(a, afterA.getBlock());
        level.updateNeighborsAt(b, afterB.getBlock());
        return "";
    }

    /**
     * False without a base. Otherwise the state's id must equal the id the base remembers at that
     * block key.
     */
    public static boolean owned(TrackingData data, TrackingModel.Point point, BlockState state) {
        ActorModel.Base base = data.model.actor.base();
        return base != null && BlockEvidence.id(state).equals(base.blocks.get(TrackingModel.blockKey(point)));
    }

    public static boolean gatherable(BlockState state) {
        // Air and anything holding fluid are never gatherable. Replaceable blocks, snow layers,
        // natural terrain, ores, logs, leaves, flowers, grass and ferns are.
        return !state.isAir() && state.getFluidState().isEmpty() && (state.canBeReplaced()
                || state.getBlock() instanceof SnowLayerBlock || Terrain.natural(state) || Terrain.ore(state)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.getBlock() instanceof FlowerBlock
                || state.getBlock() instanceof TallFlowerBlock || state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN));
    }

    private static boolean supplies(ServerLevel level, BlockPos pos, BlockState state, String item, ActorInventory inventory) {
        return ActorAcquisition.supplies(level, pos, state, item, inventory);
    }

    /**
     * Used as the entity filter for occupancy checks before placing.
     */
    private static boolean blocking(Entity entity) {
        return entity instanceof LivingEntity || entity instanceof Boat || entity instanceof AbstractMinecart;
    }

    public static BlockPos pos(TrackingModel.Point point) {
        return new BlockPos(point.x(), point.y(), point.z());
    }

    /**
     * Adds one damage point. On reaching max damage the stack shrinks by one, so at max 59 a tool
     * with 58 damage is consumed instead of reaching 59.
     */
    public static void damage(ItemStack tool) {
        if (tool.isDamageableItem()) {
            int damage = tool.getDamageValue() + 1;
            if (damage >= tool.getMaxDamage()) tool.shrink(1);
            else tool.setDamageValue(damage);
        }
    }
}
