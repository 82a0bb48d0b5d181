/*
 * Learns from what players do and runs the actor's own activities from what it learned. observe,
 * movement and attempted capture an action together with an inventory, environment and
 * nearby-feature snapshot, and queue it in pending. tick later measures each due entry against the
 * world, updates the matching lesson, or feeds player steps into per-player observation sequences;
 * finish turns those into lessons and abstractions. work picks an activity, turns the lesson's
 * steps into world positions and performs them one per call, closing through end. attempted sets
 * waitingUntil, which makes work pause until that action's outcome can be measured.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * One instance holds the pending queue and per-player caches, so the tracking calls and tick must
 * go to the same object; the static helpers need no instance.
 */
public final class ActorLearning {
    /**
     * Scores a practice by how many of its inputs are already carried. It takes the distinct items
     * of place and use_item steps, keeps those the inventory holds at least one of, and multiplies
     * that count by 12. Example: two cobblestone placements and one bucket use, with only
     * cobblestone carried, give 1 × 12 = 12. work adds this to the practice ranking when no effect
     * is requested.
     */
    private static double localInputs(List<ActorModel.ObservedAction> steps,
                                      ActorInventory inventory) {
        return steps.stream().filter(step -> step.action().equals("place")
                || step.action().equals("use_item")).map(ActorModel.ObservedAction::item).distinct()
                .filter(item -> inventory.count(item) > 0).count() * 12D;
    }

    // An action whose outcome is measured once the due tick has passed.
    private record Pending(ServerLevel level, UUID player, ActorModel.ObservedAction action,
                           Map<String, Integer> inventory, String environment,
                           Map<String, Double> features, long due, String lesson, String source,
                           String modification, long run, long started, Map<String, String> context) {
    }
    /**
     * Actions waiting for their outcome, in insertion order. observe and movement stop adding once
     * it holds 128 entries. attempted adds without checking the size.
     */
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    /**
     * Ticked with the tracking data each tick, and given each lesson that finish builds or
     * updates.
     */
    private final ActorReasoning reasoning = new ActorReasoning();
    /**
     * Probed on every movement, ticked each tick, told about lessons seen from non-raj players,
     * and asked in work whether a finished plan reached its outcome.
     */
    private final ActorOutcomes outcomes = new ActorOutcomes();
    /**
     * Last block point seen for each player, used by movement to notice that the player has moved;
     * tick prunes it.
     */
    private final Map<UUID, TrackingModel.Point> positions = new LinkedHashMap<>();
    /**
     * Clock of each player's most recent observe call. movement records a move only within 60
     * ticks of it, and tick drops entries that have been idle for more than 1200 ticks.
     */
    private final Map<UUID, Long> activeObservers = new LinkedHashMap<>();
    /**
     * Set by attempted to two ticks ahead, so work returns without acting until the attempt can be
     * measured; end resets it to 0.
     */
    private long waitingUntil;
    /**
     * Clock of the last feature-budget reset; -1 differs from any clock, so the first observation
     * always resets the budget.
     */
    private long featureTick = -1L;
    /**
     * Key built from the actor's id, knowledge slot and knowledge generation; a change triggers a
     * rebuild of patternArchive.
     */
    private String patternKnowledge = "";
    /**
     * Lessons still to be replayed into ActorPatterns, at one per 20 ticks.
     */
    private final ArrayDeque<ActorModel.Lesson> patternArchive = new ArrayDeque<>();
    /**
     * Full neighbourhood scans still allowed in the current clock tick; it can go negative, which
     * only means the budget is used up.
     */
    private int featureBudget;

    /**
     * Queues a player's action for measurement ten ticks later. The step records the item in hand,
     * face, hand, sneaking and view angles. Before queueing, the step goes to the equipment,
     * interaction-cycle, walking and effect trackers. Nothing is recorded once pending is full.
     */
    public void observe(ServerPlayer player, TrackingData data, BlockPos pos, String action, String target,
                        InteractionHand hand, Direction face, ExtrapolationModel.BlockValue before,
                        ExtrapolationModel.BlockValue after) {
        // Returns before any tracker or cache is touched, so a full queue leaves no partial
        // record.
        if (pending.size() >= 128) return;
        if (action.equals("craft") || action.equals("place") || action.equals("use_item")) {
            // Only crafts, placements and item uses add a count for the held item to the actor's
            // mode values.
            ActorModes.value(data.model.actor, ActorInventory.id(player.getItemInHand(hand)), 1);
        }
        // Called before activeObservers is updated, so movement's 60-tick check compares against
        // the previous observation, not this one.
        movement(player, data);
        activeObservers.put(player.getUUID(), data.model.clock);
        String item = ActorInventory.id(player.getItemInHand(hand));
        // For a placement, the item is taken from the placed block's pick-block stack when one
        // exists. This ties the step to the block that appeared rather than to whatever remains in
        // hand; it falls back to the held item when the after value has no state or the clone
        // stack is empty.
        if (action.equals("place")) {
            Optional<BlockState> state = BlockValues.state(after);
            ItemStack placement = state.map(value -> value.getBlock()
                    .getCloneItemStack(player.serverLevel(), pos, value)).orElse(ItemStack.EMPTY);
            if (!placement.isEmpty()) item = ActorInventory.id(placement);
        }
        ActorModel.ObservedAction step = new ActorModel.ObservedAction(
                BehaviorTracker.point(player.serverLevel(), pos), action, item,
                target, before, after, "", face == null ? "UP" : face.name(), hand.name(),
                player.isShiftKeyDown(), player.getYRot(), player.getXRot());
        ActorEquipment.remember(data.model.actor, player.getItemInHand(hand), player.registryAccess());
        ActorInteractionCycles.observe(player, data, step);
        ActorWalking.observe(player, data, step);
        ActorEffects.watch(player, data, step);
        // Only a few observations per tick get a full feature scan.
        if (featureTick != data.model.clock) {
            featureTick = data.model.clock;
            featureBudget = 4;
        }
        // The scan swaps the before state in at the clicked position, so the baseline describes
        // the world as it was before the action, or uses the current state when the before value
        // has no state. An empty feature map later tells tick to skip the rescan. Source "player",
        // modification "observed" and run 0 mark it as an observation, not an actor attempt.
        pending.add(new Pending(player.serverLevel(), player.getUUID(), step, inventory(player),
                environment(player, pos), featureBudget-- > 0
                ? features(player.serverLevel(), pos, BlockValues.state(before)
                .orElse(player.serverLevel().getBlockState(pos))) : Map.of(),
                data.model.clock + 10, "", "player", "observed", 0L, data.model.clock,
                ActorTraining.context(player, pos)));
    }

    /**
     * Queues the actor's own attempted step for measurement two ticks later, tagged "raj" with the
     * current activity run and modification. tick credits the result to the running activity only
     * while those still match. The caller supplies the inventory, environment and features taken
     * before the attempt.
     */
    public void attempted(ServerLevel level, TrackingData data, ServerPlayer player,
                          ActorModel.ObservedAction step, String lesson,
                          Map<String, Integer> before, String environment,
                          Map<String, Double> features) {
        pending.add(new Pending(level, player.getUUID(), step, before, environment, features,
                data.model.clock + 2, lesson, "raj", data.model.actor.activityModification,
                data.model.actor.activityRun, data.model.clock,
                ActorTraining.context(player, ActorWorld.pos(step.point()))));
        // work returns early until this clock passes, so the next step is not performed before
        // this one is measured.
        waitingUntil = data.model.clock + 2;
    }

    /**
     * Records an item the player received, without a measurement delay. before and after are both
     * the block at the player's feet, so only the inventory effect and the outcome text carry
     * information. It goes straight to training, production and the player's observation sequence;
     * training treats it as a change only when the stack is not empty.
     */
    public void result(ServerPlayer player, TrackingData data, String action, ItemStack stack) {
        ActorInteractionCycles.result(player, data, action, stack);
        String item = ActorInventory.id(stack);
        ExtrapolationModel.BlockValue state = BlockValues.of(player.serverLevel()
                .getBlockState(player.blockPosition()));
        // The held main-hand item is the input and the received item is the target. The count is
        // stored both in the outcome text and as an "inventory:" effect, which finish later sums
        // across the sequence.
        ActorModel.ObservedAction step = new ActorModel.ObservedAction(
                BehaviorTracker.point(player.serverLevel(), player.blockPosition()), action,
                ActorInventory.id(player.getMainHandItem()), item, state, state,
                "received " + item + " x" + stack.getCount(), "UP", "MAIN_HAND",
                player.isShiftKeyDown(), player.getYRot(), player.getXRot(),
                Map.of("inventory:" + item, (double) stack.getCount()));
        ActorTraining.record(data, player, step, "player", data.model.clock, Map.of(),
                inventory(player), ActorTraining.context(player, player.blockPosition()),
                !stack.isEmpty());
        ActorProduction.observe(data.model.actor, data.model.worldId, player.getUUID().toString(),
                "player", data.model.clock, step);
        append(data, player.getUUID().toString(), step);
        data.setDirty();
    }

    /**
     * Same as the two-argument tick with no server, which is passed on as null to outcomes.tick.
     */
    public void tick(TrackingData data) {
        tick(null, data);
    }

    /**
     * Runs once per game tick. In order, it applies data migrations, advances the reasoning and
     * effect models, replays archived lessons, times out stuck activity steps, measures up to
     * eight due actions, closes sequences idle for 100 ticks, and prunes idle players.
     */
    public void tick(MinecraftServer server, TrackingData data) {
        ActorModel actor = data.model.actor;
        // While traceRevision is below 2, every tick finishes trials, repairs skill knowledge and
        // marks the data dirty.
        if (actor.traceRevision < 2) {
            ActorTrials.finish(data);
            ActorSkills.repairKnowledge(actor);
            data.setDirty();
        }
        ActorHeadspaceEconomy.index(data.model.actor, 16);
        reasoning.tick(data);
        ActorEffects.tick(data);
        String knowledge = actor.id + "|" + actor.knowledgeSlot + "|" + actor.knowledgeGeneration;
        // The archive is rebuilt only when the actor's identity, knowledge slot or generation
        // changes. It then holds each lesson that has steps and whose id does not begin with
        // "pattern_".
        if (!patternKnowledge.equals(knowledge)) {
            patternKnowledge = knowledge;
            patternArchive.clear();
            actor.lessons.values().stream().filter(candidate -> !candidate.id.startsWith("pattern_")
                    && !candidate.steps.isEmpty()).forEach(patternArchive::add);
        }
        // At most one archived lesson per 20 ticks is replayed under the source "archive".
        // Example: five archived lessons take 100 ticks to drain.
        if (data.model.clock % 20L == 0L && !patternArchive.isEmpty()) {
            ActorPatterns.observe(data, patternArchive.removeFirst(), "archive", Map.of());
        }
        outcomes.tick(server, data);
        // One-time reset of an actor still at evidence revision 0: it finishes trials, clears the
        // activity, goal, need and destination, then marks revision 1 so this never repeats.
        if (actor.evidenceRevision == 0) {
            ActorTrials.finish(data);
            actor.activity = "";
            actor.activityTask = "";
            actor.activitySteps.clear();
            actor.goal = "";
            actor.need = "";
            actor.destination = null;
            actor.evidenceRevision = 1;
        }
        if (!actor.activity.isEmpty()) {
            // The step timer restarts when no start is recorded or when the cursor has moved since
            // it was last timed. Only a cursor that stays put lets the timer run out.
            if (actor.activityStepStarted == 0L
                    || actor.activityTimedCursor != actor.activityCursor) {
                actor.activityStepStarted = data.model.clock;
                actor.activityTimedCursor = actor.activityCursor;
            }
            // 600 ticks is 30 seconds at 20 ticks per second. The lesson is deferred here, and end
            // defers it again and adds a dislike because the message begins with "Abandoned".
            if (data.model.clock - actor.activityStepStarted > 600L) {
                actor.deferredGoals.put("lesson:" + actor.activityTask, data.model.clock);
                end(data, "Abandoned a step that did not advance for 30 seconds");
            }
        }
        if (data.model.clock % 20L == 0L) actor.bound();
        // One-time migration that removes jobs sourced from "actor:room:" and marks learning
        // revision 1.
        if (actor.learningRevision == 0) {
            actor.jobs.removeIf(job -> job.source.startsWith("actor:room:"));
            actor.learningRevision = 1;
        }
        // Measure the outcome of up to eight settled actions per tick.
        for (int i = 0; i < 8; i++) {
            // Takes the first due entry in queue order, which need not be the head. Actor attempts
            // are due after 2 ticks and observations after 10. Example: an observation queued at
            // clock 100 (due 110) ahead of an attempt queued at 101 (due 103) lets the attempt be
            // measured at 103 while the observation waits.
            Pending sample = pending.stream().filter(candidate -> candidate.due() <= data.model.clock)
                    .findFirst().orElse(null);
            if (sample == null) break;
            pending.remove(sample);
            ServerPlayer player = sample.level().getServer().getPlayerList().getPlayer(sample.player());
            // The entry is already removed, so an action by a player who has left is dropped
            // unmeasured.
            if (player == null) continue;
            ActorModel.ObservedAction original = sample.action();
            // An actor attempt on a block a player edited during the trial is discarded, so the
            // player's edit is not credited to the actor.
            if (sample.source().equals("raj")
                    && actor.trialPlayerEdits.contains(TrackingModel.blockKey(original.point()))) continue;
            BlockPos pos = ActorWorld.pos(original.point());
            // The after value is read from the world when the chunk is loaded; otherwise it keeps
            // the value stored at capture.
            ExtrapolationModel.BlockValue after = Visibility.loaded(sample.level(), pos)
                    ? BlockValues.of(sample.level().getBlockState(pos)) : original.after();
            Map<String, Integer> counts = inventory(player);
            ArrayList<String> changes = new ArrayList<>();
            // The keys are the union of item ids, in the order of the old snapshot followed by new
            // ids. An item that disappeared or appeared still produces a difference. Example:
            // {dirt:5} becoming {dirt:4, cobblestone:1} yields changes [minecraft:dirt:-1,
            // minecraft:cobblestone:1].
            LinkedHashSet<String> keys = new LinkedHashSet<>(sample.inventory().keySet());
            keys.addAll(counts.keySet());
            for (String key : keys) {
                int difference = counts.getOrDefault(key, 0) - sample.inventory().getOrDefault(key, 0);
                if (difference != 0) changes.add(key + ":" + difference);
            }
            String environment = environment(player, player.blockPosition());
            // A rescan happens only when the sample got a scan at capture. This one uses no
            // replacement, so it reads the world after the action.
            Map<String, Double> effects = sample.features().isEmpty() ? new LinkedHashMap<>()
                    : features(sample.level(), pos, null);
            // Effect keys present in the baseline but missing now are added as 0, so the
            // subtraction below reports them as lost. Example: a baseline of 2 becomes -2.
            for (String key : sample.features().keySet()) {
                if (key.startsWith("effect:")) effects.putIfAbsent(key, 0D);
            }
            // When either scan reports truncation, effect and sample keys are dropped after the
            // subtraction, since those counts cannot be compared.
            boolean truncated = effects.containsKey("sample:truncated")
                    || sample.features().containsKey("sample:truncated");
            effects.replaceAll((name, value) -> value - sample.features().getOrDefault(name, 0D));
            if (truncated) effects.keySet().removeIf(name ->
                    name.startsWith("effect:") || name.startsWith("sample:"));
            // Inventory differences go into the effects under an "inventory:" prefix. They
            // overwrite any feature with the same name, and zero differences are removed by the
            // next filter.
            for (String key : keys) {
                effects.put("inventory:" + key, (double) (counts.getOrDefault(key, 0)
                        - sample.inventory().getOrDefault(key, 0)));
            }
            effects.entrySet().removeIf(entry -> entry.getValue() == 0D);
            // A break that changed the block adds cleared_space, and a move always adds access.
            // These are added after the zero filter, so they survive even when nothing else
            // changed.
            if (original.action().equals("break") && !original.before().equals(after)) {
                effects.put("cleared_space", 1D);
            }
            if (original.action().equals("move")) effects.put("access", 1D);
            String result = "block=" + after + "; items=" + changes + "; effects=" + effects
                    + "; environment=" + environment;
            // Counts as a change when the block differs, any item count differs, or the
            // environment text differs. Because the environment includes health, nearby entity
            // health and the open menu class, a health change alone is enough.
            boolean changed = !original.before().equals(after)
                    || !changes.isEmpty() || !sample.environment().equals(environment);
            // The measured step keeps the captured before value and action details, but carries
            // the new after value, the outcome text and the effect differences.
            ActorModel.ObservedAction measured = new ActorModel.ObservedAction(original.point(),
                    original.action(), original.item(), original.target(), original.before(), after,
                    result, original.face(), original.hand(), original.secondary(),
                    original.yaw(), original.pitch(), effects);
            // Production is also given the drop item ids of the before state, when that value has
            // a state.
            ActorProduction.observe(sample.level(), actor, data.model.worldId,
                    player.getUUID().toString(), sample.source(), data.model.clock, measured,
                    BlockValues.state(measured.before())
                            .map(state -> ActorAcquisition.drops(sample.level(), state).keySet())
                            .orElse(Set.of()));
            // For placements, the block underneath is recorded as what was planted on.
            if (measured.action().equals("place")) {
                ActorProduction.plantedOn(actor, measured.point(),
                        BlockValues.of(sample.level().getBlockState(pos.below())));
            }
            ActorTraining.record(data, player, measured, sample.source(), sample.started(),
                    sample.inventory(), counts, sample.context(), changed);
            actor.learnAction(sample.source(), original.action(), original.target(), original.item(), result);
            // Player samples extend that player's observation sequence. Actor samples extend the
            // shared "raj:experiment" sequence only when their lesson no longer exists.
            if (sample.source().equals("player")) {
                append(data, player.getUUID().toString(), measured);
            } else {
                ActorModel.Lesson lesson = actor.lessons.get(sample.lesson());
                if (lesson == null) {
                    append(data, "raj:experiment", measured);
                }
                if (lesson != null) {
                    lesson.attempts++;
                    if (changed) lesson.successes++;
                    // Lesson effects are a moving average that gives the stored value weight 0.8
                    // and the new value 0.2. Example: stored 1.0 and new 2.0 give 1.2. A name seen
                    // for the first time is stored as is.
                    effects.forEach((name, value) -> lesson.effects.merge(name, value,
                            (a, b) -> a * 0.8 + b * 0.2));
                    // Trials are counted per modification and outcome text, so identical results
                    // from different variations stay separate.
                    TrackingModel.increment(lesson.trials, sample.modification() + "|" + result, 1);
                    ActorModel.Practice practice = lesson.practices.get(sample.modification());
                    if (practice != null) {
                        practice.attempts++;
                        if (changed) practice.changes++;
                        // Practice effects are summed, not averaged; work divides them by the
                        // practice's attempts when ranking practices for a requested effect.
                        effects.forEach((name, value) -> practice.effects.merge(name, value, Double::sum));
                    }
                    while (lesson.trials.size() > 64) lesson.trials.remove(lesson.trials.keySet().iterator().next());
                    relate(data, lesson, effects);
                    TrackingModel.increment(lesson.outcomes, result, 1);
                    while (lesson.outcomes.size() > 32) lesson.outcomes.remove(lesson.outcomes.keySet().iterator().next());
                }
                // Effects and mutations count toward the running activity only when the sample's
                // run, lesson and modification all match it. A result arriving after end or start
                // has moved on does not leak into the new activity.
                if (sample.run() == actor.activityRun
                        && sample.lesson().equals(actor.activityTask)
                        && sample.modification().equals(actor.activityModification)) {
                    effects.forEach((name, value) -> actor.activityEffects.merge(name, value, Double::sum));
                    if (!original.before().equals(after) || !changes.isEmpty()) actor.activityMutations++;
                }
                // A changed outcome in the current run refreshes activityProgress, which holds off
                // work's 400-tick stall check.
                if (changed && sample.run() == actor.activityRun) {
                    actor.actions++;
                    actor.activityProgress = data.model.clock;
                }
                // Builds an ActorInventory from the actor, passes it with the player through
                // ActorPresentation.copyBack, then saves it back to the actor.
                ActorInventory inventory = new ActorInventory(actor, sample.level().registryAccess());
                ActorPresentation.copyBack(player, inventory);
                inventory.save(actor, sample.level().registryAccess());
            }
            data.setDirty();
        }
        // Iterates over a copy of the entries. A sequence that got no new step for 100 ticks is
        // closed even if no further step arrives to trigger append's own check.
        for (Map.Entry<String, ActorModel.ObservationSequence> entry
                : new ArrayList<>(actor.observationSequences.entrySet())) {
            if (!entry.getValue().steps.isEmpty()
                    && data.model.clock - entry.getValue().tick >= 100L) {
                finish(data, entry.getKey(), entry.getValue());
            }
        }
        // Positions are pruned first, while the observer timestamps they depend on still exist. A
        // position stays only for players observed within the last 1200 ticks.
        positions.keySet().removeIf(id -> !activeObservers.containsKey(id)
                || data.model.clock - activeObservers.get(id) > 1_200L);
        activeObservers.entrySet().removeIf(entry ->
                data.model.clock - entry.getValue() > 1_200L);
    }

    /**
     * Records a move step when a player steps to a new nearby block shortly after an observed
     * action. The position map is updated before any check, so the next call always compares
     * against the latest position.
     */
    public void movement(ServerPlayer player, TrackingData data) {
        outcomes.probe(player, data);
        ActorWalking.observeMovement(player, data);
        TrackingModel.Point point = BehaviorTracker.point(player.serverLevel(), player.blockPosition());
        TrackingModel.Point previous = positions.put(player.getUUID(), point);
        // Skips the first sighting, standing still, and jumps outside a 3-block area. It also
        // skips players with no action in the last 60 ticks; the -100 default makes any player
        // never observed fail this check. Example: at clock 50, 50 - (-100) = 150 > 60.
        if (previous == null || previous.equals(point)
                || !ActorModel.sameArea(previous, point, 3D)
                || data.model.clock - activeObservers.getOrDefault(player.getUUID(), -100L) > 60L
                || pending.size() >= 128) return;
        ExtrapolationModel.BlockValue value = BlockValues.of(player.serverLevel()
                .getBlockState(player.blockPosition()));
        // before and after are both the block at the player's feet. The empty feature map queued
        // below means tick does no rescan for moves.
        ActorModel.ObservedAction step = new ActorModel.ObservedAction(point, "move",
                "minecraft:air", "minecraft:air", value, value, "reached a new position", "UP",
                "MAIN_HAND", false, player.getYRot(), player.getXRot(), Map.of("access", 1D));
        pending.add(new Pending(player.serverLevel(), player.getUUID(), step, inventory(player),
                environment(player, player.blockPosition()), Map.of(), data.model.clock + 10,
                "", "player", "observed", 0L, data.model.clock,
                ActorTraining.context(player, player.blockPosition())));
    }

    /**
     * Adds a measured step to the owner's running sequence, closing the sequence first if the new
     * step does not belong to it. The sequence is created on first use and reused after each
     * finish.
     */
    private void append(TrackingData data, String player, ActorModel.ObservedAction step) {
        ActorModel actor = data.model.actor;
        ActorStrategies.observe(data, player, step);
        ActorModel.ObservationSequence sequence = actor.observationSequences.computeIfAbsent(
                player, ignored -> new ActorModel.ObservationSequence());
        // A placement removes earlier right_click steps with the same item within 2 blocks,
        // leaving the placement to stand for them.
        if (step.action().equals("place")) {
            sequence.steps.removeIf(previous -> previous.action().equals("right_click")
                    && previous.item().equals(step.item())
                    && ActorModel.sameArea(previous.point(), step.point(), 2D));
        }
        // The current sequence is closed before adding when the new step is more than 24 blocks
        // from its first step, more than 100 ticks have passed since the last step, or it already
        // holds 64 steps. The new step then starts the next sequence.
        if (!sequence.steps.isEmpty() && (!ActorModel.sameArea(
                sequence.steps.getFirst().point(), step.point(), 24D)
                || data.model.clock - sequence.tick > 100L
                || sequence.steps.size() >= 64)) {
            finish(data, player, sequence);
        }
        sequence.steps.add(step);
        sequence.tick = data.model.clock;
    }

    /**
     * Turns a closed observation sequence into a lesson and feeds it to reasoning, skills,
     * patterns, strategies and outcomes. The steps are cleared at the end, so tick and append see
     * an empty sequence ready for reuse.
     */
    private void finish(TrackingData data, String player, ActorModel.ObservationSequence sequence) {
        if (sequence.steps.isEmpty()) return;
        sequence.steps = new ArrayList<>(ActorReasoning.simplify(sequence.steps));
        // Simplification can remove every step, in which case nothing is learned.
        if (sequence.steps.isEmpty()) return;
        ActorModel actor = data.model.actor;
        TrackingModel.Point origin = sequence.steps.getFirst().point();
        // The signature uses offsets from the first step, so the same actions repeated elsewhere
        // give the same lesson id. Example: steps at (10,64,10) and (11,64,10) give the offsets
        // 0,0,0 and 1,0,0.
        String signature = sequence.steps.stream().map(step -> step.action() + "|"
                + step.item() + "|" + step.target() + "|"
                + (step.point().x() - origin.x()) + "," + (step.point().y() - origin.y())
                + "," + (step.point().z() - origin.z())).collect(Collectors.joining(";"));
        String id = "sequence_" + Integer.toUnsignedString(signature.hashCode(), 36);
        // An existing lesson with this id keeps its counters, but its steps are replaced by the
        // latest sequence.
        ActorModel.Lesson lesson = actor.lessons.computeIfAbsent(id, ignored -> new ActorModel.Lesson());
        lesson.id = id;
        lesson.category = "learned:" + id;
        lesson.steps = new ArrayList<>(sequence.steps);
        lesson.observations++;
        // Each span is max minus min plus one, in blocks. Example: x values 10 to 12 give an
        // x_span of 3.
        lesson.parameters.put("x_span", (double) (sequence.steps.stream().mapToInt(step -> step.point().x()).max().orElse(0)
                - sequence.steps.stream().mapToInt(step -> step.point().x()).min().orElse(0) + 1));
        lesson.parameters.put("y_span", (double) (sequence.steps.stream().mapToInt(step -> step.point().y()).max().orElse(0)
                - sequence.steps.stream().mapToInt(step -> step.point().y()).min().orElse(0) + 1));
        lesson.parameters.put("z_span", (double) (sequence.steps.stream().mapToInt(step -> step.point().z()).max().orElse(0)
                - sequence.steps.stream().mapToInt(step -> step.point().z()).min().orElse(0) + 1));
        Map<String, Double> effects = new LinkedHashMap<>();
        // Effects are summed across the sequence, then averaged pairwise with the lesson's stored
        // value, so the newest sequence counts for half. Example: stored 4 and new 2 give 3.
        sequence.steps.forEach(step -> step.effects().forEach((key, value) -> effects.merge(key, value, Double::sum)));
        effects.forEach((key, value) -> lesson.effects.merge(key, value, (a, b) -> (a + b) / 2D));
        relate(data, lesson, effects);
        // The family key uses only distinct action and target pairs, sorted. Sequences using the
        // same actions on the same blocks share one abstraction whatever their item, order or
        // layout.
        String family = sequence.steps.stream().map(step -> step.action() + "|" + step.target())
                .distinct().sorted().collect(Collectors.joining(";"));
        ActorModel.Abstraction abstraction = actor.abstractions.computeIfAbsent(
                "family:" + Integer.toUnsignedString(family.hashCode(), 36),
                ignored -> new ActorModel.Abstraction());
        abstraction.effect = "similar inputs with variable geometry";
        abstraction.methods.add(id);
        abstraction.evidence++;
        // A family becomes a goal type once its abstraction's method list holds at least two
        // entries, weighted by the evidence count.
        if (abstraction.methods.size() >= 2) {
            actor.goalTypes.put("family:" + Integer.toUnsignedString(family.hashCode(), 36),
                    abstraction.evidence);
        }
        // A lesson becomes a goal type of its own once it has been observed twice.
        if (lesson.observations >= 2) {
            actor.goalTypes.put(lesson.category, lesson.observations);
        }
        reasoning.observe(data, lesson);
        ActorSkills.demonstrate(data, lesson, player, sequence.steps);
        ActorPatterns.observe(data, lesson, player, Map.of());
        // Sequences whose owner starts with "raj:" are recorded as experience; all others count as
        // observation.
        ActorStrategies.form(actor, lesson, player.startsWith("raj:") ? "experience" : "observation",
                data.model.clock);
        // Iterates over a copy of the lessons; each arrangement that lists this lesson as a parent
        // inherits from it.
        for (ActorModel.Lesson arrangement : new ArrayList<>(actor.lessons.values())) {
            if (arrangement.arrangement && arrangement.parents.contains(lesson.id)) {
                ActorSkills.inherit(lesson, arrangement);
            }
        }
        try {
            // UUID.fromString throws IllegalArgumentException for owners such as "raj:experiment";
            // that case is caught below. Only an online player who is not the raj player gets
            // outcome and context tracking.
            ServerPlayer observer = ServerLifecycleHooks.getCurrentServer().getPlayerList()
                    .getPlayer(UUID.fromString(player));
            if (observer != null && !ActorIdentity.isRaj(observer.getGameProfile())) {
                outcomes.observe(observer, data, lesson);
                Map<String, Double> context = ActorWorldFeatures.context(
                        observer.serverLevel(), ActorWorld.pos(origin));
                ActorPatterns.Family pattern = actor.patternFamilies.values().stream()
                        .filter(value -> value.methods.contains(lesson.id)).findFirst().orElse(null);
                if (pattern != null) {
                    // Counts the positive context features around the sequence origin for the
                    // pattern family holding this lesson. Once 64 keys exist, only keys already
                    // present keep counting.
                    context.forEach((key, value) -> {
                        if (value > 0 && key.startsWith("context:")
                                && (pattern.contexts.size() < 64
                                || pattern.contexts.containsKey(key))) {
                            pattern.contexts.merge(key, 1L, Long::sum);
                        }
                    });
                }
            }
        } catch (IllegalArgumentException ignored) {
            // Sequence owners that are not player UUIDs have no observer to attribute context to.
        }
        // Only the outcome of the sequence's last step is counted. The outcome map is trimmed to
        // 32 keys by removing the first key in iteration order.
        String outcome = sequence.steps.getLast().outcome();
        TrackingModel.increment(lesson.outcomes, outcome, 1);
        while (lesson.outcomes.size() > 32) lesson.outcomes.remove(lesson.outcomes.keySet().iterator().next());
        sequence.steps.clear();
        actor.bound();
        data.setDirty();
    }

    /**
     * Totals item counts by item id across every inventory slot, plus the stack carried on the
     * cursor. Example: two stacks of 64 cobblestone and 10 carried give 138.
     */
    public static Map<String, Integer> inventory(ServerPlayer player) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) result.merge(ActorInventory.id(stack), stack.getCount(), Integer::sum);
        }
        ItemStack carried = player.containerMenu.getCarried();
        if (!carried.isEmpty()) result.merge(ActorInventory.id(carried), carried.getCount(), Integer::sum);
        return result;
    }

    /**
     * Summarises the 7×7×7 cube (343 positions) around center as counts. When replacement is
     * given, it stands in for the center block wherever that position is read as a block, floor or
     * head, so the scan can describe the world with a different block there. Positions with an
     * unloaded neighbour above or below are skipped.
     */
    public static Map<String, Double> features(ServerLevel level, BlockPos center, BlockState replacement) {
        Map<String, Double> result = new LinkedHashMap<>();
        double space = 0D, solid = 0D;
        double storage = 0D, sheltered = 0D;
        double stations = 0D, stored = 0D, growing = 0D;
        // The budget is shared by every container in the cube, so stored_items reads at most 64
        // slots in total. storage_slots counts up to 256 slots per container.
        int storageBudget = 64;
        ActorRecipes recipes = ActorEngine.get(level.getServer()).recipes();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-3, -3, -3), center.offset(3, 3, 3))) {
            if (!Visibility.loaded(level, pos) || !Visibility.loaded(level, pos.above())
                    || !Visibility.loaded(level, pos.below())) continue;
            BlockState state = replacement != null && pos.equals(center) ? replacement : level.getBlockState(pos);
            BlockState floor = replacement != null && pos.below().equals(center)
                    ? replacement : level.getBlockState(pos.below());
            BlockState head = replacement != null && pos.above().equals(center)
                    ? replacement : level.getBlockState(pos.above());
            if (!state.getCollisionShape(level, pos).isEmpty()) solid++;
            // Standing space is an empty block with empty headroom above it and a sturdy top face
            // below it. It counts as sheltered when the sky is not visible from the head position.
            if (state.getCollisionShape(level, pos).isEmpty()
                    && head.getCollisionShape(level, pos.above()).isEmpty()
                    && floor.isFaceSturdy(level, pos.below(), Direction.UP)) {
                space++;
                if (!level.canSeeSky(pos.above())) sheltered++;
            }
            // distSqr uses integer offsets, so the inner check includes offsets (2,0,0) and
            // (1,1,1) but not (2,1,0), whose squared distance is 5.
            if (pos.distSqr(center) <= 4D) ActorWorldFeatures.block(result, level, pos, state);
            if (recipes.isStation(BlockEvidence.id(state))) stations++;
            if (state.getBlock() instanceof CropBlock || state.getBlock() instanceof SaplingBlock) growing++;
            IItemHandler handler = ActorEngine.handler(level, pos);
            if (handler != null) {
                storage += Math.min(256, handler.getSlots());
                for (int slot = 0; slot < handler.getSlots() && storageBudget > 0; slot++, storageBudget--) {
                    stored += handler.getStackInSlot(slot).getCount();
                }
            }
        }
        // Context features are merged in before the named counts are written, so a context key
        // with the same name as a count is overwritten by that count.
        ActorWorldFeatures.context(level, center).forEach((key, value) ->
                ActorWorldFeatures.add(result, key, value));
        result.put("supported_space", space);
        result.put("solid_blocks", solid);
        result.put("storage_slots", storage);
        result.put("sheltered_space", sheltered);
        result.put("workstations", stations);
        result.put("stored_items", stored);
        result.put("growing_plants", growing);
        return result;
    }

    /**
     * Registers the lesson under an "effect:" abstraction for each positive effect that
     * ActorSkills counts as purposeful. Once that abstraction lists two methods, the effect
     * becomes a goal type weighted by its evidence.
     */
    private static void relate(TrackingData data, ActorModel.Lesson lesson, Map<String, Double> effects) {
        effects.forEach((key, value) -> {
            if (value <= 0D || !ActorSkills.purposeful(key)) return;
            ActorModel.Abstraction abstraction = data.model.actor.abstractions.computeIfAbsent(
                    "effect:" + key, ignored -> new ActorModel.Abstraction());
            abstraction.effect = key;
            abstraction.methods.add(lesson.id);
            abstraction.evidence++;
            if (abstraction.methods.size() >= 2) data.model.actor.goalTypes.put("effect:" + key, abstraction.evidence);
        });
    }

    /**
     * Describes the situation as one string, so tick can detect a change with a single comparison.
     * It lists the dimension, whether the sky is hidden at the player's own block, the player's
     * health, the open menu class, and type and health of up to four other living entities within
     * 2 blocks of pos.
     */
    public static String environment(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        String entities = level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pos).inflate(2D), entity -> entity != player).stream().limit(4)
                .map(entity -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + ":" + entity.getHealth())
                .collect(Collectors.joining(","));
        return level.dimension().location() + ";covered=" + !level.canSeeSky(player.blockPosition())
                + ";health=" + player.getHealth() + ";menu=" + player.containerMenu.getClass().getName()
                + ";entities=" + entities;
    }

    /**
     * Starts a build when the actor is idle and has a base. It picks the ready, non-procedure
     * lesson with a place step that scores highest: 10000 for an arrangement, plus 10 per step,
     * plus successful trials. Example: an arrangement with 5 steps and 3 successes scores 10053,
     * ahead of a 40-step plain lesson at 400. The activity is "expand" once the base holds more
     * than 16 blocks.
     */
    public static boolean startBuild(TrackingData data) {
        ActorModel actor = data.model.actor;
        if (!actor.activity.isEmpty() || actor.base() == null) return false;
        ActorModel.Lesson lesson = actor.lessons.values().stream()
                .filter(value -> value.steps.stream().anyMatch(step -> step.action().equals("place")))
                .filter(ActorSkills::ready).filter(value -> !value.procedure)
                .max(Comparator.comparingLong(value -> (value.arrangement ? 10000 : 0)
                        + value.steps.size() * 10L + value.successfulTrials)).orElse(null);
        if (lesson == null) return false;
        start(data, actor.base().blocks.size() > 16 ? "expand" : "build", lesson.id);
        return true;
    }

    /**
     * After start, the target outcome is recomputed. A lesson with no target whose steps form a
     * configuration targets "configuration". The variant is forced back to 0, replacing the one
     * start chose.
     */
    public void imitate(TrackingData data, ActorModel.Lesson lesson) {
        start(data, "imitate", lesson.id);
        data.model.actor.activityTargetOutcome = ActorSkills.target(data.model.actor, lesson);
        if (data.model.actor.activityTargetOutcome.isEmpty() && ActorSkills.configuration(lesson.steps)) {
            data.model.actor.activityTargetOutcome = "configuration";
        }
        data.model.actor.activityVariant = 0;
    }

    /**
     * Resets all per-activity state and binds the activity to the lesson. Incrementing activityRun
     * means actor attempts still queued from earlier runs no longer match in tick. The variant
     * cycles through 0 to 8. Example: an activitySequence of 13 gives variant 4 and leaves the
     * sequence at 14. Only practice and experiment count as trials.
     */
    private static void start(TrackingData data, String type, String lesson) {
        ActorModel actor = data.model.actor;
        actor.activity = type;
        actor.activityTrial = type.equals("practice") || type.equals("experiment");
        actor.activityObjective = "";
        actor.activityHypothesis = "control:" + lesson;
        ActorModel.Lesson method = actor.lessons.get(lesson);
        actor.activityTargetOutcome = method == null ? "" : ActorSkills.target(actor, method);
        actor.activityRun++;
        actor.activityAnchor = null;
        actor.activityEffects.clear();
        actor.activityExpected.clear();
        actor.activityInventory.clear();
        actor.activityBuilt.clear();
        actor.activityMutations = 0;
        actor.activityEffort = 0L;
        actor.activityHealth = actor.health;
        actor.activityTask = lesson;
        actor.activityCursor = 0;
        actor.activityCraftCount = 0;
        actor.activityVariant = (int) (actor.activitySequence++ % 9);
        actor.activitySteps.clear();
        actor.activityModification = "original sequence";
        actor.activityOffsetX = 0;
        actor.activityOffsetY = 0;
        actor.activityOffsetZ = 0;
        actor.activityNeed = "";
        actor.need = "";
        actor.needReason = "";
        actor.craftRequest = "";
        actor.craftLeaf = "";
        actor.supplyAlternatives.clear();
        actor.destination = null;
        actor.activityStepStarted = data.model.clock;
        actor.activityTimedCursor = 0;
        actor.activityProgress = data.model.clock;
        actor.activityActions = actor.actions;
        // Maintenance types also start the maintenance clock that work's upkeep branch checks for
        // expiry.
        if (type.equals("upkeep") || type.equals("manage base")) {
            ActorSchedule.startMaintenance(actor, data.model.clock);
        }
    }
    /**
     * Closes the current activity. It reports to reasoning whether the result text begins with
     * "Completed", passes the confirmation to strategies, and finishes trials. A result starting
     * with "Abandoned" adds a dislike for the activity type and defers the lesson, which work then
     * skips for 2400 ticks. nextActivity one tick ahead makes work wait a tick before choosing
     * again.
     */
    private void end(TrackingData data, String result) {
        ActorModel actor = data.model.actor;
        boolean confirmed = ActorReasoning.finish(data, result.startsWith("Completed"));
        ActorStrategies.finished(data, actor.activityTask, confirmed);
        ActorTrials.finish(data);
        // Upkeep saves its cursor so the next upkeep can resume the block scan where this one
        // stopped.
        if (actor.activity.equals("upkeep")) actor.upkeepScanCursor = actor.activityCursor;
        if (result.startsWith("Abandoned")) {
            actor.dislikes.merge("plan:" + actor.activity, 1L, Long::sum);
            if (!actor.activityTask.isEmpty()) {
                actor.deferredGoals.put("lesson:" + actor.activityTask, data.model.clock);
            }
        }
        actor.status = result;
        actor.activity = "";
        actor.experimentEntity = "";
        actor.activityTask = "";
        actor.activitySteps.clear();
        actor.activityFollowup = "";
        actor.activityNeed = "";
        actor.need = "";
        actor.needReason = "";
        actor.craftRequest = "";
        actor.craftLeaf = "";
        actor.supplyAlternatives.clear();
        // Recipe state is kept while an item is still processing.
        if (actor.processingItem.isEmpty()) {
            actor.recipe = "";
            actor.readyAt = 0L;
        }
        actor.activityStepStarted = 0L;
        actor.activityTimedCursor = -1;
        actor.activityAnchor = null;
        actor.destination = null;
        actor.nextActivity = data.model.clock + 1;
        actor.maintenanceStarted = -1L;
        waitingUntil = 0L;
    }

    /**
     * Only reasons beginning with "Abandoned" count as a dislike and deferral in end.
     */
    public void abandon(TrackingData data, String reason) {
        end(data, reason);
    }

    /**
     * Counts the failed attempt and records the exception's simple class name under the current
     * modification. The "Abandoned" prefix makes end dislike the plan and defer the lesson.
     */
    public void failed(TrackingData data, RuntimeException exception) {
        ActorModel.Lesson lesson = data.model.actor.lessons.get(data.model.actor.activityTask);
        if (lesson != null) {
            lesson.attempts++;
            TrackingModel.increment(lesson.trials, data.model.actor.activityModification
                    + "|error:" + exception.getClass().getSimpleName(), 1);
        }
        end(data, "Abandoned unsupported interaction: " + exception.getClass().getSimpleName());
    }

    /**
     * Advances the actor's activity by one call. With no activity it chooses a type and lesson and
     * starts it. It then checks for stalls and, for lesson activities, plans steps once and
     * performs the step under the cursor. Experiments without steps probe the environment, and
     * manage base and upkeep repair the base. It returns false when nothing was started or the
     * activity ended; most branches that are still busy, waiting or travelling return true.
     */
    public boolean work(ServerLevel level, TrackingData data, ActorInventory inventory,
                        WorldChanges changes) {
        ActorModel actor = data.model.actor;
        if (actor.base() == null) return false;
        if (actor.activity.isEmpty()) {
            if (data.model.clock < actor.nextActivity) return false;
            ActorModel.Lesson shelter = ActorShelter.choose(actor, data.model.clock);
            List<String> types = ActorSchedule.activities(actor, data.model.clock);
            // The activity type rotates through the scheduled list by activitySequence; floorMod
            // keeps the index within the list.
            int index = Math.floorMod(actor.activitySequence, types.size());
            String type = types.get(index);
            boolean construction = type.equals("build") || type.equals("expand");
            // Candidates need steps, must not be shelter lessons, must be practicable, and must
            // not have been deferred in the last 2400 ticks; the -24000 default lets
            // never-deferred lessons pass. Build and expand also require a non-procedure lesson
            // with a place step.
            List<ActorModel.Lesson> lessons = actor.lessons.values().stream()
                    .filter(candidate -> !candidate.steps.isEmpty()
                            && !candidate.category.equals("shelter")
                            && ActorSkills.canPractice(actor, candidate)
                            && data.model.clock - actor.deferredGoals.getOrDefault(
                                "lesson:" + candidate.id, -24_000L) >= 2_400L
                            && (!construction || !candidate.procedure
                            && candidate.steps.stream().anyMatch(step -> step.action().equals("place"))))
                    .toList();
            // For construction, only lessons executable with the current inventory remain, and
            // arrangements are preferred whenever any are left.
            if (type.equals("build") || type.equals("expand")) {
                lessons = lessons.stream().filter(candidate -> ActorSkills.executable(actor, candidate, inventory)).toList();
                List<ActorModel.Lesson> arrangements = lessons.stream()
                        .filter(candidate -> candidate.arrangement).toList();
                if (!arrangements.isEmpty()) lessons = arrangements;
            }
            ActorModel.Lesson lesson = lessons.isEmpty() ? null : lessons.get(Math.floorMod(
                    actor.activitySequence, lessons.size()));
            // Mostly pick the best-scoring lesson; every fourth turn keeps the rotating choice.
            if (!lessons.isEmpty() && actor.activitySequence % 4 != 0) {
                lesson = lessons.stream().max(Comparator.comparingDouble(candidate ->
                        ActorSkills.confidence(candidate) + ActorRewards.preference(actor, candidate)
                                + ActorEffects.utility(actor, candidate)
                                + (candidate.arrangement ? 0.2 : candidate.function ? 0.1 : 0)
                                + 0.1 / (1 + candidate.completedTrials)
                                - Math.min(0.4, candidate.completedTrials * 0.015)
                                - 0.25 * Math.max(0, candidate.completedTrials
                                - candidate.successfulTrials) / Math.max(1, candidate.completedTrials))).orElse(lesson);
            }
            // With headspace enabled, every third turn may swap in a research lesson run as
            // practice.
            ActorModel.Lesson research = actor.preferences.headspace && actor.activitySequence % 3 == 0
                    ? ActorHeadspaceEconomy.research(actor) : null;
            if (research != null) {
                lesson = research;
                type = "practice";
            }
            // Typed schedule entries override the chosen lesson. The substring offsets are the
            // lengths of "learned:", "stockpile:" and "concept:", and a concept picks its lesson
            // through ActorOutcomes.
            if (type.startsWith("learned:")) lesson = actor.lessons.get(type.substring(8));
            if (type.startsWith("stockpile:")) lesson = actor.lessons.get(type.substring(10));
            if (type.startsWith("concept:")) {
                ActorModel.SpatialConcept concept = actor.spatialConcepts.get(type.substring(8));
                lesson = concept == null ? null : ActorOutcomes.choose(actor, concept);
            }
            // For an effect or family abstraction, the method with the fewest attempts is chosen
            // so that tries spread across methods. The earlier choice is kept when none of them
            // exists.
            if (type.startsWith("effect:") || type.startsWith("family:")) {
                ActorModel.Abstraction abstraction = actor.abstractions.get(type);
                if (abstraction != null) lesson = abstraction.methods.stream()
                        .map(actor.lessons::get).filter(Objects::nonNull)
                        .min(Comparator.comparingLong(candidate -> candidate.attempts)).orElse(lesson);
            }
            // A chosen shelter lesson overrides everything else and runs as practice when not yet
            // usable. The retry delay is 400 ticks at copy priority 2, 2400 at priority 0, and
            // 1200 otherwise.
            if (shelter != null) {
                lesson = shelter;
                type = ActorShelter.usable(actor, shelter) ? "shelter" : "practice";
                actor.nextShelterAttempt = data.model.clock + (actor.preferences.copyPriority == 2
                        ? 400L : actor.preferences.copyPriority == 0 ? 2_400L : 1_200L);
            }
            // Non-exempt types need a lesson executable with the current inventory. Otherwise the
            // rotation advances, so the next call tries another type.
            if (!type.equals("shelter") && !type.equals("practice") && !type.equals("experiment")
                    && !type.equals("manage base") && !type.equals("upkeep")
                    && !ActorSkills.executable(actor, lesson, inventory)) {
                actor.activitySequence++;
                return false;
            }
            // A lesson deferred within the last 2400 ticks is skipped the same way.
            if (lesson != null && data.model.clock - actor.deferredGoals.getOrDefault(
                    "lesson:" + lesson.id, -24_000L) < 2_400L) {
                actor.activitySequence++;
                return false;
            }
            if (type.equals("manage base") || type.equals("upkeep")) lesson = null;
            start(data, type, lesson == null ? "" : lesson.id);
            if (lesson != null && lesson.category.equals("shelter")) {
                actor.activityTargetOutcome = "enclosed_space";
                actor.activityVariant = 0;
            }
            // For an effect activity, the first other existing method of the same abstraction is
            // queued as a follow-up. It is built next to this one when this plan completes.
            if (type.startsWith("effect:") && lesson != null && actor.abstractions.containsKey(type)) {
                String chosen = lesson.id;
                actor.activityFollowup = actor.abstractions.get(type).methods.stream()
                        .filter(otherId -> !otherId.equals(chosen) && actor.lessons.containsKey(otherId))
                        .findFirst().orElse("");
            }
        }
        // While a wait or operate step is within its wait_ticks (default 200, clamped to 1–400),
        // progress is refreshed so the stall check below does not fire. Example: a wait_ticks of
        // 1000 keeps progress fresh for 400 ticks only.
        if (actor.activityCursor < actor.activitySteps.size()) {
            ActorModel.ObservedAction timed = actor.activitySteps.get(actor.activityCursor);
            if ((timed.action().equals("wait") || timed.action().equals("operate"))
                    && data.model.clock - actor.activityStepStarted
                    <= Math.clamp((int) timed.effects().getOrDefault("wait_ticks", 200D).doubleValue(), 1, 400)) {
                actor.activityProgress = data.model.clock;
            }
        }
        // The stall check applies only when nothing is processing; 400 ticks without progress
        // abandons the plan.
        if (actor.readyAt <= data.model.clock && data.model.clock - actor.activityProgress > 400L) {
            end(data, "Abandoned stalled " + actor.activity + " plan");
            return false;
        }
        // Waits for the measurement of the last attempt queued by attempted.
        if (data.model.clock < waitingUntil) return true;
        actor.activityNeed = "";
        if (!actor.activity.equals("manage base") && !actor.activity.equals("upkeep")) {
            actor.activityEffort++;
            ActorModel.Lesson lesson = actor.lessons.get(actor.activityTask);
            // An experiment without usable steps asks ActorGeometry for a generated lesson.
            if ((lesson == null || lesson.steps.isEmpty()) && actor.activity.equals("experiment")) {
                lesson = ActorGeometry.experiment(level, data, inventory);
            }
            if (lesson != null && !lesson.steps.isEmpty()) {
                // Steps are planned once per run, when the step list is empty. The seed is the
                // method stored for the target outcome, or else the lesson's own steps.
                if (actor.activitySteps.isEmpty()) {
                    List<ActorModel.ObservedAction> seed = lesson.methods.getOrDefault(actor.activityTargetOutcome, lesson.steps);
                    // Shelters, procedures and every non-trial type reuse a proven practice when
                    // one exists. Practice and experiment instead generate a variation of the
                    // seed.
                    if (lesson.category.equals("shelter") || lesson.procedure
                            || !actor.activity.equals("practice") && !actor.activity.equals("experiment")) {
                        String effect = actor.activity.startsWith("effect:")
                                ? actor.activity.substring(7) : "";
                        // Reuse a proven variation, ranked by success or by the requested effect.
                        Map.Entry<String, ActorModel.Practice> reusable = lesson.practices.entrySet().stream()
                                .filter(entry -> entry.getValue().evidenceVersion >= 1
                                        && entry.getValue().successfulTrials >= 2
                                        && entry.getValue().successfulTrials > entry.getValue().failedTrials
                                        && !entry.getValue().steps.isEmpty())
                                .max(Comparator.comparingDouble(entry -> effect.isEmpty()
                                ? localInputs(entry.getValue().steps, inventory) + 10D
                                * entry.getValue().successfulTrials / Math.max(1, entry.getValue().completedTrials)
                                + entry.getValue().reward / Math.max(1, entry.getValue().completedTrials)
                                - entry.getValue().steps.size() * 0.02
                                : entry.getValue().effects.getOrDefault(effect, 0D)
                                / Math.max(1, entry.getValue().attempts)
                                / (1 + entry.getValue().emulatedMaterialCost
                                / Math.max(1, entry.getValue().completedTrials) * 0.25)))
                                .orElse(null);
                        if (reusable != null) {
                            actor.activitySteps = new ArrayList<>(reusable.getValue().steps);
                            // The practice key becomes the modification, so tick credits measured
                            // samples to that practice.
                            actor.activityModification = reusable.getKey();
                        } else actor.activitySteps = new ArrayList<>(seed);
                    } else {
                        String lessonId = lesson.id;
                        // When the lesson belongs to a family with more than one method, the seed
                        // rotates among the existing family members by activitySequence, and can
                        // land on the lesson itself.
                        ActorModel.Abstraction family = actor.abstractions.entrySet().stream()
                                .filter(entry -> entry.getKey().startsWith("family:")
                                        && entry.getValue().methods.contains(lessonId))
                                .map(Map.Entry::getValue).findFirst().orElse(null);
                        if (family != null && family.methods.size() > 1) {
                            List<ActorModel.Lesson> siblings = family.methods.stream()
                                    .map(actor.lessons::get).filter(Objects::nonNull).toList();
                            seed = siblings.get(Math.floorMod(actor.activitySequence, siblings.size())).steps;
                        }
                        actor.activitySteps = ActorSkills.experiment(data, inventory, lesson, seed);
                    }
                    // The step list is passed through reasoning, and then through the spatial
                    // concept's plan when the objective names a concept.
                    actor.activitySteps = ActorReasoning.plan(data, inventory, lesson, actor.activitySteps);
                    if (ActorSkills.objective(actor).startsWith("concept:")) {
                        ActorModel.SpatialConcept concept = actor.spatialConcepts.get(
                                ActorSkills.objective(actor).substring(8));
                        if (concept != null) actor.activitySteps = ActorOutcomes.plan(actor, concept, actor.activitySteps);
                    }
                    if (actor.activitySteps.isEmpty()) {
                        end(data, "No executable steps remain after simplifying the observations");
                        return false;
                    }
                    // The planned steps are stored under the modification's practice. Practices
                    // are trimmed to 12 by removing the first key in iteration order.
                    ActorModel.Practice practice = lesson.practices.computeIfAbsent(
                            actor.activityModification, ignored -> new ActorModel.Practice());
                    practice.steps = new ArrayList<>(actor.activitySteps);
                    while (lesson.practices.size() > 12) lesson.practices.remove(lesson.practices.keySet().iterator().next());
                }
                // Headspace trials that have not started and have no trial blocks are handed to
                // ActorHeadspace. The activity is cleared directly, without end, so no reasoning
                // result, dislike or deferral is recorded, and a new choice waits 40 ticks.
                if (actor.preferences.headspace && actor.activityTrial && actor.activityCursor == 0
                        && actor.trialBlocks.isEmpty()) {
                    ActorHeadspace.submit(level, data, lesson, actor.activitySteps);
                    actor.activity = "";
                    actor.activityTask = "";
                    actor.activitySteps.clear();
                    actor.activityExpected.clear();
                    actor.activityAnchor = null;
                    actor.activityTrial = false;
                    actor.activityStepStarted = 0L;
                    actor.nextActivity = data.model.clock + 40L;
                    actor.destination = null;
                    actor.need = "";
                    actor.needReason = "";
                    return false;
                }
                List<ActorModel.ObservedAction> steps = actor.activitySteps;
                // With every step done, the plan stays active, returning true, until
                // outcomes.evaluate accepts it.
                if (actor.activityCursor >= steps.size()) {
                    if (!outcomes.evaluate(level, data)) return true;
                    lesson.variants++;
                    // A queued follow-up runs as a new activity run, shifted by the built span
                    // along an axis that rotates with the variant. Example: steps spanning x 5 to
                    // 7 move the next build 3 blocks along x. The new run keeps samples from this
                    // one out of its effects.
                    if (!actor.activityFollowup.isEmpty()) {
                        ActorReasoning.finish(data, true);
                        // Place the follow-up method next to this one along a rotating axis.
                        int axis = actor.activityVariant % 3;
                        if (axis == 0) {
                            actor.activityOffsetX += steps.stream().mapToInt(step -> step.point().x()).max().orElse(0)
                                    - steps.stream().mapToInt(step -> step.point().x()).min().orElse(0) + 1;
                        } else if (axis == 1) {
                            actor.activityOffsetY += steps.stream().mapToInt(step -> step.point().y()).max().orElse(0)
                                    - steps.stream().mapToInt(step -> step.point().y()).min().orElse(0) + 1;
                        } else {
                            actor.activityOffsetZ += steps.stream().mapToInt(step -> step.point().z()).max().orElse(0)
                                    - steps.stream().mapToInt(step -> step.point().z()).min().orElse(0) + 1;
                        }
                        actor.activityTask = actor.activityFollowup;
                        actor.activityRun++;
                        actor.activityAnchor = null;
                        actor.activityBuilt.clear();
                        actor.activityFollowup = "";
                        actor.activityCursor = 0;
                        actor.activitySteps.clear();
                        actor.activityStepStarted = data.model.clock;
                        actor.activityProgress = data.model.clock;
                        actor.status = "Combining another method for the same observed effect";
                        return true;
                    }
                    end(data, "Completed " + actor.activity + " for " + lesson.id);
                    return true;
                }
                ActorModel.ObservedAction step = steps.get(actor.activityCursor);
                ActorReasoning.anchor(level, data, lesson);
                // Build, expand, concept objectives and arrangements count as building, which
                // places them at the base center without the sideways offset.
                boolean building = actor.activity.equals("build") || actor.activity.equals("expand")
                        || ActorSkills.objective(actor).startsWith("concept:") || lesson.arrangement;
                TrackingModel.Point first = steps.getFirst().point();
                int minX = steps.stream().mapToInt(candidate -> candidate.point().x()).min().orElse(first.x());
                int maxX = steps.stream().mapToInt(candidate -> candidate.point().x()).max().orElse(first.x());
                int minZ = steps.stream().mapToInt(candidate -> candidate.point().z()).min().orElse(first.z());
                int maxZ = steps.stream().mapToInt(candidate -> candidate.point().z()).max().orElse(first.z());
                int minY = steps.stream().mapToInt(candidate -> candidate.point().y()).min().orElse(first.y());
                // A footprint wider than 24 blocks on x or z is rejected before any position is
                // computed.
                if (maxX - minX > 24 || maxZ - minZ > 24) {
                    end(data, "Sequence spans too much terrain for a local practice plan");
                    return false;
                }
                // Offsets are taken from the footprint centre, using integer division.
                int dx = step.point().x() - (minX + maxX) / 2;
                int dz = step.point().z() - (minZ + maxZ) / 2;
                // A shelter trial is moved 16 blocks away. Building other than expand stays at
                // offset 0. Everything else alternates between 8 and 16 blocks by the parity of
                // lesson.variants.
                int offset = lesson.category.equals("shelter") && actor.activityTrial ? 16
                        : building && !actor.activity.equals("expand") ? 0
                        : 8 + (int) (lesson.variants % 2) * 8;
                long lowest = steps.stream().filter(candidate -> candidate.action().equals("place")
                        && candidate.point().y() == minY).count();
                // A mostly filled bottom layer is treated as a floor and sunk one block.
                boolean supportPlane = lowest > (maxX - minX + 1) * (maxZ - minZ + 1) / 2;
                BlockPos target = ActorWorld.pos(actor.base().center).offset(
                        dx + offset + actor.activityOffsetX,
                        step.point().y() - minY - (supportPlane ? 1 : 0) + actor.activityOffsetY,
                        dz + actor.activityOffsetZ);
                // A procedure that has an anchor is laid out relative to it, measured from the
                // first step.
                if (lesson.procedure && actor.activityAnchor != null) {
                    target = ActorWorld.pos(actor.activityAnchor).offset(
                            step.point().x() - first.x(), step.point().y() - first.y(),
                            step.point().z() - first.z());
                }
                // A fresh building plan first tries to line up with existing equipment. If a base
                // workstation or storage block matches a block the steps use, the plan is moved so
                // that step lands on it. Example: a reference at (3,64,3), a current step at
                // (4,64,3) and a matching station at (100,70,50) give the target (101,70,50).
                // Otherwise pattern and mode site selection choose the spot.
                if (!lesson.category.equals("shelter") && !lesson.procedure
                        && actor.activityAnchor == null && building && offset == 0) {
                    ArrayList<TrackingModel.Point> equipment = new ArrayList<>(actor.base().workstations);
                    equipment.addAll(actor.base().storage);
                    boolean anchored = false;
                    for (ActorModel.ObservedAction reference : steps) {
                        String block = reference.action().equals("place")
                                ? reference.after().id() : reference.target();
                        for (TrackingModel.Point point : equipment) {
                            if (Visibility.loaded(level, ActorWorld.pos(point))
                                    && BlockEvidence.id(level.getBlockState(ActorWorld.pos(point))).equals(block)) {
                                target = ActorWorld.pos(point).offset(
                                        step.point().x() - reference.point().x(),
                                        step.point().y() - reference.point().y(),
                                        step.point().z() - reference.point().z());
                                anchored = true;
                                break;
                            }
                        }
                        if (anchored) break;
                    }
                    if (!anchored) {
                        target = ActorModes.site(level, data, lesson,
                                ActorPatterns.site(level, data, lesson, target));
                    }
                }
                // The first computed target fixes the anchor for the whole run. Every later step
                // is placed relative to it, so the layout stays rigid even if site selection would
                // now choose differently.
                if (!lesson.procedure) {
                    if (actor.activityAnchor == null) {
                        actor.activityAnchor = BehaviorTracker.point(level,
                                target.offset(first.x() - step.point().x(),
                                        first.y() - step.point().y(),
                                        first.z() - step.point().z()));
                        ActorDebug.event(data, "plan.origin",
                                "Fixed this plan's origin at " + actor.activityAnchor);
                    }
                    target = ActorWorld.pos(actor.activityAnchor).offset(
                            step.point().x() - first.x(),
                            step.point().y() - first.y(),
                            step.point().z() - first.z());
                }
                // Menu, item use, crafting, smelting and pickup steps happen where the actor
                // stands, whatever the plan's layout.
                if (step.action().startsWith("menu:") || step.action().equals("use_item")
                        || step.action().equals("craft") || step.action().equals("smelt")
                        || step.action().equals("pickup")) {
                    target = ActorWorld.pos(actor.position);
                }
                ActorDebug.event(data, "plan.step", "activity=" + actor.activity + ", sequence="
                        + lesson.id + ", step=" + actor.activityCursor
                        + ", action=" + step.action() + ", input=" + step.item()
                        + ", target=" + target);
                // An unloaded target becomes the destination, and the step waits until the actor
                // has travelled there.
                if (!Visibility.loaded(level, target)) {
                    actor.destination = BehaviorTracker.point(level, target);
                    return true;
                }
                step = ActorReasoning.bind(level, actor, lesson, step, target);
                // A shelter floor placement is skipped as done when the target already has a
                // sturdy top and is a block entity, a protected block, or a base workstation or
                // storage block.
                if (lesson.category.equals("shelter") && step.action().equals("place")
                        && step.point().y() == minY && level.getBlockState(target)
                        .isFaceSturdy(level, target, Direction.UP)
                        && (level.getBlockEntity(target) != null
                        || WorldGuard.protectedBlock(level, data, target)
                        || actor.base().workstations.contains(BehaviorTracker.point(level, target))
                        || actor.base().storage.contains(BehaviorTracker.point(level, target)))) {
                    actor.activityCursor++;
                    actor.activityProgress = data.model.clock;
                    return true;
                }
                // When the first placement's target is occupied by a different, non-replaceable
                // block, the lesson is deferred and the plan ends so another task can run.
                if (!actor.activity.equals("shelter") && step.action().equals("place")
                        && actor.activityCursor == 0
                        && !level.getBlockState(target).canBeReplaced()
                        && !BlockEvidence.id(level.getBlockState(target)).equals(step.after().id())) {
                    actor.deferredGoals.put("lesson:" + lesson.id, data.model.clock);
                    end(data, "Build site is occupied; choosing another task before retrying this plan");
                    return false;
                }
                // Practice and experiment pass their variant; other activities use variant 0. Only
                // success advances the cursor and clears the need; a failure returns true and
                // retries the same step on the next call. Up to 128 placed positions are
                // remembered.
                if (ActorActions.perform(level, data, inventory, step, target, lesson.id,
                        !actor.activity.equals("practice") && !actor.activity.equals("experiment")
                                ? 0 : actor.activityVariant, this, changes)) {
                    actor.activityCursor++;
                    actor.need = "";
                    actor.needReason = "";
                    actor.needCount = 1;
                    if (step.action().equals("place") && actor.activityBuilt.size() < 128) {
                        actor.activityBuilt.add(BehaviorTracker.point(level, target));
                    }
                    actor.activityProgress = data.model.clock;
                }
                return true;
            }
            // An experiment with no steps tries an environmental probe first, then a single
            // explored input. When nothing was tried, the actor wanders.
            if (actor.activity.equals("experiment")) {
                if (actor.experimentEntity.isEmpty() && !ActorEnvironment.begin(level, data)) {
                    boolean tried = ActorActions.explore(level, data, inventory, this, changes);
                    end(data, tried ? "Tried an input and recorded its outcome"
                            : "Exploring for inputs to try");
                    if (!tried) new ActorNavigation().wander(level, data);
                    return tried;
                }
                if (ActorEnvironment.work(level, data, inventory)) return true;
                end(data, "Finished checking an environmental experiment");
                return true;
            }
            // Any other activity without usable steps ends here.
            end(data, "Continuing resource goals while gathering observations");
            return false;
        }
        // end resets maintenanceStarted to -1, so a visit resumed after end restarts the
        // maintenance clock here.
        if (actor.maintenanceStarted < 0L) {
            ActorSchedule.startMaintenance(actor, data.model.clock);
        }
        if (ActorSchedule.maintenanceExpired(actor, data.model.clock)) {
            end(data, "Finished this maintenance visit; continuing other goals");
            return false;
        }
        // Each carried block that has a block entity or is a recipe station is placed at the base
        // when neither a station nor a storage block of that id exists there yet. The storage
        // preference flag is passed to placement, and a successful placement ends the visit.
        for (ItemStack stack : inventory.slots) {
            String id = ActorInventory.id(stack);
            Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElse(null);
            if (block != null && (block.defaultBlockState().hasBlockEntity()
                    || ActorEngine.get(level.getServer(), data).recipes().isStation(id))
                    && !ActorEngine.hasStation(level, data, id)
                    && actor.base().storage.stream().noneMatch(station -> Visibility.loaded(
                    level, ActorWorld.pos(station))
                    && BlockEvidence.id(level.getBlockState(ActorWorld.pos(station))).equals(id))
                    && ActorEngine.placeEquipment(level, data, inventory, id,
                    actor.storagePreferences.containsKey(id) && ActorStorage.preference(level, data, id))) {
                end(data, "Centralizing equipment at the base");
                return true;
            }
        }
        if (actor.activity.equals("upkeep")) {
            ArrayList<Map.Entry<String, String>> blocks = new ArrayList<>(actor.base().blocks.entrySet());
            actor.status = "Checking recorded base blocks for repairs";
            // Upkeep checks at most 8 recorded base blocks per call, resuming from the cursor that
            // end saved.
            for (int i = 0; i < 8 && actor.activityCursor < blocks.size(); i++) {
                if (ActorSchedule.maintenanceExpired(actor, data.model.clock)) {
                    end(data, "Finished this maintenance visit; more checks can wait");
                    return false;
                }
                actor.maintenanceChecks++;
                Map.Entry<String, String> entry = blocks.get(actor.activityCursor);
                // Keys have the form "dimension|x,y,z".
                String[] parts = entry.getKey().split("\\|");
                String[] coordinates = parts[1].split(",");
                BlockPos pos = new BlockPos(Integer.parseInt(coordinates[0]),
                        Integer.parseInt(coordinates[1]), Integer.parseInt(coordinates[2]));
                Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(entry.getValue())).orElse(null);
                // A record is skipped when its block is unknown or air, or belongs to another
                // dimension. It is also skipped when its position is unloaded, not air, protected,
                // or unable to support the block, or when a repair of it is still deferred.
                if (block == null || block.defaultBlockState().isAir()
                        || !parts[0].equals(level.dimension().location().toString())
                        || !Visibility.loaded(level, pos) || !level.getBlockState(pos).isAir()
                        || WorldGuard.protectedBlock(level, data, pos)
                        || !block.defaultBlockState().canSurvive(level, pos)
                        || data.model.clock < actor.deferredGoals.getOrDefault("repair:" + entry.getKey(), 0L)) {
                    actor.activityCursor++;
                    continue;
                }
                ExtrapolationModel.BlockValue value = BlockValues.of(block.defaultBlockState());
                ActorModel.ObservedAction step = new ActorModel.ObservedAction(
                        BehaviorTracker.point(level, pos), "place", entry.getValue(), entry.getValue(),
                        BlockValues.of(level.getBlockState(pos)), value, "", "UP", "MAIN_HAND", false, 0F, 0F);
                // Attempts are counted per cell and reset when a new cell comes up.
                if (!actor.upkeepCell.equals(entry.getKey())) {
                    actor.upkeepCell = entry.getKey();
                    actor.upkeepAttempts = 0;
                }
                ActorActions.perform(level, data, inventory, step, pos, "", 0, this, changes);
                if (level.getBlockState(pos).is(block)) {
                    actor.activityCursor++;
                    actor.upkeepAttempts = 0;
                } else if (++actor.upkeepAttempts >= 3) {
                    actor.deferredGoals.put("repair:" + entry.getKey(), data.model.clock + 2_400L);
                    actor.activityCursor++;
                    actor.upkeepAttempts = 0;
                    actor.activityNeed = "";
                    actor.status = "Repair did not work; checking other base work";
                }
                return true;
            }
            // Blocks still left keep the upkeep running into the next call; a finished scan falls
            // through to end.
            if (actor.activityCursor < blocks.size()) return true;
        }
        end(data, "Finished checking base equipment");
        return false;
    }
}
