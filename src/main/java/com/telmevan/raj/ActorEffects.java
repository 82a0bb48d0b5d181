/*
 * Learns what an interaction does to its surroundings by snapshotting world features at the action
 * point and sampling them again 40, 200 and 1200 ticks later. The effects are then replayed when
 * they are worth having. watch queues snapshots per tracking record, and tick takes due samples
 * and folds them through record into rules keyed by action, context and delay. tick also queues an
 * action-free control watch whose rules serve as the baseline. reliableChange and both utility
 * methods score rules against the actor's preferences, and work tries the best rules on nearby
 * matching blocks.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ActorEffects {
    public static final class Effect {
        public long count, positive, negative; public double mean, variance;
        // Running mean and variance (Welford)
        public void add(double value) { count++; if (value > 0) positive++; else if (value < 0) negative++;
            // variance holds the running sum of squared deviations, which consistent divides by
            // count - 1.
            double delta = value - mean; mean += delta / count; variance += delta * (value - mean); }
        /**
         * Needs at least 5 samples, a mean more than two standard errors from zero, and three
         * quarters sharing one sign; 8 samples with 6 positive qualify.
         */
        public boolean consistent() { if (count < 5) return false; double error = Math.sqrt(Math.max(0, variance) / Math.max(1, count - 1) / count); return Math.abs(mean) > 2 * error && Math.max(positive, negative) >= count * .75; }
    }

    public static final class Rule {
        public String action = "", context = ""; public int delay; public long isolated, confounded;
        public ActorModel.ObservedAction template;
        public Map<String, Effect> effects = new LinkedHashMap<>();
    }

    private static final Map<TrackingData, ArrayDeque<Watch>> PENDING = new WeakHashMap<>();
    /**
     * Earliest clock for the next watch, which spaces started watches at least 20 ticks apart.
     */
    private static final Map<TrackingData, Long> NEXT = new WeakHashMap<>();
    private static final class Watch { private ServerLevel level; private BlockPos point; private UUID player; private String action, context; private ActorModel.ObservedAction template; private Map<String, Double> before; private float health; private long started, generation; private int phase, slot; private String actor; private boolean confounded; }

    /**
     * Position and result are left out, so the same interaction at different places shares rules.
     */
    static String actionKey(ActorModel.ObservedAction action) { return action.action() + "|" + action.item() + "|" + action.target() + "|before=" + action.before().id() + new TreeMap<>(action.before().properties()); }
    /**
     * Only key names are used, and at most the first 12 in sorted order; biome, dimension, tag and
     * nearby-device keys are excluded so they do not split rules.
     */
    static String context(Map<String, Double> values) { return values.keySet().stream().filter(key -> key.startsWith("context:") && !key.startsWith("context:biome/")
            && !key.startsWith("context:dimension/") && !key.contains("_tag/") && !key.startsWith("context:near_device/")).sorted().limit(12).collect(Collectors.joining("|")); }

    public static void watch(ServerPlayer player, TrackingData data, ActorModel.ObservedAction action) {
        // Every action, including moves and pickups that never start a watch, marks queued watches
        // within 8 blocks (squared distance 64) in the same level as confounded.
        ArrayDeque<Watch> queue = PENDING.computeIfAbsent(data, ignored -> new ArrayDeque<>()); BlockPos point = ActorWorld.pos(action.point());
        // A nearby action disturbs any observation still running there
        for (Watch watch : queue) if (watch.level == player.serverLevel() && watch.point.distSqr(point) <= 64) watch.confounded = true;
        if (data.model.clock < NEXT.getOrDefault(data, 0L) || queue.size() >= 12 || action.action().equals("move") || action.action().equals("pickup") || action.action().startsWith("menu:")) return;
        NEXT.put(data, data.model.clock + 20); Watch watch = new Watch(); watch.level = player.serverLevel(); watch.point = point; watch.player = player.getUUID(); watch.slot = data.model.actor.knowledgeSlot;
        watch.generation = data.model.actor.knowledgeGeneration; watch.actor = data.model.actor.id; watch.action = actionKey(action); watch.template = action;
        watch.before = ActorWorldFeatures.context(watch.level, point); watch.context = context(watch.before); watch.health = player.getHealth(); watch.started = data.model.clock; queue.add(watch);
    }

    /**
     * Confounded or truncated samples only raise the confounded count. Otherwise every "effect:"
     * key seen before, after or in earlier samples gets a delta, with a missing value read as 0.
     * An effect that stops appearing therefore keeps receiving zero changes; for example, before 3
     * and after absent records -3.
     */
    public static void record(ActorModel actor, String action, String context, int delay, Map<String, Double> before, Map<String, Double> after, boolean confounded) {
        String key = action + "|" + context + "|" + delay; Rule rule = actor.effectRules.computeIfAbsent(key, ignored -> new Rule());
        rule.action = action; rule.context = context; rule.delay = delay;
        if (confounded || before.containsKey("sample:truncated") || after.containsKey("sample:truncated")) { rule.confounded++; return; }
        rule.isolated++; LinkedHashSet<String> keys = new LinkedHashSet<>(before.keySet()); keys.addAll(after.keySet()); keys.addAll(rule.effects.keySet());
        List<String> ordered = keys.stream().sorted(Comparator.<String>comparingDouble(effect -> Math.abs(after.getOrDefault(effect, 0.0) - before.getOrDefault(effect, 0.0))).reversed()).toList();
        for (String effect : ordered) {
            if (!effect.startsWith("effect:")) continue;
            double delta = after.getOrDefault(effect, 0.0) - before.getOrDefault(effect, 0.0);
            if (Double.isFinite(delta)) rule.effects.computeIfAbsent(effect, ignored -> new Effect()).add(delta);
        }
    }

    /**
     * Handles at most one due sample per call and breaks right after it. The break is also needed
     * because the queue may be appended to inside the loop. Watches whose knowledge slot,
     * generation or actor id changed are dropped unrecorded.
     */
    public static void tick(TrackingData data) {
        ArrayDeque<Watch> queue = PENDING.get(data); if (queue == null) return;
        for (Watch watch : queue) {
            if (watch.slot != data.model.actor.knowledgeSlot || watch.generation != data.model.actor.knowledgeGeneration || !watch.actor.equals(data.model.actor.id)) { watch.phase = 3; continue; }
            // All delays count from the same start, so each watch records at 40, 200 and 1200
            // ticks, each under its own rule key.
            int delay = new int[] { 40, 200, 1200 }[watch.phase];
            if (data.model.clock - watch.started < delay) continue;
            if (!Visibility.loaded(watch.level, watch.point)) { watch.phase = 3; break; }
            Map<String, Double> after = ActorWorldFeatures.context(watch.level, watch.point); ServerPlayer player = watch.level.getServer().getPlayerList().getPlayer(watch.player);
            boolean absent = player == null || player.serverLevel() != watch.level;
            // Health is compared only with the player in the same level within 8 blocks. Otherwise
            // a value recorded earlier is copied into after, giving zero change.
            if (!absent && player.blockPosition().distSqr(watch.point) <= 64) { watch.before.putIfAbsent("effect:observer_health", (double) watch.health); after.put("effect:observer_health", (double) player.getHealth()); }
            else if (watch.before.containsKey("effect:observer_health")) after.put("effect:observer_health", watch.before.get("effect:observer_health"));
            record(data.model.actor, watch.action, watch.context, delay, watch.before, after, watch.confounded);
            Rule recorded = data.model.actor.effectRules.get(watch.action + "|" + watch.context + "|" + delay);
            // Control watches carry no template, so their rules are never replayed by work.
            if (recorded != null && recorded.template == null) recorded.template = watch.template;
            // Only the first sample of an unconfounded action watch spawns a control, which starts
            // now with the current snapshot as its before.
            if (watch.phase == 0 && !watch.confounded) {
                // Follow-up observation without an action, used as the baseline for natural change
                Watch controls = new Watch(); controls.level = watch.level; controls.point = watch.point; controls.player = watch.player; controls.slot = watch.slot;
                controls.generation = watch.generation; controls.actor = watch.actor; controls.action = "control"; controls.context = context(after); controls.before = after;
                controls.health = absent ? watch.health : player.getHealth(); controls.started = data.model.clock;
                if (queue.size() < 12 && !watch.action.equals("control")) { watch.phase++; queue.add(controls); data.setDirty(); break; }
            }
            watch.phase++; data.setDirty(); break;
        }
        queue.removeIf(watch -> watch.phase >= 3);
    }

    /**
     * Returns 0 until the rule has 5 isolated samples and a consistent trend. It then subtracts
     * the control mean for the same context and delay if that control also has 5 samples; a
     * measured 3 against a control of 1 gives 2.
     */
    static double reliableChange(ActorModel actor, Rule rule, String effect) {
        Effect measured = rule.effects.get(effect); if (measured == null || !measured.consistent() || rule.isolated < 5) return 0;
        Rule baseline = actor.effectRules.get("control|" + rule.context + "|" + rule.delay);
        double natural = baseline != null && baseline.isolated >= 5 && baseline.effects.containsKey(effect) ? baseline.effects.get(effect).mean : 0;
        return measured.mean - natural;
    }

    public static void clear() { PENDING.clear(); NEXT.clear(); NEXT_ACTION.clear(); }

    /**
     * Each change is clamped to [-8, 8]. Health counts double when it falls or the actor's health
     * is below 20, and rising hostiles subtract. A change of 10 at weight 0.5 adds 4, and a health
     * change of -3 adds -6.
     */
    private static double utility(ActorModel actor, Rule rule) {
        double result = 0;
        for (Map.Entry<String, Double> preference : actor.effectPreferences.entrySet()) result += Math.clamp(reliableChange(actor, rule, preference.getKey()), -8, 8) * preference.getValue();
        double health = reliableChange(actor, rule, "effect:observer_health"); if (health < 0 || actor.health < 20) result += Math.clamp(health, -8, 8) * 2;
        result -= Math.clamp(reliableChange(actor, rule, "effect:hostiles"), -8, 8);
        return result;
    }

    /**
     * Every attempt pushes this 200 ticks ahead, whether or not anything was done.
     */
    private static final Map<TrackingData, Long> NEXT_ACTION = new WeakHashMap<>();

    public static boolean work(ServerLevel level, TrackingData data, ActorInventory inventory, ActorLearning learning, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        if (actor.position == null || data.model.clock < NEXT_ACTION.getOrDefault(data, 0L)) return false;
        NEXT_ACTION.put(data, data.model.clock + 200);
        // Only click and use-item templates with 5 isolated samples, a matching context and
        // utility above 0.25 qualify, and the best four are tried in order.
        List<Rule> rules = actor.effectRules.values().stream().filter(rule -> rule.template != null && rule.isolated >= 5
                && Set.of("right_click", "left_click", "use_item").contains(rule.template.action()) && (actor.sensedContext.isEmpty() || actor.sensedContext.equals(rule.context)))
                .filter(rule -> utility(actor, rule) > .25).sorted(Comparator.<Rule>comparingDouble(rule -> utility(actor, rule)).reversed()).limit(4).toList();
        BlockPos origin = ActorWorld.pos(actor.position);
        for (Rule rule : rules) {
            ActorModel.ObservedAction observed = rule.template;
            // use_item is tried only at the actor's block, clicks across the 7 × 5 × 7 box around
            // it.
            Iterable<BlockPos> targets = observed.action().equals("use_item") ? List.of(origin) : BlockPos.betweenClosed(origin.offset(-3, -2, -3), origin.offset(3, 2, 3));
            for (BlockPos pos : targets) {
                if (!Visibility.loaded(level, pos) || !BlockValues.of(level.getBlockState(pos)).equals(observed.before()) || !ActorPolicy.canModify(level, data, pos)) continue;
                if (!observed.item().equals("minecraft:air") && inventory.count(observed.item()) == 0) continue;
                ActorModel.ObservedAction step = new ActorModel.ObservedAction(BehaviorTracker.point(level, pos), observed.action(), observed.item(), observed.target(),
                        observed.before(), observed.after(), observed.outcome(), observed.face(), observed.hand(), observed.secondary(), observed.yaw(), observed.pitch(), observed.effects());
                // betweenClosed reuses one mutable position, hence the immutable copy. The first
                // successful perform ends the call.
                if (ActorActions.perform(level, data, inventory, step, pos.immutable(), "", 0, learning, changes)) {
                    actor.status = "Used a learned interaction for its expected effect"; ActorDebug.event(data, "effect.action", rule.action + "; expected value " + utility(actor, rule)); return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first step counts. Utilities of all matching rules, across every delay, are summed,
     * clamped to [-10, 10] and scaled, so a sum of 14 gives 1.0.
     */
    public static double utility(ActorModel actor, ActorModel.Lesson lesson) {
        if (lesson.steps.isEmpty()) return 0;
        ActorModel.ObservedAction step = lesson.steps.getFirst(); String action = actionKey(step); double score = 0;
        for (Rule rule : actor.effectRules.values()) if (rule.action.equals(action) && (actor.sensedContext.isEmpty() || rule.context.equals(actor.sensedContext))) score += utility(actor, rule);
        return Math.clamp(score, -10, 10) * .1;
    }
}
