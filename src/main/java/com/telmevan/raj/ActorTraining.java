/*
 * Turns the actor's activity into JSON log lines and keeps the training state derived from them in
 * the saved model. Each public recorder builds a header with entry(), adds its own fields and
 * hands the object to log(), which appends it as a string to actor.recentTraining, counts it as
 * unarchived, archives a full batch through flush(), trims with compact() and marks the data
 * dirty. record() also folds the observation into a running per-key TrainingResult and passes
 * changed actions on to ActorHeadspaceEconomy. The only state outside the model is the static
 * retryAt, which is shared by every TrackingData in the JVM.
 */
package com.telmevan.raj;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The training log of the saved model. Each entry is one JSON line in actor.recentTraining; the
 * newest unarchivedObservations of them are not yet appended to the slot's archive, a file beside
 * the slot's knowledge (config/raj/training-slot-N.jsonl). Measured observations are also summed per
 * "source|action|item|target" key in actor.trainingResults.
 */
public final class ActorTraining {
    /**
     * Cap on actor.recentTraining, enforced by compact() after every logged entry.
     */
    private static final int RECENT = 128;
    /**
     * Pending entries that make log() try an unforced flush; it is also the least an unforced
     * flush will write.
     */
    private static final int BATCH = 32;
    /**
     * Cap on distinct keys in actor.trainingResults; the caps below apply to each result.
     */
    private static final int RESULTS = 1024;
    private static final int CONTEXTS = 32;
    private static final int EFFECTS = 64;
    /** After a failed archive write, unforced flushes wait a minute. */
    private static long retryAt = Long.MIN_VALUE;

    private ActorTraining() {
    }

    public static void event(TrackingData data, ServerPlayer player, TrackingModel.Point point, String action,
                             String subject, String context) {
        var entry = entry(data, "event", player);
        entry.addProperty("point", TrackingModel.blockKey(point));
        entry.addProperty("action", action);
        entry.addProperty("subject", subject);
        entry.addProperty("context", context);
        log(data, entry);
    }

    public static Map<String, String> context(ServerPlayer player, BlockPos pos) {
        return Map.of("conditions", BehaviorTracker.context(player, pos),
                "dimension", player.serverLevel().dimension().location().toString());
    }

    /**
     * One measured observation. Inventory changes missing from the action's effects are taken from
     * the before and after counts. Changed actions also go to the headspace economy as evidence.
     */
    public static void record(TrackingData data, ServerPlayer player, ActorModel.ObservedAction action, String source,
                              long startedTick, Map<String, Integer> before, Map<String, Integer> after,
                              Map<String, String> context, boolean changed) {
        // A start tick later than the clock gives 0 ticks, never a negative duration.
        long ticks = Math.max(0L, data.model.clock - startedTick);
        // A fresh map, so the putIfAbsent calls below add to this observation only and leave
        // action.effects as it was.
        var effects = new LinkedHashMap<>(action.effects());
        // With an empty before map the inventory diff is skipped, even if after has entries.
        if (!before.isEmpty()) {
            var items = new LinkedHashSet<>(before.keySet());
            items.addAll(after.keySet());
            for (String item : items) {
                // For example, before {oak_log=3} and after {oak_log=1, oak_planks=4} add
                // inventory:oak_log -2 and inventory:oak_planks 4, unless the action already
                // reported those keys.
                int change = after.getOrDefault(item, 0) - before.getOrDefault(item, 0);
                if (change != 0) effects.putIfAbsent("inventory:" + item, (double) change);
            }
        }
        // The key joins the four parts with "|", for example
        // "actor:learned:x|place|minecraft:oak_planks|minecraft:air".
        ActorModel.TrainingResult result = data.model.actor.trainingResults.computeIfAbsent(
                source + "|" + action.action() + "|" + action.item() + "|" + action.target(),
                ignored -> new ActorModel.TrainingResult());
        // Incremented before the mean below, so the division uses the count that includes this
        // observation.
        result.observations++;
        if (changed) result.changes++;
        else result.unchanged++;
        result.totalTicks += ticks;
        // Running mean over every observation of the key; an effect absent from one counts as 0.
        var keys = new LinkedHashSet<>(result.effects.keySet());
        keys.addAll(effects.keySet());
        for (String key : keys) {
            // Once 64 effects are held, new keys are dropped, but keys already present keep being
            // updated.
            if (!result.effects.containsKey(key) && result.effects.size() >= EFFECTS) continue;
            double mean = result.effects.getOrDefault(key, 0D);
            // With a mean of 2 over 3 observations, a value of 5 gives 2 + (5 - 2) / 4 = 2.75, and
            // an absent effect gives 2 + (0 - 2) / 4 = 1.5; a key first seen on the 4th
            // observation with 8 starts at 8 / 4 = 2.
            result.effects.put(key, mean + (effects.getOrDefault(key, 0D) - mean) / result.observations);
        }
        // Context without conditions is counted under the empty key.
        TrackingModel.increment(result.contexts, context.getOrDefault("conditions", ""), 1L);
        while (result.contexts.size() > CONTEXTS) result.contexts.remove(result.contexts.keySet().iterator().next());
        var entry = entry(data, "observation", player);
        entry.addProperty("source", source);
        entry.addProperty("point", TrackingModel.blockKey(action.point()));
        entry.addProperty("action", action.action());
        entry.addProperty("item", action.item());
        entry.addProperty("target", action.target());
        entry.addProperty("changed", changed);
        entry.addProperty("ticks", ticks);
        entry.add("effects", TrackingData.GSON.toJsonTree(effects));
        entry.add("context", TrackingData.GSON.toJsonTree(context));
        log(data, entry);
        if (changed) {
            // An unparsable or unregistered item id gives an empty tool stack rather than failing.
            var id = ResourceLocation.tryParse(action.item());
            ItemStack tool = id == null ? ItemStack.EMPTY
                    : BuiltInRegistries.ITEM.getOptional(id).map(Item::getDefaultInstance).orElse(ItemStack.EMPTY);
            ActorHeadspaceEconomy.observe(data, action, source, ticks, context, tool);
        }
    }

    public static void trial(TrackingData data, ActorModel.Lesson lesson, Map<String, Double> actual,
                             boolean completed, boolean retained) {
        // Trials are not tied to a player, so the entry carries no player field.
        var entry = entry(data, "trial", null);
        entry.addProperty("lesson", lesson.id);
        entry.addProperty("category", lesson.category);
        entry.addProperty("completed", completed);
        entry.addProperty("retained", retained);
        entry.add("actual", TrackingData.GSON.toJsonTree(actual));
        log(data, entry);
    }

    public static void simulation(TrackingData data, String lessonId, Map<String, Double> actual, boolean retained,
                                  Map<String, Integer> supplied, double materialCost, boolean procurement,
                                  boolean inputsKnown) {
        var entry = entry(data, "simulation", null);
        entry.addProperty("lesson", lessonId);
        entry.addProperty("retained", retained);
        entry.addProperty("procurement", procurement);
        entry.addProperty("inputsKnown", inputsKnown);
        // A NaN or infinite cost is left out, since a JSON number cannot hold it.
        if (Double.isFinite(materialCost)) entry.addProperty("materialCost", materialCost);
        entry.add("supplied", TrackingData.GSON.toJsonTree(supplied));
        entry.add("actual", TrackingData.GSON.toJsonTree(actual));
        log(data, entry);
    }

    /**
     * Appends the unarchived entries to the attached slot's archive once a batch has gathered, or
     * always when forced. A forced flush throws when the archive cannot be written; an unforced one
     * logs and tries again later.
     */
    public static void flush(TrackingData data, boolean force) {
        ActorModel actor = data.model.actor;
        int size = actor.recentTraining.size();
        // The counter is clamped to the list, so the subList below stays in bounds; 40 pending
        // over 30 entries writes 30.
        int pending = (int) Math.clamp(actor.unarchivedObservations, 0L, size);
        // Only slots 1 to 3 have an archive; outside them nothing is written and the counter is
        // kept.
        if (pending == 0 || actor.knowledgeSlot < 1 || actor.knowledgeSlot > 3) return;
        // A forced flush ignores both the batch size and the retry delay.
        if (!force && (pending < BATCH || System.currentTimeMillis() < retryAt)) return;
        Path path = FMLPaths.CONFIGDIR.get().resolve("raj").resolve("training-slot-" + actor.knowledgeSlot + ".jsonl");
        try {
            Files.createDirectories(path.getParent());
            // The pending entries are the newest, so they are the tail of the list; each string
            // becomes one line and APPEND keeps earlier batches.
            Files.write(path, actor.recentTraining.subList(size - pending, size),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Reset only after a successful write; on failure the entries stay pending for the
            // next attempt.
            actor.unarchivedObservations = 0;
            data.setDirty();
        } catch (IOException exception) {
            if (force) throw new UncheckedIOException(exception);
            retryAt = System.currentTimeMillis() + 60_000L;
            LogUtils.getLogger().warn("Raj training archive could not be written; it is retried later", exception);
        }
    }

    /** Keeps the log within its caps; the oldest entries and results go first. */
    public static void compact(TrackingData data) {
        ActorModel actor = data.model.actor;
        // Drops whichever key the results map iterates first until 1024 remain.
        while (actor.trainingResults.size() > RESULTS)
            actor.trainingResults.remove(actor.trainingResults.keySet().iterator().next());
        while (actor.recentTraining.size() > RECENT) actor.recentTraining.removeFirst();
        // After trimming, the pending count can be no larger than the entries left.
        actor.unarchivedObservations = Math.clamp(actor.unarchivedObservations, 0L, actor.recentTraining.size());
    }

    /**
     * Common header of every entry: model clock, kind and world, plus the player UUID when one is
     * given.
     */
    private static JsonObject entry(TrackingData data, String kind, ServerPlayer player) {
        var entry = new JsonObject();
        entry.addProperty("tick", data.model.clock);
        entry.addProperty("kind", kind);
        entry.addProperty("world", data.model.worldId);
        if (player != null) entry.addProperty("player", player.getUUID().toString());
        return entry;
    }

    /** Full batches are archived right away, so a busy tick cannot push entries out unarchived. */
    private static void log(TrackingData data, JsonObject entry) {
        ActorModel actor = data.model.actor;
        actor.recentTraining.add(entry.toString());
        actor.unarchivedObservations++;
        // The flush runs before compact(), so a batch is written while all its entries are still
        // in the list.
        if (actor.unarchivedObservations >= BATCH) flush(data, false);
        compact(data);
        data.setDirty();
    }
}
