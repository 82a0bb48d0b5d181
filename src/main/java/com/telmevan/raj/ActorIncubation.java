/*
 * Tracks one accelerated development session in static state; the volatile fields let other
 * threads read flags and counters. `begin` resets counters and, on the server thread, records
 * baseline action and trial counts and requests a long sprint. Each tick, `beforeTick` applies
 * stopping, pausing or resumed sprinting. `afterTick` counts ticks, samples actor statistics every
 * half second, computes speed and briefly parks the thread. `finish` clears the flags, and
 * `remember` writes the current world's folder name to a per-slot JSON file.
 */
package com.telmevan.raj;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/** Runtime control and measurement for one private autonomous-development session. */
public final class ActorIncubation {
    public static volatile boolean requested;
    public static volatile boolean running;
    public static volatile boolean stopping;
    public static volatile boolean paused;
    public static volatile String status = "";
    public static volatile long ticks;
    public static volatile long actions;
    public static volatile long trials;
    public static volatile int skills;
    public static volatile double speed;
    private static long speedStarted;
    private static long speedTicks;
    private static long firstActions;
    private static long firstTrials;
    private static long lastSample;
    private static long lastSave;
    private static long stopAfter;
    private static MinecraftServer server;

    private ActorIncubation() {}

    /**
     * True only while running and only for the same server object that `begin` stored.
     */
    public static boolean active(MinecraftServer value) { return running && server == value; }
    public static Path reference(int slot) {
        return FMLPaths.CONFIGDIR.get().resolve("raj").resolve("incubation-slot-" + slot + ".json");
    }

    /** Persist the current normal singleplayer world's folder name for the given slot. */
    public static void remember(MinecraftServer value, int slot) {
        // Only singleplayer worlds are remembered, and never while a session is requested or
        // running.
        if (!value.isSingleplayer() || requested || running) return;
        var world = value.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // Worlds whose folder name starts with "raj-incubation-" are never recorded, so a slot
        // keeps pointing at a normal world.
        if (world.getFileName().toString().startsWith("raj-incubation-")) return;
        try {
            var json = new JsonObject();
            json.addProperty("world", world.getFileName().toString());
            Files.createDirectories(reference(slot).getParent());
            // Overwrites the slot file with one JSON object holding a "world" property.
            Files.writeString(reference(slot), json.toString());
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Could not record Raj's last world", exception);
        }
    }

    public static void begin(MinecraftServer value) {
        server = value;
        running = true;
        stopping = false;
        stopAfter = 0;
        paused = false;
        ticks = 0;
        actions = 0;
        trials = 0;
        lastSample = 0;
        speed = 0;
        speedStarted = System.nanoTime();
        speedTicks = 0;
        lastSave = System.nanoTime();
        // Runs later on the server thread. The baselines make the displayed action and trial
        // counts relative to session start, and the server thread's priority is lowered by one.
        value.execute(() -> {
            var data = TrackingData.get(value);
            ActorKnowledge.tick(value, data);
            var actor = data.model.actor;
            firstActions = actor.actions;
            firstTrials = actor.headspaceTrials;
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
            value.tickRateManager().requestGameToSprint(1_000_000);
        });
    }

    public static boolean saveDue() {
        long now = System.nanoTime();
        // The threshold is 30 seconds in nanoseconds. Since `begin` sets `lastSave`, the first
        // save is due 30 seconds after start, and each true result restarts the interval.
        if (now - lastSave < 30_000_000_000L) return false;
        lastSave = now;
        return true;
    }

    /** Control pauses before Minecraft can start the next accelerated interval. */
    public static void beforeTick(MinecraftServer value) {
        if (!active(value)) return;
        if (stopping) {
            // Clear actor state once, then halt the server after a short drain period.
            if (stopAfter == 0) {
                ActorEngine.clear();
                ActorHeadspace.clear(value);
                ActorMachines.clear();
                if (value.tickRateManager().isSprinting()) {
                    value.tickRateManager().stopSprinting();
                }
                value.tickRateManager().setFrozen(false);
                stopAfter = System.nanoTime() + 2_000_000_000L;
            }
            // Stopping keeps returning early until the two-second drain ends, then halts the
            // server.
            if (System.nanoTime() >= stopAfter) value.halt(false);
            return;
        }
        if (paused) {
            // Freeze game time, but keep shutdown responsive.
            if (value.tickRateManager().isSprinting()) {
                value.tickRateManager().stopSprinting();
            }
            value.tickRateManager().setFrozen(true);
        } else {
            value.tickRateManager().setFrozen(false);
            // Resume sprinting if it has stopped.
            if (!value.tickRateManager().isSprinting()) {
                value.tickRateManager().requestGameToSprint(1_000_000);
            }
        }
    }

    public static void afterTick(MinecraftServer value) {
        if (!active(value) || stopping) return;
        if (!paused) ticks++;
        long now = System.nanoTime();
        // Counts are resampled at most every 0.5 seconds. `Math.max` keeps them at zero or above
        // if actor totals fall below the baseline.
        if (now - lastSample > 500_000_000L) {
            var actor = TrackingData.get(value).model.actor;
            actions = Math.max(0, actor.actions - firstActions);
            trials = Math.max(0, actor.headspaceTrials - firstTrials);
            skills = actor.lessons.size();
            status = actor.status;
            lastSample = now;
        }
        // While paused, speed reads zero and the measuring window keeps restarting, so the paused
        // time is not averaged in after resuming.
        if (paused) {
            speed = 0;
            speedStarted = now;
            speedTicks = ticks;
        } else if (now - speedStarted >= 2_000_000_000L) {
            // Multiple of the normal 20 ticks per second.
            speed = (ticks - speedTicks) * 5.0E7 / (now - speedStarted);
            speedStarted = now;
            speedTicks = ticks;
        }
        // Parks 10 ms per tick while paused and 1 ms otherwise.
        LockSupport.parkNanos(paused ? 10_000_000L : 1_000_000L);
    }

    /**
     * Resets only flags and the server reference; the displayed counters keep their last values.
     */
    public static void finish() {
        requested = false;
        running = false;
        stopping = false;
        stopAfter = 0;
        paused = false;
        server = null;
    }
}
