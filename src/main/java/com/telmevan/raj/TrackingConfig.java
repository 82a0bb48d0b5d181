/*
 * Declares the mod's config values as static fields, each with a default and, for numbers, an
 * allowed range. Top-level keys cover tracking and scanning. Push and pop group the rest into
 * anomalies, extrapolation and actor sections, so the repeated key "enabled" is a separate value
 * in each section. SPEC is the built spec holding all of them.
 */
package com.telmevan.raj;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TrackingConfig {
  public static final ModConfigSpec SPEC;
  public static final ModConfigSpec.BooleanValue ENABLED;
  public static final ModConfigSpec.BooleanValue SCAN_EXISTING;
  public static final ModConfigSpec.IntValue SAMPLE_TICKS;
  public static final ModConfigSpec.IntValue SCAN_BLOCKS;
  public static final ModConfigSpec.IntValue SCAN_RADIUS;
  public static final ModConfigSpec.IntValue RESCAN_TICKS;
  public static final ModConfigSpec.IntValue MAX_REGIONS;
  public static final ModConfigSpec.IntValue RECENT_EVENTS;
  public static final ModConfigSpec.BooleanValue ANOMALIES_ENABLED;
  public static final ModConfigSpec.BooleanValue AUTOMATIC_ANOMALIES;
  public static final ModConfigSpec.DoubleValue ANOMALY_CHANCE;
  public static final ModConfigSpec.IntValue COBBLE_DELAY;
  public static final ModConfigSpec.BooleanValue EXTRAPOLATION_ENABLED;
  public static final ModConfigSpec.BooleanValue EXTRAPOLATION_AUTOMATIC;
  public static final ModConfigSpec.BooleanValue EXTRAPOLATION_LOAD_SAVED;
  public static final ModConfigSpec.IntValue EXTRAPOLATION_RADIUS;
  public static final ModConfigSpec.IntValue EXTRAPOLATION_INTERVAL;
  public static final ModConfigSpec.BooleanValue ACTOR_ENABLED;
  public static final ModConfigSpec.IntValue ACTOR_INTERVAL;
  public static final ModConfigSpec.IntValue ACTOR_RECIPE_BUDGET;
  public static final ModConfigSpec.IntValue ACTOR_SCAN_BUDGET;
  public static final ModConfigSpec.IntValue ACTOR_PLAN_NODES;
  public static final ModConfigSpec.IntValue ACTOR_PATH_NODES;
  public static final ModConfigSpec.IntValue ACTOR_RESOURCE_BUDGET;
  public static final ModConfigSpec.IntValue ACTOR_STUCK_TICKS;

  static {
    // Every define must come before build, and each push needs its matching pop, since the builder
    // tracks the current section path.
    var b = new ModConfigSpec.Builder();
    ENABLED = b.define("enabled", true);
    SCAN_EXISTING = b.define("scanExistingBuilds", true);
    // Arguments are key, default, minimum and maximum, so sampleIntervalTicks defaults to 20 ticks
    // and accepts 5 to 1200.
    SAMPLE_TICKS = b.defineInRange("sampleIntervalTicks", 20, 5, 1200);
    SCAN_BLOCKS = b.defineInRange("scanBlocksPerTick", 2048, 128, 16384);
    SCAN_RADIUS = b.defineInRange("scanRadiusChunks", 3, 0, 8);
    // Defaults to 12000 ticks and allows 1200 to 1728000.
    RESCAN_TICKS = b.defineInRange("rescanIntervalTicks", 12000, 1200, 1728000);
    MAX_REGIONS = b.defineInRange("maxRegions", 32768, 256, 262144);
    RECENT_EVENTS = b.defineInRange("recentEventsPerPlayer", 256, 0, 2048);
    b.push("anomalies");
    ANOMALIES_ENABLED = b.define("enabled", false);
    AUTOMATIC_ANOMALIES = b.define("automatic", false);
    // Bounded to 0.0 to 1.0, so this multiplier can only lower or keep the chance, never raise it.
    ANOMALY_CHANCE = b.defineInRange("chanceMultiplier", 1.0, 0.0, 1.0);
    COBBLE_DELAY = b.defineInRange("cobblestoneDelayTicks", 1200, 20, 1728000);
    b.pop();
    b.push("extrapolation");
    EXTRAPOLATION_ENABLED = b.define("enabled", false);
    EXTRAPOLATION_AUTOMATIC = b.define("automatic", false);
    // SavedChunkLease reads this value directly. When it is false, its saved-mode leases report
    // that loading is disabled.
    EXTRAPOLATION_LOAD_SAVED = b.define("loadSavedChunks", true);
    // The player exclusion radius defaults to 128 and must lie between 48 and 512.
    EXTRAPOLATION_RADIUS = b.defineInRange("playerExclusionRadius", 128, 48, 512);
    EXTRAPOLATION_INTERVAL = b.defineInRange("proposalIntervalTicks", 2400, 200, 1728000);
    b.pop();
    b.push("actor");
    ACTOR_ENABLED = b.define("enabled", true);
    // Actor work is paced in ticks and capped per action; an interval of 10 accepts 1 to 1200.
    ACTOR_INTERVAL = b.defineInRange("actionIntervalTicks", 10, 1, 1200);
    ACTOR_RECIPE_BUDGET = b.defineInRange("recipesPerTick", 32, 1, 256);
    ACTOR_SCAN_BUDGET = b.defineInRange("resourceCellsPerAction", 32, 1, 256);
    ACTOR_PLAN_NODES = b.defineInRange("recipeNodesPerAction", 32, 4, 128);
    ACTOR_PATH_NODES = b.defineInRange("pathNodesPerAction", 64, 8, 256);
    ACTOR_RESOURCE_BUDGET = b.defineInRange("resourceCandidatesPerAction", 32, 1, 128);
    ACTOR_STUCK_TICKS = b.defineInRange("stuckRecoveryTicks", 2400, 200, 72000);
    b.pop();
    // Built after the last pop, so every value defined above belongs to the spec.
    SPEC = b.build();
  }

  /**
   * Holds only static fields, so it is never instantiated.
   */
  private TrackingConfig() {}
}
