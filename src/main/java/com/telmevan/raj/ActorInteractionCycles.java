/*
 * Learns which item uses yield which items and replays them for a server-side actor. Player
 * actions feed observe, which keeps one pending Observation per player. sample, called
 * periodically, records the target block and turns inventory gains into result calls, and result
 * folds each completed use into a keyed Cycle stored in the actor model. method and cost rank
 * ready cycles for a wanted item, and pursue starts one through an adapter or a direct block use.
 * started records the single Run per server, which active polls until the output is verified, the
 * deadline passes or cancel clears it.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ActorInteractionCycles {

	/** Runtime implementations keep mechanic-specific waiting, targeting, and collection code outside the evidence-based selection planner. */
	public interface Adapter {
		/**
		 * result checks this against both hands to tag a learned cycle with this adapter's id.
		 */
		boolean matches(ItemStack stack);

		boolean start(ServerLevel level, TrackingData data, ActorInventory inventory, String targetItem);

		/**
		 * Polled by active while a run waits; true makes active use the input again and then open
		 * a 100-tick collection window.
		 */
		boolean ready(ServerPlayer player);

		/**
		 * active counts a failure and cancels the run as soon as this returns false, before ready
		 * is consulted.
		 */
		default boolean valid(ServerPlayer player) {
			return true;
		}

		default void cancel(ServerPlayer player) {
		}

		/** By default the waiting deadline is estimated from the learned cycle's wait time. */
		default long timeout(Cycle cycle) {
			// A 400-tick wait gives 1300 ticks, and a 10-tick wait gives 130, which is raised to
			// 200; started clamps the result again to 100 to 2400.
			return Math.clamp(cycle.waitTicks * 3L + 100L, 200, 2400);
		}
	}

	/**
	 * Iteration order matters: when several adapters match the held items, result keeps the id of
	 * the last registered one.
	 */
	private static final Map<String, Adapter> ADAPTERS = new LinkedHashMap<>();

	public static void register(String id, Adapter adapter) {
		if (id.isBlank() || adapter == null)
			throw new IllegalArgumentException("An interaction adapter needs an id and implementation");
		// Re-registering an id replaces its adapter but keeps the id's original position in the
		// order.
		ADAPTERS.put(id, adapter);
	}

	static {
		register("fishing", new Adapter() {
			@Override
			public boolean matches(ItemStack stack) {
				return stack.getItem() instanceof FishingRodItem;
			}

			@Override
			public boolean start(ServerLevel level, TrackingData data, ActorInventory inventory, String targetItem) {
				return ActorFishing.pursue(level, data, inventory, targetItem);
			}

			@Override
			public boolean ready(ServerPlayer player) {
				return ActorFishing.ready(player);
			}

			@Override
			public boolean valid(ServerPlayer player) {
				return player.fishing != null && player.fishing.isAlive();
			}

			@Override
			public void cancel(ServerPlayer player) {
				ActorFishing.cancel(player);
			}

			@Override
			public long timeout(Cycle cycle) {
				return 1600L;
			}
		});
	}

	/** A completed world interaction and the input item, context, and outputs with which it was produced. */
	public static final class Cycle {
		public String input = "";
		public String action = "";
		public String target = "";
		public String after = "";
		public ExtrapolationModel.BlockValue afterState;
		/**
		 * Id into ADAPTERS; an id with no registered adapter makes pursue and active use the
		 * generic block-use path.
		 */
		public String adapter = "observed";
		/**
		 * True when the learned use took clicks on more than one tick; active then uses the input
		 * again when the completion signal fires.
		 */
		public boolean repeat;
		/**
		 * Name of a Direction constant; input falls back to UP when it does not parse.
		 */
		public String face = "UP";
		public boolean secondary;

		/** Component variants of the input item observed to produce a result. */
		public Set<String> inputVariants = new LinkedHashSet<>();
		public long waitTicks;
		public long observations;
		public long successes;
		public long failures;
		/**
		 * Output item id to accumulated count, merged by result and produced; cost derives the
		 * wanted item's share from it.
		 */
		public Map<String, Long> outputs = new LinkedHashMap<>();

		public boolean ready() {
			// With 3 observations and 2 successes, the cycle stays ready until a sixth failure.
			return observations >= 3L && failures <= observations + successes;
		}
	}

	/** An item use in progress whose product has not yet been seen. */
	private static final class Observation {
		/**
		 * Later uses must match this action's item, action and target to count toward the same
		 * observation.
		 */
		ActorModel.ObservedAction first;
		long started;
		long last;
		int uses;
		String inputVariant;
		ExtrapolationModel.BlockValue afterUseState;
		/**
		 * Inventory counts at the first use, compared later to detect gains or consumption of the
		 * input.
		 */
		Map<String, Integer> inventory;
	}

	private static final Map<MinecraftServer, Map<UUID, Observation>> OBSERVATIONS = new WeakHashMap<>();

	public static void observe(ServerPlayer player, TrackingData data, ActorModel.ObservedAction action) {
		Map<UUID, Observation> active = OBSERVATIONS.computeIfAbsent(player.getServer(), ignored -> new LinkedHashMap<>());
		// Breaking, placing or opening a menu discards the pending observation, so a later pickup
		// is not credited to an earlier item use.
		if (action.action().equals("break") || action.action().equals("place")
				|| action.action().startsWith("menu:")) {
			active.remove(player.getUUID());
			return;
		}
		if (!(action.action().equals("use_item") || action.action().equals("right_click"))
				|| action.item().equals("minecraft:air"))
			return;
		// At most 32 players are tracked per server; players beyond that are ignored, while
		// existing entries still update.
		if (active.size() >= 32 && !active.containsKey(player.getUUID()))
			return;
		Observation current = active.get(player.getUUID());
		// A new observation replaces the old one after 2400 ticks, or when the item, action or
		// target differs.
		if (current == null || data.model.clock - current.started > 2400L
				|| !current.first.item().equals(action.item()) || !current.first.action().equals(action.action())
				|| !current.first.target().equals(action.target())) {
			current = new Observation();
			current.first = action;
			current.inventory = ActorLearning.inventory(player);
			// Any hand name other than the off hand reads the main hand's component patch.
			current.inputVariant = player.getItemInHand(
					action.hand().equals(InteractionHand.OFF_HAND.name()) ? InteractionHand.OFF_HAND
					: InteractionHand.MAIN_HAND).getComponentsPatch().toString();
			current.started = data.model.clock;
			active.put(player.getUUID(), current);
		}
		// Uses on the same tick count once: clicks on ticks 10, 10 and 12 give 2 uses.
		if (current.uses == 0 || current.last != data.model.clock)
			current.uses++;
		current.last = data.model.clock;
	}

	public static void result(ServerPlayer player, TrackingData data, String action, ItemStack product) {
		Map<UUID, Observation> active = OBSERVATIONS.get(player.getServer());
		if (active == null || product.isEmpty())
			return;
		// Crafted or smelted output is never credited to an item use and discards the pending
		// observation.
		if (action.equals("craft") || action.equals("smelt")) {
			active.remove(player.getUUID());
			return;
		}
		if (!action.equals("pickup") && !action.equals("fish"))
			return;
		Observation current = active.get(player.getUUID());
		if (current == null || data.model.clock - current.started > 2400L)
			return;
		// The product counts only if the first item is still in either hand or its count has
		// fallen since the first use.
		if (!ActorInventory.id(player.getMainHandItem()).equals(current.first.item())
				&& !ActorInventory.id(player.getOffhandItem()).equals(current.first.item())
				&& ActorLearning.inventory(player).getOrDefault(current.first.item(), 0) >= current.inventory
						.getOrDefault(current.first.item(), 0))
			return;
		active.remove(player.getUUID());
		ActorModel.ObservedAction first = current.first;
		// Plain item uses have no target; otherwise the target is the id of the block state seen
		// before the use.
		String target = first.action().equals("use_item") ? "" : first.before().id();
		// Single and repeated uses of the same item on the same target become distinct cycles.
		String key = first.item() + "|" + first.action() + "|" + target + "|repeat=" + (current.uses > 1);
		Cycle cycle = data.model.actor.interactionCycles.computeIfAbsent(key, ignored -> new Cycle());
		cycle.input = first.item();
		cycle.action = first.action();
		cycle.target = target;
		cycle.repeat = current.uses > 1;
		cycle.face = first.face();
		cycle.secondary = first.secondary();
		cycle.inputVariants.add(current.inputVariant);
		long wait = Math.max(1, data.model.clock - current.started);
		// The old average weighs at most 32 samples: with waitTicks 100 over 2 observations and a
		// new wait of 130, the result is (100*2+130)/3 = 110.
		long remembered = Math.min(32L, cycle.observations);
		cycle.waitTicks = (cycle.waitTicks * remembered + wait) / (remembered + 1);
		cycle.observations++;
		cycle.outputs.merge(ActorInventory.id(product), (long) product.getCount(), Long::sum);
		// With no matching adapter, the cycle keeps its previous adapter id.
		ADAPTERS.forEach((id, adapter) -> {
			if (adapter.matches(player.getMainHandItem()) || adapter.matches(player.getOffhandItem()))
				cycle.adapter = id;
		});
		ServerLevel level = player.serverLevel();
		if (!target.isEmpty() && Visibility.loaded(level, ActorWorld.pos(first.point()))) {
			BlockState after = level.getBlockState(ActorWorld.pos(first.point()));
			cycle.after = BlockEvidence.id(after);
			ExtrapolationModel.BlockValue value = BlockValues.of(after);
			// afterState is kept only when the block changed between the first sample and now,
			// which gives active a state to wait for; otherwise it is cleared.
			cycle.afterState = current.afterUseState != null && !current.afterUseState.equals(value) ? value : null;
		}
		data.setDirty();
	}

	/** Records the target's state after use and reports inventory gains of pending observations as pickups. */
	public static void sample(MinecraftServer server, TrackingData data) {
		Map<UUID, Observation> active = OBSERVATIONS.get(server);
		if (active == null) return;
		int examined = 0;
		// The keys are copied because result removes entries during the loop. At most eight
		// entries are checked per call, and each checked entry moves to the end so the others
		// are reached on later calls.
		for (UUID id : List.copyOf(active.keySet())) {
			if (++examined > 8) break;
			Observation current = active.remove(id);
			active.put(id, current);
			// Entries older than 2400 ticks, or whose player is offline, are dropped.
			if (data.model.clock - current.started > 2400L) {
				active.remove(id);
				continue;
			}
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player == null) {
				active.remove(id);
				continue;
			}
			if (current.afterUseState == null && Visibility.loaded(player.serverLevel(), ActorWorld.pos(current.first.point())))
				current.afterUseState = BlockValues.of(player.serverLevel().getBlockState(
						ActorWorld.pos(current.first.point())));
			Map<String, Integer> now = ActorLearning.inventory(player);
			// The first stack whose item count exceeds the snapshot is reported as a pickup of
			// just the gain: 3 cod at the first use and 5 now passes 2 cod to result.
			for (ItemStack stack : player.getInventory().items) {
				if (!stack.isEmpty()
						&& now.getOrDefault(ActorInventory.id(stack), 0) > current.inventory
								.getOrDefault(ActorInventory.id(stack), 0)) {
					result(player, data, "pickup", stack.copyWithCount(
							now.get(ActorInventory.id(stack))
							- current.inventory.getOrDefault(ActorInventory.id(stack), 0)));
					break;
				}
			}
		}
	}

	/** Derives fishing cycles from lessons that used a fishing rod without crafting, smelting or breaking. */
	public static void repair(ActorModel actor) {
		for (ActorModel.Lesson lesson : actor.lessons.values()) {
			ActorModel.ObservedAction use = lesson.steps.stream().filter(step -> step.action().equals("use_item")
					&& step.item().equals("minecraft:fishing_rod")).findFirst().orElse(null);
			// Lessons that crafted, smelted or broke anything are skipped, so their items are not
			// credited to fishing.
			if (use == null || lesson.steps.stream().anyMatch(step -> step.action().equals("craft")
					|| step.action().equals("smelt") || step.action().equals("break")))
				continue;
			// Each pickup step whose item equals the rod's id adds that step's target as an
			// output.
			for (ActorModel.ObservedAction result : lesson.steps)
				if (result.action().equals("pickup") && result.item().equals(use.item())) {
					// All fishing cycles derived for one rod share this key, which differs from
					// the keys built by result.
					String key = use.item() + "|fishing";
					Cycle cycle = actor.interactionCycles.computeIfAbsent(key, ignored -> new Cycle());
					cycle.input = use.item();
					cycle.action = "use_item";
					cycle.target = "";
					cycle.adapter = "fishing";
					cycle.repeat = true;
					cycle.waitTicks = 400;
					long evidence = lesson.evidence.values().stream()
							.mapToInt(value -> value.demonstrations.size()).max().orElse(0);
					cycle.observations = Math.max(cycle.observations, evidence);
					// Counts take the larger value instead of summing, so rerunning repair does
					// not inflate them; zero evidence still records 1.
					cycle.outputs.merge(result.target(), Math.max(1, evidence), Math::max);
				}
		}
	}

	public static Cycle method(ActorModel actor, String targetItem) {
		// The highest observations plus successes minus failures wins; null when no ready cycle
		// has produced the item.
		return actor.interactionCycles.values().stream().filter(Cycle::ready)
				.filter(cycle -> cycle.outputs.containsKey(targetItem))
				.max(Comparator.comparingLong(cycle -> cycle.observations + cycle.successes - cycle.failures))
				.orElse(null);
	}

	public static double cost(ActorModel actor, ActorInventory inventory, String targetItem) {
		Cycle cycle = method(actor, targetItem);
		if (cycle == null) return Double.POSITIVE_INFINITY;
		// With outputs of 6 cod and 2 salmon, the probability for cod is 0.75.
		double probability = (double) cycle.outputs.getOrDefault(targetItem, 0L)
				/ Math.max(1, cycle.outputs.values().stream().mapToLong(Long::longValue).sum());
		// A 400-tick wait at 0.75 costs (2+20)/0.75 ≈ 29.3, plus 16 when the input item is absent;
		// the 1/64 floor caps the divisor effect at 64 times.
		return (2.0 + cycle.waitTicks / 20.0) / Math.max(0.015625, probability)
				+ (inventory.count(cycle.input) > 0 ? 0 : 16);
	}

	/**
	 * Actor, generation and slot let active detect that the actor or its knowledge changed
	 * mid-run; finished stays 0 until the signal fires.
	 */
	private static final class Run {
		TrackingData data;
		Cycle cycle;
		ActorModel.ObservedAction action;
		String actor;
		long generation;
		int slot;
		long started;
		long finished;
		long deadline;
		Map<String, Integer> before;
	}

	/**
	 * At most one run per server; started replaces any earlier run.
	 */
	private static final Map<MinecraftServer, Run> RUNS = new WeakHashMap<>();

	private ActorInteractionCycles() {
	}

	public static void clear(MinecraftServer server) {
		RUNS.remove(server);
		OBSERVATIONS.remove(server);
	}

	public static void started(ServerLevel level, TrackingData data, ActorInventory inventory,
			Cycle cycle, ActorModel.ObservedAction action) {
		Run run = new Run();
		run.data = data;
		run.cycle = cycle;
		run.action = action;
		run.actor = data.model.actor.id;
		run.generation = data.model.actor.knowledgeGeneration;
		run.slot = data.model.actor.knowledgeSlot;
		run.started = data.model.clock;
		Adapter adapter = ADAPTERS.get(cycle.adapter);
		// A fishing cycle's 1600-tick timeout gives a deadline 1600 ticks after the start, which
		// is also stored as the actor's readyAt.
		run.deadline = run.started + (adapter == null
				? Math.clamp(cycle.waitTicks * 3L + 100L, 200, 2400) : Math.clamp(adapter.timeout(cycle), 100, 2400));
		// pursue overwrites this snapshot with one taken before its first use.
		run.before = ActorReasoning.counts(inventory);
		RUNS.put(level.getServer(), run);
		data.model.actor.readyAt = run.deadline;
	}

	public static boolean active(ServerLevel level, TrackingData data, ActorInventory inventory) {
		Run run = RUNS.get(level.getServer());
		if (run == null)
			return false;
		ActorModel actor = data.model.actor;
		// A run left by another data instance, actor, knowledge generation or slot, or by a
		// respawning actor, is cancelled instead of resumed.
		if (run.data != data || !run.actor.equals(actor.id) || run.generation != actor.knowledgeGeneration
				|| run.slot != actor.knowledgeSlot || actor.respawning) {
			cancel(level, data);
			return false;
		}
		if (run.finished > 0) {
			ActorCombat.collect(level, data, inventory);
		}
		// A rise in any recorded output counts as success, even if it is not the item being
		// pursued.
		boolean obtained = run.cycle.outputs.keySet().stream()
				.anyMatch(item -> inventory.count(item) > run.before.getOrDefault(item, 0));
		if (obtained) {
			run.cycle.successes++;
			actor.lastProgress = data.model.clock;
			actor.status = "Verified the result of the learned interaction cycle";
			cancel(level, data);
			return true;
		}
		ServerPlayer player = ActorPresentation.context(level, data);
		// The run fails once the deadline passes, or 100 ticks after its signal without a gain.
		if (data.model.clock > run.deadline
				|| (run.finished > 0 && data.model.clock - run.finished > 100L)) {
			run.cycle.failures++;
			cancel(level, data);
			actor.status = "The interaction cycle produced no verified result; trying another method";
			return false;
		}
		if (run.finished > 0)
			return true;
		Adapter adapter = ADAPTERS.get(run.cycle.adapter);
		if (adapter != null && !adapter.valid(player)) {
			run.cycle.failures++;
			cancel(level, data);
			return false;
		}
		// This requires a learned afterState that differs from the state before the replayed use,
		// a loaded target, and a current block equal to afterState.
		boolean stateSignal = run.action != null && run.cycle.afterState != null
				&& !run.cycle.afterState.equals(run.action.before())
				&& Visibility.loaded(level, ActorWorld.pos(run.action.point()))
				&& BlockValues.of(level.getBlockState(ActorWorld.pos(run.action.point()))).equals(
						run.cycle.afterState);
		boolean signal = adapter != null ? adapter.ready(player)
				// Without an adapter, the learned block state change or the learned wait marks completion.
				: stateSignal || data.model.clock - run.started >= Math.max(10, run.cycle.waitTicks);
		if (signal) {
			// A missing input item at this point fails the run.
			if (run.cycle.repeat || adapter != null) {
				if (!input(level, data, inventory, run.cycle, run.action)) {
					run.cycle.failures++;
					cancel(level, data);
					return false;
				}
			}
			// Clamped to at least 1, so a signal on tick 0 still marks the run finished.
			run.finished = Math.max(1L, data.model.clock);
		}
		actor.status = signal
				? "Completing the learned interaction and checking its result"
				: "Waiting for the learned interaction's completion signal";
		return true;
	}

	public static void produced(ServerPlayer player, ItemStack product) {
		Run run = RUNS.get(player.getServer());
		// Outputs are credited only when the player's UUID string equals the running actor's id.
		if (run == null || product.isEmpty() || !run.actor.equals(player.getUUID().toString()))
			return;
		run.cycle.outputs.merge(ActorInventory.id(product), Long.valueOf(product.getCount()), Long::sum);
		run.data.setDirty();
	}

	public static void cancel(ServerLevel level, TrackingData data) {
		Run run = RUNS.remove(level.getServer());
		// The adapter's cleanup runs first; then shift is released and readyAt and fishingStarted
		// are reset.
		if (run != null && ADAPTERS.containsKey(run.cycle.adapter))
			ADAPTERS.get(run.cycle.adapter).cancel(ActorPresentation.context(level, data));
		ActorPresentation.context(level, data).setShiftKeyDown(false);
		data.model.actor.readyAt = 0;
		data.model.actor.fishingStarted = 0;
	}

	/** Selects the cycle's input item and repeats the learned use on the item or target block. */
	private static boolean input(ServerLevel level, TrackingData data, ActorInventory inventory, Cycle cycle,
			ActorModel.ObservedAction action) {
		int slot = -1;
		for (int index = 0; index < inventory.slots.size(); index++)
			if (ActorInventory.id(inventory.slots.get(index)).equals(cycle.input)) {
				slot = index;
				break;
			}
		if (slot < 0)
			return false;
		inventory.select(data.model.actor, slot);
		ActorPresentation.sync(level, data, inventory);
		ServerPlayer player = ActorPresentation.context(level, data);
		// Shift stays held after the use until cancel releases it.
		player.setShiftKeyDown(cycle.secondary);
		if (action != null && !cycle.target.isEmpty())
			player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(ActorWorld.pos(action.point())));
		// Plain uses act on the main hand; other actions click the centre of the target block on
		// the learned face.
		if (cycle.action.equals("use_item"))
			player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
		else {
			BlockPos pos = ActorWorld.pos(action.point());
			Direction clicked;
			try {
				clicked = Direction.valueOf(action.face());
			} catch (IllegalArgumentException | NullPointerException exception) {
				clicked = Direction.UP;
			}
			player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.atCenterOf(pos), clicked, pos, false));
		}
		ActorPresentation.copyBack(player, inventory);
		data.model.actor.actions++;
		return true;
	}

	/** Starts the best known cycle for the item, through its adapter or by using the learned target nearby. */
	public static boolean pursue(ServerLevel level, TrackingData data, ActorInventory inventory, String targetItem) {
		Cycle cycle = method(data.model.actor, targetItem);
		if (cycle == null)
			return false;
		Adapter adapter = ADAPTERS.get(cycle.adapter);
		if (adapter != null)
			return adapter.start(level, data, inventory, targetItem);
		BlockPos position = ActorWorld.pos(data.model.actor.position);
		BlockPos target = position;
		if (!cycle.target.isEmpty()) {
			BlockPos nearest = null;
			double distance = Double.MAX_VALUE;
			// Box reaches 8 blocks out horizontally and 3 vertically; immutable is needed because
			// betweenClosed reuses one mutable position.
			for (BlockPos scan : BlockPos.betweenClosed(position.offset(-8, -3, -8), position.offset(8, 3, 8))) {
				if (!Visibility.loaded(level, scan)
						|| !BlockEvidence.id(level.getBlockState(scan)).equals(cycle.target)
						|| !ActorPolicy.canModify(level, data, scan))
					continue;
				double candidate = scan.distSqr(position);
				if (candidate < distance) {
					nearest = scan.immutable();
					distance = candidate;
				}
			}
			if (nearest == null)
				return false;
			target = nearest;
			// While approach returns false, pursue returns true without using the item or starting
			// a run.
			if (!ActorEngine.approach(level, data, BehaviorTracker.point(level, target)))
				return true;
		}
		// The state is recorded as both before and after, so stateSignal fires only if afterState
		// differs from it.
		ExtrapolationModel.BlockValue state = BlockValues.of(level.getBlockState(target));
		ActorModel.ObservedAction action = new ActorModel.ObservedAction(BehaviorTracker.point(level, target),
				cycle.action, cycle.input, cycle.target, state, state, "", cycle.face, InteractionHand.MAIN_HAND.name(),
				cycle.secondary, 0, 0);
		// Taken before the first use, so gains from that use also count as success once this
		// replaces started's snapshot.
		Map<String, Integer> before = ActorReasoning.counts(inventory);
		if (!input(level, data, inventory, cycle, action))
			return false;
		started(level, data, inventory, cycle, action);
		RUNS.get(level.getServer()).before = before;
		return true;
	}
}
