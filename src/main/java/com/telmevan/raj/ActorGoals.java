/*
 * Keeps a small per-actor board of resource goals and uses it for short detours. remember adds a
 * goal or raises its count. update charges elapsed time to the current task and drops goals that
 * are met or stale. It also records an unmet current need, and when the actor is idle it promotes
 * an explicit goal to be the need. detour checks known resources within 3 blocks and mines one
 * that feeds a goal other than the current need. It parks the destination in detourResume so the
 * trip can resume.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ActorGoals {
	/**
	 * explicit goals are exempt from the staleness expiry and are evicted only when no implicit
	 * goal remains.
	 */
	public static final class Goal {
		public String item = "";
		public int count;
		public long updated;
		public boolean explicit;
	}

	public static void remember(TrackingData data, String item, int count, boolean explicit) {
		ActorModel actor = data.model.actor;
		if (item.isEmpty() || item.equals("minecraft:air")) return;
		Goal goal = actor.resourceGoals.computeIfAbsent(item, id -> new Goal());
		goal.item = item;
		// Counts only grow and stay within 1–64. Example: an existing 10 remembered with 100
		// becomes 64.
		goal.count = Math.max(goal.count, Math.min(64, Math.max(1, count)));
		goal.updated = data.model.clock;
		goal.explicit |= explicit;
		// Evicts the least recently updated implicit goal, or the first goal in iteration order if
		// every goal is explicit.
		while (actor.resourceGoals.size() > 16) {
			Map.Entry<String, Goal> oldest = actor.resourceGoals.entrySet().stream()
					.filter(e -> !e.getValue().explicit)
					.min(Comparator.comparingLong(e -> e.getValue().updated))
					.orElse(actor.resourceGoals.entrySet().iterator().next());
			actor.resourceGoals.remove(oldest.getKey());
		}
	}

	public static void update(TrackingData data, ActorInventory inventory) {
		ActorModel actor = data.model.actor;
		// The first update for an actor below revision 1 clears implicit goals once and then sets
		// the revision.
		if (actor.recipePlanningRevision < 1) {
			actor.resourceGoals.values().removeIf(goal -> !goal.explicit);
			actor.recipePlanningRevision = 1;
		}
		// Clamped to 0–100 ticks, so a long gap or a clock going backwards adds at most 100.
		long elapsed = Math.max(0L, Math.min(100L, data.model.clock - actor.goalBoardTick));
		actor.goalBoardTick = data.model.clock;
		String effortKey = !actor.activityTask.isEmpty() ? actor.activityTask : actor.need;
		if (!effortKey.isEmpty()) {
			actor.procedureTime.merge(effortKey, elapsed, Long::sum);
			while (actor.procedureTime.size() > 256) {
				actor.procedureTime.remove(actor.procedureTime.keySet().iterator().next());
			}
		}
		// Implicit goals expire after 24000 ticks without an update; any goal goes once the
		// inventory meets its count.
		actor.resourceGoals.values().removeIf(goal -> inventory.count(goal.item) >= goal.count
				|| !goal.explicit && data.model.clock - goal.updated > 24_000L);
		// When the need is the leaf of a craft, the overall craft request is recorded instead.
		String requested = !actor.need.isEmpty() && actor.need.equals(actor.craftLeaf)
				&& !actor.craftRequest.isEmpty() ? actor.craftRequest : actor.need;
		int requestedCount = requested.equals(actor.craftRequest) ? actor.craftRequestCount : actor.needCount;
		if (inventory.count(requested) < requestedCount) {
			remember(data, requested, requestedCount, false);
		}
		if (actor.goal.isEmpty() && actor.activity.isEmpty() && actor.need.isEmpty()) {
			actor.resourceGoals.values().stream()
					.filter(goal -> goal.explicit)
					.findFirst()
					.ifPresent(goal -> {
						actor.need = goal.item;
						actor.needCount = goal.count;
					});
		}
	}

	public static boolean detour(ServerLevel level, TrackingData data, ActorInventory inventory,
			WorldChanges changes, ActorRecipes recipes) {
		ActorModel actor = data.model.actor;
		// Throttled by nextDetour, and skipped when 35 or more slots are filled so the drops have
		// room.
		if (data.model.clock < actor.nextDetour || actor.resourceGoals.isEmpty() || actor.position == null
				|| inventory.slots.stream().filter(stack -> !stack.isEmpty()).count() >= 35) return false;
		actor.nextDetour = data.model.clock + (actor.activity.isEmpty() && actor.need.isEmpty() ? 80 : 200);
		List<ActorModel.Resource> resources = new ArrayList<>(actor.resources.values());
		resources.sort(Comparator.comparingDouble(resource -> actor.position.distance(resource.point())));
		Map<String, Map<String, Integer>> sourceCache = new HashMap<>();
		int checked = 0;
		for (ActorModel.Resource resource : resources) {
			TrackingModel.Point point = resource.point();
			// Resources are sorted by distance, so the first one beyond 3 blocks ends the scan.
			if (actor.position.distance(point) > 3D) break;
			BlockPos pos = ActorWorld.pos(point);
			if (!Visibility.loaded(level, pos) || !ActorPolicy.canModify(level, data, pos)) continue;
			BlockState state = level.getBlockState(pos);
			if (ActorWorld.owned(data, point, state) || state.isAir()) continue;
			// At most 12 real, modifiable blocks are examined per call.
			if (++checked > 12) break;
			for (Goal goal : actor.resourceGoals.values()) {
				// Skips goals already being pursued, goals already met, and goals detoured for
				// within the last 600 ticks. The default of -24000 means never detoured.
				if (goal.item.equals(actor.need) || goal.item.equals(actor.craftRequest)
						|| inventory.count(goal.item) >= goal.count
						|| data.model.clock - actor.deferredGoals.getOrDefault("detour:" + goal.item, -24_000L) < 600L) continue;
				ResourceLocation id = ResourceLocation.tryParse(goal.item);
				if (id == null) continue;
				Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
				if (item == null) continue;
				// Material needs are computed once per goal within this call.
				Map<String, Integer> sources = sourceCache.computeIfAbsent(goal.item,
						ignored -> ActorCraftingAgenda.materials(level, data, inventory, recipes, goal));
				int availableTool = inventory.tool(state);
				Map<String, Double> products = ActorAcquisition.attainable(level, pos, state,
						availableTool < 0 ? ItemStack.EMPTY : inventory.slots.get(availableTool));
				String target = sources.keySet().stream()
						.filter(source -> inventory.count(source) < sources.get(source))
						.filter(products::containsKey).findFirst().orElse("");
				// Implicit goals also need this block to yield the target with a value of at least
				// 0.25.
				if (target.isEmpty() || !goal.explicit
						&& products.getOrDefault(target, 0D) < 0.25D) continue;
				int slot = ActorAcquisition.tool(inventory, state, target);
				if (state.requiresCorrectToolForDrops() && slot < 0
						|| !ActorAcquisition.supplies(level, pos, state, target, inventory)) continue;
				String need = actor.need;
				// need is set to the target while the change is made; finally restores it on
				// continue and return alike.
				try {
					actor.need = target;
					ExtrapolationModel.Step step = new ExtrapolationModel.Step(point,
							BlockValues.of(state), BlockValues.of(Blocks.AIR.defaultBlockState()), "excavate");
					String failure = ActorWorld.change(level, data, inventory, step,
							"actor:resource:" + target, false, changes);
					if (!failure.isEmpty()) {
						ActorDebug.event(data, "goal.detour_refused", failure);
						actor.status = failure;
						continue;
					}
					actor.deferredGoals.put("detour:" + goal.item, data.model.clock);
					actor.detourResume = actor.destination;
					actor.destination = null;
					actor.status = "Collecting nearby " + goal.item + " for another goal, then resuming";
					ActorDebug.event(data, "goal.detour", actor.status);
					return true;
				} finally {
					actor.need = need;
				}
			}
		}
		return false;
	}
}
