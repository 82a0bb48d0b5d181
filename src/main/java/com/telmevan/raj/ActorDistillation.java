/*
 * Groups observed actions into per-family tables of cases and counts how often each case was seen,
 * from which source and with which outcomes. It then decides when a case has been seen often and
 * reliably enough to count as mastered. observe is the entry point: it derives the family and case
 * key, updates the case and the family's output tally, and trims both tables oldest-first to 256
 * cases and 64 families. It then reports whether the observation should still be passed on.
 */
package com.telmevan.raj;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class ActorDistillation {
    /**
     * Cases keep insertion order, so the first key is always the oldest case and the one evicted
     * once a family holds more than 256.
     */
    public static final class Model { public Map<String, Case> cases = new LinkedHashMap<>(); public Map<String, Long> outputs = new LinkedHashMap<>(); }

    public static final class Case {
        public long playerExamples, realReplays, simulatedReplays, successes, failures, streak, filtered, lastAudit;
        public Map<String, String> parameters = new LinkedHashMap<>();
        public Set<String> outcomes = new LinkedHashSet<>(), variations = new LinkedHashSet<>();
        public boolean mastered;
    }

    private ActorDistillation() {}

    /**
     * Hashes the joined fields into a name-based UUID, so equal inputs always give the same key.
     * The main-hand string has both count and damage rewritten, the off-hand only its count; for
     * example "count:5" becomes "count:1".
     */
    public static String key(ActorModel.ObservedAction action, Map<String, String> context) {
        // Stack size and tool damage are normalised so they do not split otherwise identical cases
        String tool = context.getOrDefault("mainHand", action.item()).replaceAll("count:[0-9]+", "count:1").replaceAll("[\"]?minecraft:damage[\"]?:[0-9]+", "minecraft:damage:0");
        String value = action.action() + "|" + action.item() + "|" + action.target() + "|" + action.before() + "|" + action.after() + "|" + action.secondary()
                + "|" + context.getOrDefault("dimension", action.point().dimension()) + "|" + context.getOrDefault("conditions", "") + "|" + tool
                + "|offhand=" + context.getOrDefault("offHand", "").replaceAll("count:[0-9]+", "count:1");
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String family(ActorModel.ObservedAction action, Map<String, String> context) {
        return action.action().equals("break") && context.getOrDefault("conditions", "").contains("underground") ? "break/underground" : action.action();
    }

    /**
     * All thresholds must hold at once, and confidence is computed over every success and failure,
     * not only the current streak.
     */
    public static boolean mature(Case value) { return value.playerExamples >= 256 && value.realReplays >= 64 && value.simulatedReplays >= 128 && value.streak >= 128 && value.variations.size() >= 8 && ActorSkills.confidence(evidence(value)) >= .97; }
    private static ActorModel.Evidence evidence(Case value) { ActorModel.Evidence result = new ActorModel.Evidence(); result.trials = value.successes + value.failures; result.successes = value.successes; return result; }

    /**
     * Returns false only for a successful, already seen outcome of a mastered case while
     * distillation is enabled. Even then, every 32nd such observation returns true as an audit and
     * stamps lastAudit with the clock.
     */
    public static boolean observe(TrackingData data, ActorModel.ObservedAction action, String source, Map<String, String> context, boolean success) {
        ActorModel actor = data.model.actor;
        Model model = actor.causalModels.computeIfAbsent(family(action, context), ignored -> new Model());
        String key = key(action, context);
        Case value = model.cases.computeIfAbsent(key, ignored -> new Case());
        if (value.parameters.isEmpty()) {
            value.parameters.put("action", action.action()); value.parameters.put("item", action.item()); value.parameters.put("target", action.target());
            value.parameters.put("before", action.before().toString()); value.parameters.put("after", action.after().toString());
            value.parameters.put("conditions", context.getOrDefault("conditions", "")); value.parameters.put("dimension", context.getOrDefault("dimension", action.point().dimension()));
            value.parameters.put("secondary", Boolean.toString(action.secondary()));
        }
        if (source.equals("player")) value.playerExamples++; else if (source.equals("headspace")) value.simulatedReplays++; else value.realReplays++;
        // Zero effects are dropped and the rest sorted by name, so effects {b=2, a=-1, c=0} give
        // "a=-1;b=2".
        String outcome = action.effects().entrySet().stream().filter(entry -> entry.getValue() != 0).sorted(Map.Entry.comparingByKey()).map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(";"));
        boolean novel = !value.outcomes.contains(outcome);
        // Only 16 distinct outcomes are stored, so once the set is full, any further unseen
        // outcome stays novel every time it recurs.
        if (value.outcomes.size() < 16) value.outcomes.add(outcome);
        // Without a "variation" entry, the dimension and 16-block column are used; x=-1, z=33
        // gives "-1,2" through floorDiv. At most 32 variations are kept.
        if (success) { value.successes++; value.streak++; if (value.variations.size() < 32) value.variations.add(context.getOrDefault("variation", action.point().dimension() + "|" + Math.floorDiv(action.point().x(), 16) + "," + Math.floorDiv(action.point().z(), 16))); } else { value.failures++; value.streak = 0; }
        // Each positive "inventory:" effect adds one to the count for the name after that
        // 10-character prefix. No count changes at all once 128 names are held.
        action.effects().forEach((effect, amount) -> { if (effect.startsWith("inventory:") && amount > 0 && model.outputs.size() < 128) model.outputs.merge(effect.substring(10), 1L, Long::sum); });
        // A new outcome or a failure clears mastery at once, while it is granted only on a
        // repeated success that leaves the case mature.
        if (novel || !success) value.mastered = false; else if (mature(value)) value.mastered = true;
        while (model.cases.size() > 256) model.cases.remove(model.cases.keySet().iterator().next());
        while (actor.causalModels.size() > 64) actor.causalModels.remove(actor.causalModels.keySet().iterator().next());
        // Mastered, repeated outcomes are filtered out except for a periodic audit sample
        if (actor.preferences.distillKnowledge && value.mastered && !novel && success) { value.filtered++; boolean audit = value.filtered % 32 == 0; if (audit) value.lastAudit = data.model.clock; return audit; }
        return true;
    }

    public static Set<String> mastered(ActorModel actor) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        actor.causalModels.values().forEach(model -> model.cases.forEach((key, value) -> { if (value.mastered && mature(value)) result.add(key); }));
        return result;
    }
}
