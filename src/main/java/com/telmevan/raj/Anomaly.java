/*
 * Gives every anomaly a shared gate that tracks statistics per player and definition before
 * delegating the actual world change to apply. trigger keeps the statistics in the tracking model,
 * applies cooldown and chance checks for non-manual runs, records the outcome and marks the data
 * dirty.
 */
package com.telmevan.raj;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/** Base for anomalies; trigger applies cooldown and chance checks, subclasses implement apply. */
public abstract class Anomaly {
    public enum Trigger { PERIODIC, SLEEP, PLACEMENT }
    /**
     * trigger reads id, chance and cooldownTicks; chance is multiplied by the global config
     * chance.
     */
    public record Definition(String id, String name, Trigger trigger, double chance, int cooldownTicks, int maximumChanges, int searchRadius, boolean requiresUnseen) {}
    public record Placement(BlockPos pos, BlockState state) {}
    public record Context(ServerPlayer player, TrackingData data, WorldChanges changes, BlockPos anchor, Placement placement, boolean manual) {}
    public record Result(boolean applied, int affected, String message) {
        public static Result skip(String message) { return new Result(false, 0, message); }
        public static Result changed(int count, String message) { return new Result(true, count, message); }
    }

    private final Definition definition;
    protected Anomaly(Definition definition) { this.definition = definition; }
    public final Definition definition() { return definition; }

    public final Result trigger(Context context) {
        if (!TrackingConfig.ANOMALIES_ENABLED.get() || context.player().isSpectator())
            return Result.skip("Anomalies are disabled or the target is a spectator");
        // Statistics are kept per player and per anomaly id.
        String key = context.player().getUUID() + "|" + definition.id;
        Map<String, TrackingModel.AnomalyStats> statistics = context.data().model.anomalyStats;
        // Once 4096 entries exist, a new key evicts whichever key the map's iterator yields first.
        if (!statistics.containsKey(key) && statistics.size() >= 4096) statistics.remove(statistics.keySet().iterator().next());
        TrackingModel.AnomalyStats stats = statistics.computeIfAbsent(key, ignored -> new TrackingModel.AnomalyStats());
        long now = context.data().model.clock;
        if (!context.manual()) {
            // A negative lastTriggered means never triggered; with a 200-tick cooldown, last 1000
            // and now 1150, the run is skipped.
            if (stats.lastTriggered >= 0 && now - stats.lastTriggered < definition.cooldownTicks) return Result.skip("Cooldown is active");
            // Chance 0.5 with config 0.2 passes with probability 0.1; manual runs bypass both
            // checks.
            if (context.player().getRandom().nextDouble() >= definition.chance * TrackingConfig.ANOMALY_CHANCE.get()) return Result.skip("Chance check did not pass");
        }
        // Attempts count every apply call, while the cooldown restarts only when a change was
        // applied.
        stats.attempts++;
        Result result = apply(context);
        stats.lastResult = result.message;
        if (result.applied) { stats.activations++; stats.affected += result.affected; stats.lastTriggered = now; }
        context.data().setDirty();
        // A successful result is replaced with a queued-actor message, keeping the affected count.
        return result.applied() ? Result.changed(result.affected(), "Queued for the simulated actor: " + definition.id) : result;
    }

    protected abstract Result apply(Context context);
}
