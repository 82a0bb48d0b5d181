/*
 * Runs the server-side decision loop for one simulated actor per tracking data set. tick throttles
 * and times decisions. tickInternal applies one-time state migrations, then walks a fixed priority
 * chain (defence, rest, recipes, pickups, feeding, learned and strategic work, queued jobs, goals)
 * where the first branch that acts ends the decision. Most acting branches finish with persist,
 * which syncs the actor's presentation and saves its inventory, and then mark the data dirty.
 * supply is the shared procurement path: storage withdrawal, recipe pursuit, gathering of demanded
 * blocks or mobs, known resource sites, then combat, interaction cycles, dimension trips and
 * search. Chunk access goes through load, which holds one SavedChunkLease per chunk, while queue
 * and queueFurnace add jobs that selectJob orders and tickInternal executes step by step.
 */
package com.telmevan.raj;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Instances are not built directly; get hands out one per server and TrackingData pair, so the
 * per-instance fields below (leases, travel timers, drop cache, decision counters) belong to that
 * single actor and survive between ticks but not across clear.
 */
public final class ActorEngine {
    /**
     * Two-level weak map: the outer key is the server, the inner key the tracking data.
     * WeakHashMap lets entries disappear once a key is no longer strongly referenced elsewhere,
     * and clear empties it after releasing every engine's leases.
     */
    private static final Map<MinecraftServer, Map<TrackingData, ActorEngine>> RUNTIMES = new WeakHashMap<>();
    /**
     * Cache for requiredTool keyed by block state. It is emptied all at once when it reaches 4096
     * entries rather than evicting single entries, so a lookup after that recomputes from tags and
     * the item registry.
     */
    private static final Map<BlockState, String> TOOL_REQUIREMENTS = new WeakHashMap<>();
    private final ActorRecipes recipes = new ActorRecipes();
    private final ActorProgression progression = new ActorProgression();
    private final ActorResourceKnowledge resourceKnowledge = new ActorResourceKnowledge();
    private final ActorNavigation navigation = new ActorNavigation();
    private final ActorLearning learning = new ActorLearning();
    private final ActorResourceDemand demand = new ActorResourceDemand();
    private final ActorDebug debug = new ActorDebug();
    /**
     * Chunk lease for the area load last asked for; replaced whenever load targets another chunk
     * or the lease is 1200 ticks old. arrivalLease is separate and is used only by travel to check
     * the far side of a route.
     */
    private SavedChunkLease lease;
    private SavedChunkLease arrivalLease;
    /**
     * Identifies the chunk held by lease as "dimension|chunkX,chunkZ"; release empties it, so the
     * next load always creates a new lease.
     */
    private String leaseKey = "";
    private long leaseStarted;
    /**
     * Counts base-site probes made by chooseBase; its value picks both the search ring and the
     * compass direction of the next sample.
     */
    private int baseCursor;
    /**
     * Sample position kept while its chunk is still loading, so the next chooseBase call retries
     * the same spot instead of moving on.
     */
    private BlockPos pendingBasePos;
    /**
     * Need and clock of the last refreshNearbyResource scan. Starting at -4 lets the first scan at
     * clock 0 pass the four-tick throttle, since 0 - (-4) is not below 4.
     */
    private String nearbyResourceNeed = "";
    private long nearbyResourceAt = -4L;
    /**
     * Drop sets cached by refreshNearbyResource, keyed by block state, tool id and the tool's
     * component hash, so the loot roll for the same pairing is not repeated until the cache is
     * cleared.
     */
    private final Map<String, Set<String>> nearbyDrops = new HashMap<>();
    /**
     * Block key of the current travel target and the clock when it was first chosen; tickInternal
     * abandons a destination that stays the same for more than 1200 ticks.
     */
    private String travelTarget = "";
    private long travelStarted;
    /**
     * Clock value before which tick skips decision-making; set after every decision and pushed
     * further back after slow ones.
     */
    private long nextDecision;
    /**
     * Earliest clock at which load may request a chunk that is not already loaded, limiting fresh
     * terrain requests to one per 200 ticks.
     */
    private long nextNewTerrain;

    public long decisions;
    /**
     * Duration of the last decision and the largest seen so far, both in microseconds, reported by
     * performance.
     */
    private long decisionMicros, maxDecisionMicros;

    /**
     * Divides the microsecond timings by 1000 as doubles, so 2500 microseconds prints as 2.5 ms.
     */
    public String performance() {
        return "Decisions: " + decisions + ", last " + decisionMicros / 1000D + " ms, peak "
                + maxDecisionMicros / 1000D + " ms";
    }

    public static ActorEngine get(MinecraftServer server) {
        return get(server, TrackingData.get(server));
    }

    /**
     * Creates the inner map for a new server and the engine for new tracking data on first use;
     * later calls with the same pair return the same engine and its state.
     */
    public static ActorEngine get(MinecraftServer server, TrackingData data) {
        return RUNTIMES.computeIfAbsent(server, ignored -> new WeakHashMap<>())
                .computeIfAbsent(data, ignored -> new ActorEngine());
    }

    /**
     * Clears static state held by the effect, crafting agenda and machine helpers, closes every
     * engine's leases, then drops all engines so the next get builds fresh ones.
     */
    public static void clear() {
        ActorEffects.clear();
        ActorCraftingAgenda.clear();
        ActorMachines.clear();
        RUNTIMES.values().forEach(engines -> engines.values().forEach(ActorEngine::release));
        RUNTIMES.clear();
    }

    /**
     * Closes both leases and forgets the lease key; calling it again is harmless because each
     * lease is checked for null first.
     */
    private void release() {
        if (lease != null) lease.close();
        if (arrivalLease != null) arrivalLease.close();
        lease = null;
        arrivalLease = null;
        leaseKey = "";
    }

    /**
     * The actor can change dimension during a decision, so the level of its current position is
     * looked up and used when it exists; otherwise the caller's level stays. Presentation is
     * synced before the inventory is written back into the actor model.
     */
    private static void persist(ServerLevel level, TrackingData data, ActorInventory inventory) {
        if (data.model.actor.position != null) {
            ServerLevel current = level(level.getServer(), data.model.actor.position.dimension());
            if (current != null) {
                level = current;
            }
        }
        ActorPresentation.sync(level, data, inventory);
        inventory.save(data.model.actor, level.registryAccess());
    }

    public ActorRecipes recipes() {
        return recipes;
    }

    public ActorResourceKnowledge resourceKnowledge() {
        return resourceKnowledge;
    }

    public ActorLearning learning() {
        return learning;
    }

    /**
     * Entry point each server tick. Disabled configuration releases leases; otherwise knowledge
     * and learning tick every call, and a full decision runs only once the clock reaches
     * nextDecision. A RuntimeException from the decision is logged, charged against the current
     * activity, job or goal, and the leases are released; the finally block always updates debug
     * output and timing.
     */
    public void tick(MinecraftServer server, TrackingData data, WorldChanges changes) {
        if (!TrackingConfig.ACTOR_ENABLED.get()) {
            release();
            return;
        }
        long decisionStarted = System.nanoTime();
        try {
            ActorKnowledge.tick(server, data);
            // Decisions require ActorKnowledge to report attachment for this server; until then
            // only knowledge and nothing else is ticked.
            if (!ActorKnowledge.attached(server)) {
                return;
            }
            learning.tick(server, data);
            if (data.model.clock < nextDecision) {
                return;
            }
            // The gap to the next decision is the larger of the base interval (2 ticks while
            // incubation is active, otherwise the configured interval) and a lag floor of 20 ticks
            // when the average server tick exceeds 45 ms. Example: interval 5 with a 50 ms average
            // tick gives max(5, 20) = 20.
            nextDecision = data.model.clock + Math.max(ActorIncubation.active(server)
                    ? 2 : TrackingConfig.ACTOR_INTERVAL.get(),
                    server.getAverageTickTimeNanos() > 45_000_000L ? 20 : 1);
            decisions++;
            tickInternal(server, data, changes);
        } catch (RuntimeException exception) {
            data.model.actor.status = "Unsupported world or integration operation: "
                    + exception.getClass().getSimpleName();
            LogUtils.getLogger().warn("Raj actor update failed at {}",
                    data.model.actor.position, exception);
            ActorModel actor = data.model.actor;
            if (!actor.activity.isEmpty()) {
                learning.failed(data, exception);
            } else {
                ActorModel.Job job = actor.jobs.stream()
                        .filter(value -> value.id.equals(actor.activeJob)).findFirst().orElse(null);
                if (job != null) {
                    job.attempts++;
                    if (job.attempts >= 3) {
                        actor.jobs.remove(job);
                    } else {
                        defer(data, job, actor.status);
                    }
                } else if (!actor.goal.isEmpty()) {
                    actor.deferredGoals.put(actor.goal, data.model.clock);
                    actor.goal = "";
                    actor.need = "";
                    actor.destination = null;
                }
            }
            // The next action is allowed one tick later, and leases are released so the next
            // decision acquires terrain from scratch.
            data.model.actor.nextAction = data.model.clock + 1;
            release();
            data.setDirty();
        } finally {
            // Runs after every path, early returns included. The decisionStarted > 0 checks skip
            // timing when nanoTime gave a non-positive value. A decision over 20 ms postpones the
            // next by half its milliseconds in ticks, capped at 100: a 60 ms decision waits at
            // least 30 ticks, a 300 ms one 100 ticks.
            debug.update(data, server);
            if (decisionStarted > 0) {
                decisionMicros = (System.nanoTime() - decisionStarted) / 1000L;
                maxDecisionMicros = Math.max(maxDecisionMicros, decisionMicros);
            }
            long elapsed = decisionMicros / 1000L;
            if (decisionStarted > 0 && elapsed > 20) {
                nextDecision = Math.max(nextDecision,
                        data.model.clock + Math.min(100L, elapsed / 2L));
            }
        }
    }

    /**
     * Performs one decision. After migrations and bookkeeping it needs a ready recipe index and a
     * base, loads terrain around the destination, scans, and then tries handlers in priority
     * order; the first handler that reports work ends the decision. An empty branch body means
     * that handler already acted, and control falls to the final persist and dirty mark at the
     * end.
     */
    private void tickInternal(MinecraftServer server, TrackingData data, WorldChanges changes) {
        if (!TrackingConfig.ACTOR_ENABLED.get()) {
            release();
            return;
        }

        ActorModel actor = data.model.actor;
        // Acquisition bookkeeping starts here with the overworld and clock, before any handler
        // below can gather.
        ActorAcquisition.begin(server.overworld(), data.model.clock);
        ActorResourcePois.migrate(actor);
        ActorHeadspace.repairEvidence(actor);
        // Revision counters make each migration block run once per actor: the block repairs state,
        // then raises the counter so later decisions skip it. Lessons whose steps count as
        // configuration get their solid_blocks demonstrations copied into a configuration evidence
        // entry, with effect 1.0 and the steps as the method.
        if (actor.gatheringRevision < 1) {
            for (ActorModel.Lesson lesson : actor.lessons.values()) {
                if (ActorSkills.configuration(lesson.steps)) {
                    ActorModel.Evidence source = lesson.evidence.get("solid_blocks");
                    if (source != null) {
                        ActorModel.Evidence evidence = lesson.evidence.computeIfAbsent(
                                "configuration", ignored -> new ActorModel.Evidence());
                        evidence.demonstrations.addAll(source.demonstrations);
                        lesson.effects.put("configuration", 1D);
                        lesson.methods.put("configuration", new ArrayList<>(lesson.steps));
                    }
                }
            }
            ActorFishing.repair(actor);
            ActorInteractionCycles.repair(actor);
            actor.gatheringRevision = 1;
        }
        // The first practical migration drops searched-resource memory and the food, need and
        // destination state; a goal set manually survives, an automatic one is cleared.
        if (actor.practicalRevision < 1) {
            actor.searchedResources.clear();
            if (!actor.manualGoal) actor.goal = "";
            actor.foodTarget = "";
            actor.foodBlockedUntil.clear();
            actor.need = "";
            actor.destination = null;
            actor.practicalRevision = 1;
        }
        if (actor.practicalRevision < 2) {
            actor.foodBlockedUntil.clear();
            actor.foodTarget = "";
            actor.practicalRevision = 2;
        }
        if (actor.shelterRevision < 1) {
            ActorShelter.recover(server.overworld(), data);
            actor.shelterRevision = 1;
        }
        if (actor.productionRevision < 1) {
            ActorProduction.repair(server.overworld(), actor);
            actor.productionRevision = 1;
        }
        // An activity tagged effect: that skills no longer allow is abandoned, and pending craft
        // request state and supply alternatives are wiped.
        if (actor.practicalRevision < 3) {
            if (actor.activity.startsWith("effect:")
                    && !ActorSkills.allowed(actor, actor.activity)) {
                learning.abandon(data, "Stopped treating an observed context as a task");
            }
            actor.craftRequest = "";
            actor.craftLeaf = "";
            actor.supplyAlternatives.clear();
            actor.practicalRevision = 3;
        }
        ActorMachines.keepRunning(data);
        ActorAutonomy.monitor(data, learning);
        ActorAversions.observe(server, data);
        ActorEnvironment.tick(server, data);
        ActorPriors.initialize(data);
        // Recipe indexing is incremental with a configured budget per decision; nothing else runs
        // until it reports ready, and the status shows how many entries have been indexed so far.
        recipes.index(server.overworld(), TrackingConfig.ACTOR_RECIPE_BUDGET.get());
        if (!recipes.ready) {
            actor.status = "Indexing recipe graph: " + recipes.indexed;
            return;
        }

        // Inventory view used for planning before any movement; a fresh one is built later, after
        // loading, for the work stage.
        var planningInventory = new ActorInventory(actor, server.registryAccess());
        // A station need is dropped once enough of it is held (at least one, even when needCount
        // is zero), so the actor stops travelling to get it.
        if (!actor.need.isEmpty() && recipes.isStation(actor.need)
                && planningInventory.count(actor.need) >= Math.max(1, actor.needCount)) {
            actor.need = "";
            actor.destination = null;
        }
        recipes.discover(server.overworld(), data, planningInventory);
        // Goals, strategies, demand and goal maintenance all update from the planning inventory
        // before a job is selected, so selection sees the current goal and demand.
        ActorGoals.update(data, planningInventory);
        ActorStrategies.review(data, planningInventory);
        demand.update(data, planningInventory, recipes);
        maintainGoal(server.overworld(), data, planningInventory);
        var scheduled = selectJob(data);
        ActorModes.bases(data);
        // Without an active base chooseBase runs, which may take several decisions while terrain
        // loads; each decision ends here until it succeeds.
        if (actor.base() == null && !chooseBase(server, data)) {
            return;
        }
        ServerLevel level = level(server, actor.position.dimension());
        if (level == null) {
            actor.status = "Actor dimension is unavailable";
            release();
            return;
        }
        // A detour whose pickup target is gone returns the actor to the destination it had before
        // the detour.
        if (actor.detourResume != null && actor.pickupTarget == null) {
            actor.destination = actor.detourResume;
            actor.detourResume = null;
        }

        // Outside respawn, terrain is loaded at the destination unless physical walking is
        // preferred or the destination's level is missing, in which case the actor's own position
        // is loaded. A destination in another dimension is reached by moving the actor one block
        // above it, except in walking mode, which clears the destination.
        if (!actor.respawning) {
            TrackingModel.Point destination = actor.destination;
            ServerLevel destinationLevel = destination == null
                    ? level : level(server, destination.dimension());
            var loadingTarget = !actor.preferences.physicalWalking && destinationLevel != null
                    && destination != null ? destination : actor.position;
            if (!load(!actor.preferences.physicalWalking && destinationLevel != null
                    ? destinationLevel : level, loadingTarget, data.model.clock, actor)) {
                return;
            }
            if (destination != null && destinationLevel != null) {
                if (destinationLevel != level) {
                    if (actor.preferences.physicalWalking) {
                        actor.destination = null;
                        actor.status = "Walking mode needs a portal to reach that dimension";
                        return;
                    }
                    actor.position = new TrackingModel.Point(destination.dimension(),
                            destination.x(), destination.y() + 1, destination.z());
                    ActorPresentation.sync(destinationLevel, data, planningInventory);
                    data.setDirty();
                    return;
                }
                navigation.approach(level, data, destination);
                ActorPresentation.sync(level, data, planningInventory);
            }
            scan(level, data, planningInventory);
        }
        // clock % 100 < interval opens a window of interval ticks every 100; with decisions
        // exactly one interval apart, one decision falls in each window. Example: interval 5 and
        // clock 203 give 3 < 5, so the sensed context is refreshed.
        if (data.model.clock % 100L < TrackingConfig.ACTOR_INTERVAL.get()) {
            actor.sensedContext = ActorEffects.context(ActorWorldFeatures.context(level,
                    ActorWorld.pos(actor.position)));
        }
        demand.observeMobs(level, data);
        resourceKnowledge.index(level, 8);
        progression.analyze(level, data, planningInventory, recipes, resourceKnowledge);
        ActorStorage.refresh(level, data);
        // A respawning actor respawns at its bed if set, else its birth point, once that area
        // loads; a bed that is no longer valid, or lies in an unavailable dimension, is forgotten.
        // No other work runs that decision.
        if (actor.respawning) {
            TrackingModel.Point spawn = actor.bed != null ? actor.bed : actor.birth;
            if (spawn != null) {
                ServerLevel spawnLevel = level(server, spawn.dimension());
                if (spawnLevel != null && load(spawnLevel, spawn, data.model.clock, actor)) {
                    if (actor.bed != null && !ActorCombat.validBed(spawnLevel, actor.bed)) {
                        actor.bed = null;
                    }
                    ActorCombat.respawn(spawnLevel, data);
                } else if (spawnLevel == null && actor.bed != null) {
                    actor.bed = null;
                }
            }
            return;
        }

        // Priority chain: each call returns true when it has taken this decision's action. Among
        // the first six, only the machine-tidy branch persists and returns on its own; the others
        // fall through to the shared persist at the end.
        if (ActorNeeds.defend(level, data, planningInventory)) {
        } else if (ActorInteractionCycles.active(level, data, planningInventory)) {
        } else if (ActorNeeds.rest(level, data, planningInventory)) {
        } else if (recipes.resume(level, data, planningInventory)) {
        } else if (ActorNeeds.pickup(level, data, planningInventory)) {
        } else if (ActorMachines.tidy(level, data, planningInventory, changes)) {
            persist(level, data, planningInventory);
            data.setDirty();
            return;
        } else {
            // With 35 or more occupied slots and an equipment or worksite job selected, feeding is
            // skipped so the job can go ahead and free space.
            boolean makingInventorySpace = scheduled != null
                    && planningInventory.slots.stream().filter(
                            stack -> !stack.isEmpty()).count() >= 35L
                    && (scheduled.source.startsWith("actor:equipment")
                    || scheduled.source.startsWith("actor:worksite"));
            // The hunger threshold is 18 when health is below 12, else 14. Work continues past
            // this point when food is at the threshold, when making inventory space, or when feed
            // found no food to pursue; otherwise feeding used the decision.
            if (actor.food >= (actor.health < 12F ? 18 : 14)
                    || makingInventorySpace
                    || !feed(level, data, planningInventory, changes)) {
                if (ActorPranks.work(level, data, planningInventory, changes)) {
                } else if (scheduled == null && !actor.cleanupPending
                        && !actor.shelterVerified && actor.presetState.rooms.isEmpty()
                        && ActorPresets.shelterWork(level, data, planningInventory)) {
                } else {
                    // A shelter lesson is chosen only while no activity is running. Shelter
                    // learning runs only with no scheduled job, no cleanup pending and an
                    // unverified shelter; a material need it reports is gathered at once through
                    // supply.
                    ActorModel.Lesson shelter = actor.activity.isEmpty()
                            ? ActorShelter.choose(actor, data.model.clock) : null;
                    if (scheduled == null && !actor.cleanupPending
                            && !actor.shelterVerified
                            && (actor.activity.equals("shelter")
                            || shelter != null && ActorShelter.usable(actor, shelter))
                            && learning.work(level, data, planningInventory, changes)) {
                        if (!actor.activityNeed.isEmpty()) {
                            actor.need = actor.activityNeed;
                            actor.needCount = 1;
                            actor.needReason = "Gathering material for shelter";
                            supply(level, data, planningInventory, changes);
                        }
                        persist(level, data, planningInventory);
                        data.setDirty();
                        return;
                    } else if (scheduled == null && !actor.cleanupPending
                            && progression.work(level, data, planningInventory)) {
                        persist(level, data, planningInventory);
                        data.setDirty();
                        return;
                    } else if (ActorStrategies.work(level, data, planningInventory, learning, changes)) {
                    } else if (ActorEquipment.upgrade(level, data, planningInventory)) {
                    } else if (ActorReorganization.work(level, data, planningInventory, changes)) {
                    } else if (ActorModes.work(level, data, planningInventory, learning, this, changes)) {
                    } else if (ActorEffects.work(level, data, planningInventory, learning, changes)) {
                    } else if (ActorCraftingAgenda.work(level, data, planningInventory, recipes)) {
                    } else if (ActorGoals.detour(level, data, planningInventory, changes, recipes)) {
                    } else if (scheduled == null && !actor.cleanupPending
                            && ActorWorksite.prepare(level, data, planningInventory)) {
                        persist(level, data, planningInventory);
                        data.setDirty();
                        return;
                    } else {
                    // A selected job first checks whether its next step needs an item or tool, so
                    // procurement starts before the actor travels to the site.
                    if (scheduled != null) {
                        prepareSupplies(level, data, planningInventory, scheduled);
                    }
                    // Trial cleanup clears the need first. The decision ends after a successful
                    // cleanup or when no destination is left; otherwise travel toward that
                    // destination continues below.
                    if (actor.cleanupPending) {
                        actor.need = "";
                        boolean cleaned = ActorTrials.cleanup(level, data,
                                planningInventory, changes);
                        persist(level, data, planningInventory);
                        if (cleaned || actor.destination == null) {
                            return;
                        }
                    }
                    // May redirect the destination to a closer source of a demanded resource
                    // within 8 blocks horizontally and 4 vertically.
                    refreshNearbyResource(level, data, planningInventory);
                    // True while the selected job still lacks its required item in the needed
                    // count.
                    boolean procuring = scheduled != null
                            && !scheduled.need.isEmpty()
                            && planningInventory.count(scheduled.need)
                            < scheduled.needCount;
                    // Target priority: an explicit destination; otherwise the current position
                    // while a need is pending; with no job, the base centre when idle or the
                    // current position during an activity; with a job, the current position while
                    // procuring, else the next step's point, or the job anchor once all steps are
                    // done.
                    TrackingModel.Point target = actor.destination != null
                            ? actor.destination
                            : !actor.need.isEmpty() ? actor.position : scheduled == null
                                    ? actor.activity.isEmpty() ? actor.base().center:actor.position
                                    : procuring ? actor.position
                                    : scheduled.cursor < scheduled.steps.size()
                                    ? scheduled.steps.get(
                                            scheduled.cursor).point()
                                    : scheduled.anchor;
                    // Stuck detection: a new target key restarts the timer. When the same
                    // destination persists past 1200 ticks, the destination and its resource entry
                    // are dropped, the job is deferred, activity progress is backdated by 401
                    // ticks, and leases are released.
                    String targetKey = TrackingModel.blockKey(target);
                    if (!targetKey.equals(travelTarget)) {
                        travelTarget = targetKey;
                        travelStarted = data.model.clock;
                    } else if (actor.destination != null
                            && data.model.clock - travelStarted > 1_200L) {
                        actor.destination = null;
                        actor.resources.remove(targetKey);
                        if (scheduled != null) defer(data, scheduled,
                                "The work site could not be reached");
                        if (!actor.activity.isEmpty()) {
                            actor.activityProgress = data.model.clock - 401;
                        }
                        actor.status = "Stopped retrying an unreachable destination";
                        travelTarget = "";
                        release();
                        data.setDirty();
                        return;
                    }
                    // Targets in another dimension are reached by moving the actor there once the
                    // target chunk loads, unless walking mode is on; the decision ends either way.
                    if (!target.dimension().equals(actor.position.dimension())) {
                        if (actor.preferences.physicalWalking) {
                            actor.destination = null;
                            actor.status = "Walking mode needs a portal to reach that dimension";
                            return;
                        }
                        var targetLevel = level(server, target.dimension());
                        if (targetLevel != null && load(targetLevel, target,
                                data.model.clock, actor)) {
                            actor.position = target;
                            actor.destination = null;
                            actor.lastProgress = data.model.clock;
                            actor.status = "Teleported to the required dimension and work site";
                            actor.pathDetail = "Moved directly to " + target.dimension()
                                    + " at " + target.x() + "," + target.y()
                                    + "," + target.z();
                            navigation.reset();
                            data.setDirty();
                        } else {
                            actor.status = "Waiting for the target dimension or saved area";
                        }
                        return;
                    }
                    // Travel mode: with a destination, or a target more than 20 blocks away, the
                    // decision only loads terrain and steps toward it, copying the navigation
                    // status into the job's reason.
                    if (actor.destination != null
                            || actor.position.distance(target) > 20) {
                        if (!load(level, target, data.model.clock, actor)) return;
                        navigation.approach(level, data, target);
                        if (scheduled != null) {
                            scheduled.reason = actor.status;
                        }
                        return;
                    }
                    // Work mode from here on: the target area must be loaded and a fresh inventory
                    // is built; an IllegalStateException from building it becomes the status and
                    // releases leases.
                    if (!load(level, target, data.model.clock, actor)) return;
                    ActorInventory inventory;
                    try {
                        inventory = new ActorInventory(actor, level.registryAccess());
                    } catch (IllegalStateException exception) {
                        actor.status = exception.getMessage();
                        release();
                        return;
                    }
                    // Vitals may mark the actor as respawning, which stops this decision before
                    // recovery and item collection.
                    ActorCombat.vitals(level, data, inventory);
                    if (actor.respawning) return;
                    ActorCombat.recover(level, data);
                    ActorCombat.collect(level, data, inventory);
                    // Opportunistic gathering of common resources runs in one window per 200
                    // ticks, and only when idle with no job and no destination.
                    if (scheduled == null && actor.destination == null
                            && data.model.clock % 200L < TrackingConfig.ACTOR_INTERVAL.get()) {
                        if (passiveGather(level, data, inventory, changes)) {
                            persist(level, data, inventory);
                            data.setDirty();
                            return;
                        }
                    }
                    // At 30 occupied slots storage consolidation is tried before anything else
                    // uses the inventory.
                    if (inventory.slots.stream().filter(stack -> !stack.isEmpty()).count() >= 30
                            && ActorStorage.consolidate(level, data, inventory)) {
                        persist(level, data, inventory);
                        data.setDirty();
                        return;
                    }
                    // Urgent storage runs at 30 occupied slots or for a stockpile request; it
                    // returns true while walking to a container as well as after storing.
                    if (storage(level, data, inventory, true)) {
                        persist(level, data, inventory);
                        return;
                    }
                    // During a stockpile request any outstanding need is supplied directly and
                    // nothing else runs.
                    if (actor.stockpileRequested && !actor.need.isEmpty()) {
                        supply(level, data, inventory, changes);
                        persist(level, data, inventory);
                        return;
                    }
                    // Autonomous bootstrap work gets the first turn when the base lacks storage or
                    // a usable crafting table.
                    if (scheduled == null && !actor.cleanupPending
                            && (actor.base().storage.isEmpty()
                            || !hasStation(level, data, "minecraft:crafting_table"))
                            && ActorAutonomy.work(level, data, inventory, this, changes)) {
                        persist(level, data, inventory);
                        data.setDirty();
                        return;
                    }
                    // These three branches run only while workSequence is a multiple of 4; a
                    // success increments it, so the three are skipped while it is not a multiple
                    // of 4.
                    if (scheduled == null && !actor.cleanupPending
                            && Math.floorMod(actor.workSequence, 4) == 0
                            && ActorPresets.work(level, data, inventory, this, changes)) {
                        actor.workSequence++;
                        persist(level, data, inventory);
                        data.setDirty();
                        return;
                    }
                    if (scheduled == null && !actor.cleanupPending
                            && Math.floorMod(actor.workSequence, 4) == 0
                            && ActorProduction.work(level, data, inventory, learning, changes)) {
                        actor.workSequence++;
                        persist(level, data, inventory);
                        data.setDirty();
                        return;
                    }
                    if (scheduled == null && !actor.cleanupPending
                            && Math.floorMod(actor.workSequence, 4) == 0
                            && ActorAutonomy.work(level, data, inventory, this, changes)) {
                        actor.workSequence++;
                        persist(level, data, inventory);
                        data.setDirty();
                        return;
                    }
                    // Goal progress gets its own turn when the schedule grants one, ahead of
                    // learned activities.
                    if (scheduled == null
                            && ActorSchedule.progressionTurn(actor) && !actor.goal.isEmpty()) {
                        progressGoal(level, data, inventory, changes);
                        persist(level, data, inventory);
                        data.setDirty();
                        return;
                    }
                    // A learned activity step that needs an item becomes the actor's need with a
                    // descriptive reason; if supply raises the count held, activityProgress is
                    // refreshed so the activity's timers see progress.
                    if (scheduled == null && learning.work(level, data, inventory, changes)) {
                        if (!actor.activityNeed.isEmpty()) {
                            actor.need = actor.activityNeed;
                            actor.needCount = 1;
                            actor.needReason = "Activity "
                                    + actor.activity + " ["
                                    + actor.activityTask
                                    + "] step "
                                    + actor.activityCursor
                                    + " requires "
                                    + actor.activityNeed;
                            String required = actor.activityNeed;
                            int before = inventory.count(required);
                            supply(level, data, inventory, changes);
                            if (inventory.count(required) > before) {
                                actor.activityProgress = data.model.clock;
                            }
                        }
                        persist(level, data, inventory);
                        data.setDirty();
                        return;
                    }
                    // Job execution. The job is first in actor.jobs here because selectJob moved
                    // it to the head, so removeFirst below removes this job.
                    if (scheduled != null) {
                        var job = scheduled;
                        if (job.progressAt == 0L) {
                            job.progressAt = data.model.clock;
                        }
                        // A job with no progress for 400 ticks while the actor is ready gains an
                        // attempt; the third failure drops it, earlier ones defer it 200 ticks.
                        // progressAt is reset so the next timeout counts from now.
                        if (actor.readyAt <= data.model.clock
                                && data.model.clock - job.progressAt > 400L) {
                            job.attempts++;
                            if (job.attempts >= 3) {
                                actor.jobs.remove(job);
                            } else {
                                defer(data, job,
                                        "No useful progress within the plan timeout");
                            }
                            job.progressAt = data.model.clock;
                            data.setDirty();
                            return;
                        }
                        // Jobs older than 72000 ticks are retired outright; block changes already
                        // made stay in the world.
                        if (data.model.clock - job.created > 72_000L) {
                            actor.jobs.removeFirst();
                            actor.destination = null;
                            actor.status = "Retired a blocked job; completed additions remain";
                            data.setDirty();
                            return;
                        }
                        // Missing job material becomes the actor's need. supplySince marks when
                        // supplying began; any change in the action counter restarts both supply
                        // and progress clocks, while 400 ticks without one defer the job and reset
                        // supplySince to -1.
                        if (!job.need.isEmpty()
                                && inventory.count(job.need) < job.needCount) {
                            actor.need = job.need;
                            actor.needCount = job.needCount;
                            actor.needReason = "Job " + job.id
                                    + " (" + job.source
                                    + ") requires " + job.need;
                            long actions = actor.actions;
                            if (job.supplySince < 0L) {
                                job.supplySince = data.model.clock;
                            }
                            supply(level, data, inventory, changes);
                            job.reason = actor.status;
                            if (actor.actions != actions) {
                                job.supplySince = data.model.clock;
                                job.progressAt = data.model.clock;
                            } else if (data.model.clock - job.supplySince >= 400L) {
                                defer(data, job, actor.status);
                                job.supplySince = -1L;
                            }
                            persist(level, data, inventory);
                            data.setDirty();
                            return;
                        }
                        // The material is in hand, so the job need is cleared; the actor need is
                        // also cleared once it is satisfied.
                        job.need = "";
                        job.supplySince = -1L;
                        if (!actor.need.isEmpty()
                                && inventory.count(actor.need) >= actor.needCount) {
                            actor.need = "";
                            actor.needCount = 0;
                            actor.needReason = "";
                        }
                        // Furnace jobs have no steps: the actor approaches the furnace and fuels
                        // it once in reach.
                        if (job.operation.equals("furnace")) {
                            if (navigation.approach(level, data, job.anchor)) {
                                fuel(level, data, inventory, job, changes);
                            }
                            persist(level, data, inventory);
                            data.setDirty();
                            return;
                        }
                        // All steps applied: worksite jobs set the base layout revision, room jobs
                        // count a room and record its centre, presets are notified, and the job is
                        // removed.
                        if (job.cursor >= job.steps.size()) {
                            if (job.source.startsWith("actor:worksite") && actor.base() != null) {
                                actor.base().layoutRevision = 1;
                            }
                            if (job.source.startsWith("actor:room:")) {
                                actor.base().rooms++;
                                if (job.roomCenter != null) {
                                    actor.base().roomCenters.add(job.roomCenter);
                                }
                            }
                            ActorPresets.completed(data, job);
                            actor.jobs.removeFirst();
                            actor.status = "Completed " + job.source;
                            release();
                            data.setDirty();
                            return;
                        }
                        // Doors and beds are applied two steps at a time; queue places each
                        // partner right after its pair, so the step after the cursor is the other
                        // half. If that half is out of reach the actor steps toward it before the
                        // pair is changed.
                        ExtrapolationModel.Step step = job.steps.get(job.cursor);
                        if (navigation.approach(level, data, step.point())) {
                            int batch = paired(job, step) ? 2 : 1;
                            if (batch == 2 && !ActorNavigation.inReach(
                                    actor.position, job.steps.get(job.cursor + 1).point())) {
                                navigation.approach(level, data,
                                        job.steps.get(job.cursor + 1).point());
                            }
                            String failure = batch == 2
                                    ? ActorWorld.pair(level, data, inventory,
                                            job.steps.subList(job.cursor, job.cursor + 2),
                                            job.source, job.anomaly, changes)
                                    : ActorWorld.change(level, data, inventory, step,
                                            job.source, job.anomaly, changes);
                            // An empty string from the world change means success and advances the
                            // cursor by the batch size; any other string is the failure reason.
                            if (failure.isEmpty()) {
                                job.cursor += batch;
                                job.progressAt = data.model.clock;
                                actor.status = "Working on " + job.source + " ("
                                        + job.cursor + "/" + job.steps.size() + ")";
                            } else {
                                job.reason = failure;
                                actor.status = failure;
                                // When the actor blocks its own placement it is moved to the first
                                // walkable horizontal neighbour, tried in
                                // Direction.Plane.HORIZONTAL order.
                                if (failure.equals("Actor occupies the addition")) {
                                    for (var direction : Direction.Plane.HORIZONTAL) {
                                        var next = ActorWorld.pos(actor.position)
                                                .relative(direction);
                                        if (ActorNavigation.walkable(level, next)) {
                                            actor.position = BehaviorTracker.point(
                                                    level, next);
                                            actor.lastProgress = data.model.clock;
                                            break;
                                        }
                                    }
                                }
                                // Failures with these prefixes drop the job and release leases;
                                // any other failure that left a need records it on the job and
                                // supplies it immediately.
                                if (failure.startsWith("Target changed")
                                        || failure.startsWith("Target is protected")
                                        || failure.startsWith("Unsupported")
                                        || failure.startsWith("Work would disturb")
                                        || failure.startsWith("Addition does not")) {
                                    actor.jobs.removeFirst();
                                    release();
                                } else if (!actor.need.isEmpty()) {
                                    job.need = actor.need;
                                    job.needCount = actor.needCount;
                                    supply(level, data, inventory, changes);
                                }
                            }
                        }
                        job.reason = actor.status;
                        persist(level, data, inventory);
                        data.setDirty();
                        return;
                    }
                    // No job: the goal advances, a first room is attempted in each 100-tick window
                    // while no jobs exist and the base has no rooms, and each 200-tick window runs
                    // storage, display, loot collection and, with no jobs, experiments.
                    progressGoal(level, data, inventory, changes);
                    if (actor.jobs.isEmpty() && actor.base().rooms == 0
                            && data.model.clock % 100L < TrackingConfig.ACTOR_INTERVAL.get()) {
                        ActorConstruction.room(level, data);
                    }
                    if (data.model.clock % 200L < TrackingConfig.ACTOR_INTERVAL.get()) {
                        storage(level, data, inventory, false);
                        display(level, data, inventory, changes);
                        collect(level, data, inventory);
                        if (actor.jobs.isEmpty()) {
                            experiment(level, data, inventory);
                        }
                    }
                    // Idle wandering runs in a 20-tick window only when there is no job and no
                    // destination.
                    if (scheduled == null && actor.destination == null
                            && data.model.clock % 20L < TrackingConfig.ACTOR_INTERVAL.get()) {
                        navigation.wander(level, data);
                    }
                    persist(level, data, inventory);
                    actor.bound();
                    data.setDirty();
                    return;
                    }
                }
            }
        }
        // Reached after a priority branch with an empty body acted, or after feeding used the
        // decision, so the planning inventory is the one persisted.
        persist(level, data, planningInventory);
        data.setDirty();
    }

    /**
     * Completes the goal when at least one is held: records it, a native reward scaled by elapsed
     * ticks (minimum 1.0; 350 ticks gives 35.0), and an achievement at the base centre. Otherwise
     * it supplies the goal and counts decisions without action; more than 40 such decisions plus
     * 400 ticks since progress defer the goal.
     */
    void progressGoal(ServerLevel level, TrackingData data, ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        if (!actor.goal.isEmpty() && inventory.count(actor.goal) > 0) {
            if (actor.need.equals(actor.goal)) {
                actor.need = "";
            }
            actor.completedGoals.add(actor.goal);
            ActorRewards.record(actor, "native:" + actor.goal, true, 1D,
                    Math.max(1D, (data.model.clock - actor.goalStarted) / 10D), 0D, 0D, false);
            actor.achievements.add(new ActorModel.Achievement(actor.goal, actor.base().center,
                    data.model.clock, false));
            actor.status = "Completed goal " + actor.goal;
            actor.goal = "";
            actor.need = "";
        } else if (!actor.goal.isEmpty()) {
            // A gap of over 100 ticks since the last attempt resets the progress baseline, so time
            // spent on other work does not count toward deferral.
            if (data.model.clock - actor.goalLastAttempt > 100L) {
                actor.goalProgress = data.model.clock;
                actor.goalNoProgress = 0;
            }
            actor.goalLastAttempt = data.model.clock;
            actor.need = actor.goal;
            actor.needCount = 1;
            actor.needReason = "Crafting " + actor.goal;
            long actions = actor.actions;
            supply(level, data, inventory, changes);
            if (actor.actions != actions) {
                actor.goalProgress = data.model.clock;
                actor.goalNoProgress = 0;
            } else if (actor.readyAt <= data.model.clock) {
                actor.goalNoProgress++;
            }
            if (actor.readyAt <= data.model.clock && actor.goalNoProgress > 40
                    && data.model.clock - actor.goalProgress > 400L) {
                actor.deferredGoals.put(actor.goal, data.model.clock);
                actor.goal = "";
                actor.need = "";
                actor.studyGoal = "";
                actor.destination = null;
                actor.status = "Deferred a blocked goal and will select another";
            }
        }
    }

    void maintainGoal(TrackingData data, ActorInventory inventory) {
        maintainGoal(null, data, inventory);
    }

    /**
     * Deferred goals expire 24000 ticks after their stored clock. A held goal is recorded as
     * completed, with the achievement at the base centre or at the actor position when no base
     * exists yet, and manualGoal is reset. An empty goal is refilled from recipes.choose unless a
     * strategy plan is ready; level is null when called through the two-argument overload.
     */
    void maintainGoal(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        actor.deferredGoals.entrySet().removeIf(entry ->
                data.model.clock - entry.getValue() > 24_000L);
        if (!actor.goal.isEmpty() && inventory.count(actor.goal) > 0) {
            if (actor.need.equals(actor.goal)) {
                actor.need = "";
            }
            actor.completedGoals.add(actor.goal);
            ActorRewards.record(actor, "native:" + actor.goal, true, 1D,
                    Math.max(1D, (data.model.clock - actor.goalStarted) / 10D), 0D, 0D, false);
            actor.achievements.add(new ActorModel.Achievement(actor.goal,
                    actor.base() == null ? actor.position : actor.base().center,
                    data.model.clock, false));
            actor.goal = "";
            actor.manualGoal = false;
        }
        if (actor.goal.isEmpty()) {
            if (ActorStrategies.readyPlan(actor, data.model.clock)) {
                return;
            }
            actor.goal = recipes.choose(inventory, actor, level, data);
            actor.studyGoal = actor.goal;
            actor.studyStarted = data.model.clock;
            actor.goalStarted = data.model.clock;
            actor.goalProgress = data.model.clock;
            actor.goalNoProgress = 0;
            if (!actor.goal.isEmpty()) {
                actor.need = actor.goal;
                actor.needCount = 1;
                actor.status = "Selected goal " + actor.goal;
            } else if (actor.activity.isEmpty()) {
                actor.status = "Comparing reachable recipe goals while exploring";
            }
            data.setDirty();
        }
    }

    /**
     * Drops jobs older than 72000 ticks, jobs whose source lacks the actor: prefix, and jobs of
     * disabled presets. Among jobs whose nextTry has passed, equipment jobs are preferred over all
     * others.
     */
    private ActorModel.Job selectJob(TrackingData data) {
        ActorModel actor = data.model.actor;
        int queued = actor.jobs.size();
        actor.jobs.removeIf(job -> data.model.clock - job.created > 72_000L
                || !job.source.startsWith("actor:")
                || !ActorPresets.enabled(actor, job.source));
        if (actor.jobs.size() != queued) {
            actor.status = "Retired imitation and anomaly jobs; continuing independent goals";
            data.setDirty();
        }
        ActorModel.Job selected = actor.jobs.stream()
                .filter(job -> data.model.clock >= job.nextTry)
                .min(Comparator.comparingInt(job -> job.source.startsWith("actor:equipment") ? 0 : 1))
                .orElse(null);
        String id = selected == null ? "" : selected.id;
        // A change of selected job, including to none, clears the destination and navigation so
        // travel restarts for the new work.
        if (!actor.activeJob.equals(id)) {
            actor.activeJob = id;
            actor.destination = null;
            navigation.reset();
        }
        // The chosen job is moved to the head of the list, which the job code in tickInternal and
        // fuel rely on when calling removeFirst.
        if (selected != null && actor.jobs.getFirst() != selected) {
            actor.jobs.remove(selected);
            actor.jobs.addFirst(selected);
        }
        return selected;
    }

    /**
     * Works out the first item the job needs: fuel for a furnace job when no smelting fuel is
     * held, a water bucket, a hoe for support steps, the block item of a placed state, or, failing
     * those, the tool for a hard block being replaced. It writes only when the item differs from
     * job.need, so repeated calls do not reset navigation every decision.
     */
    private void prepareSupplies(ServerLevel level, TrackingData data, ActorInventory inventory, ActorModel.Job job) {
        String needed = "";
        if (job.operation.equals("furnace")) {
            if (inventory.slots.stream().noneMatch(stack -> !stack.isEmpty()
                    && stack.getBurnTime(RecipeType.SMELTING) > 0)) {
                needed = "minecraft:coal";
            }
        } else if (job.cursor < job.steps.size()) {
            ExtrapolationModel.Step step = job.steps.get(job.cursor);
            // Step states that fail to parse are treated as air, so an unknown after-state asks
            // for no material.
            BlockState before = BlockValues.state(step.before()).orElse(Blocks.AIR.defaultBlockState());
            BlockState after = BlockValues.state(step.after()).orElse(Blocks.AIR.defaultBlockState());
            if (step.action().equals("water_source")) {
                if (inventory.count("minecraft:water_bucket") == 0) needed = "minecraft:water_bucket";
            } else if (step.action().equals("support")) {
                if (inventory.slots.stream().noneMatch(stack -> stack.is(ItemTags.HOES))) {
                    needed = "minecraft:wooden_hoe";
                }
            } else if (!after.isAir()) {
                // The block's clone item stack is taken as the item to place; an empty stack means
                // no material is required.
                var cost = after.getBlock().getCloneItemStack(level, ActorWorld.pos(
                        data.model.actor.position), after);
                if (!cost.isEmpty() && inventory.count(ActorInventory.id(cost)) < 1) {
                    needed = ActorInventory.id(cost);
                }
            }
            // A tool is demanded only if the old block needs the correct tool for drops, none is
            // held, and the step either places a block or the placement rules refuse hand
            // clearance.
            if (needed.isEmpty() && !before.isAir()
                    && before.requiresCorrectToolForDrops()
                    && inventory.tool(before) < 0
                    && (!after.isAir() || !ActorPlacement.handClearance(
                            job.source, level, ActorWorld.pos(step.point()), before))) {
                needed = requiredTool(before);
            }
        }
        if (!needed.isEmpty() && !needed.equals(job.need)) {
            job.need = needed;
            job.needCount = 1;
            data.model.actor.need = needed;
            data.model.actor.needCount = 1;
            data.model.actor.destination = null;
            navigation.reset();
            job.reason = "Obtaining " + needed + " before travelling to the job";
            data.setDirty();
        }
    }

    /**
     * Puts a job off for 200 ticks: the reason is stored, the actor is detached from the job, and
     * navigation and leases are reset.
     */
    private void defer(TrackingData data, ActorModel.Job job, String reason) {
        job.reason = reason;
        job.nextTry = data.model.clock + 200L;
        data.model.actor.status = "Job " + job.id + " is waiting: " + reason;
        data.model.actor.destination = null;
        data.model.actor.activeJob = "";
        navigation.reset();
        release();
        data.setDirty();
    }

    /**
     * Returns true only when the chunk containing target is held by a ready lease. The key is
     * dimension plus floorDiv by 16, so x = -5, z = 40 gives chunk -1,2. A new lease is made when
     * the chunk changes or after 1200 ticks; if that chunk is not yet loaded, nextNewTerrain must
     * have passed and the server must average no more than 45 ms per tick.
     */
    private boolean load(ServerLevel level, TrackingModel.Point target, long clock, ActorModel actor) {
        var key = target.dimension() + "|" + Math.floorDiv(target.x(), 16)
                + "," + Math.floorDiv(target.z(), 16);
        if (!key.equals(leaseKey) || clock - leaseStarted >= 1_200L) {
            if (!Visibility.loaded(level, ActorWorld.pos(target))) {
                if (clock < nextNewTerrain
                        || level.getServer().getAverageTickTimeNanos()
                                > 45_000_000L) {
                    actor.status = "Waiting for the terrain loading budget before exploring";
                    return false;
                }
                nextNewTerrain = clock + 200L;
            }
            release();
            leaseKey = key;
            leaseStarted = clock;
            lease = new SavedChunkLease(level, new ChunkPos(ActorWorld.pos(target)), clock, true);
        }
        // A lease reporting a failure blocks the current destination for 400 ticks, logs a debug
        // event, releases the lease and delays the next action by 1200 ticks; a lease that is
        // merely not ready just reports its progress.
        if (!lease.ready(clock)) {
            actor.status = lease.progress();
            if (!lease.failure.isEmpty()) {
                if (actor.destination != null) {
                    actor.blockedTargets.put(
                            TrackingModel.blockKey(actor.destination), clock + 400L);
                    ActorDebug.event(TrackingData.get(level.getServer()),
                            "travel.load_failed", "target=" + actor.destination
                                    + ", reason=" + lease.failure);
                    actor.destination = null;
                }
                release();
                actor.nextAction = clock + 1_200L;
            }
            return false;
        }
        return true;
    }

    /**
     * Finds or creates the active base. With base sharing, the nearest tracked site that has
     * storage or workstation features and builders is used. Otherwise one ground sample is tested
     * per call on expanding rings around the actor; most rejections return false so the next call
     * tries the next sample.
     */
    private boolean chooseBase(MinecraftServer server, TrackingData data) {
        ActorModel actor = data.model.actor;
        if (actor.preferences.shareBase) {
            var sites = data.model.sites();
            var site = sites.stream().filter(value -> value.features.getOrDefault("storage", 0L) > 0
                            || value.features.getOrDefault("workstation", 0L) > 0)
                    .filter(value -> !value.builders.isEmpty())
                    .min(Comparator.comparingDouble(value -> actor.position == null ? 0D
                            : actor.position.distance(value.center))).orElse(null);
            if (site != null) {
                var sharedLevel = level(server, site.center.dimension());
                // Interactions qualify when within 64 blocks of the site centre, loaded, and at a
                // recipe station or a block exposing an item handler; the most recent one by tick
                // becomes the shared centre.
                var interaction = sharedLevel == null ? null : actor.interactions.stream()
                        .filter(value -> ActorModel.sameArea(value.point(), site.center, 64D))
                        .filter(value -> Visibility.loaded(sharedLevel,
                                ActorWorld.pos(value.point())))
                        .filter(value -> recipes.isStation(value.block())
                                || handler(sharedLevel, ActorWorld.pos(value.point())) != null)
                        .max(Comparator.comparingLong(ActorModel.Interaction::tick)).orElse(null);
                var sharedCenter = interaction == null ? site.center : interaction.point();
                // An existing shared base within 32 blocks of that centre is reused; otherwise a
                // new one gets the next sequence id.
                var shared = actor.bases.stream()
                        .filter(existing -> existing.shared && ActorModel.sameArea(
                                existing.center, sharedCenter, 32D)).findFirst().orElse(null);
                if (shared == null) {
                    shared = new ActorModel.Base();
                    shared.id = Long.toString(++actor.sequence);
                    shared.center = sharedCenter;
                    shared.shared = true;
                    shared.created = data.model.clock;
                    actor.bases.add(shared);
                }
                actor.activeBase = shared.id;
                establishPosition(actor, shared.center, data);
                return true;
            }
        }
        // History is capped at eight bases: the oldest abandoned one is evicted, and with none
        // abandoned no new base can be made.
        if (actor.bases.size() >= 8) {
            var oldest = actor.bases.stream().filter(existing -> existing.abandoned)
                    .min(Comparator.comparingLong(existing -> existing.created)).orElse(null);
            if (oldest == null) {
                actor.status = "No unused base-history entry; keeping existing bases";
                return false;
            }
            actor.bases.remove(oldest);
        }
        var world = actor.position == null ? server.overworld()
                : level(server, actor.position.dimension());
        if (world == null) world = server.overworld();
        // An actor without a position starts at the world spawn, which also becomes its birth
        // point.
        if (actor.position == null) {
            actor.position = BehaviorTracker.point(world, world.getSharedSpawnPos());
            actor.birth = actor.position;
        }
        if (actor.patternPlayer.isEmpty()) {
            actor.patternPlayer = data.model.players.keySet().stream().findFirst().orElse("");
        }
        // Ring radius grows by 16 every eight probes and wraps after 32 rings: baseCursor 0-7
        // probe radius 32, 8-15 radius 48, up to 32 + 31 × 16 = 528 before returning to 32.
        // Diagonal offsets scale both axes by the radius, so diagonal samples lie about 1.41 times
        // farther out.
        int ring = 32 + Math.floorMod(baseCursor / 8, 32) * 16;
        int direction = Math.floorMod(baseCursor++, 8);
        int[][] offsets = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        var origin = ActorWorld.pos(actor.position);
        var sample = pendingBasePos == null
                ? origin.offset(offsets[direction][0] * ring, 0, offsets[direction][1] * ring)
                : pendingBasePos;
        pendingBasePos = sample;
        // An unloaded sample is loaded first. While loading is pending the sample is kept; if load
        // pushed nextAction at least 1000 ticks ahead (a lease failure sets 1200), the sample is
        // dropped so the next call moves on.
        if (!Visibility.loaded(world, sample)) {
            if (!load(world, BehaviorTracker.point(world, sample), data.model.clock, actor)) {
                actor.status = "Searching saved terrain for a base site; checking radius " + ring;
                if (actor.nextAction >= data.model.clock + 1_000L) pendingBasePos = null;
                return false;
            }
        }
        pendingBasePos = null;
        // Dimensions with a ceiling use the actor's own height; others take the surface height,
        // ignoring leaves, at the sample column.
        int y = world.dimensionType().hasCeiling() ? origin.getY()
                : world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        sample.getX(), sample.getZ());
        var pos = new BlockPos(sample.getX(), y, sample.getZ());
        // A sample is rejected when not walkable, with fluid directly below, or inside an excluded
        // generated structure.
        if (!ActorNavigation.walkable(world, pos)
                || !world.getFluidState(pos.below()).isEmpty()
                || GeneratedStructures.excluded(world, pos)) {
            actor.status = "Checking another saved location for a base";
            return false;
        }
        // With flat sites preferred, flatness above 2 is rejected unless baseCursor, already
        // advanced, is a multiple of 16, which lets one rough site through every 16 probes.
        if (actor.preferences.preferFlat
                && ActorWorksite.flatness(world, pos) > 2 && baseCursor % 16 != 0) {
            actor.status = "Comparing flatter base sites before preparing a work surface";
            return false;
        }
        TrackingModel.Point point = BehaviorTracker.point(world, pos);
        // Samples within 64 blocks of any recorded base are skipped, so bases are spread apart.
        if (actor.bases.stream().anyMatch(existing ->
                ActorModel.sameArea(existing.center, point, 64D))) {
            return false;
        }
        var base = new ActorModel.Base();
        base.id = Long.toString(++actor.sequence);
        base.center = point;
        base.created = data.model.clock;
        actor.bases.add(base);
        actor.activeBase = base.id;
        establishPosition(actor, point, data);
        return true;
    }

    /**
     * Sets position and birth only if they are unset, resets the progress clock, and releases
     * leases so terrain is reloaded around the new base.
     */
    private void establishPosition(ActorModel actor, TrackingModel.Point point, TrackingData data) {
        if (actor.position == null) {
            actor.position = point;
        }
        if (actor.birth == null) {
            actor.birth = point;
        }
        actor.lastProgress = data.model.clock;
        actor.status = "Established base " + actor.activeBase;
        release();
        data.setDirty();
    }

    /**
     * Examines a configured number of blocks per decision around the actor and records resource
     * observations. The cursor restarts whenever the actor leaves a 3-block area around the scan
     * origin or the scan revision differs. It also lists unopened loot containers and, with base
     * sharing, registers general storage and stations in shared areas.
     */
    private void scan(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        ActorResourcePois.migrate(actor);
        if (actor.scanRevision != 2 || actor.scanOrigin == null
                || !ActorModel.sameArea(actor.scanOrigin, actor.position, 3D)) {
            actor.scanOrigin = actor.position;
            actor.scanRevision = 2;
            actor.scanCursor = 0;
        }
        var center = ActorWorld.pos(actor.position);
        for (int i = 0; i < TrackingConfig.ACTOR_SCAN_BUDGET.get(); i++) {
            // Walk square rings outward around the actor, alternating above and below per column.
            long cursor = Math.floorMod(actor.scanCursor++, 18_513L);
            // Vertical order within a column: index 0 is dy 0, then +1, -1, +2, -2, up to index 16
            // at dy -8. The cursor wraps at 18513 = 17 × 1089, so horizontal indices run 0-1088,
            // enough for rings up to radius 16 (a 33 × 33 square).
            int vertical = (int) (cursor % 17L);
            int dy = vertical == 0 ? 0 : vertical % 2 == 1
                    ? (vertical + 1) / 2 : -vertical / 2;
            int horizontal = (int) (cursor / 17L);
            // Ring r holds indices (2r-1)² to (2r+1)²-1, and offset runs round its four sides of
            // length 2r. Example: horizontal 3 gives radius 1, side 2, offset 2, the start of the
            // second side: dx 1, dz -1.
            int radius = (int) Math.ceil((Math.sqrt(horizontal + 1D) - 1D) / 2D);
            int side = radius * 2;
            int offset = horizontal - (side - 1) * (side - 1);
            int dx = radius == 0 ? 0 : offset < side ? -radius + offset
                    : offset < side * 2 ? radius : offset < side * 3
                            ? radius - (offset - side * 2) : -radius;
            int dz = radius == 0 ? 0 : offset < side ? -radius
                    : offset < side * 2 ? -radius + offset - side
                            : offset < side * 3 ? radius : radius - (offset - side * 3);
            var pos = center.offset(dx, dy, dz);
            if (!Visibility.loaded(level, pos)) continue;
            // Loot containers still holding a loot table are listed for collect before the
            // structure exclusion check, so those inside excluded structures are listed too.
            if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity container
                    && container.getLootTable() != null
                    && !actor.unopenedLoot.contains(BehaviorTracker.point(level, pos))) {
                actor.unopenedLoot.add(BehaviorTracker.point(level, pos));
            }
            if (GeneratedStructures.excluded(level, pos)) continue;
            var state = level.getBlockState(pos);
            // In shared areas, general storage and recipe stations are added to the active base's
            // lists without duplicates.
            if (actor.preferences.shareBase && ActorPolicy.shared(data,
                    BehaviorTracker.point(level, pos))) {
                var point = BehaviorTracker.point(level, pos);
                if (ActorStorage.general(level, data, pos)
                        && !actor.base().storage.contains(point)) {
                    actor.base().storage.add(point);
                }
                if (recipes.isStation(BlockEvidence.id(state))
                        && !actor.base().workstations.contains(point)) {
                    actor.base().workstations.add(point);
                }
            }
            if (state.isAir()) continue;
            // Blocks that neither satisfy current demand nor count as gatherable, and protected
            // blocks, are recorded as not usable and skipped.
            boolean wanted = !demand.block(level, state, inventory).isEmpty();
            if ((!wanted && !ActorPriors.gatherable(level, pos, state))
                    || WorldGuard.protectedBlock(level, data, pos)) {
                ActorResourcePois.observe(level, data, pos, state, false);
                continue;
            }
            // Only blocks with at least one loaded air neighbour on any of the six sides are
            // recorded as usable sources.
            boolean exposed = false;
            for (var direction : Direction.values()) {
                if (Visibility.loaded(level, pos.relative(direction))
                        && level.getBlockState(pos.relative(direction)).isAir()) {
                    exposed = true;
                }
            }
            if (!exposed) continue;
            ActorResourcePois.observe(level, data, pos, state, true);
        }
        actor.bound();
    }

    /**
     * Scans a 17 × 9 × 17 box around the actor for a block that drops a demanded product and is
     * closer than the current destination, then either targets it or clears the destination when
     * it is already in reach. Does nothing without demand, and runs at most once per 4 ticks for
     * the same need.
     */
    private void refreshNearbyResource(ServerLevel level, TrackingData data,
                                       ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        if (demand.wanted().isEmpty()) return;
        if (actor.need.equals(nearbyResourceNeed)
                && data.model.clock - nearbyResourceAt < 4L) return;
        // The drop cache is cleared when the need changes and during the first 4 ticks of each
        // 200-tick period.
        if (!actor.need.equals(nearbyResourceNeed)
                || data.model.clock % 200L < 4L) {
            nearbyDrops.clear();
        }
        nearbyResourceNeed = actor.need;
        nearbyResourceAt = data.model.clock;
        BlockPos origin = ActorWorld.pos(actor.position);
        // The starting best distance is the distance to a same-dimension destination, infinite
        // otherwise, so only strictly closer sources replace it.
        double currentDistance = actor.destination != null
                && actor.destination.dimension().equals(level.dimension().location().toString())
                ? actor.position.distance(actor.destination) : Double.POSITIVE_INFINITY;
        BlockPos best = null;
        double bestDistance = currentDistance;
        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-8, -4, -8), origin.offset(8, 4, 8))) {
            if (!Visibility.loaded(level, pos) || GeneratedStructures.excluded(level, pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Skips air, block entities, blocks owned by the tracking data, and positions still
            // blocked for travel.
            if (state.isAir() || state.hasBlockEntity() || ActorWorld.owned(data,
                    BehaviorTracker.point(level, pos), state)
                    || actor.blockedTargets.getOrDefault(TrackingModel.blockKey(
                            BehaviorTracker.point(level, pos)), 0L) > data.model.clock) {
                continue;
            }
            String product = demand.block(level, state, inventory);
            if (product.isEmpty()) {
                continue;
            }
            // Key format product|block key|state id, matching the keys supply builds, so sources
            // already searched there or in retry back-off are skipped here too.
            String searchKey = product + "|" + TrackingModel.blockKey(
                    BehaviorTracker.point(level, pos)) + "|"
                    + BlockValues.of(state).id();
            if (actor.searchedResources.contains(searchKey)
                    || actor.resourceRetries.getOrDefault(searchKey, 0L)
                            > data.model.clock) {
                continue;
            }
            // Blocks needing the right tool are skipped without one; otherwise the chosen tool, or
            // an empty hand, is used to evaluate drops.
            int slot = ActorAcquisition.tool(inventory, state, product);
            if (state.requiresCorrectToolForDrops() && slot < 0) {
                continue;
            }
            var tool = slot < 0 ? ItemStack.EMPTY : inventory.slots.get(slot);
            if (!ActorPolicy.canModify(level, data, pos)) {
                continue;
            }
            // Drops depend on state and tool, so results are cached per that pair; the loot roll
            // passes no entity. A product missing from the rolled drops can still qualify through
            // the attainable check.
            String dropKey = state.toString() + "|" + ActorInventory.id(tool)
                    + "|" + tool.getComponents().hashCode();
            var drops = nearbyDrops.computeIfAbsent(dropKey,
                    ignored -> Block.getDrops(state, level, pos, null, null, tool).stream()
                            .filter(stack -> !stack.isEmpty())
                            .map(ActorInventory::id).collect(Collectors.toSet()));
            if (!drops.contains(product) && !ActorAcquisition.attainable(
                    level, pos, state, tool).containsKey(product)) {
                continue;
            }
            double distance = actor.position.distance(BehaviorTracker.point(level, pos));
            if (distance < bestDistance) {
                best = pos.immutable();
                bestDistance = distance;
            }
        }
        if (best == null) return;
        var point = BehaviorTracker.point(level, best);
        // A pending teleport search for this need is reported to priors as successful and cleared
        // once a source is found.
        if (actor.searchFor.equals(actor.need)) {
            ActorPriors.observe(data, "teleport_search", true);
            actor.searchFor = "";
        }
        ActorResourcePois.observe(level, data, best, level.getBlockState(best), true);
        // An out-of-reach source becomes the destination; one in reach clears any destination so
        // gathering happens in place.
        boolean reachable = ActorNavigation.inReach(actor.position, point);
        if (!reachable) {
            actor.destination = point;
        } else if (actor.destination != null) {
            actor.destination = null;
        }
        actor.status = !reachable
                ? "Perceived nearby resource and selected the closest matching source"
                : "Perceived the needed resource within reach";
        actor.pathDetail = "New target " + best.getX() + "," + best.getY()
                + "," + best.getZ() + "; distance "
                + String.format(Locale.ROOT, "%.1f", bestDistance) + " blocks";
        navigation.reset();
        data.setDirty();
    }

    /**
     * Keeps the actor fed. Returns false only when food stays below threshold and no food target
     * can be chosen; true means feeding handled the decision, including when vitals show food is
     * already sufficient. A food target pursued for 400 ticks without a restart of its clock is
     * dropped and blocked for 2400 ticks.
     */
    private boolean feed(ServerLevel level, TrackingData data, ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        ActorCombat.vitals(level, data, inventory);
        if (actor.food >= (actor.health < 12F ? 18 : 14) || actor.respawning) {
            if (actor.need.equals(actor.foodTarget)) {
                actor.need = "";
            }
            actor.foodTarget = "";
            return true;
        }
        actor.foodBlockedUntil.entrySet().removeIf(entry -> entry.getValue() <= data.model.clock);
        if (!actor.foodTarget.isEmpty() && data.model.clock - actor.foodSearchStarted > 400L) {
            actor.foodBlockedUntil.put(actor.foodTarget, data.model.clock + 2_400L);
            actor.foodTarget = "";
            actor.need = "";
            actor.destination = null;
        }
        if (actor.foodTarget.isEmpty()) {
            actor.foodTarget = ActorNeeds.chooseFood(level, data, inventory);
            actor.foodSearchStarted = data.model.clock;
            if (!actor.foodTarget.isEmpty()) actor.destination = null;
        }
        if (actor.foodTarget.isEmpty()) return false;
        // Storage consolidation takes priority and counts as the feeding action.
        if (ActorStorage.consolidate(level, data, inventory)) {
            return true;
        }
        actor.need = actor.foodTarget;
        actor.needCount = 3;
        actor.needReason = "Restocking food before continuing other work";
        // A completely full inventory is emptied into storage before food is collected.
        if (inventory.slots.stream().filter(stack -> !stack.isEmpty()).count() >= 36
                && storage(level, data, inventory, true)) {
            return true;
        }
        // storage can overwrite the need with a container item when it falls back to crafting one,
        // so the food need is set again here.
        actor.need = actor.foodTarget;
        actor.needCount = 3;
        int foodBefore = inventory.count(actor.foodTarget);
        supply(level, data, inventory, changes);
        // Gaining food, or an action still in progress, refreshes the food search clock and the
        // progress clocks of the activity, goal and every job, so their no-progress timeouts do
        // not fire because of time spent eating.
        if (inventory.count(actor.foodTarget) > foodBefore
                || actor.readyAt > data.model.clock) {
            actor.foodSearchStarted = data.model.clock;
            actor.activityProgress = data.model.clock;
            actor.activityStepStarted = data.model.clock;
            actor.goalProgress = data.model.clock;
            actor.jobs.forEach(job -> job.progressAt = data.model.clock);
        }
        return true;
    }

    /**
     * Procurement for actor.need and needCount. In order: withdraw from storage; switch to an
     * interaction cycle's input when no nearby mob drops the need; fill water through presets;
     * pursue a recipe for the item or its pending craft request; gather demanded blocks or mobs
     * nearby; pick the closest source among alternatives; mine a known resource; finally fall back
     * to combat, interaction cycles, a dimension trip or search.
     */
    void supply(ServerLevel level, TrackingData data, ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        String wanted = actor.need;
        int count = actor.needCount;
        if (wanted.isEmpty()) {
            return;
        }
        if (inventory.count(wanted) >= count) {
            return;
        }
        if (withdraw(level, data, inventory, wanted, count)) {
            return;
        }
        demand.update(data, inventory, recipes);
        demand.observeMobs(level, data);
        // Example: when a cycle turns input X into the needed item, no X is held, and no living
        // mob within 24 blocks is recorded as dropping the need, the need becomes one X.
        var cycle = ActorInteractionCycles.method(actor, wanted);
        if (cycle != null && inventory.count(cycle.input) == 0
                && level.getEntitiesOfClass(Mob.class,
                        new AABB(ActorWorld.pos(actor.position)).inflate(24D),
                        mob -> mob.isAlive() && actor.mobDrops.getOrDefault(actor.need, Map.of())
                                .containsKey(BuiltInRegistries.ENTITY_TYPE.getKey(
                                        mob.getType()).toString())).isEmpty()) {
            wanted = cycle.input;
            actor.need = wanted;
            actor.needCount = 1;
            count = 1;
        }
        if (wanted.equals("minecraft:water_bucket")
                && ActorPresets.waterSupply(level, data, inventory, this, changes)) {
            return;
        }
        // A need that is the leaf of a pending craft request is pursued as the whole request, with
        // the request's count.
        if (wanted.equals(actor.craftLeaf) && !actor.craftRequest.isEmpty()) {
            wanted = actor.craftRequest;
            count = actor.craftRequestCount;
        }
        if (recipes.pursue(level, data, inventory, wanted, count)) {
            return;
        }
        demand.update(data, inventory, recipes);
        if (gatherDemand(level, data, inventory, changes)) {
            return;
        }
        // Re-read because recipe pursuit and demand gathering may have changed the need; the call
        // ends early if it is already met.
        wanted = actor.need;
        if (wanted.isEmpty()) {
            return;
        }
        if (inventory.count(wanted) >= Math.max(1, actor.needCount)) {
            actor.destination = null;
            return;
        }
        // Alternatives combine earlier supply alternatives, materials of the requested resource
        // goal (when the leaf is not the request itself) and all demanded items. The closest
        // product still short of its required count (1 when unlisted) wins, checked against the 32
        // nearest known resources in this dimension and against resource points of interest.
        var alternatives = new LinkedHashSet<>(actor.supplyAlternatives);
        var requested = actor.resourceGoals.get(actor.craftRequest);
        var requirementCounts = requested != null && !actor.craftLeaf.equals(actor.craftRequest)
                ? ActorCraftingAgenda.materials(level, data, inventory, recipes, requested)
                : Map.<String, Integer>of();
        alternatives.addAll(requirementCounts.keySet());
        alternatives.addAll(demand.wanted());
        if (!alternatives.isEmpty()) {
            String closest = "";
            double distance = Double.POSITIVE_INFINITY;
            var nearby = actor.resources.values().stream()
                    .filter(known -> known.point().dimension().equals(
                            level.dimension().location().toString()))
                    .sorted(Comparator.comparingDouble(
                            known -> actor.position.distance(known.point())))
                    .limit(32).toList();
            for (var observation : nearby) {
                var sourcePos = ActorWorld.pos(observation.point());
                if (!Visibility.loaded(level, sourcePos)) continue;
                var sourceState = level.getBlockState(sourcePos);
                int tool = inventory.tool(sourceState);
                var products = ActorAcquisition.attainable(level, sourcePos, sourceState,
                        tool < 0 ? ItemStack.EMPTY : inventory.slots.get(tool));
                for (String product : products.keySet()) {
                    if (alternatives.contains(product)
                            && inventory.count(product) < requirementCounts.getOrDefault(product, 1)) {
                        double candidate = actor.position.distance(observation.point());
                        if (candidate < distance) {
                            distance = candidate;
                            closest = product;
                        }
                    }
                }
            }
            // Points of interest in unloaded chunks are accepted on distance alone; loaded ones
            // must still yield the product with the best available tool.
            for (var poi : actor.resourcePois.values()) {
                for (String product : poi.products.keySet()) {
                    if (alternatives.contains(product)
                            && inventory.count(product) < requirementCounts.getOrDefault(product, 1)
                            && poi.target != null) {
                        double candidate = actor.position.distance(poi.target.point());
                        if (candidate >= distance) continue;
                        var sourcePos = ActorWorld.pos(poi.target.point());
                        if (Visibility.loaded(level, sourcePos)) {
                            var sourceState = level.getBlockState(sourcePos);
                            int sourceTool = ActorAcquisition.tool(
                                    inventory, sourceState, product);
                            if (!ActorAcquisition.attainable(level, sourcePos, sourceState,
                                    sourceTool < 0 ? ItemStack.EMPTY
                                            : inventory.slots.get(sourceTool))
                                    .containsKey(product)) continue;
                        }
                        distance = candidate;
                        closest = product;
                    }
                }
            }
            if (!closest.isEmpty()) {
                wanted = closest;
            }
            // The need is rewritten even when no closer product was found; needCount takes the
            // requirement count for the chosen item or keeps its old value.
            actor.need = wanted;
            actor.needCount = requirementCounts.getOrDefault(wanted, actor.needCount);
            actor.supplyLeaf = wanted;
            actor.craftLeaf = wanted;
        }
        // Either the craft request or the direct need is remembered as a goal together with its
        // count.
        ActorGoals.remember(data, actor.craftRequest.isEmpty() ? wanted : actor.craftRequest,
                actor.craftRequest.isEmpty() ? actor.needCount : actor.craftRequestCount, false);
        String resource = wanted;
        // Known resources are tried nearest first. Each is skipped when searched, in retry
        // back-off, blocked for travel or in another dimension; only loaded, unowned, modifiable
        // entries count against the configured resource budget.
        var resources = new ArrayList<>(actor.resources.entrySet());
        resources.sort(Comparator.comparingDouble(pending -> actor.position.distance(
                pending.getValue().point())));
        int examined = 0;
        for (var entry : resources) {
            var observation = entry.getValue();
            String searchKey = resource + "|" + entry.getKey() + "|"
                    + observation.state().id();
            if (actor.searchedResources.contains(searchKey)
                    || actor.resourceRetries.getOrDefault(searchKey, 0L) > data.model.clock
                    || actor.blockedTargets.getOrDefault(entry.getKey(), 0L) > data.model.clock
                    || !observation.point().dimension().equals(level.dimension().location().toString())) {
                continue;
            }
            var pos = ActorWorld.pos(observation.point());
            // An unloaded entry whose block id equals the wanted id becomes the destination,
            // unless the base records that same block at that key, so the following decisions load
            // it.
            if (!Visibility.loaded(level, pos)) {
                var base = actor.base();
                if (observation.state().id().equals(resource) && (base == null
                        || !observation.state().id().equals(base.blocks.get(
                                entry.getKey())))) {
                    actor.destination = observation.point();
                    actor.status = "Loading a known source of " + resource;
                    ActorDebug.event(data, "search.known_source", "resource=" + resource
                            + ", position=" + actor.destination);
                    return;
                }
                continue;
            }
            if (ActorWorld.owned(data, observation.point(), level.getBlockState(pos))
                    || !ActorPolicy.canModify(level, data, pos)) continue;
            if (examined++ >= TrackingConfig.ACTOR_RESOURCE_BUDGET.get()) break;
            var state = BlockValues.state(observation.state()).orElse(Blocks.AIR.defaultBlockState());
            // A block that changed since observation is re-observed, forgotten and marked
            // searched.
            if (level.getBlockState(pos) != state) {
                ActorResourcePois.observe(level, data, pos, level.getBlockState(pos), false);
                actor.resources.remove(entry.getKey());
                actor.searchedResources.add(searchKey);
                continue;
            }
            int toolSlot = ActorAcquisition.tool(inventory, state, resource);
            var tool = toolSlot < 0 ? ItemStack.EMPTY : inventory.slots.get(toolSlot);
            if (!ActorAcquisition.supplies(level, pos, state, resource, inventory)) {
                actor.searchedResources.add(searchKey);
                continue;
            }
            // Without a needed tool the harvest tool is looked up; when none is known, harvesting
            // this resource is blocked for 1200 ticks and the next entry is tried, otherwise that
            // tool is pursued (unless it is the resource itself) and the call ends.
            if (state.requiresCorrectToolForDrops() && toolSlot < 0) {
                String required = recipes.harvestTool(level, data, inventory, state);
                if (required.isEmpty()) {
                    actor.supportBlockedUntil.put("harvest:" + resource, data.model.clock + 1_200L);
                    actor.status = "No known obtainable tool can harvest " + state.getBlock();
                    continue;
                }
                actor.needReason = required + " is needed to harvest " + state.getBlock()
                        + " for " + resource;
                ActorDebug.event(data, "tool.required", actor.needReason);
                if (!required.equals(resource)) {
                    recipes.pursue(level, data, inventory, required, 1);
                }
                return;
            }
            ActorDebug.event(data, "gather.target", "wanted=" + resource
                    + ", block=" + state + ", position=" + observation.point()
                    + ", tool=" + ActorInventory.id(tool));
            // approach returns false while still moving, which ends the call; the block is mined
            // on a later decision once in reach.
            if (!navigation.approach(level, data, observation.point())) {
                return;
            }
            ExtrapolationModel.Step step = new ExtrapolationModel.Step(
                    observation.point(), observation.state(),
                    BlockValues.of(Blocks.AIR.defaultBlockState()), "excavate");
            String failure = ActorWorld.change(level, data, inventory, step,
                    "actor:resource:" + resource, false, changes);
            actor.status = failure.isEmpty() ? "Gathered " + resource : failure;
            ActorDebug.event(data, "gather.result", actor.status);
            // Success marks the entry searched and removes it; failure allows a retry after 100
            // ticks.
            if (failure.isEmpty()) {
                actor.searchedResources.add(searchKey);
                actor.resources.remove(entry.getKey());
            } else {
                actor.resourceRetries.put(searchKey, data.model.clock + 100L);
            }
            return;
        }
        actor.status = "Looking for the closest reachable source of " + resource;
        if (ActorCombat.pursue(level, data, inventory, resource)) {
            return;
        }
        if (ActorInteractionCycles.pursue(level, data, inventory, resource)) {
            return;
        }
        if (!actor.need.equals(resource) && !actor.need.isEmpty()) {
            recipes.pursue(level, data, inventory, actor.need, 1);
        }
        // A dimension trip for the resource is tried only when no missing demanded item has a
        // known habitat in this level; otherwise navigation searches here, with an experiment in
        // each 200-tick window.
        var missing = demand.missing(inventory);
        boolean localSupplies = missing.stream().anyMatch(item ->
                !resourceKnowledge.habitats(level, item).isEmpty());
        if (!localSupplies
                && progression.resourceDimension(level, data, resource, resourceKnowledge, this)) {
            return;
        }
        navigation.search(level, data, resource, missing);
        if (data.model.clock % 200L < TrackingConfig.ACTOR_INTERVAL.get()) {
            experiment(level, data, inventory);
        }
    }

    /**
     * Finds the nearest demanded source: known resource blocks within 32 blocks, then mobs within
     * 24 whose loot table includes a wanted item. Both use the same running distance, so a mob is
     * chosen only when closer than the best block. A mob target records the drop and is pursued by
     * combat; a block target is approached and mined.
     */
    private boolean gatherDemand(ServerLevel level, TrackingData data,
                                 ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        TrackingModel.Point closest = null;
        String target = "";
        double distance = 32D;
        for (var observation : actor.resources.values()) {
            var point = observation.point();
            if (!point.dimension().equals(actor.position.dimension())) continue;
            double candidate = actor.position.distance(point);
            if (candidate >= distance) continue;
            var pos = ActorWorld.pos(point);
            if (!Visibility.loaded(level, pos)) continue;
            var state = level.getBlockState(pos);
            String product = demand.block(level, state, inventory);
            if (product.isEmpty() || ActorWorld.owned(data, point, state)
                    || !ActorPolicy.canModify(level, data, pos)) continue;
            String key = product + "|" + TrackingModel.blockKey(point)
                    + "|" + BlockValues.of(state).id();
            if (actor.resourceRetries.getOrDefault(key, 0L) > data.model.clock
                    || actor.blockedTargets.getOrDefault(TrackingModel.blockKey(point),
                            0L) > data.model.clock) continue;
            int tool = ActorAcquisition.tool(inventory, state, product);
            if (state.requiresCorrectToolForDrops() && tool < 0
                    || !ActorAcquisition.supplies(level, pos, state, product, inventory)) continue;
            closest = point;
            target = product;
            distance = candidate;
        }
        Mob closestMob = null;
        String mobProduct = "";
        var mobs = level.getEntitiesOfClass(Mob.class,
                new AABB(ActorWorld.pos(actor.position)).inflate(24D));
        for (var mob : mobs) {
            String product = ActorAcquisition.table(level,
                    mob.getLootTable().location().toString()).keySet().stream()
                    .filter(item -> demand.wants(item, inventory))
                    .findFirst().orElse("");
            if (product.isEmpty() || !ActorCombat.eligible(level, data, mob)) continue;
            double candidate = actor.position.distance(
                    BehaviorTracker.point(level, mob.blockPosition()));
            if (candidate >= distance) continue;
            closestMob = mob;
            mobProduct = product;
            distance = candidate;
        }
        if (closestMob != null) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(closestMob.getType()).toString();
            actor.mobDrops.computeIfAbsent(mobProduct,
                    ignored -> new LinkedHashMap<>()).putIfAbsent(id, 1L);
            if (ActorCombat.pursue(level, data, inventory, mobProduct)) return true;
        }
        if (closest == null) {
            return false;
        }
        if (!navigation.approach(level, data, closest)) {
            return true;
        }
        var state = level.getBlockState(ActorWorld.pos(closest));
        var step = new ExtrapolationModel.Step(closest, BlockValues.of(state),
                BlockValues.of(Blocks.AIR.defaultBlockState()), "excavate");
        String failure = ActorWorld.change(level, data, inventory, step,
                "actor:resource:" + target, false, changes);
        // A failed mining attempt allows a retry of the block after 100 ticks and returns false so
        // supply continues with its other sources.
        if (!failure.isEmpty()) {
            actor.resourceRetries.put(target + "|" + TrackingModel.blockKey(closest)
                    + "|" + BlockValues.of(state).id(), data.model.clock + 100L);
            return false;
        }
        actor.resources.remove(TrackingModel.blockKey(closest));
        actor.status = "Gathered " + target + " for pending crafts";
        ActorDebug.event(data, "supply.opportunity", actor.status);
        return true;
    }

    /**
     * Mines the nearest known resource whose drops include a common resource held fewer than 32
     * times. Stale or non-gatherable entries are marked searched; the first qualifying entry ends
     * the call, either while travelling or after one mining attempt.
     */
    private boolean passiveGather(ServerLevel level, TrackingData data,
                                  ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        var resources = new ArrayList<>(actor.resources.entrySet());
        resources.sort(Comparator.comparingDouble(pending ->
                actor.position.distance(pending.getValue().point())));
        for (var entry : resources) {
            var observation = entry.getValue();
            String searchKey = "passive|" + entry.getKey() + "|"
                    + observation.state().id();
            if (actor.resourceRetries.getOrDefault(searchKey, 0L) > data.model.clock
                    || actor.searchedResources.contains(searchKey)
                    || !observation.point().dimension().equals(
                            level.dimension().location().toString())) continue;
            var pos = ActorWorld.pos(observation.point());
            if (!Visibility.loaded(level, pos)) {
                continue;
            }
            if (ActorWorld.owned(data, observation.point(), level.getBlockState(pos))) {
                continue;
            }
            var state = BlockValues.state(observation.state()).orElse(Blocks.AIR.defaultBlockState());
            if (level.getBlockState(pos) != state || !ActorWorld.gatherable(state)) {
                ActorResourcePois.observe(level, data, pos, level.getBlockState(pos), false);
                actor.searchedResources.add(searchKey);
                continue;
            }
            int toolSlot = inventory.tool(state);
            if (state.requiresCorrectToolForDrops() && toolSlot < 0) continue;
            var tool = toolSlot < 0 ? ItemStack.EMPTY : inventory.slots.get(toolSlot);
            var drops = Block.getDrops(state, level, pos, null, null, tool);
            var wanted = drops.stream().filter(stack -> !stack.isEmpty()
                    && commonResource(state, stack)
                    && inventory.count(ActorInventory.id(stack)) < 32)
                    .findFirst().orElse(ItemStack.EMPTY);
            if (wanted.isEmpty()) continue;
            if (!navigation.approach(level, data, observation.point())) return true;
            var step = new ExtrapolationModel.Step(observation.point(),
                    observation.state(), BlockValues.of(Blocks.AIR.defaultBlockState()),
                    "excavate");
            String failure = ActorWorld.change(level, data, inventory, step,
                    "actor:passive_gather", false, changes);
            actor.status = failure.isEmpty() ? "Collected common resource "
                    + ActorInventory.id(wanted) : failure;
            if (failure.isEmpty()) {
                actor.searchedResources.add(searchKey);
                actor.resources.remove(entry.getKey());
            } else {
                actor.resourceRetries.put(searchKey, data.model.clock + 100L);
            }
            return true;
        }
        return false;
    }

    /**
     * A drop counts when the source block is in one of the log, ore or overworld stone tags, or
     * when the dropped item is one of the listed basics, whatever block dropped it.
     */
    private boolean commonResource(BlockState state, ItemStack drop) {
        String id = ActorInventory.id(drop);
        return state.is(BlockTags.LOGS) || state.is(BlockTags.COAL_ORES)
                || state.is(BlockTags.IRON_ORES) || state.is(BlockTags.COPPER_ORES)
                || state.is(BlockTags.GOLD_ORES) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || id.equals("minecraft:cobblestone") || id.equals("minecraft:dirt")
                || id.equals("minecraft:coal") || id.equals("minecraft:raw_iron")
                || id.equals("minecraft:raw_copper") || id.equals("minecraft:raw_gold")
                || id.equals("minecraft:oak_log") || id.equals("minecraft:spruce_log")
                || id.equals("minecraft:birch_log");
    }

    /**
     * Tool family comes from the mineable tags (axe, shovel, hoe, else pickaxe) and tier from the
     * needs-tool tags (else wooden). Example: a pickaxe-mineable block that needs iron tools
     * yields minecraft:iron_pickaxe if that item drops it correctly. Otherwise the registry item
     * that drops it correctly with the lowest destroy speed is used, or the guessed id when none
     * does.
     */
    public static String requiredTool(BlockState state) {
        var cached = TOOL_REQUIREMENTS.get(state);
        if (cached != null) return cached;
        String family = state.is(BlockTags.MINEABLE_WITH_AXE) ? "axe"
                : state.is(BlockTags.MINEABLE_WITH_SHOVEL) ? "shovel"
                : state.is(BlockTags.MINEABLE_WITH_HOE) ? "hoe" : "pickaxe";
        String material = state.is(BlockTags.NEEDS_DIAMOND_TOOL) ? "diamond"
                : state.is(BlockTags.NEEDS_IRON_TOOL) ? "iron"
                : state.is(BlockTags.NEEDS_STONE_TOOL) ? "stone" : "wooden";
        String expected = "minecraft:" + material + "_" + family;
        var expectedItem = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(expected))
                .orElse(null);
        String result = expectedItem != null
                && new ItemStack(expectedItem).isCorrectToolForDrops(state)
                ? expected : BuiltInRegistries.ITEM.stream()
                .map(Item::getDefaultInstance)
                .filter(stack -> !stack.isEmpty() && stack.isCorrectToolForDrops(state))
                .min(Comparator.comparingDouble(
                        stack -> stack.getDestroySpeed(state)))
                .map(ActorInventory::id).orElse(expected);
        if (TOOL_REQUIREMENTS.size() >= 4_096) TOOL_REQUIREMENTS.clear();
        TOOL_REQUIREMENTS.put(state, result);
        return result;
    }

    /**
     * Adds a block-change job. Rejected when the actor is disabled, the source lacks the actor:
     * prefix, the job is an anomaly, the step count is 0 or above 512, 16 jobs are queued, or a
     * job with the same source and first block exists. Bed and door steps must each have their
     * other half in the list and are appended in pairs after the ordinary steps, so a lone half
     * rejects the whole job.
     */
    public static boolean queue(TrackingData data, String source, String player,
                                List<ExtrapolationModel.Step> steps, boolean anomaly) {
        ActorModel actor = data.model.actor;
        if (!TrackingConfig.ACTOR_ENABLED.get() || !source.startsWith("actor:")
                || anomaly || steps.isEmpty() || steps.size() > 512
                || actor.jobs.size() >= 16) {
            return false;
        }
        // The stored source includes the first step's block key, so the same source at another
        // location is a separate job.
        String key = source + "|" + TrackingModel.blockKey(steps.getFirst().point());
        if (actor.jobs.stream().anyMatch(queued -> queued.source.equals(key))) {
            return false;
        }
        ActorModel.Job job = new ActorModel.Job();
        job.id = Long.toString(++actor.sequence);
        job.source = key;
        job.player = player;
        job.anchor = steps.getFirst().point();
        var ordinary = new ArrayList<ExtrapolationModel.Step>();
        var pairs = new ArrayList<ExtrapolationModel.Step>();
        for (var step : steps) {
            var state = BlockValues.state(step.after()).orElse(Blocks.AIR.defaultBlockState());
            if (state.getBlock() instanceof BedBlock || state.getBlock() instanceof DoorBlock) {
                pairs.add(step);
            } else {
                ordinary.add(step);
            }
        }
        while (!pairs.isEmpty()) {
            var first = pairs.removeFirst();
            var state = BlockValues.state(first.after()).orElseThrow();
            var pos = ActorWorld.pos(first.point());
            // The partner of a lower door half is above it, of an upper half below. A bed foot's
            // head lies one block in its facing direction, a head's foot in the opposite one: a
            // foot facing east at x 10 pairs with x 11.
            var other = state.getBlock() instanceof DoorBlock
                    ? state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below()
                    : pos.relative(state.getValue(BedBlock.PART) == BedPart.FOOT
                    ? state.getValue(BedBlock.FACING)
                    : state.getValue(BedBlock.FACING).getOpposite());
            // The partner must sit at that position and carry the same after id.
            var second = pairs.stream().filter(pairedStep -> ActorWorld.pos(
                            pairedStep.point()).equals(other)
                    && pairedStep.after().id().equals(first.after().id()))
                    .findFirst().orElse(null);
            if (second == null) return false;
            pairs.remove(second);
            ordinary.add(first);
            ordinary.add(second);
        }
        job.steps.addAll(ordinary);
        job.anomaly = anomaly;
        job.created = data.model.clock;
        actor.jobs.add(job);
        // Equipment, room and connection jobs jump to the front of the queue and clear the
        // destination.
        if (source.equals("actor:equipment") || source.startsWith("actor:room:")
                || source.startsWith("actor:connection")) {
            actor.jobs.remove(job);
            actor.jobs.addFirst(job);
            actor.destination = null;
        }
        data.setDirty();
        return true;
    }

    /**
     * Adds a fuel-only job for the furnace at pos, unless 16 jobs are queued or a furnace job for
     * that point exists. It has no steps and is marked as an anomaly.
     */
    public static boolean queueFurnace(TrackingData data, ServerPlayer player, BlockPos pos) {
        ActorModel actor = data.model.actor;
        var point = BehaviorTracker.point(player.serverLevel(), pos);
        if (!TrackingConfig.ACTOR_ENABLED.get() || actor.jobs.size() >= 16
                || actor.jobs.stream().anyMatch(existing -> existing.operation.equals("furnace")
                        && existing.anchor.equals(point))) {
            return false;
        }
        ActorModel.Job job = new ActorModel.Job();
        job.id = Long.toString(++actor.sequence);
        job.source = "instant_smelt";
        job.operation = "furnace";
        job.player = player.getUUID().toString();
        job.anchor = point;
        job.anomaly = true;
        job.created = data.model.clock;
        actor.jobs.add(job);
        data.setDirty();
        return true;
    }

    /**
     * Called once the actor reaches the furnace. When the input slot holds something and the fuel
     * slot is empty, one unit of the first held item with a smelting burn time that the slot
     * accepts is moved in; without one, coal becomes the need. A block that is not a furnace, or
     * has nothing to fuel, removes the job as fuelling does; an unsafe position leaves it queued
     * with the reason.
     */
    private void fuel(ServerLevel level, TrackingData data, ActorInventory inventory,
                      ActorModel.Job job, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        BlockPos pos = ActorWorld.pos(job.anchor);
        String safety = ActorWorld.safe(level, data, pos);
        if (!safety.isEmpty()) {
            job.reason = safety;
            return;
        }
        if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            if (!furnace.getItem(0).isEmpty() && furnace.getItem(1).isEmpty()) {
                ItemStack fuel = inventory.slots.stream()
                        .filter(stack -> !stack.isEmpty()
                                && stack.getBurnTime(RecipeType.SMELTING) > 0
                                && furnace.canPlaceItem(1, stack))
                        .findFirst().orElse(ItemStack.EMPTY);
                if (fuel.isEmpty()) {
                    actor.need = "minecraft:coal";
                    actor.needCount = 1;
                    job.need = actor.need;
                    job.needCount = 1;
                    supply(level, data, inventory, changes);
                    return;
                }
                var supplied = fuel.copyWithCount(1);
                inventory.take(fuel, 1);
                furnace.setItem(1, supplied);
                furnace.setChanged();
                actor.actions++;
                actor.jobs.removeFirst();
                actor.status = "Supplied furnace fuel; normal processing time applies";
                data.setDirty();
            } else {
                actor.jobs.removeFirst();
                actor.status = "Furnace is already supplied or has no remaining input";
            }
        } else {
            actor.jobs.removeFirst();
        }
    }

    /**
     * A step is paired when its after-state is a door or bed and another step follows it.
     */
    private static boolean paired(ActorModel.Job job, ExtrapolationModel.Step step) {
        if (job.cursor + 1 >= job.steps.size()) {
            return false;
        }
        var block = BlockValues.state(step.after())
                .orElse(Blocks.AIR.defaultBlockState()).getBlock();
        return block instanceof DoorBlock || block instanceof BedBlock;
    }

    /**
     * True when a loaded workstation of the active base in this level has the given block id and
     * may be used by the actor.
     */
    public static boolean hasStation(ServerLevel level, TrackingData data, String item) {
        var base = data.model.actor.base();
        if (base == null) {
            return false;
        }
        return base.workstations.stream()
                .filter(point -> point.dimension().equals(level.dimension().location().toString()))
                .anyMatch(point -> Visibility.loaded(level, ActorWorld.pos(point))
                        && BlockEvidence.id(level.getBlockState(ActorWorld.pos(point))).equals(item)
                        && ActorPolicy.canUse(level, data, ActorWorld.pos(point)));
    }

    /**
     * Walks to the first loaded matching workstation of the active base in this level and returns
     * the navigation result, or false with no base or station.
     */
    public static boolean approachStation(ServerLevel level, TrackingData data, String item) {
        var base = data.model.actor.base();
        if (base == null) {
            return false;
        }
        var station = base.workstations.stream()
                .filter(point -> point.dimension().equals(level.dimension().location().toString())
                        && Visibility.loaded(level, ActorWorld.pos(point))
                        && BlockEvidence.id(level.getBlockState(ActorWorld.pos(point))).equals(item))
                .findFirst().orElse(null);
        return station != null && get(level.getServer(), data).navigation.approach(level, data, station);
    }

    /**
     * Lets other helpers move the actor through this data set's engine, so they share its
     * navigation state.
     */
    public static boolean approach(ServerLevel level, TrackingData data, TrackingModel.Point target) {
        return get(level.getServer(), data).navigation.approach(level, data, target);
    }

    /**
     * Queues the placement of a block item near the base centre. The actor must be within 8 blocks
     * of the centre (otherwise it walks there) and hold the item. Candidates are the worksite
     * equipment spots, plus every spot in a 13 × 13 square around the centre, all sorted by
     * distance, when organization is 0. The cheapest plan is queued as an equipment job; failure
     * blocks retries for 200 ticks and falls back to platform preparation or a room expansion.
     */
    public static boolean placeEquipment(ServerLevel level, TrackingData data,
                                         ActorInventory inventory, String item,
                                         boolean storage) {
        ActorModel actor = data.model.actor;
        var base = actor.base();
        if (base == null) return false;
        String retry = "equipment:" + item;
        // The retry gate is an until-clock stored in deferredGoals under equipment: plus the item
        // id.
        if (actor.deferredGoals.getOrDefault(retry, 0L) > data.model.clock) return false;
        if (!ActorModel.sameArea(actor.position, base.center, 8D)) {
            get(level.getServer(), data).navigation.approach(level, data, base.center);
            return false;
        }
        var id = ResourceLocation.tryParse(item);
        var block = id == null ? null
                : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null || inventory.count(item) < 1) return false;
        var center = ActorWorld.pos(base.center);
        var locations = new ArrayList<>(ActorWorksite.equipment(actor, storage));
        if (actor.preferences.organization == 0) {
            for (var pos : BlockPos.betweenClosed(
                    center.offset(-6, 0, -6), center.offset(6, 0, 6))) {
                locations.add(pos.immutable());
            }
            locations.sort(Comparator.comparingDouble(center::distSqr));
        }
        ActorPlacement.Plan best = null;
        for (var pos : locations) {
            // Skips the three blocks from x-1 to x+1 on the centre's z row, and unloaded
            // positions.
            if (Math.abs(pos.getX() - center.getX()) <= 1
                    && pos.getZ() == center.getZ() || !Visibility.loaded(level, pos)) {
                continue;
            }
            var placement = new ExtrapolationModel.Step(BehaviorTracker.point(level, pos),
                    BlockValues.of(level.getBlockState(pos)),
                    BlockValues.of(block.defaultBlockState()), "place");
            List<ExtrapolationModel.Step> placements = List.of(placement);
            // Beds are planned as a foot at the candidate and a head one block east, both facing
            // east.
            if (block instanceof BedBlock) {
                var foot = block.defaultBlockState().setValue(
                        BedBlock.FACING, Direction.EAST);
                var other = pos.east();
                if (!Visibility.loaded(level, other)) continue;
                placements = List.of(new ExtrapolationModel.Step(
                        BehaviorTracker.point(level, pos),
                        BlockValues.of(level.getBlockState(pos)),
                        BlockValues.of(foot.setValue(BedBlock.PART, BedPart.FOOT)),
                        "place"), new ExtrapolationModel.Step(BehaviorTracker.point(level, other),
                        BlockValues.of(level.getBlockState(other)),
                        BlockValues.of(foot.setValue(BedBlock.PART, BedPart.HEAD)),
                        "place"));
            }
            var plan = ActorPlacement.plan(level, data, inventory, placements);
            // The cheapest plan wins; a zero-cost plan stops the search early.
            if (plan != null && (best == null || plan.cost() < best.cost())) best = plan;
            if (best != null && best.cost() == 0D) break;
        }
        if (best == null || !queue(data, "actor:equipment", actor.patternPlayer,
                best.steps(), false)) {
            actor.deferredGoals.put(retry, data.model.clock + 200L);
            if (actor.preferences.preparePlatforms && !base.shared) {
                base.layoutRevision = 0;
                if (ActorWorksite.prepare(level, data, inventory)) return false;
            }
            if (actor.jobs.isEmpty() && ActorConstruction.room(level, data)) {
                actor.status = "Started a learned expansion to make room for " + item;
            } else {
                actor.status = "No supported equipment position available for " + item;
            }
            return false;
        }
        actor.status = "Preparing equipment placement: clear " + best.cleared()
                + " blocks, place " + best.supports() + " supports, then place " + item;
        ActorDebug.event(data, "placement.plan", actor.status);
        return true;
    }

    /**
     * Item-handler capability of the block at pos, queried with no side.
     */
    public static IItemHandler handler(ServerLevel level, BlockPos pos) {
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
    }

    /**
     * Pulls the missing amount of item from the first container that has it: base storage first
     * (up to 64 containers, 256 slots each), then any handler in a 17 × 9 × 17 box, nearest first.
     * Extraction is simulated and checked against a copy of the inventory before the real
     * extraction. Returns false as soon as the actor must walk to a container, so the withdrawal
     * completes on a later call.
     */
    private boolean withdraw(ServerLevel level, TrackingData data, ActorInventory inventory, String item, int count) {
        var base = data.model.actor.base();
        if (base != null) {
            for (var point : base.storage.stream().limit(64).toList()) {
                var pos = ActorWorld.pos(point);
                if (!Visibility.loaded(level, pos) || !ActorPolicy.canTake(level, data, pos)) {
                    continue;
                }
                var handler = handler(level, pos);
                if (handler == null || !ActorWorld.safe(level, data, pos).isEmpty()) {
                    continue;
                }
                for (int slot = 0; slot < Math.min(handler.getSlots(), 256); slot++) {
                    var stack = handler.getStackInSlot(slot);
                    if (stack.isEmpty() || !ActorInventory.id(stack).equals(item)) {
                        continue;
                    }
                    if (!navigation.approach(level, data, point)) {
                        return false;
                    }
                    // The requested amount is the shortfall with a minimum of 1: needing 3 while
                    // holding 1 requests 2.
                    var simulated = handler.extractItem(slot, Math.max(1, count - inventory.count(item)), true);
                    var copy = inventory.copy();
                    if (!simulated.isEmpty() && copy.add(simulated)) {
                        var extracted = handler.extractItem(slot, simulated.getCount(), false);
                        if (!extracted.isEmpty()) {
                            inventory.add(extracted);
                            data.model.actor.status = "Retrieved supplies from owned storage";
                            return true;
                        }
                    }
                }
            }
        }
        var center = ActorWorld.pos(data.model.actor.position);
        var nearby = new ArrayList<BlockPos>();
        for (var pos : BlockPos.betweenClosed(center.offset(-8, -4, -8), center.offset(8, 4, 8))) {
            if (handler(level, pos) != null) {
                nearby.add(pos.immutable());
            }
        }
        nearby.sort(Comparator.comparingDouble(center::distSqr));
        for (var pos : nearby) {
            var point = BehaviorTracker.point(level, pos);
            if (!ActorWorld.safe(level, data, pos).isEmpty()
                    || !ActorPolicy.canTake(level, data, pos)) {
                continue;
            }
            var handler = handler(level, pos);
            if (handler == null) {
                continue;
            }
            for (int slot = 0; slot < Math.min(handler.getSlots(), 256); slot++) {
                var stack = handler.getStackInSlot(slot);
                if (stack.isEmpty() || !ActorInventory.id(stack).equals(item)) {
                    continue;
                }
                if (!navigation.approach(level, data, point)) {
                    return false;
                }
                int amount = Math.max(1, count - inventory.count(item));
                var simulated = handler.extractItem(slot, amount, true);
                var copy = inventory.copy();
                if (!simulated.isEmpty() && copy.add(simulated)) {
                    var extracted = handler.extractItem(slot, amount, false);
                    if (!extracted.isEmpty() && inventory.add(extracted)) {
                        data.model.actor.status = "Retrieved the closest matching supply from nearby storage";
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves one inventory stack per call into base storage when a stockpile is requested, when
     * urgent with 30 or more occupied slots, or on a routine call with 18 or more. Containers are
     * tried in the order ActorStoragePatterns gives. Without room it places a held chest, then the
     * preferred usable container, and finally pursues crafting that container.
     */
    private boolean storage(ServerLevel level, TrackingData data, ActorInventory inventory, boolean urgent) {
        ActorModel actor = data.model.actor;
        ActorModel.Base base = actor.base();
        if (base == null) {
            return false;
        }
        long occupied = inventory.slots.stream().filter(stack -> !stack.isEmpty()).count();
        // A stockpile request ends when its deadline passes or no stack has anything left to
        // stockpile.
        if (actor.stockpileRequested && (data.model.clock > actor.stockpileUntil
                || inventory.slots.stream().noneMatch(
                        stack -> stockpileAmount(actor, stack) > 0))) {
            actor.stockpileRequested = false;
        }
        if (!actor.stockpileRequested && !(urgent && occupied >= 30
                || !urgent && occupied >= 18)) return false;
        for (var point : ActorStoragePatterns.order(level, data, inventory, base.storage)) {
            var pos = ActorWorld.pos(point);
            if (!Visibility.loaded(level, pos) || !ActorPolicy.canTake(level, data, pos)
                    || !ActorWorld.safe(level, data, pos).isEmpty()) {
                continue;
            }
            var handler = handler(level, pos);
            if (handler == null) {
                continue;
            }
            if (!navigation.approach(level, data, point)) {
                return true;
            }
            // Hotbar slots 0-8 are kept during routine storage; a stockpile request considers all
            // 36. Food and the current need or goal are skipped in both cases.
            for (int i = actor.stockpileRequested ? 0 : 9; i < 36; i++) {
                var stack = inventory.slots.get(i);
                if (stack.isEmpty() || stack.has(DataComponents.FOOD)
                        || ActorInventory.id(stack).equals(actor.need)
                        || ActorInventory.id(stack).equals(actor.goal)) {
                    continue;
                }
                int amount = actor.stockpileRequested
                        ? stockpileAmount(actor, stack) : stack.getCount();
                if (amount <= 0) continue;
                var remaining = stack.copyWithCount(amount);
                for (int slot = 0; slot < Math.min(256, handler.getSlots())
                        && !remaining.isEmpty(); slot++) {
                    remaining = handler.insertItem(slot, remaining, false);
                }
                // Any partial insertion counts: the stack shrinks by what was inserted and the
                // call ends.
                if (remaining.getCount() < amount) {
                    stack.shrink(amount - remaining.getCount());
                    inventory.slots.set(i, stack);
                    actor.status = "Stored excess resources";
                    return true;
                }
            }
        }
        if (inventory.count("minecraft:chest") > 0
                && placeEquipment(level, data, inventory, "minecraft:chest", true)) {
            return true;
        }
        // The preferred container is the highest-valued storage preference that ActorStorage
        // accepts, defaulting to a chest.
        String preferred = actor.storagePreferences.entrySet().stream()
                .filter(entry -> ActorStorage.preference(level, data, entry.getKey()))
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse("minecraft:chest");
        if (inventory.count(preferred) > 0 && placeEquipment(level, data, inventory, preferred, true)) return true;
        actor.need = preferred;
        actor.needCount = 1;
        return recipes.pursue(level, data, inventory, preferred, 1);
    }

    /**
     * Returns 0 for damageable items, food, the need and the goal; otherwise everything above 8,
     * so a stack of 20 gives 12 and a stack of 5 gives 0.
     */
    private static int stockpileAmount(ActorModel actor, ItemStack stack) {
        if (stack.isEmpty() || stack.isDamageableItem() || stack.has(DataComponents.FOOD)
                || ActorInventory.id(stack).equals(actor.need)
                || ActorInventory.id(stack).equals(actor.goal)) return 0;
        return Math.max(0, stack.getCount() - 8);
    }

    /**
     * Shows the first held, undisplayed achievement item by inserting one into an empty slot among
     * the first 9 of an owned base container, and marks it displayed at that container. Without
     * such a container the highest storage preference, or a chest, becomes the need and is placed
     * or crafted. At most one achievement is handled per call.
     */
    private void display(ServerLevel level, TrackingData data, ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        for (int i = 0; i < actor.achievements.size(); i++) {
            var achievement = actor.achievements.get(i);
            if (achievement.displayed() || inventory.count(achievement.item()) < 1) {
                continue;
            }
            var base = actor.base();
            if (base == null) {
                return;
            }
            for (var point : base.storage) {
                var pos = ActorWorld.pos(point);
                var handler = Visibility.loaded(level, pos)
                        && ActorWorld.owned(data, point, level.getBlockState(pos))
                        ? handler(level, pos) : null;
                if (handler != null && ActorWorld.safe(level, data, pos).isEmpty()
                        && navigation.approach(level, data, point)) {
                    var prize = inventory.slots.stream()
                            .filter(stack -> !stack.isEmpty() && ActorInventory.id(stack).equals(achievement.item()))
                            .findFirst().orElse(ItemStack.EMPTY);
                    if (prize.isEmpty()) {
                        return;
                    }
                    for (int slot = 0; slot < Math.min(9, handler.getSlots()); slot++) {
                        if (handler.getStackInSlot(slot).isEmpty()
                                && handler.insertItem(slot, prize.copyWithCount(1), true).isEmpty()) {
                            var remainder = handler.insertItem(slot, prize.copyWithCount(1), false);
                            if (remainder.isEmpty()) {
                                inventory.take(prize, 1);
                                actor.achievements.set(i, new ActorModel.Achievement(achievement.item(),
                                        point, achievement.tick(), true));
                                actor.status = "Displayed crafted goal " + achievement.item() + " in owned storage";
                            }
                            return;
                        }
                    }
                }
            }
            actor.need = actor.storagePreferences.entrySet().stream()
                    .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("minecraft:chest");
            if (inventory.count(actor.need) > 0) {
                placeEquipment(level, data, inventory, actor.need, true);
            } else {
                recipes.pursue(level, data, inventory, actor.need, 1);
            }
            return;
        }
    }

    /**
     * Visits up to 8 recorded loot containers in this level. The first loaded one still holding a
     * loot table and no confirmed material is approached, its loot is rolled, and the first stack
     * that fits is taken. Loaded entries are removed once handled; entries in other dimensions or
     * unloaded chunks stay listed.
     */
    private void collect(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        for (var point : List.copyOf(actor.unopenedLoot).stream().limit(8).toList()) {
            if (!point.dimension().equals(level.dimension().location().toString())) {
                continue;
            }
            var pos = ActorWorld.pos(point);
            if (!Visibility.loaded(level, pos)) {
                continue;
            }
            if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity container
                    && container.getLootTable() != null
                    && data.model.confirmedMaterial(point).isEmpty()) {
                if (!navigation.approach(level, data, point)) {
                    return;
                }
                container.unpackLootTable(null);
                for (int slot = 0; slot < Math.min(256, container.getContainerSize()); slot++) {
                    var stack = container.getItem(slot);
                    if (stack.isEmpty()) {
                        continue;
                    }
                    var copy = inventory.copy();
                    if (copy.add(stack)) {
                        var taken = container.removeItem(slot, stack.getCount());
                        inventory.add(taken);
                        container.setChanged();
                        actor.actions++;
                        actor.status = "Collected an item from an unopened generated loot container";
                        break;
                    }
                }
                actor.unopenedLoot.remove(point);
                return;
            }
            actor.unopenedLoot.remove(point);
        }
    }

    /**
     * Moves the actor through a recorded route toward destination. The route's start must load, be
     * reached and pass the safety check, and the arrival chunk must load through arrivalLease.
     * Each integration adapter may try the route once per 1200 ticks; the first that applies it
     * moves the actor to a walkable arrival point and selects the first non-abandoned base there.
     */
    void travel(MinecraftServer server, TrackingData data, String destination) {
        ActorModel actor = data.model.actor;
        var route = actor.routes.stream()
                .filter(value -> value.from().dimension().equals(actor.position.dimension())
                        && value.to().dimension().equals(destination))
                .findFirst().orElse(null);
        if (route == null) {
            return;
        }
        ServerLevel level = level(server, actor.position.dimension());
        if (level == null || !load(level, route.from(), data.model.clock, actor)
                || !navigation.approach(level, data, route.from())) {
            return;
        }
        if (!ActorWorld.safe(level, data, ActorWorld.pos(route.from())).isEmpty()) {
            return;
        }
        var destinationLevel = level(server, destination);
        if (destinationLevel == null) {
            return;
        }
        if (arrivalLease == null) {
            arrivalLease = new SavedChunkLease(destinationLevel,
                    new ChunkPos(ActorWorld.pos(route.to())), data.model.clock);
        }
        if (!arrivalLease.ready(data.model.clock)) {
            actor.status = arrivalLease.failure.isEmpty()
                    ? "Checking saved portal destination" : arrivalLease.failure;
            if (!arrivalLease.failure.isEmpty()) {
                arrivalLease.close();
                arrivalLease = null;
                actor.nextAction = data.model.clock + 1_200L;
            }
            return;
        }
        ActorInventory inventory = new ActorInventory(actor, level.registryAccess());
        for (var adapter : ActorIntegration.adapters()) {
            String key = adapter.id() + "|travel|" + route.from().dimension()
                    + "|" + destination;
            // Missing experiment entries default to -1200, so a first try at clock 0 passes, since
            // 0 - (-1200) is not below 1200.
            if (data.model.clock - actor.experiments.getOrDefault(key, -1_200L) < 1_200L) {
                continue;
            }
            actor.experiments.put(key, data.model.clock);
            ActorIntegration.Result result = adapter.travel(new ActorIntegration.Context(
                    level, data, inventory, actor.base()), route);
            actor.status = result.reason();
            if (result.applied()) {
                var target = level(server, destination);
                if (target != null && ActorNavigation.walkable(target, ActorWorld.pos(route.to()))) {
                    actor.position = route.to();
                    ActorPresentation.dimension(target, data, level.dimension());
                    actor.activeBase = actor.bases.stream()
                            .filter(base -> !base.abandoned && base.center.dimension().equals(destination))
                            .map(base -> base.id).findFirst().orElse("");
                }
                persist(level, data, inventory);
                release();
                return;
            }
        }
        persist(level, data, inventory);
    }

    /**
     * Tries one random recorded interaction within reach whose item is held (air needs none). The
     * first adapter not tried on this item and block in the last 1200 ticks runs the experiment;
     * the outcome is learned as an action, and nextAction moves at least one tick ahead.
     */
    private void experiment(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        if (actor.interactions.isEmpty()) {
            return;
        }
        ActorModel.Interaction input = actor.interactions.get(
                level.getRandom().nextInt(actor.interactions.size()));
        if (!ActorNavigation.inReach(actor.position, input.point())
                || !ActorWorld.safe(level, data, ActorWorld.pos(input.point())).isEmpty()) {
            return;
        }
        if (!input.item().equals("minecraft:air") && inventory.count(input.item()) < 1) {
            return;
        }
        for (ActorIntegration.Adapter adapter : ActorIntegration.adapters()) {
            String key = adapter.id() + "|" + input.item() + "|" + input.block();
            if (data.model.clock - actor.experiments.getOrDefault(key, -1_200L) < 1_200L) {
                continue;
            }
            actor.experiments.put(key, data.model.clock);
            ActorIntegration.Result result = adapter.experiment(new ActorIntegration.Context(
                    level, data, inventory, actor.base()), input);
            actor.learnAction("experiment", adapter.id() + "|" + input.action(),
                    input.item() + "|" + input.block(), "inventory",
                    result.applied() ? "applied" : result.reason());
            actor.status = result.reason();
            actor.nextAction = Math.max(actor.nextAction,
                    data.model.clock + Math.max(1, result.delayTicks()));
            break;
        }
    }

    /**
     * Unparseable ids and unknown dimensions both give null.
     */
    public static ServerLevel level(MinecraftServer server, String id) {
        var location = ResourceLocation.tryParse(id);
        return location == null ? null : server.getLevel(ResourceKey.create(
                Registries.DIMENSION, location));
    }
}
