/*
 * Runs the actor's player-style behaviours. It tallies the value of items that players use, scores
 * how much a candidate item would improve the actor's gear, and runs imitation and cooperation
 * work. It also rotates between several bases and picks a site for rebuilding an imitated lesson.
 * value fills playerValues, which work reads twice: to choose surplus stacks to deposit into base
 * storage, and to choose a scarce resource to set as a supply need. work and bases are throttled
 * by the model clock through nextStyleAction and nextBaseVisit, and both return early while an
 * activity is running or cleanup is pending.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ActorModes {
    private ActorModes() {}

    public static void value(ActorModel actor, String item, int count) {
        // Empty ids and air never gain a value. Counts for the same id accumulate, so calling this
        // with 3 and then 5 for one item leaves 8.
        if (item.isEmpty() || item.equals("minecraft:air")) return;
        actor.playerValues.merge(item, (long) count, Long::sum);
    }

    public static double progress(ActorModel actor, ItemStack candidate, ActorInventory inventory) {
        // A progression preference below 2 turns scoring off entirely, and an empty candidate
        // always scores zero.
        if (actor.preferences.progression < 2 || candidate.isEmpty()) return 0.0;
        double power = ActorProgression.weapon(candidate);
        double current = inventory.slots.stream().mapToDouble(ActorProgression::weapon).max().orElse(0.0);
        // A weapon must beat the best held weapon by more than half a point. The bonus is capped
        // at 40, so power 12 against a current 10 scores 97, and no weapon scores above 125.
        if (power > current + 0.5) return 85.0 + Math.min(40.0, power);
        if (candidate.getItem() instanceof ArmorItem armor) {
            // Armour is compared against both inventory slots and worn armour of the same type.
            // Beating the best by more than 0.01 scores 80 plus three times its armour value;
            // otherwise -1 marks the item as unwanted.
            double best = Stream.concat(inventory.slots.stream(), inventory.armor.stream())
                    .filter(stack -> stack.getItem() instanceof ArmorItem other && other.getType() == armor.getType())
                    .mapToDouble(ActorProgression::armor).max().orElse(0);
            return ActorProgression.armor(candidate) > best + 0.01
                    ? 80.0 + ActorProgression.armor(candidate) * 3.0 : -1.0;
        }
        // Only the first tool tag the candidate matches, in this order, is used. Any tool returns
        // 80 or -1 here and never reaches the non-vanilla check below.
        List<TagKey<Item>> tools = List.of(ItemTags.PICKAXES, ItemTags.AXES, ItemTags.SHOVELS, ItemTags.HOES);
        for (TagKey<Item> tag : tools) if (candidate.is(tag)) {
            double best = inventory.slots.stream().filter(stack -> stack.is(tag))
                    .mapToDouble(stack -> toolRank(stack, actor)).max().orElse(0);
            return toolRank(candidate, actor) > best + 0.5 ? 80.0 : -1.0;
        }
        // Non-vanilla items not yet obtained, other than blocks and food,
        // score by the progression level.
        if (!BuiltInRegistries.ITEM.getKey(candidate.getItem())
                .getNamespace().equals("minecraft")
                && !actor.completedGoals.contains(ActorInventory.id(candidate))
                && !(candidate.getItem() instanceof BlockItem) && !candidate.has(DataComponents.FOOD))
            return 18 * actor.preferences.progression;
        return 0.0;
    }

    /**
     * Ranks a tool over six standard blocks plus up to 16 harvest targets that parse and are
     * registered. Each block contributes 100 if the tool correctly harvests it, plus its destroy
     * speed there. For example, a tool correct for two probes at speed 6, and speed 1 on four
     * others, ranks 216.
     */
    private static double toolRank(ItemStack stack, ActorModel actor) {
        List<Block> standard = List.of(Blocks.STONE, Blocks.IRON_ORE, Blocks.DIAMOND_ORE,
                Blocks.OBSIDIAN, Blocks.OAK_LOG, Blocks.DIRT);
        List<BlockState> probes = new ArrayList<>(standard.stream().map(Block::defaultBlockState).toList());
        actor.progressionHarvestTargets.stream().limit(16).map(ResourceLocation::tryParse)
                .filter(Objects::nonNull)
                .map(BuiltInRegistries.BLOCK::getOptional)
                .map(block -> block.orElse(null)).filter(Objects::nonNull)
                .map(Block::defaultBlockState).forEach(probes::add);
        return probes.stream().mapToDouble(state -> (stack.isCorrectToolForDrops(state) ? 100 : 0)
                + stack.getDestroySpeed(state)).sum();
    }

    /**
     * Returns true when it starts an imitation, moves items or sets a supply need, and also while
     * it is still approaching a storage. In each of those cases the caller treats the tick as
     * used.
     */
    public static boolean work(ServerLevel level, TrackingData data, ActorInventory inventory,
                               ActorLearning learning, ActorEngine engine, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        if (!actor.activity.isEmpty() || actor.cleanupPending || actor.base() == null
                || data.model.clock < actor.nextStyleAction) return false;
        // The next attempt is scheduled before any choice is made, so a tick that finds nothing
        // still waits a full imitationInterval.
        actor.nextStyleAction = data.model.clock + actor.preferences.imitationInterval;
        if (actor.preferences.copyMeaningless) {
            // A lesson qualifies if it is an arrangement or a ready procedure, is not shelter, has
            // been observed, and has 1 to 32 steps that each place a block ActorPranks.motif
            // accepts or break natural or ore terrain. A lesson is rested 2400 ticks after its
            // deferred time, and a missing entry defaults to -24000 so it passes. The lowest
            // attempts minus preference wins.
            var lesson = actor.lessons.values().stream()
                    .filter(value -> (value.arrangement || (value.procedure && ActorSkills.ready(value)))
                            && !value.category.equals("shelter")
                            && value.observations > 0 && !value.steps.isEmpty() && value.steps.size() <= 32
                            && value.steps.stream().allMatch(step -> step.action().equals("place")
                            && BlockValues.state(step.after()).map(decoration ->
                            ActorPranks.motif(level, ActorWorld.pos(step.point()), decoration)).orElse(false)
                            || step.action().equals("break")
                            && BlockValues.state(step.before()).map(state -> Terrain.natural(state)
                            || Terrain.ore(state)).orElse(false)))
                    .filter(value -> data.model.clock
                            - actor.deferredGoals.getOrDefault("lesson:" + value.id, -24000L) >= 2400L)
                    .min(Comparator.comparingDouble(value -> value.attempts
                            - ActorRewards.preference(actor, value)))
                    .orElse(null);
            if (lesson != null) {
                learning.imitate(data, lesson);
                return true;
            }
        }
        // Cooperation: deposit surplus valued items into the base storage,
        // or else gather a valued resource that the storage is short of.
        if (actor.preferences.cooperate) {
            // Totals item counts per id across the storages read so far, using the first 64 slots
            // of each.
            HashMap<String, Integer> shared = new HashMap<>();
            // At most eight storage points are read. Points in another dimension, unloaded, not
            // permitted, or without an item handler are skipped.
            for (TrackingModel.Point point : actor.base().storage.stream().limit(8).toList()) {
                BlockPos pos = ActorWorld.pos(point);
                if (!point.dimension().equals(level.dimension().location().toString())
                        || !Visibility.loaded(level, pos) || !ActorPolicy.canTake(level, data, pos)) continue;
                var handler = ActorEngine.handler(level, pos);
                if (handler == null) continue;
                for (int index = 0; index < Math.min(64, handler.getSlots()); index++) {
                    ItemStack stored = handler.getStackInSlot(index);
                    if (!stored.isEmpty()) shared.merge(ActorInventory.id(stored), stored.getCount(), Integer::sum);
                }
                // A stack is offered only if it holds 16 or more items, is neither damageable nor
                // armour, and has a non-zero player value.
                for (ItemStack valuable : inventory.slots) {
                    if (valuable.getCount() < 16 || valuable.isDamageableItem()
                            || valuable.getItem() instanceof ArmorItem
                            || actor.playerValues.getOrDefault(ActorInventory.id(valuable), 0L) == 0L) continue;
                    // If the storage is not yet in reach, this tick is spent approaching it.
                    if (!ActorEngine.approach(level, data, point)) return true;
                    // Eight items are kept back, so a stack of 40 offers 32. Because insertItem
                    // runs with simulate false it returns the remainder, which makes moved the
                    // amount the storage actually accepted.
                    ItemStack offered = valuable.copyWithCount(valuable.getCount() - 8);
                    int before = offered.getCount();
                    for (int index = 0; index < Math.min(64, handler.getSlots()) && !offered.isEmpty(); index++) {
                        offered = handler.insertItem(index, offered, false);
                    }
                    int moved = before - offered.getCount();
                    // If nothing fitted, the loop tries the next stack and then the next storage.
                    // The first stack that moves anything ends the tick.
                    if (moved > 0) {
                        valuable.shrink(moved);
                        ActorRewards.record(actor, "cooperate:" + ActorInventory.id(valuable), true, moved, 1, 0, 0, false);
                        actor.status = "Added valued resources to our shared storage";
                        return true;
                    }
                }
            }
            // Pick a stackable valued item that is scarce in the storage and
            // in the inventory, and not recently supplied, as a supply goal.
            var missing = actor.playerValues.entrySet().stream()
                    .filter(entry -> shared.getOrDefault(entry.getKey(), 0) < 64)
                    .filter(entry -> {
                        // Ids that do not parse, are not registered items, or do not stack are
                        // excluded.
                        var id = ResourceLocation.tryParse(entry.getKey());
                        var item = id == null ? null : BuiltInRegistries.ITEM
                                .getOptional(id).orElse(null);
                        return item != null && item.getDefaultInstance().getMaxStackSize() > 1;
                    })
                    .filter(entry -> inventory.count(entry.getKey()) < 16
                            && !actor.deferredGoals.containsKey(entry.getKey())
                            && actor.supportBlockedUntil.getOrDefault("team:" + entry.getKey(), 0L)
                            <= data.model.clock)
                    .max(Comparator.comparingDouble(entry ->
                            Math.log1p(entry.getValue()) / (1 + inventory.count(entry.getKey()))));
            // The winner has the highest log1p(value) divided by one plus the count held. Value
            // 100 with none held scores about 4.6; with 3 held it scores about 1.15. The need is
            // 16 items, and the "team:" entry stops the same id being chosen again for 24000
            // ticks.
            if (missing.isPresent()) {
                ActorGoals.remember(data, missing.get().getKey(), 16, false);
                actor.need = missing.get().getKey();
                actor.needCount = 16;
                actor.needReason = "Gathering a resource the players repeatedly use or store";
                actor.lastGift = missing.get().getKey();
                actor.supportBlockedUntil.put("team:" + missing.get().getKey(),
                        data.model.clock + 24_000L);
                engine.supply(level, data, inventory, changes);
                return true;
            }
        }
        return false;
    }

    /**
     * Rotates the active base among bases that are neither abandoned nor shared. It runs at most
     * once per 12000 ticks, and only when the actor is idle, not sharing a base and wanting more
     * than one base.
     */
    public static void bases(TrackingData data) {
        ActorModel actor = data.model.actor;
        if (actor.base() == null || actor.preferences.shareBase || actor.preferences.baseCount <= 1
                || !actor.activity.isEmpty() || !actor.jobs.isEmpty() || actor.cleanupPending
                || data.model.clock < actor.nextBaseVisit) return;
        actor.nextBaseVisit = data.model.clock + 12_000;
        List<ActorModel.Base> living = actor.bases.stream()
                .filter(base -> !base.abandoned && !base.shared).toList();
        // With fewer living bases than wanted, the active base is cleared if the current base has
        // both workstations and storage. No rotation happens in that case.
        if (living.size() < actor.preferences.baseCount) {
            if (!actor.base().workstations.isEmpty() && !actor.base().storage.isEmpty()) actor.activeBase = "";
            return;
        }
        // indexOf returns -1 when the current base is not living, and (-1 + 1) % size then picks
        // the first. With three bases, index 2 wraps to 0.
        int index = living.indexOf(actor.base());
        actor.activeBase = living.get((index + 1) % living.size()).id;
        // actor.base() is read after activeBase has been reassigned.
        actor.destination = actor.base().center;
    }

    /**
     * Looks for a rebuild site near the lesson's first step, offset 4 in z and 4, 6 or 8 in x by
     * activitySequence. It scans a 7x5x7 box for loaded, replaceable, modifiable blocks. It
     * returns the fallback when the preference is off, the actor is not imitating, or the source
     * is in another dimension or unloaded.
     */
    public static BlockPos site(ServerLevel level, TrackingData data, ActorModel.Lesson lesson, BlockPos fallback) {
        ActorModel actor = data.model.actor;
        if (!actor.preferences.imitateLocations || !actor.activity.equals("imitate") || lesson.steps.isEmpty()) return fallback;
        TrackingModel.Point source = lesson.steps.get(0).point();
        if (!source.dimension().equals(level.dimension().location().toString())) return fallback;
        BlockPos preferred = ActorWorld.pos(source).offset(4 + (int) (actor.activitySequence % 3) * 2, 0, 4);
        if (!Visibility.loaded(level, ActorWorld.pos(source))) return fallback;
        BlockPos best = null;
        double bestScore = -Double.MAX_VALUE;
        for (BlockPos target : BlockPos.betweenClosed(preferred.offset(-3, -2, -3),
                preferred.offset(3, 2, 3))) {
            if (!Visibility.loaded(level, target) || !level.getBlockState(target).canBeReplaced()
                    || !ActorPolicy.canModify(level, data, target)) continue;
            // The score subtracts 0.01 per squared block from the preferred spot and adds one for
            // each of six sides whose solidity matches the source. A spot 2 blocks away with five
            // matching sides scores 4.96.
            double score = -target.distSqr(preferred) * 0.01;
            for (Direction side : Direction.values()) {
                // Score how well the neighbouring solidity matches the
                // surroundings of the original build.
                BlockState sourceSide = level.getBlockState(ActorWorld.pos(source).relative(side));
                BlockState targetSide = level.getBlockState(target.relative(side));
                boolean sourceSolid = !sourceSide.getCollisionShape(level, ActorWorld.pos(source).relative(side)).isEmpty();
                boolean targetSolid = !targetSide.getCollisionShape(level, target.relative(side)).isEmpty();
                if (sourceSolid == targetSolid) score += 1;
            }
            // A strict comparison keeps the first spot on ties. The copy is needed because
            // betweenClosed reuses one mutable position.
            if (score > bestScore) { bestScore = score; best = target.immutable(); }
        }
        return best == null ? fallback : best;
    }
}
