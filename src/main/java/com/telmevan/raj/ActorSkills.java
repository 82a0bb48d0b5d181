/*
 * Turns observed action sequences into lessons, and splits them into reusable function lessons
 * keyed by a position-independent step signature. Each lesson keeps evidence per outcome: human
 * demonstrations, and the actor's own runs counted as samples and trials. A lower confidence bound
 * on that evidence decides readiness. allowed, goalConfidence and executable read readiness to
 * gate goals, and a bounded recursive planner checks whether items a method needs can be obtained
 * from other ready lessons. repairKnowledge migrates stored lessons according to traceRevision,
 * and experiment builds a varied step list for practice and records its hypothesis on the actor.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stateless helpers; every method reads or mutates the ActorModel it is given, so callers own any
 * synchronisation of that model.
 */
public final class ActorSkills {
    private ActorSkills() {}

    /**
     * Brings stored knowledge to revision 2 and does nothing once it is there. Revision 1 only
     * needs the resource-method repair. Revision 0 also re-simplifies every lesson's steps, drops
     * lessons left with nothing useful, rebuilds lessons whose steps changed, removes references
     * to dropped ids, and clears layouts and the current activity.
     */
    public static void repairKnowledge(ActorModel actor) {
        if (actor.traceRevision >= 2) {
            return;
        }
        if (actor.traceRevision == 1) {
            repairResourceMethods(actor);
            actor.traceRevision = 2;
            return;
        }
        // Ids are collected first and removed after the loop, so the lessons map is not changed
        // while its values are being iterated.
        LinkedHashSet<String> obsolete = new LinkedHashSet<>();
        for (ActorModel.Lesson lesson : actor.lessons.values()) {
            List<ActorModel.ObservedAction> cleaned = ActorReasoning.simplify(lesson.steps);
            Map<String, Double> measured = ActorReasoning.effects(cleaned);
            // A lesson is obsolete when simplification leaves no step, or when its steps yield
            // nothing outputs() counts and do not form a flat surface.
            if (cleaned.isEmpty() || (outputs(measured).isEmpty() && !surface(cleaned))) {
                obsolete.add(lesson.id);
                continue;
            }
            // Only lessons whose steps changed are rebuilt. Their evidence and practices were
            // gathered for the old steps, so they are discarded, and every output is mapped to the
            // cleaned steps.
            if (!cleaned.equals(lesson.steps)) {
                lesson.evidence.clear();
                lesson.practices.clear();
                lesson.steps = new ArrayList<>(cleaned);
                lesson.effects = measured;
                lesson.methods.clear();
                for (String output : outputs(measured)) {
                    lesson.methods.put(output, new ArrayList<>(cleaned));
                }
                // The surface marker is stored at 1.0 because outputs() lists "surface" only for a
                // positive value.
                if (surface(cleaned)) {
                    lesson.effects.put("surface", 1.0);
                }
            }
        }
        obsolete.forEach(actor.lessons::remove);
        // Surviving lessons and abstractions lose links to removed ids, so later lookups do not
        // resolve to missing lessons.
        for (ActorModel.Lesson lesson : actor.lessons.values()) {
            lesson.functions.removeIf(obsolete::contains);
            lesson.parents.removeIf(obsolete::contains);
        }
        actor.abstractions.values().forEach(value -> value.methods.removeIf(obsolete::contains));
        // The current activity, goal, need and destination are reset as well, so the actor starts
        // from no plan after the migration.
        actor.layouts.clear();
        actor.activity = "";
        actor.activityTask = "";
        actor.activitySteps.clear();
        actor.activityNeed = "";
        actor.goal = "";
        actor.need = "";
        actor.destination = null;
        // Revision 0 also gets the resource repair, so both upgrade paths end in the same state.
        repairResourceMethods(actor);
        actor.traceRevision = 2;
    }

    /**
     * Applies only to function lessons made entirely of break steps. It drops their
     * "cleared_space" outcome, coarsens demonstration episodes, and resets practice statistics. A
     * lesson whose methods break more than one distinct target is replaced by one function lesson
     * per purposeful method. Finally, learned goal types that are no longer allowed are removed.
     */
    public static void repairResourceMethods(ActorModel actor) {
        // Iterates over a copy because the loop removes the lesson and inserts replacement lessons
        // into the same map.
        for (ActorModel.Lesson lesson : new ArrayList<>(actor.lessons.values())) {
            if (!lesson.function || lesson.steps.isEmpty() || lesson.steps.stream().anyMatch(step -> !step.action().equals("break"))) {
                continue;
            }
            lesson.effects.remove("cleared_space");
            lesson.evidence.remove("cleared_space");
            lesson.methods.remove("cleared_space");
            for (ActorModel.Evidence evidence : lesson.evidence.values()) {
                LinkedHashSet<String> episodes = new LinkedHashSet<>();
                for (String episode : evidence.demonstrations) {
                    // A five-field episode whose last field is "x,y,z" becomes "cx,cz" on a
                    // 32-block grid using floor division, and y is dropped. For example,
                    // "-33,64,70" becomes "-2,2". Episodes already in that form have two
                    // coordinates and are left alone, as are those with non-numeric parts. The new
                    // LinkedHashSet merges episodes that now collapse to the same key.
                    String[] fields = episode.split("\\|");
                    if (fields.length == 5) {
                        String[] coordinates = fields[4].split(",");
                        if (coordinates.length == 3) {
                            try {
                                episode = fields[0] + "|" + fields[1] + "|" + fields[2] + "|" + fields[3] + "|"
                                    + Math.floorDiv(Integer.parseInt(coordinates[0]), 32) + ","
                                    + Math.floorDiv(Integer.parseInt(coordinates[2]), 32);
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                    episodes.add(episode);
                }
                evidence.demonstrations = episodes;
            }
            // Rewards, practices and trial counters are reset because the outcomes they were
            // measured against have just changed.
            actor.methodRewards.remove(lesson.id);
            lesson.practices.clear();
            lesson.completedTrials = 0L;
            lesson.successfulTrials = 0L;
            // Distinct break targets are gathered across all methods. With zero or one target, the
            // lesson is kept as a single function.
            Set<String> targets = lesson.methods.values().stream().flatMap(List::stream)
                .filter(step -> step.action().equals("break")).map(ActorModel.ObservedAction::target).collect(java.util.stream.Collectors.toSet());
            if (targets.size() <= 1) {
                continue;
            }
            // Otherwise the lesson is replaced. Each purposeful method that has evidence and steps
            // becomes a function lesson, and methods with the same signature merge into one lesson
            // through computeIfAbsent.
            actor.lessons.remove(lesson.id);
            ArrayList<String> replacements = new ArrayList<>();
            for (var entry : lesson.methods.entrySet()) {
                if (!purposeful(entry.getKey()) || !lesson.evidence.containsKey(entry.getKey()) || entry.getValue().isEmpty()) {
                    continue;
                }
                // Uses the same id scheme as demonstrate: "function_" plus the unsigned base-36
                // hash of the signature. A split method and a later observation of the same layout
                // therefore share one lesson, and so do two signatures whose hashes collide.
                String id = "function_" + Integer.toUnsignedString(functionSignature(entry.getValue()).hashCode(), 36);
                ActorModel.Lesson method = actor.lessons.computeIfAbsent(id, ignored -> {
                    ActorModel.Lesson value = new ActorModel.Lesson();
                    value.id = id;
                    value.category = "learned:" + id;
                    value.function = true;
                    value.steps = new ArrayList<>(entry.getValue());
                    value.effects = ActorReasoning.effects(value.steps);
                    value.dependencies = ActorReasoning.dependencies(value.steps);
                    value.inputs = inputs(value.steps);
                    return value;
                });
                // Parents, the method's steps and its demonstrations are merged into the target
                // lesson, which may already hold data from an earlier method or observation.
                method.parents.addAll(lesson.parents);
                method.methods.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                ActorModel.Evidence evidence = method.evidence.computeIfAbsent(entry.getKey(), ignored -> new ActorModel.Evidence());
                evidence.demonstrations.addAll(lesson.evidence.get(entry.getKey()).demonstrations);
                replacements.add(id);
                // goalTypes records a ready method under its category, with the number of outcomes
                // it has evidence for.
                if (ready(method)) {
                    actor.goalTypes.put(method.category, (long) method.evidence.size());
                }
            }
            // Parents and abstractions that listed the removed id now list the replacement ids
            // instead.
            for (ActorModel.Lesson parent : actor.lessons.values()) {
                if (parent.functions.remove(lesson.id)) {
                    parent.functions.addAll(replacements);
                }
            }
            actor.abstractions.values().forEach(value -> {
                if (value.methods.remove(lesson.id)) {
                    value.methods.addAll(replacements);
                }
            });
        }
        // Runs after all splits, so learned goals whose lesson vanished or is not ready are
        // removed from goalTypes.
        actor.goalTypes.keySet().removeIf(type -> type.startsWith("learned:") && !allowed(actor, type));
    }

    /**
     * Builds a key that ignores absolute position. Each step becomes "action:dx,dy,dz", measured
     * from the per-axis minimum over all steps, followed by ":target" unless the step is a place.
     * For example, breaks of a at (10,64,5) and b at (11,64,5) give "break:0,0,0:a;break:1,0,0:b".
     * An all-place sequence is sorted, so placement order does not matter. Any other sequence
     * keeps its order. An empty list gives "".
     */
    static String functionSignature(List<ActorModel.ObservedAction> steps) {
        int x = steps.stream().mapToInt(step -> step.point().x()).min().orElse(0);
        int y = steps.stream().mapToInt(step -> step.point().y()).min().orElse(0);
        int z = steps.stream().mapToInt(step -> step.point().z()).min().orElse(0);
        var signatures = steps.stream().map(step -> step.action() + ":" + (step.point().x() - x) + ","
            + (step.point().y() - y) + "," + (step.point().z() - z)
            + (step.action().equals("place") ? "" : ":" + step.target()));
        return (steps.stream().allMatch(step -> step.action().equals("place")) ? signatures.sorted() : signatures)
            .collect(java.util.stream.Collectors.joining(";"));
    }

    /**
     * Strips any number of leading "effect:" prefixes, then rejects bookkeeping outcomes: five
     * prefixes and four space measures. For example, "effect:effect:cleared_space" is false and
     * "inventory:x" is true.
     */
    public static boolean purposeful(String outcome) {
        while (outcome.startsWith("effect:")) {
            outcome = outcome.substring("effect:".length());
        }
        return !outcome.startsWith("context:") && !outcome.startsWith("sample:") && !outcome.startsWith("loose/")
            && !outcome.startsWith("block_tag/") && !outcome.startsWith("state/")
            && !Set.of("cleared_space", "supported_space", "solid_blocks", "open_cells").contains(outcome);
    }

    /**
     * An explicit objective wins; otherwise the activity name stands in as the objective.
     */
    public static String objective(ActorModel actor) {
        return actor.activityObjective.isEmpty() ? actor.activity : actor.activityObjective;
    }

    /**
     * Wilson score lower bound with z = 1.28. Each demonstration counts as both an attempt and a
     * success. For example, 4 demonstrations and no trials give rate 1, attempts 4, and (1 +
     * 0.2048 − 0.2048) / 1.4096 ≈ 0.709. Five such attempts give about 0.753. No attempts at all
     * give 0.
     */
    public static double confidence(ActorModel.Evidence evidence) {
        double successes = evidence.demonstrations.size() + evidence.successes;
        double attempts = evidence.demonstrations.size() + evidence.trials;
        if (attempts == 0) {
            return 0;
        }
        double rate = successes / attempts;
        double z = 1.28;
        return Math.clamp((rate + z * z / (2 * attempts)
            - z * Math.sqrt(rate * (1 - rate) / attempts + z * z / (4 * attempts * attempts)))
            / (1 + z * z / attempts), 0, 1);
    }

    /**
     * Null evidence is never ready. Otherwise it needs at least five attempts, a bound of at least
     * 0.65, and either four demonstrations or three successes across two variants. For example, 4
     * demonstrations alone fail the attempt count despite a bound of 0.709, while 4 demonstrations
     * plus 1 successful trial pass at 0.753.
     */
    public static boolean ready(ActorModel.Evidence evidence) {
        return evidence != null && evidence.demonstrations.size() + evidence.trials >= 5
            && confidence(evidence) >= 0.65 && (evidence.demonstrations.size() >= 4
            || evidence.successes >= 3 && evidence.variants.size() >= 2);
    }

    /**
     * A lesson is ready when at least one of its purposeful outcomes has ready evidence.
     */
    public static boolean ready(ActorModel.Lesson lesson) {
        return lesson != null && lesson.evidence.entrySet().stream()
            .anyMatch(entry -> purposeful(entry.getKey()) && ready(entry.getValue()));
    }

    /**
     * Takes the best bound over every outcome, bookkeeping ones included; a lesson without
     * evidence scores 0.
     */
    public static double confidence(ActorModel.Lesson lesson) {
        return lesson.evidence.values().stream().mapToDouble(ActorSkills::confidence).max().orElse(0);
    }

    /**
     * Shelter lessons defer to ActorShelter. Any other lesson needs a purposeful outcome with at
     * least max(2, copyExamples) demonstrations, or any earlier trial.
     */
    public static boolean canPractice(ActorModel actor, ActorModel.Lesson lesson) {
        return lesson.category.equals("shelter") ? ActorShelter.candidate(actor, lesson)
            : lesson.evidence.entrySet().stream().anyMatch(entry -> purposeful(entry.getKey())
                && (entry.getValue().demonstrations.size() >= Math.max(2, actor.preferences.copyExamples) || entry.getValue().trials > 0));
    }

    /**
     * Same rule as canPractice, but with a fixed threshold of two demonstrations and no shelter
     * case.
     */
    public static boolean trialEligible(ActorModel.Lesson lesson) {
        return lesson.evidence.entrySet().stream().anyMatch(entry -> purposeful(entry.getKey())
            && (entry.getValue().demonstrations.size() >= 2 || entry.getValue().trials > 0));
    }

    /**
     * Dispatches on the goal's prefix. "effect:" goals are rejected first when the remainder is
     * not purposeful, or when it is a nested effect with no positive preference. They then fall
     * through to the abstraction lookup, so an effect goal without a matching abstraction is never
     * allowed.
     */
    public static boolean allowed(ActorModel actor, String goal) {
        if (goal.startsWith("effect:")) {
            String outcome = goal.substring("effect:".length());
            if (!purposeful(outcome) || (outcome.startsWith("effect:")
                && actor.effectPreferences.getOrDefault(outcome, 0.0) <= 0)) {
                return false;
            }
        }
        if (goal.startsWith("learned:")) {
            return ready(actor.lessons.get(goal.substring("learned:".length())));
        }
        if (goal.startsWith("stockpile:")) {
            return ready(actor.lessons.get(goal.substring("stockpile:".length())));
        }
        // A concept needs four examples, and the lesson ActorOutcomes.choose picks for it must be
        // ready.
        if (goal.startsWith("concept:")) {
            ActorModel.SpatialConcept concept = actor.spatialConcepts.get(goal.substring("concept:".length()));
            return concept != null && concept.examples.size() >= 4 && ready(ActorOutcomes.choose(actor, concept));
        }
        ActorModel.Abstraction abstraction = actor.abstractions.get(goal);
        // For effect goals, substring(7) strips "effect:" and only that outcome's evidence on each
        // method lesson is tested. Other goals accept any ready method lesson.
        return abstraction != null && abstraction.methods.stream()
            .map(actor.lessons::get).filter(Objects::nonNull)
            .anyMatch(lesson -> goal.startsWith("effect:") ? ready(lesson.evidence.get(goal.substring(7))) : ready(lesson));
    }

    /**
     * For each output of the child, copies the parent's demonstrations for that output into the
     * child's evidence. The cap is computed before copying: with 60 stored, at most 4 more are
     * offered.
     */
    public static void inherit(ActorModel.Lesson parent, ActorModel.Lesson child) {
        if (parent == null) {
            return;
        }
        for (String output : outputs(child.effects)) {
            ActorModel.Evidence source = parent.evidence.get(output);
            if (source == null) {
                continue;
            }
            ActorModel.Evidence evidence = child.evidence.computeIfAbsent(output, ignored -> new ActorModel.Evidence());
            source.demonstrations.stream().limit(Math.max(0, 64 - evidence.demonstrations.size())).forEach(evidence.demonstrations::add);
        }
    }

    /**
     * Best bound among lessons whose evidence for this outcome is ready, regardless of inventory;
     * 0 if none.
     */
    public static double goalConfidence(ActorModel actor, String outcome) {
        return actor.lessons.values().stream()
            .map(lesson -> lesson.evidence.get(outcome)).filter(Objects::nonNull).filter(ActorSkills::ready)
            .mapToDouble(ActorSkills::confidence).max().orElse(0);
    }

    /**
     * Starts the inventory-aware planner with a shared budget of 96 calls, an empty recursion path
     * and an empty memo.
     */
    public static double goalConfidence(ActorModel actor, String outcome, ActorInventory inventory) {
        return plannedConfidence(actor, outcome, inventory, new LinkedHashSet<>(), new LinkedHashMap<>(), new int[]{96}, 0);
    }

    /**
     * For every lesson with ready evidence for the outcome, it starts from that evidence's bound
     * and walks the method steps for the outcome, or the lesson steps. Any missing input caps the
     * score at the planned confidence of obtaining "inventory:<item>". The result is the best
     * score over lessons.
     */
    private static double plannedConfidence(ActorModel actor, String outcome, ActorInventory inventory,
                                            Set<String> visiting, Map<String, Double> memo, int[] budget, int depth) {
        // Gives up with 0 beyond depth 4, when the shared budget is spent, or when the outcome is
        // already on the current recursion path. The budget is decremented only when the depth
        // test passes.
        if (depth > 4 || budget[0]-- <= 0 || !visiting.add(outcome)) {
            return 0;
        }
        // The outcome was just added to the path, so a memo hit must remove it again before
        // returning.
        if (memo.containsKey(outcome)) {
            visiting.remove(outcome);
            return memo.get(outcome);
        }
        double best = 0;
        for (ActorModel.Lesson lesson : actor.lessons.values()) {
            ActorModel.Evidence evidence = lesson.evidence.get(outcome);
            if (!ready(evidence)) {
                continue;
            }
            double score = confidence(evidence);
            Set<String> produced = new LinkedHashSet<>();
            for (ActorModel.ObservedAction step : lesson.methods.getOrDefault(outcome, lesson.steps)) {
                String input = step.item();
                // A break needs no item when its block state parses and either drops without the
                // correct tool or the inventory holds a suitable tool.
                if (step.action().equals("break")) {
                    Optional<BlockState> state = BlockValues.state(step.before());
                    if (state.isPresent() && (!state.get().requiresCorrectToolForDrops() || inventory.tool(state.get()) >= 0)) {
                        input = "minecraft:air";
                    }
                }
                // These actions never consume an item, so they are not checked against the
                // inventory.
                boolean needsInput = !input.equals("minecraft:air") && !Set.of("move", "pickup", "craft", "smelt", "fish").contains(step.action())
                    && !step.action().startsWith("menu:");
                // An item counts as covered when the inventory holds it or an earlier step of the
                // same method yields it.
                if (needsInput && !produced.contains(input) && inventory.count(input) == 0) {
                    score = Math.min(score, plannedConfidence(actor, "inventory:" + input, inventory, visiting, memo, budget, depth + 1));
                }
                // Outputs are recorded after the input check, so a step's own yield never covers
                // its own input.
                step.effects().forEach((key, value) -> {
                    if (key.startsWith("inventory:") && value > 0) {
                        produced.add(key.substring("inventory:".length()));
                    }
                });
                // The score only falls through min, so once it hits 0 no later step can raise it.
                if (score == 0) break;
            }
            best = Math.max(best, score);
        }
        visiting.remove(outcome);
        memo.put(outcome, best);
        return best;
    }

    /**
     * Needs a purposeful, ready outcome whose inventory-aware confidence reaches 0.65. That
     * confidence is taken over all lessons, not only this one.
     */
    public static boolean executable(ActorModel actor, ActorModel.Lesson lesson, ActorInventory inventory) {
        return lesson != null && lesson.evidence.entrySet().stream()
            .filter(entry -> purposeful(entry.getKey()) && ready(entry.getValue()))
            .anyMatch(entry -> goalConfidence(actor, entry.getKey(), inventory) >= 0.65);
    }

    /**
     * Evidence for the current study goal's item wins even if it is not ready; otherwise the
     * purposeful outcome with the highest bound is used, or "" when there is none.
     */
    public static String target(ActorModel actor, ActorModel.Lesson lesson) {
        if (lesson.evidence.containsKey("inventory:" + actor.studyGoal)) {
            return "inventory:" + actor.studyGoal;
        }
        return lesson.evidence.entrySet().stream().filter(entry -> purposeful(entry.getKey()))
            .max(Comparator.comparingDouble(entry -> confidence(entry.getValue())))
            .map(Map.Entry::getKey).orElse("");
    }

    /**
     * Keeps positive inventory:, concept: and purposeful effect: keys plus a fixed list of
     * measures, in insertion order. For example, {inventory:x=2, cleared_space=1,
     * effect:state/y=1, sample:z=3} gives {inventory:x, cleared_space}.
     */
    public static Set<String> outputs(Map<String, Double> effects) {
        Set<String> result = new LinkedHashSet<>();
        effects.forEach((key, value) -> {
            if (value > 0 && (key.startsWith("inventory:") || key.startsWith("concept:") || key.startsWith("effect:") && purposeful(key)
                || Set.of("inventory_gain", "defeated_mobs", "mob_damage", "mature_plants", "grown_sources", "cleared_space",
                "supported_space", "solid_blocks", "storage_slots", "stored_items", "sheltered_space", "enclosed_space",
                "workstations", "configuration", "surface", "growing_plants").contains(key))) {
                result.add(key);
            }
        });
        return result;
    }

    /**
     * Records one observed sequence as evidence for the lesson. Unless the lesson is itself a
     * function or arrangement, it then splits the sequence into chunks. Each chunk that yields
     * outputs or forms a surface becomes, or merges into, a function lesson linked back to this
     * lesson.
     */
    public static void demonstrate(TrackingData data, ActorModel.Lesson lesson, String observer, List<ActorModel.ObservedAction> source) {
        // Observers named with the "raj:" prefix are the actor's own runs; every other observer
        // counts as a human demonstration.
        boolean human = !observer.startsWith("raj:");
        List<ActorModel.ObservedAction> useful = ActorReasoning.simplify(source);
        if (useful.isEmpty()) {
            return;
        }
        String footprint = useful.getFirst().point().dimension() + "|"
            + useful.stream().mapToInt(step -> step.point().x()).min().orElse(0) + ","
            + useful.stream().mapToInt(step -> step.point().y()).min().orElse(0) + ","
            + useful.stream().mapToInt(step -> step.point().z()).min().orElse(0);
        // Episode key is world|observer|time bucket|dimension|minX,minY,minZ. The clock is divided
        // by 1200 for humans and by 100 for own runs, so clock 3700 gives bucket 3 or 37. Repeats
        // at the same spot within one bucket produce the same key.
        String episode = data.model.worldId + "|" + observer + "|" + data.model.clock / (human ? 1_200 : 100)
            + "|" + footprint;
        Map<String, Double> effects = ActorReasoning.effects(useful);
        evidence(lesson, outputs(effects), episode, human, useful);
        // Inputs are replaced by those of the latest sequence rather than merged.
        lesson.inputs = inputs(useful);
        if (lesson.function || lesson.arrangement) {
            return;
        }
        ArrayList<List<ActorModel.ObservedAction>> groups = new ArrayList<>();
        ArrayList<ActorModel.ObservedAction> group = new ArrayList<>();
        for (ActorModel.ObservedAction step : useful) {
            boolean build = step.action().equals("place");
            // A new chunk starts when the current one holds 16 steps, or when the step is outside
            // sameArea range 5 of the chunk's first step. It also starts when the step switches
            // between placing and not placing, though a move step never splits on that last rule.
            if (!group.isEmpty() && (group.size() >= 16 || !ActorModel.sameArea(group.getFirst().point(), step.point(), 5)
                || build != group.getFirst().action().equals("place") && !step.action().equals("move"))) {
                groups.add(group);
                group = new ArrayList<>();
            }
            group.add(step);
        }
        if (!group.isEmpty()) groups.add(group);
        // Sub-task links are rebuilt from this demonstration alone.
        lesson.functions.clear();
        for (List<ActorModel.ObservedAction> steps : groups) {
            Map<String, Double> outcomes = ActorReasoning.effects(steps);
            if (outputs(outcomes).isEmpty() && !surface(steps)) {
                continue;
            }
            int x = steps.stream().mapToInt(step -> step.point().x()).min().orElse(0);
            int z = steps.stream().mapToInt(step -> step.point().z()).min().orElse(0);
            String signature = functionSignature(steps);
            String id = "function_" + Integer.toUnsignedString(signature.hashCode(), 36);
            // Chunks with the same signature share one function lesson across demonstrations and
            // parent lessons. Steps are stored only the first time. Inputs are unioned.
            ActorModel.Lesson function = data.model.actor.lessons.computeIfAbsent(id, ignored -> new ActorModel.Lesson());
            function.id = id;
            function.category = "learned:" + id;
            function.function = true;
            function.parents.add(lesson.id);
            if (function.steps.isEmpty()) function.steps = new ArrayList<>(steps);
            function.observations++;
            Map<String, Set<String>> inputs = inputs(steps);
            inputs.forEach((key, value) -> function.inputs.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).addAll(value));
            // Each new value is averaged with the stored one, so recent observations weigh more.
            // For example, 1 then 3 gives 2, and a further 5 gives 3.5.
            outcomes.forEach((key, value) -> function.effects.merge(key, value, (a, b) -> (a + b) / 2));
            function.dependencies = ActorReasoning.dependencies(function.steps);
            // A human chunk made only of breaks uses a coarser key: the 1200-tick bucket and a
            // 32-block x,z cell. This is the same form repairResourceMethods writes, so breaking
            // nearby blocks in one bucket counts once.
            String functionEpisode = human && steps.stream().allMatch(step -> step.action().equals("break"))
                ? data.model.worldId + "|" + observer + "|" + (data.model.clock / 1_200) + "|"
                    + steps.getFirst().point().dimension() + "|" + Math.floorDiv(x, 32) + "," + Math.floorDiv(z, 32)
                : episode;
            evidence(function, outputs(outcomes), functionEpisode, human, steps);
            // Configuration and surface layouts get marker effects plus their own evidence, so
            // they can become outputs and goals.
            if (configuration(steps)) {
                function.effects.put("configuration", 1.0);
                evidence(function, Set.of("configuration"), episode, human, steps);
            }
            if (surface(steps)) {
                function.effects.put("surface", 1.0);
                evidence(function, Set.of("surface"), episode, human, steps);
            }
            lesson.functions.add(id);
            // goalTypes records a ready function under its category, with the number of outcomes
            // it has evidence for.
            if (ready(function)) {
                data.model.actor.goalTypes.put(function.category, (long) function.evidence.size());
            }
        }
    }

    /**
     * Groups non-air items by role: placed items under "building_material", others under
     * "input:<action>".
     */
    private static Map<String, Set<String>> inputs(List<ActorModel.ObservedAction> steps) {
        Map<String, Set<String>> inputs = new LinkedHashMap<>();
        for (ActorModel.ObservedAction step : steps) {
            if (!step.item().equals("minecraft:air")) {
                inputs.computeIfAbsent(step.action().equals("place") ? "building_material" : "input:" + step.action(), ignored -> new LinkedHashSet<>()).add(step.item());
            }
        }
        return inputs;
    }

    /**
     * For each outcome, the method becomes these steps, so the latest observation wins. Human
     * episodes are added while fewer than 64 are stored. A new own-run sample, up to 64, counts as
     * a successful trial and may add a variant made of sorted distinct item:target pairs. A
     * repeated sample adds nothing.
     */
    private static void evidence(ActorModel.Lesson lesson, Set<String> outcomes, String episode,
                                 boolean human, List<ActorModel.ObservedAction> steps) {
        for (String outcome : outcomes) {
            lesson.methods.put(outcome, new ArrayList<>(steps));
            ActorModel.Evidence evidence = lesson.evidence.computeIfAbsent(outcome, ignored -> new ActorModel.Evidence());
            if (human) {
                if (evidence.demonstrations.size() < 64) {
                    evidence.demonstrations.add(episode);
                }
            } else if (evidence.samples.size() < 64 && evidence.samples.add(episode)) {
                evidence.trials++;
                evidence.successes++;
                if (evidence.variants.size() < 32) {
                    evidence.variants.add(steps.stream().map(step -> step.item() + ":" + step.target()).distinct().sorted()
                        .collect(java.util.stream.Collectors.joining(";")));
                }
            }
        }
    }

    /**
     * Scores every expected output of the current activity; with none expected, nothing is
     * recorded. Success requires a completed run and an actual value of at least max(0.01, 80% of
     * expected). For example, an expected 5 needs 4.
     */
    public static void trial(ActorModel actor, ActorModel.Lesson lesson, Map<String, Double> actual, boolean completed) {
        Set<String> wanted = outputs(actor.activityExpected);
        if (wanted.isEmpty()) return;
        for (String outcome : wanted) {
            ActorModel.Evidence evidence = lesson.evidence.computeIfAbsent(outcome, ignored -> new ActorModel.Evidence());
            evidence.trials++;
            boolean success = completed && actual.getOrDefault(outcome, 0.0)
                >= Math.max(0.01, actor.activityExpected.getOrDefault(outcome, 1.0) * 0.8);
            if (success) {
                evidence.successes++;
                if (evidence.variants.size() < 32) evidence.variants.add(actor.activityHypothesis);
            } else {
                evidence.failures++;
            }
        }
    }

    /**
     * The distinct built points need at least four entries. Each point must be in this level's
     * dimension, loaded, and have a non-empty collision shape. Together they must exactly fill a
     * box one block thick on some axis: four points in a 2×1×2 box pass, while three in an L with
     * a gap do not.
     */
    public static boolean verifySurface(ServerLevel level, ActorModel actor) {
        List<TrackingModel.Point> points = actor.activityBuilt.stream().distinct().toList();
        if (points.size() < 4) {
            return false;
        }
        for (TrackingModel.Point point : points) {
            BlockPos pos = ActorWorld.pos(point);
            if (!point.dimension().equals(level.dimension().location().toString()) || !Visibility.loaded(level, pos)
                || level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return false;
            }
        }
        int x = points.stream().mapToInt(TrackingModel.Point::x).max().orElse(0) - points.stream().mapToInt(TrackingModel.Point::x).min().orElse(0) + 1;
        int y = points.stream().mapToInt(TrackingModel.Point::y).max().orElse(0) - points.stream().mapToInt(TrackingModel.Point::y).min().orElse(0) + 1;
        int z = points.stream().mapToInt(TrackingModel.Point::z).max().orElse(0) - points.stream().mapToInt(TrackingModel.Point::z).min().orElse(0) + 1;
        return (x == 1 || y == 1 || z == 1) && points.size() == (long) x * y * z;
    }

    /**
     * True only when there are at least three steps, all of them places. Each must place a non-air
     * block, change the block, and not grow plants, and all positions must be distinct. The loop
     * is a flood fill from the first placement across face-adjacent points (Manhattan distance 1,
     * same dimension), repeated until nothing is added; every point must be reached.
     */
    public static boolean configuration(List<ActorModel.ObservedAction> steps) {
        List<ActorModel.ObservedAction> places = steps.stream().filter(step -> step.action().equals("place")).toList();
        if (places.size() < 3 || places.size() != steps.size() || places.stream().anyMatch(step -> step.after().id()
            .equals("minecraft:air") || step.before().equals(step.after())
            || step.effects().getOrDefault("growing_plants", 0.0) > 0)) {
            return false;
        }
        var points = places.stream().map(ActorModel.ObservedAction::point).collect(java.util.stream.Collectors.toSet());
        if (points.size() != places.size()) {
            return false;
        }
        var seen = new java.util.LinkedHashSet<TrackingModel.Point>();
        seen.add(places.getFirst().point());
        boolean changed;
        do {
            changed = false;
            for (var point : points) {
                if (seen.contains(point) || seen.stream().noneMatch(other -> point.dimension().equals(other.dimension())
                    && Math.abs(point.x() - other.x()) + Math.abs(point.y() - other.y()) + Math.abs(point.z() - other.z()) == 1)) {
                    continue;
                }
                changed |= seen.add(point);
            }
        } while (changed);
        return seen.size() == points.size();
    }

    /**
     * Looks only at non-air placements, so other steps and repeated positions are allowed. Needs
     * four placements and no plant growth, and the distinct points must fill a one-thick box. For
     * example, nine placements covering a 3×3 floor pass, while eight give 8 ≠ 9 and fail.
     */
    static boolean surface(List<ActorModel.ObservedAction> steps) {
        List<ActorModel.ObservedAction> placements = steps.stream()
            .filter(step -> step.action().equals("place") && !step.after().id().equals("minecraft:air")).toList();
        if (placements.size() < 4 || placements.stream().anyMatch(step -> step.effects().getOrDefault("growing_plants", 0.0) > 0)) {
            return false;
        }
        int x = placements.stream().mapToInt(step -> step.point().x()).max().orElse(0) - placements.stream().mapToInt(step -> step.point().x()).min().orElse(0) + 1;
        int y = placements.stream().mapToInt(step -> step.point().y()).max().orElse(0) - placements.stream().mapToInt(step -> step.point().y()).min().orElse(0) + 1;
        int z = placements.stream().mapToInt(step -> step.point().z()).max().orElse(0) - placements.stream().mapToInt(step -> step.point().z()).min().orElse(0) + 1;
        return (x == 1 || y == 1 || z == 1) && placements.stream().map(ActorModel.ObservedAction::point).distinct().count() == (long) x * y * z;
    }

    /**
     * Returns a modified copy of the simplified source, with the variation chosen by
     * activitySequence mod 5. Mode 4 is delegated to ActorTagExperiments. When the chosen mode
     * does not apply, the steps are returned as a control run and the hypothesis stays
     * "control:<id>".
     */
    public static List<ActorModel.ObservedAction> experiment(TrackingData data, ActorInventory inventory,
                                                             ActorModel.Lesson lesson, List<ActorModel.ObservedAction> source) {
        ActorModel actor = data.model.actor;
        var result = new ArrayList<>(ActorReasoning.simplify(source));
        actor.activityHypothesis = "control:" + lesson.id;
        actor.activityModification = "verify the complete sub-task and its required inputs";
        int mode = (int) (actor.activitySequence % 5);
        if (mode == 4) return ActorTagExperiments.vary(actor, inventory, result, actor.activitySequence);
        // Picks the first placed block without a block entity and a different inventory block item
        // that also lacks one, chosen by the sequence number. It then swaps the item and resulting
        // state in every placement of the old item.
        if (mode == 0) {
            var placements = result.stream().filter(step -> step.action().equals("place")
                && BlockValues.state(step.after()).map(state -> !state.hasBlockEntity()).orElse(false)).toList();
            if (!placements.isEmpty()) {
                String old = placements.getFirst().item();
                var alternatives = inventory.slots.stream().filter(stack -> !stack.isEmpty()
                    && stack.getItem() instanceof BlockItem item && !item.getBlock().defaultBlockState().hasBlockEntity()
                    && !ActorInventory.id(stack).equals(old)).toList();
                if (!alternatives.isEmpty()) {
                    var selected = alternatives.get((int) (actor.activitySequence % alternatives.size()));
                    String replacement = ActorInventory.id(selected);
                    BlockState block = ((BlockItem) selected.getItem()).getBlock().defaultBlockState();
                    for (int i = 0; i < result.size(); i++) {
                        ActorModel.ObservedAction step = result.get(i);
                        if (step.action().equals("place") && step.item().equals(old)) {
                            result.set(i, new ActorModel.ObservedAction(step.point(), step.action(), replacement, step.target(),
                                step.before(), BlockValues.of(block), step.outcome(), step.face(), step.hand(),
                                step.secondary(), step.yaw(), step.pitch(), step.effects()));
                        }
                    }
                    actor.activityHypothesis = "material:" + old + ":" + replacement;
                    actor.activityModification = "test " + replacement + " everywhere " + old + " served as building material";
                }
            }
        } else if (mode == 1) {
            // Looks for other ready function lessons that share an output with this lesson. The
            // first sub-function of this lesson sharing an output with the chosen alternative is
            // replaced at its first match by the alternative's steps, moved to start at the
            // removed part's first point. Plans longer than 128 steps are not built.
            var alternatives = actor.lessons.values().stream().filter(candidate -> candidate.function && ready(candidate)
                && !candidate.id.equals(lesson.id) && outputs(candidate.effects).stream().anyMatch(outputs(lesson.effects)::contains)).toList();
            if (!alternatives.isEmpty()) {
                var alternative = alternatives.get((int) (actor.activitySequence % alternatives.size()));
                var part = lesson.functions.stream().map(actor.lessons::get).filter(Objects::nonNull)
                    .filter(candidate -> outputs(candidate.effects).stream().anyMatch(outputs(alternative.effects)::contains)).findFirst().orElse(null);
                if (part != null && result.size() - part.steps.size() + alternative.steps.size() <= 128) {
                    int at = subsequence(result, part.steps);
                    if (at >= 0) {
                        var origin = result.get(at).point();
                        for (int n = 0; n < part.steps.size(); n++) result.remove(at);
                        var translated = translate(alternative.steps, origin);
                        result.addAll(at, translated);
                        actor.activityHypothesis = "subtask:" + part.id + ":" + alternative.id;
                        actor.activityModification = "replace a complete sub-task with another method for the same outcome";
                    }
                }
            }
        } else if (mode == 2 && (surface(result) || ActorGeometry.rectangularFootprint(result))) {
            var first = result.getFirst().point();
            int x = result.stream().mapToInt(step -> step.point().x()).max().orElse(first.x())
                - result.stream().mapToInt(step -> step.point().x()).min().orElse(first.x());
            int z = result.stream().mapToInt(step -> step.point().z()).max().orElse(first.z())
                - result.stream().mapToInt(step -> step.point().z()).min().orElse(first.z());
            int axis = x >= z ? 0 : 2;
            int cut = result.stream().mapToInt(step -> axis == 0 ? step.point().x() : step.point().z()).min().orElse(0) + Math.max(x, z) / 2;
            var extended = new ArrayList<ActorModel.ObservedAction>();
            for (var step : result) {
                int coordinate = axis == 0 ? step.point().x() : step.point().z();
                extended.add(shift(step, axis, coordinate > cut ? 1 : 0));
                if (coordinate == cut) extended.add(shift(step, axis, 1));
            }
            if (extended.size() <= 128) {
                result = extended;
                actor.activityHypothesis = "surface:span+1";
                actor.activityModification = "test the same connected surface with a larger span";
            }
        } else if (mode == 3 && lesson.function) {
            var parent = lesson.parents.stream().map(actor.lessons::get).filter(Objects::nonNull)
                .filter(candidate -> candidate.functions.size() >= 2 && trialEligible(candidate)).findFirst().orElse(null);
            if (parent != null) {
                var concept = actor.spatialConcepts.values().stream()
                    .filter(value -> value.examples.size() >= 2 && value.methods.stream().map(actor.lessons::get)
                        .filter(Objects::nonNull).anyMatch(method -> method.id.equals(parent.id) || method.parents.contains(parent.id)))
                    .findFirst().orElse(null);
                if (concept != null && parent.steps.size() <= 128) {
                    result = new ArrayList<>(ActorReasoning.simplify(parent.steps));
                    actor.activityObjective = "concept:" + concept.id;
                    actor.activityHypothesis = "composition:" + parent.id;
                    actor.activityModification = "test related sub-tasks together using the demonstrated spatial relationships";
                }
            }
        }
        return result;
    }

    /**
     * Finds the first contiguous run matching on action and target only, ignoring positions;
     * returns -1 when there is none. An empty part matches at 0.
     */
    private static int subsequence(List<ActorModel.ObservedAction> source, List<ActorModel.ObservedAction> part) {
        for (int start = 0; start + part.size() <= source.size(); start++) {
            boolean matches = true;
            for (int n = 0; n < part.size(); n++) {
                if (!source.get(start + n).action().equals(part.get(n).action()) || !source.get(start + n).target().equals(part.get(n).target())) {
                    matches = false;
                    break;
                }
            }
            if (matches) return start;
        }
        return -1;
    }

    /**
     * Moves the steps so the first lands on the target, keeping relative offsets and taking the
     * target's dimension. For example, first (5,64,5), step (6,64,5), target (20,70,0) gives
     * (21,70,0). The source must not be empty.
     */
    private static List<ActorModel.ObservedAction> translate(List<ActorModel.ObservedAction> source, TrackingModel.Point target) {
        var first = source.getFirst().point();
        return source.stream().map(step -> new ActorModel.ObservedAction(new TrackingModel.Point(target.dimension(),
            target.x() + step.point().x() - first.x(), target.y() + step.point().y() - first.y(),
            target.z() + step.point().z() - first.z()), step.action(), step.item(), step.target(), step.before(),
            step.after(), step.outcome(), step.face(), step.hand(), step.secondary(), step.yaw(), step.pitch(), step.effects())).toList();
    }

    /**
     * Adds the amount to x when axis is 0 and to z when axis is 2; y never changes.
     */
    private static ActorModel.ObservedAction shift(ActorModel.ObservedAction step, int axis, int amount) {
        TrackingModel.Point p = step.point();
        return new ActorModel.ObservedAction(new TrackingModel.Point(p.dimension(), p.x() + (axis == 0 ? amount : 0),
            p.y(), p.z() + (axis == 2 ? amount : 0)), step.action(), step.item(), step.target(), step.before(),
            step.after(), step.outcome(), step.face(), step.hand(), step.secondary(), step.yaw(), step.pitch(), step.effects());
    }
}
