/*
 * Keeps the actor's independent work moving. monitor watches the action counter and the age of the
 * goal, and when either stops advancing it abandons the current activity, defers the goal and
 * clears the transient task fields so planning starts over. work runs a support loop that picks
 * one supply target from a fixed priority list. It writes that target into the actor's need so the
 * engine's supply step gathers or crafts it, then places it as a chest or station when the base
 * lacks one. Targets that fail for over a minute are blocked for two minutes in
 * supportBlockedUntil, which both work and choose consult; clock values are game ticks, twenty per
 * second.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class ActorAutonomy {
    private ActorAutonomy() {}

    public static void monitor(TrackingData data, ActorLearning learning) {
        var actor = data.model.actor;
        // A recipe still within 200 ticks past its readyAt time counts as busy, so the stall timer
        // is neither updated nor checked until that passes or the actor respawns.
        if (actor.respawning || (!actor.recipe.isEmpty() && data.model.clock <= actor.readyAt + 200)) return;
        // Progress means the actions counter changed since the last look; a zero timestamp counts
        // as unset, so the first call starts the timer instead of reporting a stall.
        if (actor.autonomyLastAction != actor.actions || actor.autonomyLastProgress == 0) {
            actor.autonomyLastAction = actor.actions;
            actor.autonomyLastProgress = data.model.clock;
        }
        // 1200 ticks is one minute without a new action; staleGoal uses 6000 ticks, five minutes
        // since goalStarted, and never fires for manual goals.
        boolean stalled = data.model.clock - actor.autonomyLastProgress > 20 * 60;
        boolean staleGoal = !actor.manualGoal && !actor.goal.isEmpty() && data.model.clock - actor.goalStarted > 20 * 60 * 5;
        if (!stalled && !staleGoal) return;
        // Only a real stall abandons the activity; a goal that merely ran over its budget just
        // loses the goal and plan fields.
        if (stalled && !actor.activity.isEmpty()) learning.abandon(data, "Abandoned stalled activity after checking for useful progress");
        if (!actor.manualGoal && !actor.goal.isEmpty()) {
            // The deferral maps the goal name to the current clock before the goal string is
            // cleared.
            actor.deferredGoals.put(actor.goal, data.model.clock);
            actor.goal = "";
        }
        actor.need = "";
        actor.needReason = "";
        actor.destination = null;
        actor.pickupTarget = null;
        actor.recipe = "";
        actor.readyAt = 0;
        actor.foodTarget = "";
        // Resetting the progress timer gives the new plan a full minute before another stall can
        // be declared.
        actor.autonomyLastProgress = data.model.clock;
        actor.status = "Replanning after a stalled task; looking for another useful job";
        ActorDebug.event(data, "autonomy.replan", stalled ? "No productive actions for one minute" : "Goal exceeded its five-minute work budget");
    }

    public static boolean work(ServerLevel level, TrackingData data, ActorInventory inventory, ActorEngine engine, WorldChanges changes) {
        var actor = data.model.actor;
        // Without a base nothing can be stored or placed, and nextSupportCheck throttles the loop
        // after an idle, retry or blocked result.
        if (actor.base() == null || data.model.clock < actor.nextSupportCheck) return false;
        // Expired blocks are dropped first so available sees only active ones; an entry ending
        // exactly at the current tick is already expired.
        actor.supportBlockedUntil.entrySet().removeIf(entry -> entry.getValue() <= data.model.clock);
        if (!actor.supportTarget.isEmpty() && inventory.count(actor.supportTarget) >= actor.supportCount) {
            // Chests are placed only when the base has no storage yet, and stations only when none
            // exists; any other finished target is just logged as prepared below.
            boolean storage = actor.supportTarget.equals("minecraft:chest") && actor.base().storage.isEmpty();
            boolean station = engine.recipes().isStation(actor.supportTarget) && !ActorEngine.hasStation(level, data, actor.supportTarget);
            if (storage || station) {
                if (ActorEngine.placeEquipment(level, data, inventory, actor.supportTarget, storage)) {
                    actor.supportTarget = "";
                    actor.need = "";
                    return true;
                }
                // While placement keeps failing it retries every 100 ticks; after a minute since
                // supportStarted the target is blocked for 2400 ticks, two minutes.
                if (data.model.clock - actor.supportStarted > 20 * 60) {
                    actor.supportBlockedUntil.put(actor.supportTarget, data.model.clock + 20 * 60 * 2);
                    actor.supportTarget = "";
                }
                actor.nextSupportCheck = data.model.clock + 100;
                return false;
            }
            // The target is cleared here, so the same call falls through and picks the next
            // target.
            ActorDebug.event(data, "autonomy.prepared", actor.supportTarget + " x" + actor.supportCount);
            actor.supportTarget = "";
            actor.need = "";
        }
        // A target still not gathered a minute after it was picked is blocked for two minutes, and
        // the destination is dropped so movement stops chasing it.
        if (!actor.supportTarget.isEmpty() && data.model.clock - actor.supportStarted > 20 * 60) {
            actor.supportBlockedUntil.put(actor.supportTarget, data.model.clock + 20 * 60 * 2);
            actor.supportTarget = "";
            actor.destination = null;
            actor.need = "";
            actor.nextSupportCheck = data.model.clock + 200;
            actor.status = "Preparation is blocked; continuing other work before retrying";
            return false;
        }
        if (actor.supportTarget.isEmpty()) {
            Target target = choose(level, data, inventory);
            if (target == null) {
                actor.nextSupportCheck = data.model.clock + 200;
                return false;
            }
            actor.supportTarget = target.item();
            actor.supportCount = target.count();
            actor.supportStarted = data.model.clock;
        }
        // The need fields are rewritten on every pass, so the supply step always works toward the
        // current support target and count.
        actor.need = actor.supportTarget;
        actor.needCount = actor.supportCount;
        actor.needReason = "Preparing supplies for independent work: " + actor.supportTarget;
        engine.supply(level, data, inventory, changes);
        return true;
    }

    /**
     * Checks run in a fixed priority order and the first match wins: chest, crafting table,
     * furnace when raw materials are held, food, pickaxe, furnace, axe, iron ingots, logs; a
     * blocked item skips its check.
     */
    private static Target choose(ServerLevel level, TrackingData data, ActorInventory inventory) {
        var actor = data.model.actor;
        var base = actor.base();
        if (base.storage.isEmpty() && available(actor, "minecraft:chest")) return new Target("minecraft:chest", 1);
        if (!ActorEngine.hasStation(level, data, "minecraft:crafting_table") && available(actor, "minecraft:crafting_table")) return new Target("minecraft:crafting_table", 1);
        if (!ActorEngine.hasStation(level, data, "minecraft:furnace") && available(actor, "minecraft:furnace") && inventory.slots.stream().anyMatch(stack -> !stack.isEmpty() && stack.getTags().anyMatch(tag -> tag.location().getPath().startsWith("raw_materials/")))) return new Target("minecraft:furnace", 1);
        // Only food with no effects counts, and base storage is included, so three plain items in
        // a chest with none carried still asks for four of the chosen food.
        if (count(level, data, inventory, stack -> stack.has(DataComponents.FOOD) && stack.get(DataComponents.FOOD).effects().isEmpty()) < 4) {
            String food = ActorNeeds.chooseFood(level, data, inventory);
            if (!food.isEmpty() && available(actor, food)) return new Target(food, 4);
        }
        if (inventory.slots.stream().noneMatch(stack -> stack.is(ItemTags.PICKAXES)) && available(actor, "minecraft:wooden_pickaxe")) return new Target("minecraft:wooden_pickaxe", 1);
        // This second furnace check applies even without raw materials, but ranks below the food
        // and pickaxe checks.
        if (!ActorEngine.hasStation(level, data, "minecraft:furnace") && available(actor, "minecraft:furnace")) return new Target("minecraft:furnace", 1);
        if (inventory.slots.stream().noneMatch(stack -> stack.is(ItemTags.AXES)) && available(actor, "minecraft:wooden_axe")) return new Target("minecraft:wooden_axe", 1);
        // Eight ingots are requested only while raw iron is carried and fewer than eight ingots
        // exist across inventory and storage.
        if (inventory.count("minecraft:raw_iron") > 0 && count(level, data, inventory, stack -> ActorInventory.id(stack).equals("minecraft:iron_ingot")) < 8 && available(actor, "minecraft:iron_ingot")) return new Target("minecraft:iron_ingot", 8);
        if (count(level, data, inventory, stack -> stack.is(ItemTags.LOGS)) < 16) {
            // Takes the nearest known log resource in the current dimension whose id is not
            // blocked, using the block's id as the item id.
            String wood = actor.resources.values().stream()
                    .filter(resource -> resource.point().dimension().equals(level.dimension().location().toString()))
                    .filter(resource -> BlockValues.state(resource.state()).map(state -> state.is(BlockTags.LOGS)).orElse(false))
                    .sorted(Comparator.comparingDouble(resource -> actor.position.distance(resource.point())))
                    .map(resource -> resource.state().id())
                    .filter(item -> available(actor, item))
                    .findFirst().orElse("");
            if (!wood.isEmpty()) return new Target(wood, 16);
        }
        // Null makes work wait 200 ticks before choosing again.
        return null;
    }

    private record Target(String item, int count) {}

    /**
     * Presence in the map means blocked; expiry is handled only by the pruning in work before
     * choose runs.
     */
    private static boolean available(ActorModel actor, String item) {
        return !actor.supportBlockedUntil.containsKey(item);
    }

    // Counts matching items in the inventory and in up to 16 loaded, accessible base containers.
    private static int count(ServerLevel level, TrackingData data, ActorInventory inventory, Predicate<ItemStack> predicate) {
        int count = inventory.slots.stream().filter(stack -> !stack.isEmpty() && predicate.test(stack)).mapToInt(ItemStack::getCount).sum();
        for (var point : data.model.actor.base().storage.stream().limit(16).toList()) {
            BlockPos pos = ActorWorld.pos(point);
            // Points in another dimension, unloaded, not takeable, or without an item handler are
            // skipped but still use one of the 16 places.
            if (!point.dimension().equals(level.dimension().location().toString()) || !Visibility.loaded(level, pos) || !ActorPolicy.canTake(level, data, pos)) continue;
            IItemHandler handler = ActorEngine.handler(level, pos);
            if (handler == null) continue;
            for (int slot = 0; slot < Math.min(64, handler.getSlots()); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.isEmpty() && predicate.test(stack)) count += stack.getCount();
            }
        }
        return count;
    }
}
