/*
 * Makes small, reversible block changes for the Raj actor while other players are in the level,
 * and later puts them back. work is the entry point for each call. It first lets restore handle at
 * most one due group of edits. Otherwise, when the prank timer allows, it picks one of four prank
 * kinds in rotation and hands a position-to-state map to apply. apply checks every block with safe
 * and material, places the map as one group, charges the backpack and records one Edit per block
 * in model.prankEdits under a shared group id, which restore later reads back.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.InfestedBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class ActorPranks {
    /**
     * One block changed by a prank. before and after hold the block values on either side of the
     * change, and restoreAt is the clock tick from which restore may undo it. Every Edit from one
     * apply call shares the same random group, so a group is restored or abandoned together.
     */
    public static final class Edit {
        public TrackingModel.Point point;
        public ExtrapolationModel.BlockValue before;
        public ExtrapolationModel.BlockValue after;
        public long restoreAt;
        public String method = "";
        public String group = "";
        /**
         * apply sets this false for the upper half of a replaced door, so an altered door disguise
         * drops only one item per door.
         */
        public boolean returnItem = true;
    }

    private ActorPranks() {
    }

    /**
     * Decides whether a state may take part in a prank as a full solid block, either placed or
     * replaced. It rejects block entities, beds, gravity blocks, TNT, infested blocks, ores,
     * redstone sources, fluids and non-full collision shapes. It accepts hardness from 0 up to
     * 2.5, which leaves out unbreakable blocks because they report a negative hardness. Blocks
     * with no item form, and those with a tag path containing storage_blocks or portal, are also
     * refused.
     */
    public static boolean material(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.isAir() && !state.hasBlockEntity() && !(state.getBlock() instanceof BedBlock)
                && !(state.getBlock() instanceof FallingBlock) && !(state.getBlock() instanceof TntBlock)
                && !(state.getBlock() instanceof InfestedBlock) && !Terrain.ore(state)
                && !state.isSignalSource() && state.getFluidState().isEmpty()
                && state.getDestroySpeed(level, pos) >= 0.0F && state.getDestroySpeed(level, pos) <= 2.5D
                && state.isCollisionShapeFullBlock(level, pos) && state.getBlock().asItem() != Items.AIR
                && state.getTags().noneMatch(tag -> tag.location().getPath().contains("storage_blocks")
                || tag.location().getPath().contains("portal"));
    }

    /**
     * Widens material to also accept soft, non-colliding decorations: hardness at most 1.0 with an
     * empty collision shape, excluding crops, bush-type plants and rails. The block entity, item,
     * fluid and redstone exclusions still apply.
     */
    public static boolean motif(ServerLevel level, BlockPos pos, BlockState state) {
        if (material(level, pos, state)) {
            return true;
        }
        return !state.isAir() && !state.hasBlockEntity() && state.getBlock().asItem() != Items.AIR
                && state.getDestroySpeed(level, pos) >= 0.0F && state.getDestroySpeed(level, pos) <= 1.0D
                && state.getFluidState().isEmpty() && !state.isSignalSource()
                && !(state.getBlock() instanceof CropBlock) && !(state.getBlock() instanceof BushBlock)
                && !(state.getBlock() instanceof BaseRailBlock) && state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Checks that a position can be changed unseen and without disturbing anything nearby. The
     * position must be loaded, inside the world border and outside excluded generated structures
     * before players, entities and the surrounding cube are checked.
     */
    public static boolean safe(ServerLevel level, TrackingData data, BlockPos pos) {
        if (!Visibility.loaded(level, pos) || !level.getWorldBorder().isWithinBounds(pos) || GeneratedStructures.excluded(level, pos)) {
            return false;
        }
        for (ServerPlayer player : level.players()) {
            // 576 is 24 squared, so any non-Raj player within 24 blocks of the block centre vetoes
            // the change. So does any non-Raj player for whom the block is reported visible.
            // Raj-identified players are ignored.
            if (!ActorIdentity.isRaj(player.getGameProfile())
                    && (player.distanceToSqr(pos.getCenter()) < 576.0D || Visibility.block(player, pos) == Visibility.Result.VISIBLE)) {
                return false;
            }
        }
        // The box is the block grown by one in every direction, 3×3×3 blocks. Any living entity in
        // it other than a Raj player vetoes the spot.
        if (!level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(pos).inflate(1.0D),
                entity -> entity instanceof LivingEntity living && (!(living instanceof ServerPlayer player)
                        || !ActorIdentity.isRaj(player.getGameProfile()))).isEmpty()) {
            return false;
        }
        // Every block within 3 on each axis, a 7×7×7 cube, must be loaded and free of block
        // entities, beds, redstone sources, fluids, TNT, falling blocks and fire. An unloaded
        // neighbour fails the check rather than being skipped.
        for (BlockPos near : BlockPos.betweenClosed(pos.offset(-3, -3, -3), pos.offset(3, 3, 3))) {
            if (!Visibility.loaded(level, near)) {
                return false;
            }
            BlockState state = level.getBlockState(near);
            if (state.hasBlockEntity() || state.getBlock() instanceof BedBlock || state.isSignalSource()
                    || !state.getFluidState().isEmpty() || state.getBlock() instanceof TntBlock
                    || state.getBlock() instanceof FallingBlock || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles at most one group of prank edits per call. It returns true once a group has been
     * restored or abandoned, and false when no group was due and ready. Groups with an unloaded
     * block, or an untouched group whose cells are occupied, stay recorded and are retried on a
     * later call.
     */
    private static boolean restore(ServerLevel level, TrackingData data, ActorInventory backpack) {
        ActorModel model = data.model.actor;
        // Iterates a snapshot because the handled group is removed from prankEdits before
        // returning.
        for (Edit start : List.copyOf(model.prankEdits)) {
            // While pranks stay enabled, an edit waits for its restoreAt tick. Once pranks are
            // disabled, every recorded edit is due at once.
            if (model.preferences.pranks && data.model.clock < start.restoreAt) {
                continue;
            }
            // Edits store a dimension id. If the server cannot resolve that dimension, the edit
            // stays in place for later.
            ServerLevel target = ActorEngine.level(level.getServer(), start.point.dimension());
            if (target == null) {
                continue;
            }
            List<Edit> related = model.prankEdits.stream().filter(edit -> edit.group.equals(start.group)).toList();
            if (related.stream().anyMatch(edit -> !Visibility.loaded(target, ActorWorld.pos(edit.point)))) {
                continue;
            }
            // True only when every block of the group still shows the state the prank put there.
            // Any difference means the group was altered after placement.
            boolean unchanged = related.stream().allMatch(edit -> BlockValues.of(target.getBlockState(ActorWorld.pos(edit.point))).equals(edit.after));
            // A living entity standing in any of the group's block cells postpones restoration of
            // an untouched group until the cells are empty.
            if (unchanged && related.stream().anyMatch(edit -> !target.getEntities((Entity) null, new net.minecraft.world.phys.AABB(ActorWorld.pos(edit.point)),
                    entity -> entity instanceof LivingEntity).isEmpty())) {
                continue;
            }
            if (unchanged) {
                ArrayList<Edit> placed = new ArrayList<>();
                boolean ok = true;
                for (Edit edit : related) {
                    BlockState before = BlockValues.state(edit.before).orElse(null);
                    // These flags send the change to clients but leave out neighbor updates, so the
                    // group's blocks are all put back before any neighbor reacts, for example to a
                    // half-restored door. Neighbors are updated explicitly after the whole group
                    // succeeds.
                    if (before == null || !target.setBlock(ActorWorld.pos(edit.point), before, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
                        ok = false;
                        break;
                    }
                    placed.add(edit);
                }
                // If any placement failed, the blocks already restored are set back to their prank
                // state. This keeps the group whole and retryable on a later call.
                if (!ok) {
                    for (Edit edit : placed) {
                        BlockValues.state(edit.after).ifPresent(after -> target.setBlock(ActorWorld.pos(edit.point), after, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE));
                    }
                    continue;
                }
                // Only after the whole group is back are neighbours notified and shapes refreshed.
                // Each edit then gives back one item of the prank block it removed.
                for (Edit edit : related) {
                    BlockPos pos = ActorWorld.pos(edit.point);
                    BlockState at = target.getBlockState(pos);
                    target.updateNeighborsAt(pos, at.getBlock());
                    at.updateNeighbourShapes(target, pos, Block.UPDATE_ALL);
                    ItemStack item = BlockValues.state(edit.after).map(after -> new ItemStack(after.getBlock().asItem())).orElse(ItemStack.EMPTY);
                    if (!item.isEmpty()) {
                        // The item is added into a copy, and the copy's slots are written back
                        // only when it fit, so a partial add never reaches the backpack. If the
                        // item does not fit, it is dropped at the restored position.
                        ActorInventory copy = backpack.copy();
                        if (copy.add(item)) {
                            for (int slot = 0; slot < backpack.slots.size(); slot++) {
                                backpack.slots.set(slot, copy.slots.get(slot));
                            }
                        } else {
                            Block.popResource(target, pos, item);
                        }
                    }
                }
            } else {
                // The group was altered, so nothing is placed back. Instead, the original block of
                // each edit marked returnItem is dropped as an item at its position, skipping air,
                // and the method gets a failure record in ActorRewards.
                for (Edit edit : related) {
                    if (edit.returnItem) {
                        BlockValues.state(edit.before).filter(state -> !state.isAir()).ifPresent(state ->
                                Block.popResource(target, ActorWorld.pos(edit.point), new ItemStack(state.getBlock().asItem())));
                    }
                }
                ActorRewards.record(model, start.method, false, 0.0D, 1.0D, 0.0D, 0.0D, false);
            }
            // Both branches end here, so a handled group is never processed twice.
            model.prankEdits.removeAll(related);
            data.setDirty();
            return true;
        }
        return false;
    }

    /**
     * Places a whole set of block changes as one prank group, or places nothing. It returns false
     * without touching the world when pranks are off, the set is empty, the set is larger than
     * prankBlocks, or the set would push recorded edits past 16. It also returns false when any
     * block fails its checks or ActorEngine.approach declines. Each placed block costs one
     * matching item from the backpack.
     */
    public static boolean apply(ServerLevel level, TrackingData data, ActorInventory backpack,
                                Map<BlockPos, BlockState> changes, String method, WorldChanges authority) {
        ActorModel model = data.model.actor;
        if (!model.preferences.pranks || changes.isEmpty() || changes.size() > model.preferences.prankBlocks
                || model.prankEdits.size() + changes.size() > 16) {
            return false;
        }
        // The map's first key is the reference point. Every change must lie within 6 blocks of it
        // on x and z and within 4 on y, so a set spans at most 13×9×13 blocks.
        BlockPos origin = changes.keySet().iterator().next();
        if (changes.keySet().stream().anyMatch(pos -> Math.abs(pos.getX() - origin.getX()) > 6
                || Math.abs(pos.getY() - origin.getY()) > 4 || Math.abs(pos.getZ() - origin.getZ()) > 6)) {
            return false;
        }
        LinkedHashMap<BlockPos, BlockState> old = new LinkedHashMap<>();
        // Items are taken from a copy, so a rejected set leaves the backpack as it was. The copy
        // is committed only after every block is placed.
        ActorInventory supply = backpack.copy();
        for (Map.Entry<BlockPos, BlockState> change : changes.entrySet()) {
            BlockPos pos = change.getKey();
            BlockState after = change.getValue();
            // A position that already carries an unrestored edit is refused, so a point is never
            // recorded twice.
            if (!safe(level, data, pos) || !material(level, pos, after)
                    || model.prankEdits.stream().anyMatch(edit -> edit.point.equals(BehaviorTracker.point(level, pos)))) {
                return false;
            }
            BlockState before = level.getBlockState(pos);
            // Wooden doors are the only non-material blocks that may be replaced, which the door
            // disguise depends on. Air is also accepted, as used by tunnel plugs and motifs.
            boolean freeableDoor = before.is(net.minecraft.tags.BlockTags.WOODEN_DOORS);
            if (!before.isAir() && !material(level, pos, before) && !freeableDoor) {
                return false;
            }
            // Each change must differ from the current state, be able to stand at its position,
            // and be paid for with one item of the new block. A two-block door disguise therefore
            // needs two items.
            if (before.equals(after) || !after.canSurvive(level, pos)
                    || !supply.take(new ItemStack(after.getBlock().asItem()), 1)) {
                return false;
            }
            old.put(pos, before);
        }
        // approach is called only after every block has passed its checks. It receives the point
        // of the map's first change.
        if (!ActorEngine.approach(level, data, BehaviorTracker.point(level, changes.keySet().iterator().next()))) {
            return false;
        }
        String group = UUID.randomUUID().toString();
        ArrayList<BlockPos> done = new ArrayList<>();
        // If any placement fails, the positions set so far are returned to their old states and
        // the call fails. No edits are recorded and the backpack is unchanged.
        for (Map.Entry<BlockPos, BlockState> change : changes.entrySet()) {
            if (!level.setBlock(change.getKey(), change.getValue(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
                for (BlockPos pos : done) {
                    level.setBlock(pos, old.get(pos), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
                return false;
            }
            done.add(change.getKey());
        }
        for (int slot = 0; slot < backpack.slots.size(); slot++) {
            backpack.slots.set(slot, supply.slots.get(slot));
        }
        for (Map.Entry<BlockPos, BlockState> change : changes.entrySet()) {
            BlockPos pos = change.getKey();
            BlockState before = old.get(pos);
            Edit edit = new Edit();
            edit.point = BehaviorTracker.point(level, pos);
            edit.before = BlockValues.of(before);
            edit.after = BlockValues.of(change.getValue());
            // restoreAt is 6000 ticks ahead and the region cooldown lasts 24000 ticks. With the
            // clock at 1000, restore may act from tick 7000, and the region stays blocked until
            // work removes the entry that expires at 25000.
            edit.restoreAt = data.model.clock + 6000L;
            edit.method = method;
            edit.group = group;
            // Only the lower half of a replaced door keeps returnItem, so an altered door disguise
            // drops one door instead of two.
            edit.returnItem = !(before.getBlock() instanceof DoorBlock)
                    || before.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER;
            model.prankEdits.add(edit);
            // When authority is null, the change is recorded only in prankEdits.
            if (authority != null) {
                authority.recordActor(level, data, "actor:prank:" + method,
                        List.of(new WorldChanges.Change(pos, before, change.getValue())));
            }
            model.prankAreas.put(edit.point.regionKey(), data.model.clock + 24000L);
            // Neighbor updates run only after all blocks are set, because the flags above left them out.
            level.updateNeighborsAt(pos, change.getValue().getBlock());
        }
        model.actions += changes.size();
        model.status = "Changed a small detail and recorded it for restoration";
        ActorRewards.record(model, method, true, 1.0D, changes.size(), changes.size(), 0.0D, false);
        ActorDebug.event(data, "prank", method + ", " + changes.size() + " blocks; original blocks retained for restoration");
        data.setDirty();
        return true;
    }

    /**
     * Picks a block to build with from stacks of at least two block items, largest stack first.
     * The block's default state must not be the avoided block's kind and must pass material at
     * pos. With 10 stone, 5 dirt and 1 planks, stone is tried first, dirt if stone is avoided, and
     * the single planks never. Returns null when nothing fits.
     */
    private static BlockState carried(ServerLevel level, ActorInventory backpack, BlockPos pos, BlockState avoid) {
        return backpack.slots.stream()
                .filter(stack -> stack.getCount() >= 2 && stack.getItem() instanceof BlockItem)
                .sorted(Comparator.comparingInt(ItemStack::getCount).reversed())
                .map(stack -> ((BlockItem) stack.getItem()).getBlock().defaultBlockState())
                .filter(state -> !state.is(avoid.getBlock()) && material(level, pos, state))
                .findFirst().orElse(null);
    }

    /**
     * Runs one step of prank behaviour and returns true when it changed or restored something.
     * Restoring a due group always comes first. New pranks also need pranks enabled, the nextPrank
     * tick reached, no current activity and no cleanup pending.
     */
    public static boolean work(ServerLevel level, TrackingData data, ActorInventory backpack, WorldChanges authority) {
        ActorModel model = data.model.actor;
        if (restore(level, data, backpack)) {
            return true;
        }
        if (!model.preferences.pranks || data.model.clock < model.nextPrank
                || !model.activity.isEmpty() || model.cleanupPending) {
            return false;
        }
        // The next attempt is scheduled before any prank is tried, so an attempt that finds
        // nothing still waits a full prankInterval.
        model.nextPrank = data.model.clock + model.preferences.prankInterval;
        // Expired region cooldowns are dropped here, before any region is checked against them.
        model.prankAreas.entrySet().removeIf(area -> area.getValue() <= data.model.clock);
        // No new prank starts while 16 or more edits are pending, or when no non-Raj player is in
        // this level.
        if (model.prankEdits.size() >= 16 || level.players().stream().noneMatch(player -> !ActorIdentity.isRaj(player.getGameProfile()))) {
            return false;
        }
        // The sequence rotates the kinds: 0 material swap, 1 tunnel plug, 2 door disguise, 3
        // learned motif. A kind disabled in the preferences yields no prank on its turn. floorMod
        // keeps the result within 0..3 even if the counter wraps negative.
        int type = Math.floorMod(model.prankSequence++, 4);
        if (type == 1 && model.preferences.tunnelPranks) {
            // Checks at most eight tunnels, in the map's iteration order. An entrance is plugged
            // only when it and the block above are air over a sturdy floor and a carried block of
            // hardness at most 1.0 is available.
            for (TrackingModel.Tunnel tunnel : data.model.tunnels.values().stream().limit(8).toList()) {
                if (!tunnel.entrance.dimension().equals(level.dimension().location().toString())
                        || model.prankAreas.containsKey(tunnel.entrance.regionKey())) {
                    continue;
                }
                BlockPos pos = ActorWorld.pos(tunnel.entrance);
                if (Visibility.loaded(level, pos) && level.getBlockState(pos).isAir()
                        && level.getBlockState(pos.above()).isAir()
                        && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)) {
                    BlockState copy = carried(level, backpack, pos, Blocks.AIR.defaultBlockState());
                    if (copy != null && copy.getDestroySpeed(level, pos) <= 1.0F
                            && apply(level, data, backpack, Map.of(pos, copy), "tunnel_plug", authority)) {
                        return true;
                    }
                }
            }
        }
        // The newest 64 block placements recorded in this dimension serve as targets for door and
        // material pranks.
        List<ActorModel.Interaction> candidates = model.interactions.stream()
                .filter(interaction -> interaction.action().equals("place")
                        && interaction.point().dimension().equals(level.dimension().location().toString()))
                .sorted(Comparator.comparingLong(ActorModel.Interaction::tick).reversed())
                .limit(64).toList();
        // The start index advances by seven per step of the sequence, which has already been
        // incremented. Up to eight candidates are tried from there, wrapping around. With 20
        // candidates and prankSequence 5, the offset is 35 mod 20 = 15, so indices 15 to 19 and
        // then 0 to 2 are tried.
        int offset = candidates.isEmpty() ? 0 : Math.floorMod(model.prankSequence * 7L, candidates.size());
        for (int index = 0; index < Math.min(8, candidates.size()); index++) {
            TrackingModel.Point point = candidates.get((index + offset) % candidates.size()).point();
            BlockPos pos = ActorWorld.pos(point);
            if (model.prankAreas.containsKey(point.regionKey()) || !Visibility.loaded(level, pos)) {
                continue;
            }
            BlockState current = level.getBlockState(pos);
            if (type == 2 && model.preferences.doorPranks && current.is(net.minecraft.tags.BlockTags.WOODEN_DOORS)) {
                // Either half of the door may be the recorded point. The HALF property locates the
                // lower half, and the block above it must be the same door.
                BlockPos lower = current.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
                BlockPos upper = lower.above();
                if (!level.getBlockState(upper).is(current.getBlock())) {
                    continue;
                }
                // The door is disguised as the most common material among the four horizontal
                // neighbours of its lower half. On a tie the state seen first wins, because
                // Stream.max keeps the earlier element.
                LinkedHashMap<BlockState, Integer> counts = new LinkedHashMap<>();
                for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    BlockState adjacent = level.getBlockState(lower.relative(direction));
                    if (material(level, lower, adjacent)) {
                        counts.merge(adjacent, 1, Integer::sum);
                    }
                }
                BlockState copy = counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
                if (copy != null && apply(level, data, backpack,
                        Map.of(lower, copy, upper, copy), "door_disguise", authority)) {
                    return true;
                }
            }
            // A material block the player placed is swapped for a different carried material.
            if (type == 0 && model.preferences.materialPranks && material(level, pos, current)) {
                BlockState copy = carried(level, backpack, pos, current);
                if (copy != null && apply(level, data, backpack, Map.of(pos, copy), "material_swap", authority)) {
                    return true;
                }
            }
        }
        // Replays learned arrangements of two to prankBlocks place steps, highest preference
        // first, trying at most eight lessons.
        if (type == 3 && model.preferences.learnedPranks) {
            List<ActorModel.Lesson> lessons = model.lessons.values().stream()
                    .filter(lesson -> lesson.arrangement && lesson.observations > 0
                            && lesson.steps.size() >= 2 && lesson.steps.size() <= model.preferences.prankBlocks
                            && lesson.steps.stream().allMatch(step -> step.action().equals("place")))
                    .sorted(Comparator.comparingDouble(lesson -> -ActorRewards.preference(model, lesson)))
                    .limit(8).toList();
            for (ActorModel.Lesson lesson : lessons) {
                TrackingModel.Point first = lesson.steps.getFirst().point();
                if (!first.dimension().equals(level.dimension().location().toString())) {
                    continue;
                }
                LinkedHashMap<BlockPos, BlockState> motif = new LinkedHashMap<>();
                // The copy is built 3 blocks off the first observed step on x and z. It keeps each
                // step's relative offset and uses one carried block for every step.
                BlockPos start = ActorWorld.pos(first).offset(3, 0, 3);
                BlockState copy = carried(level, backpack, start, Blocks.AIR.defaultBlockState());
                if (copy == null || model.prankAreas.containsKey(first.regionKey())) {
                    continue;
                }
                for (ActorModel.ObservedAction step : lesson.steps) {
                    BlockPos pos = start.offset(step.point().x() - first.x(), step.point().y() - first.y(),
                            step.point().z() - first.z());
                    // One unloaded or non-air target clears the map, which apply then rejects as
                    // empty.
                    if (!Visibility.loaded(level, pos) || !level.getBlockState(pos).isAir()) {
                        motif.clear();
                        break;
                    }
                    motif.put(pos, copy);
                }
                if (apply(level, data, backpack, motif, "motif:" + lesson.id, authority)) {
                    return true;
                }
            }
        }
        return false;
    }
}
