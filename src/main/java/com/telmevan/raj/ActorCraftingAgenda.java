/*
 * Caches, for each tracked actor, the material requirements of each goal item, and paces both
 * replanning and craft attempts against the model clock. State lives in a weakly keyed map and
 * holds two clock thresholds plus up to 16 plans. materials returns a cached plan, or recomputes a
 * missing or expired one, but recomputes at most once per PLAN_COOLDOWN ticks across all goals.
 * work tries at most once per EXECUTION_COOLDOWN ticks, and only while no recipe is in progress,
 * to advance an unmet resource goal that is craftable now. Afterwards it restores the actor's
 * need, supply and craft fields.
 */
package com.telmevan.raj;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class ActorCraftingAgenda {
	// Requirement plans are cached per goal item; an expired plan is recomputed at most once per cooldown.
	private static final long PLAN_COOLDOWN = 40L;
	/**
	 * A plan built at clock 100 stays valid until clock 300.
	 */
	private static final long PLAN_LIFETIME = 200L;
	private static final long EXECUTION_COOLDOWN = 80L;

	/**
	 * expires is the clock value at which the plan becomes stale.
	 */
	private record Plan(Map<String, Integer> materials, long expires) {}

	/**
	 * nextPlan and nextCraft are the earliest clock values at which replanning and crafting may
	 * run again; plans keeps insertion order so eviction drops the oldest goal first.
	 */
	private static final class State {
		private long nextPlan, nextCraft;
		private final Map<String, Plan> plans = new LinkedHashMap<>();
	}

	/**
	 * Weak keys let an entry disappear once its TrackingData is no longer reachable elsewhere.
	 */
	private static final Map<TrackingData, State> STATES = new WeakHashMap<>();

	public static void clear() {
		STATES.clear();
	}

	public static Map<String, Integer> materials(ServerLevel level, TrackingData data, ActorInventory inventory, ActorRecipes recipes, ActorGoals.Goal root) {
		var state = STATES.computeIfAbsent(data, ignored -> new State());
		var cached = state.plans.get(root.item);
		// Both checks must pass: with a plan expiring at 300 and nextPlan at 280, clock 300
		// recomputes, but if another goal set nextPlan to 320, the stale plan is returned until
		// then.
		if ((cached == null || data.model.clock >= cached.expires) && data.model.clock >= state.nextPlan) {
			state.nextPlan = data.model.clock + PLAN_COOLDOWN;
			cached = new Plan(recipes.requirements(level, data, inventory, root.item, root.count), data.model.clock + PLAN_LIFETIME);
			state.plans.put(root.item, cached);
			while (state.plans.size() > 16) state.plans.remove(state.plans.keySet().iterator().next());
		}
		// A goal that has never been planned because of the cooldown falls back to needing just
		// its own item and count.
		return cached == null ? Map.of(root.item, root.count) : cached.materials;
	}

	public static boolean work(ServerLevel level, TrackingData data, ActorInventory inventory, ActorRecipes recipes) {
		var actor = data.model.actor;
		var state = STATES.computeIfAbsent(data, ignored -> new State());
		if (data.model.clock < state.nextCraft || !actor.recipe.isEmpty()) return false;
		state.nextCraft = data.model.clock + EXECUTION_COOLDOWN;
		// Iterating a copy keeps the loop unaffected if pursue changes resourceGoals.
		for (var root : List.copyOf(actor.resourceGoals.values())) {
			if (inventory.count(root.item) >= root.count || !recipes.craftableNow(level, data, inventory, root.item)) continue;
			// pursue may overwrite these fields while planning; status is not saved, so the
			// success message set below survives.
			var saved = new Object[]{actor.need, actor.needReason, actor.supplyPurpose, actor.supplyLeaf, actor.craftRequest, actor.craftLeaf, actor.craftRequestCount, actor.needCount, actor.supplyCount, new LinkedHashSet<>(actor.supplyAlternatives), actor.destination};
			try {
				if (recipes.pursue(level, data, inventory, root.item, root.count)) {
					actor.status = "Used available supplies to advance the pending craft for " + root.item;
					ActorDebug.event(data, "agenda.crafted", actor.status);
					return true;
				}
			} finally {
				// This runs on success, failure and exceptions alike, so the goal loop leaves the
				// actor's need and supply fields as they were.
				actor.need = (String)saved[0];
				actor.needReason = (String)saved[1];
				actor.supplyPurpose = (String)saved[2];
				actor.supplyLeaf = (String)saved[3];
				actor.craftRequest = (String)saved[4];
				actor.craftLeaf = (String)saved[5];
				actor.craftRequestCount = (Integer)saved[6];
				actor.needCount = (Integer)saved[7];
				actor.supplyCount = (Integer)saved[8];
				actor.supplyAlternatives = (LinkedHashSet<String>)saved[9];
				actor.destination = (TrackingModel.Point)saved[10];
			}
		}
		return false;
	}
}
