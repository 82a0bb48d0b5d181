/*
 * Holds the whole mutable memory of one actor as public fields, most of them insertion-ordered
 * maps, sets and lists keyed by strings, plus nested value types for bases, jobs, lessons,
 * evidence and observed actions. There are no accessors or synchronization, so any code holding an
 * instance reads and writes the fields directly. learnAction tallies how often each result follows
 * a source, action, input and tool combination, and then calls bound. bound caps the size of many
 * collections by evicting their oldest entries. It also drops ids that no longer point at a live
 * lesson, spatial example, spatial concept or abstraction. base() resolves the active,
 * non-abandoned base from the bases list.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Collection fields start as LinkedHashMap, LinkedHashSet or ArrayList, so iteration follows
 * insertion order. bound() relies on this order when it evicts the first key or element as the
 * oldest.
 */
public final class ActorModel {
    public Map<String, ActorStrategies.Plan> strategies = new LinkedHashMap<>();
    public Map<String, ActorStrategies.Habit> habits = new LinkedHashMap<>();
    public Map<String, String> itemExamples = new LinkedHashMap<>();
    public Map<String, ActorEquipment.Experience> equipmentExperience = new LinkedHashMap<>();
    public String activeStrategy = "";
    public String strategyNeed = "";
    public long nextStrategyReview;
    public int strategyReviewCursor;
    public long nextUpgradeCheck;
    public int equipmentRecipeCursor;
    public long nextReorganization;
    public long nextDiscovery;
    public long discoveryCursor;
    public long directedDiscoveryCursor;
    /**
     * Each newly constructed model gets a fresh random UUID string.
     */
    public String id = UUID.randomUUID().toString();
    public String patternPlayer = "";
    public TrackingModel.Point position;
    public TrackingModel.Point destination;
    public List<String> inventory = new ArrayList<>();
    public List<String> armor = new ArrayList<>();
    public int selected;
    public long nextAction;
    public long actions;
    public long sequence;
    public String status = "Waiting for player observations";
    public String pathDetail = "";
    public String goal = "";
    public String need = "";
    public String needReason = "";
    public TrackingModel.Point shelter;
    public boolean shelterVerified;
    public long nextShelterCheck;
    public long nextShelterAttempt;
    public long shelterObservedAt;
    public String shelterStatus = "Looking for an enclosed space to use as shelter";
    public Map<String, ActorGoals.Goal> resourceGoals = new LinkedHashMap<>();
    public Map<String, Long> procedureTime = new LinkedHashMap<>();
    public long goalBoardTick;
    public long nextDetour;
    public Map<String, ActorStoragePatterns.Rule> storageRules = new LinkedHashMap<>();
    public String sensedContext = "";
    public Map<String, ActorEffects.Rule> effectRules = new LinkedHashMap<>();
    public Map<String, Double> effectPreferences = new LinkedHashMap<>();
    public Map<String, ActorPatterns.Family> patternFamilies = new LinkedHashMap<>();
    public Map<String, ActorWalking.Skill> navigationSkills = new LinkedHashMap<>();
    public TrackingModel.Point detourResume;
    public Set<String> supplyAlternatives = new LinkedHashSet<>();
    public String supplyPurpose = "";
    public String craftRequest = "";
    public String craftLeaf = "";
    public int craftRequestCount = 1;
    public int recipePlanningRevision;
    public String supplyLeaf = "";
    public int supplyCount = 1;
    public boolean debug;
    public int knowledgeSlot;
    public long knowledgeGeneration = -1;
    public Map<String, Long> dislikes = new LinkedHashMap<>();
    public TrackingModel.Point pickupTarget;
    public long pickupUntil;
    public long defenseAt;
    public long sleepRetry;
    public int starterRevision;
    /**
     * Maps its keys to Prior values holding a confidence, a tick limit and observation and success
     * counts.
     */
    public Map<String, Prior> priors = new LinkedHashMap<>();
    /**
     * bound() trims this map to 1024 keys, removing the earliest inserted first.
     */
    public Map<String, Long> searchedAreas = new LinkedHashMap<>();
    /**
     * bound() caps this map at 512 keys.
     */
    public Map<String, Long> blockedTargets = new LinkedHashMap<>();
    public long nextSearch;
    public long searchSequence;
    public String searchFor = "";
    public int needCount = 1;
    public String recipe = "";
    public long readyAt;
    /**
     * base() looks up a base in this list by the id in activeBase, taking the first match in list
     * order.
     */
    public List<Base> bases = new ArrayList<>();
    public String activeBase = "";
    public String lastGift = "";
    public long nextStyleAction;
    public long nextBaseVisit;
    public long nextPrank;
    public long prankSequence;
    public List<ActorPranks.Edit> prankEdits = new ArrayList<>();
    public Map<String, Long> prankAreas = new LinkedHashMap<>();
    public Map<String, Long> playerValues = new LinkedHashMap<>();
    public List<Job> jobs = new ArrayList<>();
    public String activeJob = "";
    /**
     * bound() caps this map at 4096 keys. Overwriting an existing key does not move it in a
     * LinkedHashMap, so an old key that is refreshed is still evicted early.
     */
    public Map<String, Resource> resources = new LinkedHashMap<>();
    /**
     * bound() caps this set at 4096 entries and recreates it empty if it has been set to null.
     */
    public Set<String> searchedResources = new LinkedHashSet<>();
    /**
     * bound() caps this map at 512 keys.
     */
    public Map<String, Long> resourceRetries = new LinkedHashMap<>();
    public Map<String, Long> materials = new LinkedHashMap<>();
    public Map<String, Long> storagePreferences = new LinkedHashMap<>();
    public Map<String, Long> inputs = new LinkedHashMap<>();
    public List<Route> routes = new ArrayList<>();
    /**
     * bound() keeps only the last 256 interactions, dropping from the front of the list.
     */
    public List<Interaction> interactions = new ArrayList<>();
    /**
     * bound() keeps the last 128 points.
     */
    public List<TrackingModel.Point> unopenedLoot = new ArrayList<>();
    /**
     * bound() keeps the last 64 achievements.
     */
    public List<Achievement> achievements = new ArrayList<>();
    public Set<String> completedGoals = new LinkedHashSet<>();
    /**
     * bound() caps this map at 512 keys.
     */
    public Map<String, Long> experiments = new LinkedHashMap<>();
    /**
     * The outer key is built by learnAction as source|action|input|tool. The inner map counts each
     * result under that key and holds at most 32 distinct results.
     */
    public Map<String, Map<String, Long>> actionResults = new LinkedHashMap<>();
    public long scanCursor;
    public int scanRevision;
    public TrackingModel.Point scanOrigin;
    public TrackingModel.Point searchSurfaceTarget;
    public int resourcePoiRevision;
    public Map<String, ActorResourcePois.Poi> resourcePois = new LinkedHashMap<>();
    public Map<String, ActorTagExperiments.Evidence> tagEvidence = new LinkedHashMap<>();
    public List<String> headspaceHistory = new ArrayList<>();
    public long headspaceSkipped;
    public int headspaceEvidenceRevision;
    public int gatheringRevision;
    public Map<String, Long> fishingDrops = new LinkedHashMap<>();
    public Map<String, ActorInteractionCycles.Cycle> interactionCycles = new LinkedHashMap<>();
    public TrackingModel.Point fishingWater;
    public long fishingStarted;
    public long fishingScanCursor;
    public long resourceCursor;
    public long farmCursor;
    public long goalStarted;
    public long goalProgress;
    public int goalNoProgress;
    public String activity = "";
    public String activityTask = "";
    public String activityNeed = "";
    public int activityCursor;
    public int activityCraftCount;
    public int activityVariant;
    public String activityModification = "";
    public String activityFollowup = "";
    public int activityOffsetX;
    public int activityOffsetY;
    public int activityOffsetZ;
    public List<ObservedAction> activitySteps = new ArrayList<>();
    public long activityProgress;
    public long activityStepStarted;
    public int activityTimedCursor = -1;
    public int upkeepAttempts;
    public int upkeepScanCursor;
    public String upkeepCell = "";
    public long activityRun;
    public TrackingModel.Point activityAnchor;
    public Map<String, Integer> activityInventory = new LinkedHashMap<>();
    public Map<String, Double> activityEffects = new LinkedHashMap<>();
    public Map<String, Double> activityExpected = new LinkedHashMap<>();
    public List<TrackingModel.Point> activityBuilt = new ArrayList<>();
    public long activityMutations;
    public boolean activityTrial;
    public String activityObjective = "";
    public String activityHypothesis = "";
    public String activityTargetOutcome = "";
    public int evidenceRevision;
    public int traceRevision;
    public String studyGoal = "";
    public long studyStarted;
    public boolean manualGoal;
    public List<TrialBlock> trialBlocks = new ArrayList<>();
    public Set<String> trialPlayerEdits = new LinkedHashSet<>();
    public boolean cleanupPending;
    public long cleanupDeadline;
    public long cleanupNotBefore;
    public String experimentEntity = "";
    public TrackingModel.Point experimentSite;
    public long experimentUntil;
    public boolean experimentProvoked;
    public long experimentObserveUntil;
    public Map<String, Double> environmentalRanges = new LinkedHashMap<>();
    public Map<String, Evidence> environmentalEvidence = new LinkedHashMap<>();
    public long activityActions;
    public long nextActivity;
    public long activitySequence;
    public long workSequence;
    public long nextUpkeep;
    public long nextEquipmentCheck;
    public long maintenanceStarted = -1;
    public int maintenanceChecks;
    public long activityEffort;
    public float activityHealth = 20;
    public Map<String, MethodReward> methodRewards = new LinkedHashMap<>();
    public Map<String, ActorProduction.Method> productionMethods = new LinkedHashMap<>();
    public Map<String, ActorProduction.Site> productionSites = new LinkedHashMap<>();
    /**
     * Created with the model, so it is non-null from construction on, as is presetState.
     */
    public ActorPreferences preferences = new ActorPreferences();
    public TrackingModel.Point containerTarget;
    public String processingItem = "";
    public int processingCount;
    public long nextMachineCheck;
    public long autonomyLastAction;
    public long autonomyLastProgress;
    public String supportTarget = "";
    public int supportCount;
    public long supportStarted;
    public long nextSupportCheck;
    public Map<String, Long> supportBlockedUntil = new LinkedHashMap<>();
    public ActorPresets.State presetState = new ActorPresets.State();
    public Map<String, ActorDistillation.Model> causalModels = new LinkedHashMap<>();
    public int headspaceSupplyRevision;
    public int headspaceSupplyCursor;
    public Map<String, ActorHeadspaceEconomy.Supply> headspaceMaterials = new LinkedHashMap<>();
    public Map<String, Long> headspaceRequests = new LinkedHashMap<>();
    public long headspaceTrials;
    public long headspaceSuccesses;
    public String headspaceStatus = "Idle";
    public int practicalRevision;
    public int productionRevision;
    public Map<String, BossKnowledge> bossKnowledge = new LinkedHashMap<>();
    public List<String> progressionHarvestTargets = new ArrayList<>();
    public String progressionBoss = "";
    /**
     * bound() keeps only the last 16 notes.
     */
    public List<String> progressionNotes = new ArrayList<>();
    public int shelterRevision;
    public long goalLastAttempt;
    public double combatExhaustion;

    /**
     * Plain numeric record of what is known about one boss, with no behaviour of its own. Every
     * field starts at zero.
     */
    public static final class BossKnowledge {
        public double health;
        public double armor;
        public double attack;
        public double incoming;
        public double outgoing;
        public double winningGear;
        public long hits;
        public long wins;
        public long losses;
    }

    public Map<String, Integer> fuelReserve = new LinkedHashMap<>();
    public String acquisitionDetail = "";
    public String foodTarget = "";
    public long foodSearchStarted;
    public Map<String, Long> foodBlockedUntil = new LinkedHashMap<>();
    public long productionCursor;
    public long productionScanCursor;
    public int learningRevision;

    /**
     * Running totals for one method: attempt, success and renewed-cycle counts alongside summed
     * reward, best rate and effort. All fields start at zero.
     */
    public static final class MethodReward {
        public long attempts;
        public long successes;
        public long renewedCycles;
        public double totalReward;
        public double bestRate;
        public double effort;
    }
    public Map<String, Lesson> lessons = new LinkedHashMap<>();
    /**
     * bound() keeps at most 32 sequences, evicting the first-inserted key each time.
     */
    public Map<String, ObservationSequence> observationSequences = new LinkedHashMap<>();
    /**
     * bound() removes prefixed keys whose target lesson, concept or abstraction no longer exists.
     * Keys without a recognized prefix are kept.
     */
    public Map<String, Long> goalTypes = new LinkedHashMap<>();
    public Map<String, Abstraction> abstractions = new LinkedHashMap<>();
    public Map<String, Layout> layouts = new LinkedHashMap<>();
    public Map<String, SpatialExample> spatialExamples = new LinkedHashMap<>();
    public Map<String, SpatialConcept> spatialConcepts = new LinkedHashMap<>();
    public boolean stockpileRequested;
    public long stockpileUntil;
    /**
     * bound() caps this map at 256 keys.
     */
    public Map<String, Long> deferredGoals = new LinkedHashMap<>();
    public float health = 20;
    public int food = 20;
    public long lastMeal;
    public long deaths;
    public long lastProgress;
    public TrackingModel.Point bed;
    public TrackingModel.Point birth;
    public boolean respawning;
    public String combatTarget = "";
    public TrackingModel.Point lastKill;
    public long lastKillTick;
    public String lastKillType = "";
    public Map<String, Map<String, Long>> mobDrops = new LinkedHashMap<>();
    public Map<String, Long> breeding = new LinkedHashMap<>();
    public Map<String, Long> advancements = new LinkedHashMap<>();
    public Map<String, TrainingResult> trainingResults = new LinkedHashMap<>();
    /**
     * bound() keeps only the last 128 entries.
     */
    public List<String> recentTraining = new ArrayList<>();
    public long unarchivedObservations;

    /**
     * Per-key training tally: observation, change, unchanged and tick counters, plus effect values
     * and context counts in insertion order.
     */
    public static final class TrainingResult {
        public long observations;
        public long changes;
        public long unchanged;
        public long totalTicks;
        public Map<String, Double> effects = new LinkedHashMap<>();
        public Map<String, Long> contexts = new LinkedHashMap<>();
    }

    /**
     * A base the actor knows about. base() skips any base whose abandoned flag is set, even when
     * its id matches activeBase.
     */
    public static final class Base {
        public String id;
        public TrackingModel.Point center;
        public long created;
        public long lastPlayerUse;
        public long firstPlayerUse;
        public int playerUses;
        public boolean abandoned;
        public List<TrackingModel.Point> storage = new ArrayList<>();
        public List<TrackingModel.Point> workstations = new ArrayList<>();
        public Map<String, String> blocks = new LinkedHashMap<>();
        public Set<String> learnedBlocks = new LinkedHashSet<>();
        public boolean shared;
        public int layoutRevision;
        public long nextLayoutCheck;
        public int rooms;
        public List<TrackingModel.Point> roomCenters = new ArrayList<>();
        public List<Resource> farms = new ArrayList<>();
    }

    /**
     * A queued unit of work. Its defaults are reason "Queued", operation "blocks", needCount 1 and
     * supplySince -1, and the other numeric fields start at zero.
     */
    public static final class Job {
        public String id;
        public String source;
        public String player;
        public TrackingModel.Point anchor;
        public List<ExtrapolationModel.Step> steps = new ArrayList<>();
        public int cursor;
        public long created;
        public String reason = "Queued";
        public boolean anomaly;
        public String operation = "blocks";
        public TrackingModel.Point roomCenter;
        public String need = "";
        public int needCount = 1;
        public long nextTry;
        public long supplySince = -1;
        public long progressAt;
        public int attempts;
    }

    /**
     * Immutable snapshot of one observed action, with block values before and after, facing, hand
     * and view angles, plus a map of effects.
     */
    public record ObservedAction(TrackingModel.Point point, String action, String item, String target,
                                 ExtrapolationModel.BlockValue before, ExtrapolationModel.BlockValue after,
                                 String outcome, String face, String hand, boolean secondary, float yaw, float pitch,
                                 Map<String, Double> effects) {
        /**
         * Convenience form that leaves out effects and passes Map.of(), an immutable empty map.
         * Calling put on that map throws UnsupportedOperationException, so code that wants to add
         * effects must replace the map rather than mutate it.
         */
        public ObservedAction(TrackingModel.Point point, String action, String item, String target,
                              ExtrapolationModel.BlockValue before, ExtrapolationModel.BlockValue after,
                              String outcome, String face, String hand, boolean secondary, float yaw, float pitch) {
            this(point, action, item, target, before, after, outcome, face, hand, secondary, yaw, pitch, Map.of());
        }
    }

    /**
     * A tick paired with an ordered list of observed steps. The model keeps at most 32 of these
     * through bound().
     */
    public static final class ObservationSequence {
        public long tick;
        public List<ObservedAction> steps = new ArrayList<>();
    }

    /**
     * Learned behaviour with its steps, counters, effect and parameter values, and practice
     * variants. functions holds ids of other lessons, and bound() removes any id no longer present
     * in the model's lessons map.
     */
    public static final class Lesson {
        public String id = "";
        public String category = "";
        public List<ObservedAction> steps = new ArrayList<>();
        public long observations;
        public long attempts;
        public long successes;
        public long variants;
        public Map<String, Double> effects = new LinkedHashMap<>();
        public Map<String, Double> parameters = new LinkedHashMap<>();
        public Map<String, Long> trials = new LinkedHashMap<>();
        public Map<String, Practice> practices = new LinkedHashMap<>();
        public Map<String, Long> outcomes = new LinkedHashMap<>();
        public boolean procedure;
        public boolean arrangement;
        public Set<String> parents = new LinkedHashSet<>();
        public Set<String> targets = new LinkedHashSet<>();
        public Map<Integer, Set<Integer>> dependencies = new LinkedHashMap<>();
        public int repeatX;
        public int repeatY;
        public int repeatZ;
        public long repetitions;
        public long completedTrials;
        public long successfulTrials;
        public boolean function;
        public Map<String, Set<String>> inputs = new LinkedHashMap<>();
        public Map<String, Evidence> evidence = new LinkedHashMap<>();
        public List<String> functions = new ArrayList<>();
        public Map<String, List<ObservedAction>> methods = new LinkedHashMap<>();
    }

    /**
     * One practised variant of a lesson: the steps tried, their effects, and counts of attempts,
     * changes and completed, successful and failed trials, with reward, material cost and effort.
     */
    public static final class Practice {
        public int evidenceVersion;
        public List<ObservedAction> steps = new ArrayList<>();
        public Map<String, Double> effects = new LinkedHashMap<>();
        public long attempts;
        public long changes;
        public long completedTrials;
        public long successfulTrials;
        public long failedTrials;
        public double reward;
        public double emulatedMaterialCost;
        public long effort;
    }

    /**
     * A recorded arrangement of observed actions keyed by string, anchored at an origin point and
     * tick, with a separate ordered activation list.
     */
    public static final class Layout {
        public String id = "";
        public TrackingModel.Point origin;
        public long tick;
        public Map<String, ObservedAction> blocks = new LinkedHashMap<>();
        public List<ObservedAction> activation = new ArrayList<>();
    }

    /**
     * Sets deduplicate demonstrations, variants and samples, so adding the same string twice is
     * counted once, while the three long counters are independent.
     */
    public static final class Evidence {
        public Set<String> demonstrations = new LinkedHashSet<>();
        public Set<String> variants = new LinkedHashSet<>();
        public Set<String> samples = new LinkedHashSet<>();
        public long trials;
        public long successes;
        public long failures;
    }

    /**
     * Immutable before and after block values at a single point.
     */
    public record TrialBlock(TrackingModel.Point point, ExtrapolationModel.BlockValue before,
                             ExtrapolationModel.BlockValue after) {
    }

    /**
     * Its id is what SpatialConcept.examples refers to, and bound() drops concept references to
     * ids missing from spatialExamples.
     */
    public static final class SpatialExample {
        public String id = "";
        public String kind = "";
        public Map<String, Double> dimensions = new LinkedHashMap<>();
        public Map<String, Double> contents = new LinkedHashMap<>();
        public Set<String> methods = new LinkedHashSet<>();
    }

    /**
     * methods holds lesson ids and examples holds spatial example ids. bound() removes ids from
     * both that no longer resolve in the model.
     */
    public static final class SpatialConcept {
        public String id = "";
        public String kind = "";
        public Map<String, Double> constraints = new LinkedHashMap<>();
        public Map<String, Double> minimum = new LinkedHashMap<>();
        public Map<String, Double> maximum = new LinkedHashMap<>();
        public Map<String, Double> relationships = new LinkedHashMap<>();
        public Set<String> examples = new LinkedHashSet<>();
        public Set<String> methods = new LinkedHashSet<>();
    }

    /**
     * Confidence, tick limit and observation and success counts for one entry of priors.
     */
    public static final class Prior {
        public double confidence;
        public int maxTicks;
        public long observations;
        public long successes;
    }

    /**
     * methods holds lesson ids, pruned by bound(). The abstractions map key itself is what effect:
     * and family: goal types are checked against.
     */
    public static final class Abstraction {
        public String effect = "";
        public Set<String> methods = new LinkedHashSet<>();
        public long evidence;
    }

    /**
     * Immutable sighting of a block state at a point, with the player and tick it came from.
     */
    public record Resource(TrackingModel.Point point, ExtrapolationModel.BlockValue state, String player, long tick) {
    }

    /**
     * Immutable record of one movement between two points, with the mode, entity and carried
     * items.
     */
    public record Route(TrackingModel.Point from, TrackingModel.Point to, String input, String block, long tick,
                        String mode, String entity, List<String> carried) {
    }

    /**
     * Immutable record of a player's interaction with a block at a point and tick.
     */
    public record Interaction(TrackingModel.Point point, String item, String block, String action, long tick,
                              String player, List<String> carried) {
    }

    /**
     * Immutable record of an item achieved at a base, with a flag for whether it has been
     * displayed.
     */
    public record Achievement(String item, TrackingModel.Point base, long tick, boolean displayed) {
    }

    /**
     * Streams bases in list order and returns the first whose id equals activeBase and whose
     * abandoned flag is false, or null when none qualifies. For example, if activeBase is "b1" and
     * the only base with that id is abandoned, the result is null, so callers must handle null.
     */
    public Base base() {
        return bases.stream().filter(base -> base.id.equals(activeBase) && !base.abandoned).findFirst().orElse(null);
    }

    /**
     * Returns false if either point is null or the two dimensions differ. Otherwise it compares
     * the points' distance against the limit inclusively, so a distance of exactly 8 with a limit
     * of 8 counts as the same area.
     */
    public static boolean sameArea(TrackingModel.Point a, TrackingModel.Point b, double distance) {
        return a != null && b != null && a.dimension().equals(b.dimension()) && a.distance(b) <= distance;
    }

    /**
     * Enforces size caps and removes dangling ids, and is safe to call repeatedly. Each cap loop
     * removes the first key or element until the size is at the limit, which evicts the oldest
     * insertions first. Pruning lesson references runs before goalTypes is filtered.
     */
    public void bound() {
        // Only actionResults and searchedResources are null-guarded. Every other collection
        // touched here must be non-null, or the method throws NullPointerException.
        if (actionResults == null) actionResults = new LinkedHashMap<>();
        while (progressionNotes.size() > 16) progressionNotes.removeFirst();
        while (recentTraining.size() > 128) recentTraining.removeFirst();
        if (searchedResources == null) searchedResources = new LinkedHashSet<>();
        // Drops function ids for lessons that have since been removed from the lessons map.
        for (Lesson lesson : lessons.values()) {
            lesson.functions.removeIf(id -> !lessons.containsKey(id));
        }
        // Concept methods must name live lessons and concept examples must name live spatial
        // examples.
        spatialConcepts.values().forEach(concept -> {
            concept.methods.removeIf(id -> !lessons.containsKey(id));
            concept.examples.removeIf(id -> !spatialExamples.containsKey(id));
        });
        // Removes the first key reported by the key set's iterator until 32 remain. For example,
        // with 34 sequences the two earliest inserted are dropped.
        while (observationSequences.size() > 32) {
            observationSequences.remove(observationSequences.keySet().iterator().next());
        }
        // Abstractions keep only method ids that still name a lesson.
        abstractions.values().forEach(value -> value.methods.removeIf(id -> !lessons.containsKey(id)));
        // The substring offsets match the prefix lengths: "learned:" and "concept:" are 8
        // characters and "stockpile:" is 10. So "learned:abc" stays only while lessons contains
        // "abc", and "concept:room" only while spatialConcepts contains "room". effect: and
        // family: keys are checked whole, so "effect:heat" needs the key "effect:heat" in
        // abstractions.
        goalTypes.keySet().removeIf(key -> key.startsWith("learned:")
                ? !lessons.containsKey(key.substring(8))
                : key.startsWith("stockpile:")
                ? !lessons.containsKey(key.substring(10))
                : key.startsWith("concept:")
                ? !spatialConcepts.containsKey(key.substring(8))
                : (key.startsWith("effect:") || key.startsWith("family:")) && !abstractions.containsKey(key));
        while (resources.size() > 4096) resources.remove(resources.keySet().iterator().next());
        while (searchedResources.size() > 4096) searchedResources.remove(searchedResources.iterator().next());
        while (resourceRetries.size() > 512) resourceRetries.remove(resourceRetries.keySet().iterator().next());
        while (searchedAreas.size() > 1024) searchedAreas.remove(searchedAreas.keySet().iterator().next());
        // The same front-eviction pattern caps resources, searchedResources, resourceRetries,
        // searchedAreas, blockedTargets, interactions, achievements, experiments, deferredGoals
        // and unopenedLoot.
        while (blockedTargets.size() > 512)
            blockedTargets.remove(blockedTargets.keySet().iterator().next());
        while (interactions.size() > 256) interactions.removeFirst();
        while (achievements.size() > 64) achievements.removeFirst();
        while (experiments.size() > 512) experiments.remove(experiments.keySet().iterator().next());
        while (deferredGoals.size() > 256) deferredGoals.remove(deferredGoals.keySet().iterator().next());
        while (unopenedLoot.size() > 128) unopenedLoot.removeFirst();
    }

    /**
     * Counts one observed result for a combination of source, action, input and tool, then trims
     * the whole model.
     */
    public void learnAction(String source, String action, String input, String tool, String result) {
        // Guards here because computeIfAbsent runs before bound() has a chance to recreate the
        // map.
        if (actionResults == null) actionResults = new LinkedHashMap<>();
        // String concatenation turns a null part into "null". For example, ("log", "cut", null,
        // "axe") gives the key "log|cut|null|axe".
        String key = source + "|" + action + "|" + input + "|" + tool;
        // Creates an empty insertion-ordered result map the first time a key is seen.
        Map<String, Long> outcomes = actionResults.computeIfAbsent(key, ignored -> new LinkedHashMap<>());
        TrackingModel.increment(outcomes, result, 1L);
        // Keeps at most 32 distinct results per key by dropping the earliest inserted result.
        while (outcomes.size() > 32) {
            outcomes.remove(outcomes.keySet().iterator().next());
        }
        // Every learned action also runs the full trim of all capped collections, so its cost
        // grows with the sizes of the pruned maps.
        bound();
    }
}
