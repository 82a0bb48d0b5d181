/*
 * Learns reusable procedures and block arrangements from observed action traces, then turns
 * lessons into trial sequences and scores those trials. A demonstration passes through observe,
 * which records arrangements at once and queues a simplified copy of its steps. tick drains that
 * queue a bounded amount per call, looking for two back-to-back windows with identical relative
 * signatures and storing them as a procedure lesson with a repeat offset. When the queue is empty,
 * tick re-enqueues stored lessons one at a time, so procedures are rebuilt gradually after a
 * restart. plan, anchor and bind prepare a trial and its expected outcomes on the actor model, and
 * finish compares those expectations with measured inventory and world changes to update practice
 * counters.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Online procedure inference and practice generation based on deterministic repetition and counterfactual simplification. */
public final class ActorReasoning {
	/**
	 * Resumable cursor over one simplified trace: start is the first index of the current window
	 * and width is its length, so tick can continue the scan across calls. Width begins at 2, the
	 * smallest repeat the search tests.
	 */
	private static final class Analysis {
		private final String parent;
		private final List<ActorModel.ObservedAction> steps;
		private int start;
		private int width = 2;

		private Analysis(String parent, List<ActorModel.ObservedAction> steps) {
			this.parent = parent;
			this.steps = steps;
		}
	}

	/**
	 * Traces waiting for the repetition search, processed front first; enqueue caps it at 16
	 * entries and drops further lessons.
	 */
	private final ArrayDeque<Analysis> pending = new ArrayDeque<>();
	/**
	 * Number of stored lessons already handed to enqueue by tick; it never decreases.
	 */
	private int bootstrap;
	/**
	 * Snapshot of the lesson map's values, refreshed only once bootstrap has passed its end, so
	 * lessons added later are picked up after the current snapshot is used up.
	 */
	private List<ActorModel.Lesson> bootstrapLessons = List.of();

	/** Learn arrangements immediately and enqueue bounded procedure analysis. */
	public void observe(TrackingData data, ActorModel.Lesson lesson) {
		// Derived lessons are skipped so that procedures and arrangements are not mined from their
		// own output.
		if (lesson.procedure || lesson.arrangement)
			return;
		arrangement(data, lesson);
		enqueue(lesson);
	}

	/**
	 * The guard repeats observe's because tick calls this directly with stored lessons. Unless the
	 * queue is full, it also stores the dependency graph of the simplified steps on the lesson,
	 * even when the trace is too short to queue.
	 */
	private void enqueue(ActorModel.Lesson lesson) {
		if (lesson.procedure || lesson.arrangement)
			return;
		// With a full queue the lesson is dropped before its dependencies are set.
		if (pending.size() >= 16)
			return;
		List<ActorModel.ObservedAction> steps = simplify(lesson.steps);
		lesson.dependencies = dependencies(steps);
		if (steps.size() >= 2)
			pending.addLast(new Analysis(lesson.id, steps));
	}

	/**
	 * Assigns each place, break or right_click step to the existing layout nearest by origin among
	 * those whose origin is within sameArea range 20 and whose widened block box holds the point.
	 * Steps with a positive growing_plants effect are ignored. Each touched layout holding at
	 * least four blocks is mirrored into an arrangement lesson keyed by the layout id.
	 */
	private static void arrangement(TrackingData data, ActorModel.Lesson demonstration) {
		var actor = data.model.actor;
		Set<String> updated = new LinkedHashSet<>();
		for (ActorModel.ObservedAction step : demonstration.steps) {
			if ((!step.action().equals("place") && !step.action().equals("break") && !step.action().equals("right_click"))
							|| step.effects().getOrDefault("growing_plants", 0.0) > 0)
				continue;
			ActorModel.Layout layout = actor.layouts.values().stream()
							.filter(value -> ActorModel.sameArea(value.origin, step.point(), 20) && contains(value, step.point()))
							.min(Comparator.comparingDouble(value -> value.origin.distance(step.point())))
							.orElse(null);
			// Only a place can found a layout, so breaks and clicks outside every layout are
			// dropped. The id is the unsigned base-36 hash of the actor id joined with the block
			// key.
			if (layout == null && step.action().equals("place")) {
				layout = new ActorModel.Layout();
				layout.id = "arrangement_" + Integer.toUnsignedString((actor.id + TrackingModel.blockKey(step.point())).hashCode(), 36);
				layout.origin = step.point();
				actor.layouts.put(layout.id, layout);
			}
			if (layout == null)
				continue;
			String key = TrackingModel.blockKey(step.point());
			// A break removes the block, a right_click is kept as an activation step up to 16, and
			// a place records or overwrites its block, refusing new keys once 240 are stored.
			if (step.action().equals("break"))
				layout.blocks.remove(key);
			else if (step.action().equals("right_click")) {
				if (layout.activation.size() < 16)
					layout.activation.add(step);
			} else if (layout.blocks.size() < 240 || layout.blocks.containsKey(key))
				layout.blocks.put(key, step);
			layout.tick = data.model.clock;
			updated.add(layout.id);
		}
		for (String id : updated) {
			ActorModel.Layout layout = actor.layouts.get(id);
			// Layouts under four blocks stay in the actor's layouts but do not become lessons.
			if (layout.blocks.size() < 4)
				continue;
			ActorModel.Lesson lesson = actor.lessons.computeIfAbsent(id, ignored -> new ActorModel.Lesson());
			lesson.id = id;
			lesson.category = "learned:" + id;
			lesson.arrangement = true;
			// Steps are rebuilt from the layout on every update: block placements first, then
			// activation clicks.
			lesson.steps = new ArrayList<>(layout.blocks.values());
			lesson.steps.addAll(layout.activation);
			lesson.parents.add(demonstration.id);
			// Since updated is a set, each demonstration raises observations at most once per
			// layout, and that count becomes the goal type weight.
			lesson.observations++;
			lesson.effects = effects(lesson.steps);
			lesson.dependencies = dependencies(lesson.steps);
			actor.goalTypes.put(lesson.category, lesson.observations);
		}
	}

	/**
	 * True when the point lies inside the axis-aligned box spanning the layout's blocks, widened
	 * by one on each side; for example, blocks at x 3 to 5 accept x 2 to 6. An empty layout
	 * contains nothing.
	 */
	private static boolean contains(ActorModel.Layout layout, TrackingModel.Point point) {
		if (layout.blocks.isEmpty())
			return false;
		List<TrackingModel.Point> points = layout.blocks.values().stream().map(ActorModel.ObservedAction::point).toList();
		return point.x() >= points.stream().mapToInt(TrackingModel.Point::x).min().orElse(0) - 1
						&& point.x() <= points.stream().mapToInt(TrackingModel.Point::x).max().orElse(0) + 1
						&& point.y() >= points.stream().mapToInt(TrackingModel.Point::y).min().orElse(0) - 1
						&& point.y() <= points.stream().mapToInt(TrackingModel.Point::y).max().orElse(0) + 1
						&& point.z() >= points.stream().mapToInt(TrackingModel.Point::z).min().orElse(0) - 1
						&& point.z() <= points.stream().mapToInt(TrackingModel.Point::z).max().orElse(0) + 1;
	}

	/** Incrementally rebuild procedures from the compact lesson history after restart. */
	public void tick(TrackingData data) {
		// Bootstrap feeds at most one stored lesson per tick and only while the queue is empty, so
		// rebuilding never delays fresh demonstrations; derived lessons are rejected by enqueue's
		// guard.
		if (pending.isEmpty() && bootstrap < data.model.actor.lessons.size()) {
			if (bootstrap >= bootstrapLessons.size())
				bootstrapLessons = new ArrayList<>(data.model.actor.lessons.values());
			enqueue(bootstrapLessons.get(bootstrap++));
		}
		// Each tick spends at most 32 units, one per window comparison or cursor move, and the
		// scan resumes next tick from the stored cursor.
		int budget = 32;
		while (budget-- > 0 && !pending.isEmpty()) {
			Analysis analysis = pending.getFirst();
			// Fewer than four steps remain after start, so not even two width-2 windows fit and
			// the trace is finished.
			if (analysis.start + 4 > analysis.steps.size()) {
				pending.removeFirst();
				continue;
			}
			// Widths run from 2 to 12; past that, or when two windows no longer fit, start
			// advances and width resets. For example, with 10 steps and start 3, width 4 would
			// need 11 steps and is rejected, while width 3 needs 9 and fits.
			if (analysis.width > 12 || analysis.start + analysis.width * 2 > analysis.steps.size()) {
				analysis.start++;
				analysis.width = 2;
				continue;
			}
			List<ActorModel.ObservedAction> first = analysis.steps.subList(analysis.start, analysis.start + analysis.width);
			List<ActorModel.ObservedAction> second = analysis.steps.subList(
							analysis.start + analysis.width, analysis.start + analysis.width * 2);
			// Width is advanced before the comparison, so the next unit tests the next width
			// whether or not this one matched.
			analysis.width++;
			if (!samePattern(first, second))
				continue;
			// The offset between the first points of the two windows is the repeat stride. Strides
			// over 8 in Manhattan distance, and windows with no break, place, craft or
			// right_click, are not stored.
			var a = first.getFirst().point();
			var b = second.getFirst().point();
			int dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
			if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > 8
							|| first.stream().noneMatch(step -> step.action().equals("break") || step.action().equals("place")
							|| step.action().equals("craft") || step.action().equals("right_click")))
				continue;
			// The id hashes the relative signature plus the offset, so the same pattern found
			// again in any trace or position reaches the same lesson and raises its counts.
			String signature = signature(first) + "|" + dx + "," + dy + "," + dz;
			String id = "procedure_" + Integer.toUnsignedString(signature.hashCode(), 36);
			var actor = data.model.actor;
			ActorModel.Lesson lesson = actor.lessons.computeIfAbsent(id, ignored -> new ActorModel.Lesson());
			lesson.id = id;
			lesson.category = "learned:" + id;
			lesson.procedure = true;
			// Steps are replaced by the latest matching window each time the pattern is found.
			lesson.steps = new ArrayList<>(first);
			lesson.parents.add(analysis.parent);
			lesson.observations++;
			lesson.repetitions++;
			lesson.repeatX = dx;
			lesson.repeatY = dy;
			lesson.repeatZ = dz;
			lesson.dependencies = dependencies(first);
			// Broken block ids from both windows are collected as targets, which anchor and bind
			// later match against.
			for (ActorModel.ObservedAction step : first)
				if (step.action().equals("break"))
					lesson.targets.add(step.target());
			for (ActorModel.ObservedAction step : second)
				if (step.action().equals("break"))
					lesson.targets.add(step.target());
			// Effects present in both windows are averaged, then averaged again into the lesson's
			// running effects; a key present on one side only keeps its single value.
			Map<String, Double> effects = effects(first);
			effects(second).forEach((key, value) -> effects.merge(key, value, (left, right) -> (left + right) / 2));
			effects.forEach((key, value) -> lesson.effects.merge(key, value, (left, right) -> (left + right) / 2));
			ActorSkills.inherit(actor.lessons.get(analysis.parent), lesson);
			for (String outcome : ActorSkills.outputs(effects))
				lesson.methods.put(outcome, new ArrayList<>(first));
			actor.goalTypes.put(lesson.category, lesson.observations);
			// A procedure that gained inventory and has been seen repeating at least twice also
			// becomes a stockpile goal type.
			if (effects.getOrDefault("inventory_gain", 0.0) > 0 && lesson.repetitions >= 2)
				actor.goalTypes.put("stockpile:" + id, lesson.observations);
			ActorDebug.event(data, "reasoning", "Found a reusable " + first.size() + " step procedure; repeat offset "
							+ dx + ", " + dy + ", " + dz);
			data.setDirty();
		}
	}

	/** Compile the trace and drop clicks that are directly followed by their own break or place. */
	public static List<ActorModel.ObservedAction> simplify(List<ActorModel.ObservedAction> source) {
		// After compiling, a left_click is dropped when the first later step at the same point,
		// among the next three steps, is a break, and a right_click when that step is a place of
		// the same item. The inner loop stops at the first same-point step either way, so a click
		// followed by some other action at its point is kept.
		source = ActorTraceCompiler.compile(source);
		var result = new ArrayList<ActorModel.ObservedAction>();
		for (int i = 0; i < source.size(); i++) {
			ActorModel.ObservedAction step = source.get(i);
			boolean redundant = false;
			if (step.action().equals("left_click") || step.action().equals("right_click")) {
				for (int j = i + 1; j < Math.min(source.size(), i + 4); j++) {
					ActorModel.ObservedAction next = source.get(j);
					if (!step.point().equals(next.point()))
						continue;
					if ((step.action().equals("left_click") && next.action().equals("break"))
									|| (step.action().equals("right_click") && next.action().equals("place")
									&& step.item().equals(next.item()))) redundant = true;
					break;
				}
			}
			if (!redundant)
				result.add(step);
		}
		return result;
	}

	/**
	 * Breaks and moves are compared by action only and other steps also by item and target, so
	 * breaking different blocks at the same offsets still counts as one pattern.
	 */
	private static String role(ActorModel.ObservedAction step) {
		return step.action() + (step.action().equals("break") || step.action().equals("move") ? "" : "|" + step.item() + "|"
						+ step.target());
	}

	/**
	 * Each step becomes its role plus its offset from the window's first point, and dimension is
	 * ignored; for example, a break at (5,64,2) in a window starting at (4,64,2) becomes
	 * break:1,0,0.
	 */
	private static String signature(List<ActorModel.ObservedAction> steps) {
		var origin = steps.getFirst().point();
		return steps.stream().map(step -> role(step) + ":" + (step.point().x() - origin.x()) + ","
						+ (step.point().y() - origin.y()) + "," + (step.point().z() - origin.z()))
						.collect(Collectors.joining(";"));
	}

	private static boolean samePattern(List<ActorModel.ObservedAction> first, List<ActorModel.ObservedAction> second) {
		return signature(first).equals(signature(second));
	}

	/** Conservatively build a dependency graph from locality and learned effects. */
	public static Map<Integer, Set<Integer>> dependencies(List<ActorModel.ObservedAction> steps) {
		var result = new LinkedHashMap<Integer, Set<Integer>>();
		for (int i = 0; i < steps.size(); i++) {
			ActorModel.ObservedAction current = steps.get(i);
			var required = new LinkedHashSet<Integer>();
			for (int j = 0; j < i; j++) {
				ActorModel.ObservedAction earlier = steps.get(j);
				if (!earlier.point().dimension().equals(current.point().dimension()))
					continue;
				int distance = Math.abs(earlier.point().x() - current.point().x())
								+ Math.abs(earlier.point().y() - current.point().y())
								+ Math.abs(earlier.point().z() - current.point().z());
				if (distance == 0 || (current.action().equals("place") && earlier.action().equals("place") && distance == 1)
								|| (current.action().equals("move") && earlier.action().equals("break") && distance <= 1)
								|| earlier.action().equals("move")
								|| earlier.effects().getOrDefault("inventory:" + current.item(), 0.0) > 0
								|| !Set.of("place", "break", "move", "pickup").contains(current.action())
								|| !Set.of("place", "break", "move", "pickup").contains(earlier.action()))
					required.add(j);
			}
			result.put(i, required);
		}
		return result;
	}

	/** Sum the observed step effects, adding cleared space, access and total inventory gain. */
	public static Map<String, Double> effects(List<ActorModel.ObservedAction> steps) {
		var effects = new LinkedHashMap<String, Double>();
		for (ActorModel.ObservedAction step : steps) {
			step.effects().forEach((key, value) -> effects.merge(key, value, Double::sum));
			if (step.action().equals("break") && !step.before().equals(step.after())
							&& !step.effects().containsKey("cleared_space"))
				effects.merge("cleared_space", 1.0, Double::sum);
			if (step.action().equals("move") && !step.effects().containsKey("access"))
				effects.merge("access", 1.0, Double::sum);
		}
		double gain = effects.entrySet().stream().filter(entry -> entry.getKey().startsWith("inventory:")
						&& entry.getValue() > 0).mapToDouble(Map.Entry::getValue).sum();
		if (gain > 0)
			effects.put("inventory_gain", gain);
		return effects;
	}

	/** Build a bounded trial sequence and reset the expected outcomes for it. */
	public static List<ActorModel.ObservedAction> plan(TrackingData data, ActorInventory inventory, ActorModel.Lesson lesson,
					List<ActorModel.ObservedAction> seed) {
		var actor = data.model.actor;
		// Shelter lessons skip all planning: the seed is copied unchanged and only enclosed_space
		// is expected.
		if (lesson.category.equals("shelter")) {
			actor.activityExpected.clear();
			actor.activityExpected.put("enclosed_space", 1.0);
			actor.activityInventory = counts(inventory);
			actor.activityEffects.clear();
			actor.activityMutations = 0;
			return new ArrayList<>(seed);
		}
		boolean exploring = actor.activity.equals("practice") || actor.activity.equals("experiment");
		ActorModel.Practice trusted = lesson.practices.get(actor.activityModification);
		// Reuse requires evidence version 1 or above, at least two successes and more successes
		// than failures, and never applies while practicing or experimenting; a reused practice is
		// not expanded into repeats below.
		boolean reusing = !exploring && trusted != null && trusted.evidenceVersion >= 1
						&& trusted.successfulTrials >= 2 && trusted.successfulTrials > trusted.failedTrials;
		List<ActorModel.ObservedAction> result = simplify(seed);
		// Expectations come from the method recorded for the target outcome, or from the lesson
		// steps when there is none; non-positive entries and access are removed.
		actor.activityExpected = effects(lesson.methods.getOrDefault(actor.activityTargetOutcome, lesson.steps));
		actor.activityExpected.entrySet().removeIf(entry -> entry.getValue() <= 0 || entry.getKey().equals("access"));
		if (lesson.function && lesson.effects.getOrDefault("surface", 0.0) > 0)
			actor.activityExpected.put("surface", 1.0);
		// With a target outcome and no concept objective, expectations narrow to that single
		// outcome, floored at 0.01 so that a zero estimate still demands some gain.
		if (!actor.activityTargetOutcome.isEmpty() && !ActorSkills.objective(actor).startsWith("concept:")) {
			double expected = actor.activityExpected.getOrDefault(actor.activityTargetOutcome,
							lesson.effects.getOrDefault(actor.activityTargetOutcome, 1.0));
			actor.activityExpected.clear();
			actor.activityExpected.put(actor.activityTargetOutcome, Math.max(0.01, expected));
		}
		if (exploring && actor.activityHypothesis.startsWith("tag:"))
			actor.activityExpected = ActorPracticePlan.expected(result);
		// Baselines are reset here so that finish measures inventory change, effects and mutations
		// from the start of this trial.
		actor.activityInventory = counts(inventory);
		actor.activityEffects.clear();
		actor.activityMutations = 0;
		if (actor.activity.startsWith("effect:")) {
			// substring(7) strips the effect: prefix, and only that named effect stays expected.
			String goal = actor.activity.substring(7);
			actor.activityExpected.keySet().removeIf(key -> !key.equals(goal));
		}
		// This runs after the narrowing steps, so a concept objective replaces every earlier
		// expectation.
		if (ActorSkills.objective(actor).startsWith("concept:")) {
			actor.activityExpected.clear();
			actor.activityExpected.put(ActorSkills.objective(actor), 1.0);
		}
		// Control experiments of two or fewer steps are left untouched. Variant 6 drops the step
		// contributing least to expected effects (the first such step on ties), variant 7 tries a
		// nearest-first dependency-preserving order, and higher variants rerun the sequence
		// unchanged.
		if (exploring && actor.activityHypothesis.startsWith("control:") && actor.activityVariant >= 6 && result.size() > 2) {
			if (actor.activityVariant == 6) {
				int selected = -1;
				double utility = Double.POSITIVE_INFINITY;
				for (int index = 0; index < result.size(); index++) {
					var step = result.get(index);
					double score = step.effects().entrySet().stream()
									.filter(entry -> entry.getValue() > 0 && actor.activityExpected.containsKey(entry.getKey()))
									.mapToDouble(Map.Entry::getValue).sum();
					if (score < utility) {
						selected = index;
						utility = score;
					}
				}
				if (selected >= 0) {
					result.remove(selected);
					actor.activityModification = "test without step " + (selected + 1);
				}
			} else if (actor.activityVariant == 7) {
				result = reorder(result);
				actor.activityModification = "test a dependency-preserving order";
			} else
				actor.activityModification = "measure the simplified sequence unchanged";
		}
		if (lesson.procedure && lesson.repetitions >= 2 && !reusing) {
			// Stockpile runs use 4 to 8 copies and other runs 2 to 4, varied by activitySequence,
			// then capped by the largest axis stride so copies span about 20 blocks; for example,
			// stride 6 allows at most 3 copies and stride 25 still allows 1.
			int repeats = actor.activity.startsWith("stockpile:") ? 4 + (int) (actor.activitySequence % 5) : 2 + (int) (actor.activitySequence % 3);
			int stride = Math.max(Math.abs(lesson.repeatX), Math.max(Math.abs(lesson.repeatY), Math.abs(lesson.repeatZ)));
			if (stride > 0)
				repeats = Math.min(repeats, Math.max(1, 20 / stride));
			var repeated = new ArrayList<ActorModel.ObservedAction>();
			// Whole copies are added only while the total stays within 128 steps, so fewer copies
			// than the recorded count can be produced.
			for (int copy = 0; copy < repeats && repeated.size() + result.size() <= 128; copy++)
				for (var step : result)
					repeated.add(shift(step, lesson.repeatX * copy, lesson.repeatY * copy, lesson.repeatZ * copy));
			actor.activityModification = actor.activityModification + "; repeat learned procedure " + repeats + " times";
			actor.activityHypothesis = actor.activityHypothesis + "|repeat:" + repeats;
			result = repeated;
			// When the procedure has broken at least two distinct block ids, item-specific
			// expectations are removed.
			if (lesson.targets.size() >= 2)
				actor.activityExpected.keySet().removeIf(key -> key.startsWith("inventory:"));
			if (actor.activity.startsWith("stockpile:")) {
				actor.activityExpected.clear();
				actor.activityExpected.put("inventory_gain", 1.0);
			}
		}
		return result;
	}

	/**
	 * Greedy ordering from the first step's point: repeatedly take the nearest unfinished step
	 * whose dependencies are all done. If no step is ready, the original list is returned
	 * unchanged.
	 */
	private static List<ActorModel.ObservedAction> reorder(List<ActorModel.ObservedAction> steps) {
		var dependencies = dependencies(steps);
		var done = new LinkedHashSet<Integer>();
		var result = new ArrayList<ActorModel.ObservedAction>();
		var position = steps.getFirst().point();
		while (done.size() < steps.size()) {
			int selected = -1;
			double distance = Double.POSITIVE_INFINITY;
			for (int index = 0; index < steps.size(); index++) {
				if (done.contains(index) || !done.containsAll(dependencies.get(index)))
					continue;
				double candidate = position.distance(steps.get(index).point());
				if (candidate < distance) {
					selected = index;
					distance = candidate;
				}
			}
			if (selected < 0)
				return steps;
			done.add(selected);
			result.add(steps.get(selected));
			position = steps.get(selected).point();
		}
		return result;
	}

	/**
	 * Totals the counts per item id across all non-empty slots.
	 */
	public static Map<String, Integer> counts(ActorInventory inventory) {
		var counts = new LinkedHashMap<String, Integer>();
		for (ItemStack stack : inventory.slots)
			if (!stack.isEmpty())
				counts.merge(ActorInventory.id(stack), stack.getCount(), Integer::sum);
		return counts;
	}

	/** Compare the measured outcomes with the expected ones and update the practice and its lesson. */
	public static boolean finish(TrackingData data, boolean completed) {
		var actor = data.model.actor;
		var lesson = actor.lessons.get(actor.activityTask);
		if (lesson == null || actor.activitySteps.isEmpty())
			return false;
		var inventory = new ActorInventory(actor, ServerLifecycleHooks.getCurrentServer().registryAccess());
		var now = counts(inventory);
		var actual = new LinkedHashMap<>(actor.activityEffects);
		double gained = 0;
		// Taking the union with the baseline makes an item that was fully used up record a
		// negative change; only positive changes add to gained.
		Set<String> items = new LinkedHashSet<>(now.keySet());
		items.addAll(actor.activityInventory.keySet());
		for (String item : items) {
			int change = now.getOrDefault(item, 0) - actor.activityInventory.getOrDefault(item, 0);
			actual.put("inventory:" + item, (double) change);
			if (change > 0)
				gained += change;
		}
		actual.put("inventory_gain", gained);
		if (actor.position != null) {
			var level = ActorEngine.level(ServerLifecycleHooks.getCurrentServer(), actor.position.dimension());
			if (level != null && ActorSkills.verifySurface(level, actor))
				actual.put("surface", 1.0);
			// Configuration holds only when at least as many points were built as there are steps,
			// and every built point is loaded with a non-empty collision shape.
			if (level != null && ActorSkills.configuration(actor.activitySteps)
							&& actor.activityBuilt.size() >= actor.activitySteps.size() && actor.activityBuilt.stream().allMatch(point ->
							Visibility.loaded(level, ActorWorld.pos(point)) && !level.getBlockState(ActorWorld.pos(point))
											.getCollisionShape(level, ActorWorld.pos(point)).isEmpty()))
				actual.put("configuration", 1.0);
		}
		// A completed trial without world mutations counts only if it gained items and its
		// objective is not a concept; otherwise it is not taken as evidence.
		if (completed && actor.activityMutations == 0 && (ActorSkills.objective(actor).startsWith("concept:") || gained <= 0)) {
			ActorDebug.event(data, "reasoning", "The task ended without a new measurable result; not treating it as evidence that the steps caused the goal");
			return false;
		}
		// An expectation is met when the actual value reaches 80 percent of it, and never less
		// than 0.01; for example, expected 5 needs 4, and expected 0.005 needs 0.01.
		long matched = actor.activityExpected.entrySet().stream()
						.filter(entry -> actual.getOrDefault(entry.getKey(), 0.0) >= Math.max(0.01, entry.getValue() * 0.8))
						.count();
		boolean retained = completed && !actor.activityExpected.isEmpty() && matched == actor.activityExpected.size();
		ActorSkills.trial(actor, lesson, actual, completed);
		double reward = ActorRewards.trial(data, lesson, actual, retained);
		ActorTraining.trial(data, lesson, actual, completed, retained);
		// Evidence is keyed by the modification label set in plan. A practice at evidenceVersion 0
		// has its trial counts zeroed once before use, matching plan's requirement of version 1
		// for reuse.
		var practice = lesson.practices.computeIfAbsent(actor.activityModification, ignored -> new ActorModel.Practice());
		if (practice.evidenceVersion == 0) {
			practice.completedTrials = 0;
			practice.successfulTrials = 0;
			practice.failedTrials = 0;
			practice.evidenceVersion = 1;
		}
		practice.completedTrials++;
		practice.reward += reward;
		practice.effort += actor.activityEffort;
		lesson.completedTrials++;
		if (retained) {
			practice.successfulTrials++;
			lesson.successfulTrials++;
		} else
			practice.failedTrials++;
		// A successful gathering stockpile keeps stockpiling requested for 600 more clock units.
		if (completed && actor.activity.startsWith("stockpile:") && gained > 0) {
			actor.stockpileRequested = true;
			actor.stockpileUntil = data.model.clock + 600;
		}
		ActorDebug.event(data, "reasoning", retained
						? "The trial retained its intended outcomes"
						: "The trial did not confirm all intended outcomes; keeping it experimental");
		return retained;
	}

	/** Relocate a category trial to an evidence-backed source at runtime. */
	public static void anchor(ServerLevel level, TrackingData data, ActorModel.Lesson lesson) {
		var actor = data.model.actor;
		if (actor.activityAnchor != null || !lesson.procedure)
			return;
		var first = actor.activitySteps.getFirst().point();
		var firstBreak = actor.activitySteps.stream().filter(step -> step.action().equals("break")).findFirst().orElse(null);
		if (firstBreak != null) {
			var target = actor.resources.values().stream()
							.filter(resource -> resource.point().dimension().equals(level.dimension().location().toString())
											&& (actor.activityTargetOutcome.startsWith("inventory:") ? firstBreak.target()
											.equals(resource.state().id()) : lesson.targets.contains(resource.state().id()))
											&& Visibility.loaded(level, ActorWorld.pos(resource.point()))
											&& !WorldGuard.protectedBlock(level, data, ActorWorld.pos(resource.point()))
											&& !ActorWorld.owned(data, resource.point(),
											level.getBlockState(ActorWorld.pos(resource.point())))
							)
							.min(Comparator.comparingDouble(resource -> resource.point().distance(actor.position)
											- (actor.preferences.imitateLocations && actor.interactions.stream().anyMatch(value ->
											value.action().equals("break") && ActorModel.sameArea(value.point(), resource.point(), 32)) ? 48 : 0)))
							.orElse(null);
			// The anchor sits at the same offset from the resource as the first step is from the
			// first break; for example, first step (0,64,0), first break (2,63,0) and resource
			// (10,70,5) give (8,71,5).
			if (target != null)
				actor.activityAnchor = new TrackingModel.Point(actor.position.dimension(), target.point().x()
								- firstBreak.point().x() + first.x(), target.point().y() - firstBreak.point().y() + first.y(),
								target.point().z() - firstBreak.point().z() + first.z());
		}
		// Without a suitable resource, the trial is anchored at the actor's own position.
		if (actor.activityAnchor == null)
			actor.activityAnchor = actor.position;
	}

	/** Replace an abstract category step with the concrete loaded block selected for this trial. */
	public static ActorModel.ObservedAction bind(ServerLevel level, ActorModel actor, ActorModel.Lesson lesson,
					ActorModel.ObservedAction step, BlockPos target) {
		// Only break steps of procedure lessons at loaded targets are rebound; anything else is
		// returned as given.
		if (!lesson.procedure || !step.action().equals("break") || !Visibility.loaded(level, target))
			return step;
		var state = level.getBlockState(target);
		String id = BlockEvidence.id(state);
		Optional<BlockState> expected = BlockValues.state(step.before());
		boolean stone = expected.isPresent() && Terrain.natural(expected.get()) && !Terrain.ore(expected.get())
						&& Terrain.natural(state) && !Terrain.ore(state);
		// substring(10) strips the inventory: prefix. For inventory outcomes, a block other than
		// the recorded target is accepted only if both blocks are natural non-ore blocks or it
		// drops the wanted item.
		boolean sameOutput = actor.activityTargetOutcome.startsWith("inventory:")
						&& ActorAcquisition.drops(level, state).containsKey(actor.activityTargetOutcome.substring(10));
		if (actor.activityTargetOutcome.startsWith("inventory:") && !id.equals(step.target()) && !stone && !sameOutput)
			return step;
		// A block is also accepted when its id is a known target, or when the lesson has two or
		// more targets and the block is gatherable. The rebound step takes its target id and
		// before-state from the actual block.
		if (stone || sameOutput || lesson.targets.contains(id) || lesson.targets.size() >= 2
						&& ActorPriors.gatherable(level, target, state))
			return new ActorModel.ObservedAction(step.point(), step.action(), step.item(), id, BlockValues.of(state), step.after(),
							step.outcome(), step.face(), step.hand(), step.secondary(), step.yaw(), step.pitch(), step.effects());
		return step;
	}

	/**
	 * Copies the step with its point translated inside the same dimension, keeping every other
	 * field.
	 */
	private static ActorModel.ObservedAction shift(ActorModel.ObservedAction step, int x, int y, int z) {
		var point = step.point();
		return new ActorModel.ObservedAction(new TrackingModel.Point(point.dimension(), point.x() + x,
						point.y() + y, point.z() + z), step.action(), step.item(), step.target(), step.before(),
						step.after(), step.outcome(), step.face(), step.hand(), step.secondary(), step.yaw(), step.pitch(), step.effects());
	}
}
