/*
 * Runs practice trials of learned lessons in a separate, isolated dimension and turns what it
 * measures into evidence on the actor's model. background picks and ranks candidate lessons,
 * submit checks a sequence's size and builds a Session, and tick then moves that session through
 * its phases in small budgeted slices each server tick. The phases run in this order: 5 wipes the
 * 32×32×32 cell once per server, 0 copies the source terrain (or lays a dirt floor), 4 places each
 * step's starting block, and 1 replays the steps through a fake player. Phase 2 grows plants and
 * flood-fills for enclosed space before finish records the results, and 3 resets the blocks
 * written and releases the chunks. All state is kept per server in weak maps, with at most one
 * session per server. A thread-local flag, set only while tick runs, makes writeAllowed and
 * entityAdded refuse writes and entities outside the dimension.
 */
package com.telmevan.raj;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Recreates learned scenarios in an offline dimension to measure the capability being improved. */
public final class ActorHeadspace {
    /**
     * Key of the level every trial runs in. isolated, writeAllowed, entityAdded and tick all
     * compare a level's dimension against it.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("raj", "headspace"));
    /**
     * Presence means the one-time phase-5 wipe has already finished for that server, so submit can
     * start later sessions at phase 0. Weak keys let a stopped server's entries be collected.
     */
    private static final Map<MinecraftServer, Boolean> INITIALIZED = new WeakHashMap<>();
    /**
     * The running trial for each server. Its presence is what busy reports, and submit refuses to
     * start a second one.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Clock value before which background does nothing for that server. It is set to 20 or 200
     * past the current clock on each attempt.
     */
    private static final Map<MinecraftServer, Long> NEXT = new WeakHashMap<>();
    /**
     * The TrackingData that last drove background on that server. Another data object only takes
     * over while no session runs, and it then gets a fresh throttle and fresh cooldowns.
     */
    private static final Map<MinecraftServer, TrackingData> OWNERS = new WeakHashMap<>();
    /**
     * Lesson id to the clock value of its last attempt. It feeds the cooldown filter in background
     * and the first term of researchOrder; a missing entry counts as -2400.
     */
    private static final Map<MinecraftServer, Map<String, Long>> RECENT = new WeakHashMap<>();
    /**
     * Region-ticket type for the four cell chunks, ordered by the chunk's packed long so tickets
     * with equal positions compare equal.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("raj_headspace",
            Comparator.comparingLong(ChunkPos::toLong));
    /**
     * True only between tick's ACTIVE.set and its finally block, and only on the thread running
     * tick. Everywhere else isolated sees false and lets writes through.
     */
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);
    /**
     * Lower corner of the 32×32×32 cube that phase 5 clears.
     */
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);
    /**
     * Entity box around the cell, with a 2-block margin on x and z and y from 60 to 94.
     * entityAdded refuses entities outside it, and clear discards every non-player entity inside
     * it.
     */
    private static final AABB CELL = new AABB(-2.0, 60.0, -2.0, 34.0, 94.0, 34.0);

    /**
     * Mutable state of one trial, shared by tick, perform, grant, measureShape, enclosed and
     * finish. phase takes the values 5, 0, 4, 1, 2 and 3 in that order, or jumps to 3 on abort or
     * error.
     */
    private static final class Session {
        TrackingData data;
        ServerLevel source;
        ServerLevel level;
        Proxy proxy;
        String lesson;
        String modification;
        String hypothesis;
        String variation;
        /**
         * slot and generation are snapshots of the actor's knowledge slot and generation; tick
         * aborts the trial when either changes.
         */
        int slot;
        long generation;
        List<ActorModel.ObservedAction> steps;
        /**
         * expected holds the target measures; actual accumulates what perform, phase 2,
         * measureShape and enclosed measured.
         */
        Map<String, Double> expected;
        Map<String, Double> actual = new LinkedHashMap<>();
        /**
         * supplied counts every granted item (credited or charged) and every spawned entity, keyed
         * by id.
         */
        Map<String, Integer> supplied = new LinkedHashMap<>();
        /**
         * prices caches one quote per item id, so each item is quoted at most once per trial.
         */
        Map<String, ActorHeadspaceEconomy.Quote> prices = new LinkedHashMap<>();
        /**
         * credits are items the proxy gained during the trial; grant uses them to offset later
         * charges of the same id.
         */
        Map<String, Integer> credits = new LinkedHashMap<>();
        /**
         * requiredInputs are the charged amounts (or wear fractions for tools) that finish divides
         * by output to get per-unit inputs.
         */
        Map<String, Double> requiredInputs = new LinkedHashMap<>();
        /**
         * tools are reusable item ids whose full cost has already been charged once.
         */
        Set<String> tools = new LinkedHashSet<>();
        double materialCost;
        double effort;
        boolean procurement;
        boolean shelter;
        boolean arrangement;
        /**
         * inputsKnown turns false once an item without an available quote had to be charged.
         */
        boolean inputsKnown = true;
        /**
         * blockedMaterial is the id that made a non-procurement trial unsupported; it stays empty
         * otherwise.
         */
        String blockedMaterial = "";
        /**
         * initial maps each cell position to the block phase 4 placed there; only the first step
         * naming a position sets it.
         */
        Map<BlockPos, BlockState> initial = new LinkedHashMap<>();
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        List<BlockPos> plants = new ArrayList<>();
        /**
         * dirty holds every in-cell position written with a non-air block outside phase 3. Phase 3
         * resets these positions, and provideCraft searches them for a crafting table.
         */
        Set<BlockPos> dirty = new LinkedHashSet<>();
        /**
         * entities holds the entities entityAdded accepted into the cell: item drops, spawned mobs
         * and anything else created there.
         */
        Set<Entity> entities = new LinkedHashSet<>();
        Map<String, String> context = new LinkedHashMap<>();
        CraftingRecipe craft;
        CraftingInput craftInput;
        /**
         * conditions maps a step's source point to the behaviour context read from the source
         * world, when that point is loaded.
         */
        Map<TrackingModel.Point, String> conditions = new LinkedHashMap<>();
        /**
         * sourceOrigin is the minimum corner of the step box in the source world, including the
         * margin; origin is where that corner lands inside the cell.
         */
        BlockPos sourceOrigin;
        BlockPos origin;
        int width;
        int height;
        int length;
        /**
         * cursor is reused as the position index by phases 5, 0 and 4; step indexes the steps in
         * phase 1; delay counts ticks inside operate and wait steps; growth counts the random
         * ticks of phase 2.
         */
        int cursor;
        int step;
        int phase;
        int waited;
        int growth;
        int delay;
        /**
         * shapeStarts stays null until measureShape first runs, which is how measureShape knows to
         * seed it. The sets after it hold the flood-fill state that carries across ticks.
         */
        ArrayDeque<BlockPos> shapeStarts;
        ArrayDeque<BlockPos> shapeOpen = new ArrayDeque<>();
        Set<BlockPos> shapeSeen = new LinkedHashSet<>();
        Set<BlockPos> shapeVisited = new LinkedHashSet<>();
        boolean shapeEnclosed = true;
        /**
         * failed marks that a replayed step did not have its effect; unsupported marks that the
         * trial could not be represented. Either one stops the trial from counting as completed.
         */
        boolean failed;
        boolean unsupported;
    }

    /**
     * Fake player that performs the steps inside the cell. It cannot leave its level, flies
     * without gravity, takes no damage, and reports advancements through a private store that
     * never loads, awards or saves.
     */
    private static final class Proxy extends FakePlayer {
        private final PlayerAdvancements progress;

        Proxy(ServerLevel level) {
            // The UUID is derived from a fixed name, so every proxy gets the same identity.
            super(level, new GameProfile(UUID.nameUUIDFromBytes("RajHeadspace".getBytes(StandardCharsets.UTF_8)),
                    "RajHeadspace"));
            // The inherited advancement store stops listening, and the replacement built next has
            // load and save emptied and award always returning false.
            super.getAdvancements().stopListening();
            this.progress = new PlayerAdvancements(level.getServer().getFixerUpper(), level.getServer().getPlayerList(),
                    level.getServer().getAdvancements(), level.getServer().getWorldPath(LevelResource.ROOT)
                            .resolve("raj-headspace-unused.json"), this) {
                protected void load(ServerAdvancementManager manager) {}

                public boolean award(AdvancementHolder advancement, String criterion) {
                    return false;
                }

                @Override
                public void save() {}
            };
            this.progress.stopListening();
            // Survival mode keeps tool and drop rules in force, while flight, no gravity and
            // invulnerability let perform park the proxy above any target without it falling or
            // dying.
            setGameMode(GameType.SURVIVAL);
            getAbilities().mayfly = true;
            getAbilities().flying = true;
            setNoGravity(true);
            setInvulnerable(true);
        }

        /**
         * Returning itself without moving keeps the proxy in the trial level when a portal or
         * other transition fires.
         */
        public Entity changeDimension(DimensionTransition transition) {
            return this;
        }

        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> movement,
                float yaw, float pitch) {
            // A teleport to any other level is refused and reports false; a teleport within its
            // own level goes ahead as usual.
            return level == serverLevel() && super.teleportTo(level, x, y, z, movement, yaw, pitch);
        }

        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            if (level == serverLevel()) super.teleportTo(level, x, y, z, yaw, pitch);
        }

        @Override
        public PlayerAdvancements getAdvancements() {
            // Falls back to the inherited store while the superclass constructor runs.
            return this.progress == null ? super.getAdvancements() : this.progress;
        }

        /**
         * Called by perform before every step, so each attack lands at full strength.
         */
        void prepare() {
            // Makes the next attack count as fully charged.
            this.attackStrengthTicker = 100;
        }
    }

    private ActorHeadspace() {}

    /**
     * True when no trial tick is running on this thread, or when the level is the trial dimension.
     * While a trial ticks, every other level counts as not isolated.
     */
    public static boolean isolated(Level level) {
        return !ACTIVE.get() || level.dimension().equals(DIMENSION);
    }

    /**
     * Gate for block writes. During a trial tick, writes to other levels are refused. In the trial
     * level a write needs a session, x and z in 0..31 and y in 64..95, and an air or safe block.
     * For example, (32, 70, 5) is refused for its x. Writes to other levels outside a trial tick
     * pass.
     */
    public static boolean writeAllowed(Level level, BlockPos pos, BlockState state) {
        if (!isolated(level)) return false;
        if (!level.dimension().equals(DIMENSION)) return true;
        Session session = SESSIONS.get(level.getServer());
        if (session == null || pos.getX() < 0 || pos.getX() >= 32 || pos.getZ() < 0 || pos.getZ() >= 32
                || pos.getY() < 64 || pos.getY() >= 96) return false;
        if (!state.isAir() && !safe(state)) return false;
        // Recording non-air writes lets phase 3 set them back to air. Phase 3 is excluded so its
        // own clearing does not add entries back.
        if (session.phase != 3 && !state.isAir()) session.dirty.add(pos.immutable());
        return true;
    }

    /**
     * Rejects a block whose registry id contains any of the five listed words anywhere in it. For
     * example, "minecraft:end_portal_frame" is refused because it contains "portal".
     */
    public static boolean safe(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        return !id.contains("portal") && !id.contains("gateway") && !id.contains("command_block")
                && !id.contains("structure_block") && !id.contains("jigsaw");
    }

    /**
     * Runs once per actor, since it returns early once headspaceEvidenceRevision is 1. Evidence
     * trials are lowered to successes plus failures. A practice's excess completed trials come off
     * both the practice and the lesson, with the lesson floored at 0. For example, a practice with
     * 10 completed, 4 successful and 3 failed drops to 7, and a lesson total of 20 drops to 17.
     */
    public static void repairEvidence(ActorModel actor) {
        if (actor.headspaceEvidenceRevision >= 1) return;
        for (ActorModel.Lesson lesson : actor.lessons.values()) {
            for (ActorModel.Evidence evidence : lesson.evidence.values()) {
                if (evidence.trials > evidence.successes + evidence.failures)
                    evidence.trials = evidence.successes + evidence.failures;
            }
            for (ActorModel.Practice practice : lesson.practices.values()) {
                long supported = practice.successfulTrials + practice.failedTrials;
                // Completed trials not backed by a success or failure are removed from both totals.
                if (practice.completedTrials > supported) {
                    lesson.completedTrials = Math.max(0L, lesson.completedTrials
                            - (practice.completedTrials - supported));
                    practice.completedTrials = supported;
                }
            }
        }
        actor.headspaceEvidenceRevision = 1;
    }

    /**
     * Lines for a status display. "stage" is the raw phase number, and "action" is the next step
     * index in phase 1 over the step count.
     */
    public static List<String> details(MinecraftServer server) {
        Session session = SESSIONS.get(server);
        if (session == null) return List.of("No active Headspace trial");
        return List.of("Lesson: " + session.lesson + ", stage " + session.phase + ", action "
                        + session.step + "/" + session.steps.size(),
                "Testing: " + session.modification,
                "Expected: " + session.expected,
                "Measured so far: " + session.actual,
                "Supplies: " + session.supplied + ", estimated cost " + Math.round(session.materialCost),
                "Unavailable input: " + (session.blockedMaterial.isEmpty() ? "none" : session.blockedMaterial));
    }

    /**
     * Pairs a lesson with its researchOrder score so the streams can sort by score and still
     * return the lesson.
     */
    private record RankedLesson(ActorModel.Lesson lesson, double score) {}

    /**
     * Lower scores run first. The score is the lesson's last attempt clock (or -2400 if never
     * tried) minus its effort divided by one plus its successes. Effort is the largest procedure
     * time over the lesson id and its targets. A generalized pattern family adds 1200/(1+family
     * successes) in integer division, and the sum is then capped at 6000. After the cap, research
     * lessons with successes but not ready add 2400, and an unverified shelter candidate adds
     * 1200×(1+copyPriority).
     */
    static double researchOrder(TrackingData data, ActorModel.Lesson lesson,
            Map<String, Long> recent) {
        Map<String, Long> effort = data.model.actor.procedureTime;
        long procedureEffort = effort.getOrDefault(lesson.id, 0L);
        for (String target : lesson.targets) {
            procedureEffort = Math.max(procedureEffort, effort.getOrDefault(target, 0L));
        }
        ActorPatterns.Family family = data.model.actor.patternFamilies.get(lesson.id);
        if (family != null && family.generalized()) procedureEffort += 1200L / (1L + family.successes);
        double measuredEffort = Math.min(6000L, procedureEffort);
        if (lesson.category.equals("research") && lesson.successfulTrials > 0
                && !ActorSkills.ready(lesson)) measuredEffort += 2400.0;
        if (ActorShelter.candidate(data.model.actor, lesson) && !data.model.actor.shelterVerified)
            measuredEffort += 1200.0 * (1 + data.model.actor.preferences.copyPriority);
        // For example, an untried lesson with effort 600 scores -2400-600 = -3000. One last tried
        // at 5000 with effort 600 and 2 successes scores 5000-200 = 4800, so the untried lesson is
        // ordered first.
        return recent.getOrDefault(lesson.id, -2400L)
                - measuredEffort / (1L + lesson.successfulTrials);
    }

    /**
     * Text preview of up to 8 ranked lessons. It differs from background's list: it allows any
     * "production:" category, has no empty-step, shelter-timing or cooldown filter, and prints -1
     * for a lesson with no recorded attempt.
     */
    public static List<String> queue(MinecraftServer server, TrackingData data) {
        Map<String, Long> recent = RECENT.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        return data.model.actor.lessons.values().stream()
                .filter(lesson -> lesson.steps.size() <= (lesson.category.equals("shelter")
                        || lesson.arrangement ? 256 : 64))
                .filter(lesson -> ActorShelter.candidate(data.model.actor, lesson)
                        || lesson.category.startsWith("production:")
                        || ActorSkills.canPractice(data.model.actor, lesson)
                        || lesson.category.equals("research"))
                .map(lesson -> new RankedLesson(lesson, researchOrder(data, lesson, recent)))
                .sorted(Comparator.comparingDouble(RankedLesson::score)).limit(8)
                .map(RankedLesson::lesson)
                .map(lesson -> lesson.id + ": " + lesson.steps.size() + " steps, last trial "
                        + recent.getOrDefault(lesson.id, -1L)).toList();
    }

    /**
     * Picks and submits at most one trial per call. It returns early when the server's average
     * tick exceeds 45 ms, the headspace preference is off, the actor has no position, a session
     * runs, or the clock is before NEXT. Otherwise it may hand the turn to discovery research,
     * then tries the top 8 ranked lessons in order until one submit succeeds.
     */
    public static void background(MinecraftServer server, TrackingData data) {
        ActorModel actor = data.model.actor;
        // Ownership changes only while idle, so a running session keeps the data it started with.
        // NEXT and RECENT are dropped so the new owner starts with no throttle or cooldowns.
        if (OWNERS.get(server) != data && !busy(server)) {
            OWNERS.put(server, data);
            NEXT.remove(server);
            RECENT.remove(server);
        }
        if (server.getAverageTickTimeNanos() > 45_000_000L || !actor.preferences.headspace
                || actor.position == null || busy(server)
                || data.model.clock < NEXT.getOrDefault(server, 0L)) return;
        // NEXT is stamped before the source lookup and the search, so a call that finds nothing
        // still waits 20 clock steps under incubation or 200 otherwise.
        NEXT.put(server, data.model.clock + (ActorIncubation.active(server) ? 20 : 200));
        ServerLevel source = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(actor.position.dimension())));
        if (source == null || source.dimension().equals(DIMENSION)) return;
        Map<String, Long> recent = RECENT.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        // The combined trial and skip count selects a research turn when it is a multiple of 3,
        // for example at 0, 3 or 6. The turn is used only if ActorDiscovery.research reports true.
        if ((actor.headspaceTrials + actor.headspaceSkipped) % 3 == 0
                && ActorDiscovery.research(source, data)) return;
        // Lessons pass the practice filter through the production route only when they are this
        // lesson chosen for this call.
        ActorModel.Lesson production = ActorProduction.practice(source, data);
        // The filters keep lessons with 1 to 64 steps (256 for shelter or arrangement lessons).
        // Shelter lessons also need seekShelter, candidacy and copyDelay elapsed since the shelter
        // was observed. Every lesson needs 1200 clock steps since its last attempt, or 120 under
        // incubation.
        List<ActorModel.Lesson> options = actor.lessons.values().stream()
                .filter(lesson -> !lesson.steps.isEmpty() && lesson.steps.size() <= (lesson.category.equals("shelter")
                        || lesson.arrangement ? 256 : 64))
                .filter(lesson -> ActorShelter.candidate(actor, lesson) || lesson == production
                        || ActorSkills.canPractice(actor, lesson)
                        || lesson.category.equals("research"))
                .filter(lesson -> !lesson.category.equals("shelter") || actor.preferences.seekShelter
                        && ActorShelter.candidate(actor, lesson)
                        && data.model.clock - actor.shelterObservedAt >= actor.preferences.copyDelay)
                .filter(lesson -> data.model.clock - recent.getOrDefault(lesson.id, -2400L)
                        >= (ActorIncubation.active(server) ? 120 : 1200))
                .map(lesson -> new RankedLesson(lesson, researchOrder(data, lesson, recent)))
                .sorted(Comparator.comparingDouble(RankedLesson::score)).limit(8)
                .map(RankedLesson::lesson).toList();
        for (ActorModel.Lesson lesson : options) {
            // The attempt time is stamped before any later check, so a lesson skipped below still
            // waits out its cooldown.
            recent.put(lesson.id, data.model.clock);
            List<ActorModel.ObservedAction> steps = ActorPracticePlan.steps(lesson.steps);
            // Shelter steps keep their coordinates but are relabelled to the source dimension, so
            // submit's same-dimension check passes for them.
            if (lesson.category.equals("shelter"))
                steps = steps.stream().map(step -> new ActorModel.ObservedAction(
                        new TrackingModel.Point(source.dimension().location().toString(),
                                step.point().x(), step.point().y(), step.point().z()), step.action(),
                        step.item(), step.target(), step.before(), step.after(), step.outcome(),
                        step.face(), step.hand(), step.secondary(), step.yaw(), step.pitch(),
                        step.effects())).toList();
            if (steps.isEmpty()) continue;
            String hypothesis = actor.activityHypothesis;
            String modification = actor.activityModification;
            var inventory = new ActorInventory(actor, server.registryAccess());
            // The combined count picks the variant. Shelter lessons with no success, or counts
            // divisible by 4, replay the steps unchanged. Other counts use the tag variation
            // seeded with count×5, and non-shelter counts of 2 mod 4 use the pattern variation
            // instead. For example, count 5 gives a tag variant with seed 25, count 6 a pattern
            // variant, and count 8 the plain steps.
            List<ActorModel.ObservedAction> trial = lesson.category.equals("shelter")
                    && lesson.successfulTrials == 0
                    || (actor.headspaceTrials + actor.headspaceSkipped) % 4 == 0 ? steps
                    : ActorTagExperiments.vary(actor, inventory, steps,
                            (actor.headspaceTrials + actor.headspaceSkipped) * 5L);
            if (!lesson.category.equals("shelter")
                    && (actor.headspaceTrials + actor.headspaceSkipped) % 4 == 2)
                trial = ActorPatterns.vary(actor, lesson, steps,
                        actor.headspaceTrials + actor.headspaceSkipped);
            // Whatever the variation calls left in the actor's activity fields becomes this
            // trial's labels, and the actor's values read before them are put back.
            String trialHypothesis = actor.activityHypothesis;
            String trialModification = actor.activityModification;
            actor.activityHypothesis = hypothesis;
            actor.activityModification = modification;
            // Identity comparison means only the untouched list is labelled as a control trial.
            if (trial == steps) {
                trialHypothesis = "control:" + lesson.id;
                trialModification = "verify the observed sub-task";
            }
            // Shelter trials are judged only by finding an enclosed space. Other trials use the
            // derived expectations and are skipped when those are empty, since finish could never
            // retain them.
            Map<String, Double> expected = lesson.category.equals("shelter")
                    ? Map.of("enclosed_space", 1.0) : ActorPracticePlan.expected(trial);
            if (expected.isEmpty()) continue;
            // submit returns false when busy, out of size or spanning dimensions, so the loop
            // falls through to the next candidate.
            if (submit(source, data, lesson, trial, expected, trialModification, trialHypothesis)) return;
        }
    }

    /**
     * Entry for an externally chosen sequence. It normally uses the actor's current expectations,
     * but recomputes them from the steps when the sequence is only crafts and moves with at least
     * one craft.
     */
    public static boolean submit(ServerLevel source, TrackingData data,
            ActorModel.Lesson lesson, List<ActorModel.ObservedAction> steps) {
        List<ActorModel.ObservedAction> cleaned = ActorPracticePlan.steps(steps);
        Map<String, Double> expected = data.model.actor.activityExpected;
        if (cleaned.stream().anyMatch(step -> step.action().equals("craft"))
                && cleaned.stream().allMatch(step -> step.action().equals("craft")
                || step.action().equals("move")))
            expected = ActorPracticePlan.expected(cleaned);
        return submit(source, data, lesson, cleaned, expected,
                data.model.actor.activityModification, data.model.actor.activityHypothesis);
    }

    /**
     * Validates a sequence and registers its session; tick does all the world work afterwards. It
     * returns false with no session when one is already running, the trial level is missing, the
     * step count is outside 1..256, the box is too large, or a step lies in another dimension.
     */
    static boolean submit(ServerLevel source, TrackingData data, ActorModel.Lesson lesson,
            List<ActorModel.ObservedAction> steps, Map<String, Double> expected, String modification,
            String hypothesis) {
        if (SESSIONS.containsKey(source.getServer())) return false;
        ServerLevel level = source.getServer().getLevel(DIMENSION);
        if (level == null || steps.isEmpty() || steps.size() > 256) {
            data.model.actor.headspaceStatus = "Practice needs a local sequence of at most 256 actions";
            return false;
        }
        ActorModel actor = data.model.actor;
        Session session = new Session();
        session.data = data;
        session.source = source;
        session.level = level;
        session.lesson = lesson.id;
        session.shelter = lesson.category.equals("shelter");
        session.arrangement = lesson.arrangement;
        session.modification = modification;
        session.hypothesis = hypothesis;
        session.variation = modification + ":" + (actor.headspaceTrials + actor.headspaceSkipped);
        session.slot = actor.knowledgeSlot;
        session.generation = actor.knowledgeGeneration;
        session.steps = new ArrayList<>(steps);
        session.expected = new LinkedHashMap<>(expected);
        if (steps.stream().allMatch(step -> step.action().equals("break")
                || step.action().equals("move") || step.action().equals("pickup"))) {
            // Gathering sequences are measured only by whether they acquire any item.
            session.expected.clear();
            session.expected.put("inventory_gain", 1.0);
        }
        // In procurement trials, grant lets items without an available quote through, recording
        // them as requests instead of making the trial unsupported.
        session.procurement = session.expected.keySet().stream()
                .anyMatch(key -> key.startsWith("inventory:") || key.equals("inventory_gain"));
        ActorAcquisition.begin(source, data.model.clock);
        // The box gets a 2-block margin on every side except the top, which gets 4. For example,
        // min and max x of 10 give minX 8 and width 10-8+3 = 5, covering 8..12. Min and max y of
        // 70 give minY 68 and height 7, covering 68..74.
        int minX = steps.stream().mapToInt(value -> value.point().x()).min().orElse(0) - 2;
        int minY = Math.max(source.getMinBuildHeight(),
                steps.stream().mapToInt(value -> value.point().y()).min().orElse(0) - 2);
        int minZ = steps.stream().mapToInt(value -> value.point().z()).min().orElse(0) - 2;
        session.width = steps.stream().mapToInt(value -> value.point().x()).max().orElse(0) - minX + 3;
        session.height = steps.stream().mapToInt(value -> value.point().y()).max().orElse(0) - minY + 5;
        session.length = steps.stream().mapToInt(value -> value.point().z()).max().orElse(0) - minZ + 3;
        // Limits of 32 wide and long and 28 high keep the copy inside the cell; 64+28 stays below
        // writeAllowed's y limit of 96. For example, steps on x from 100 to 127 give width 32 and
        // pass, while 100 to 128 gives 33 and is refused.
        if (session.width > 32 || session.height > 28 || session.length > 32
                || steps.stream().anyMatch(value -> !value.point().dimension().equals(source.dimension().location().toString()))) {
            actor.headspaceStatus = "Practice skipped a sequence spanning too much terrain";
            return false;
        }
        session.sourceOrigin = new BlockPos(minX, minY, minZ);
        // Centers the box in the cell horizontally and puts its floor at y 64. For example, width
        // 5 gives cell x from 13 to 17.
        session.origin = new BlockPos((32 - session.width) / 2, 64, (32 - session.length) / 2);
        session.context = ActorTraining.context(ActorPresentation.context(source, data),
                ActorWorld.pos(actor.position));
        // Applies to non-tag pure-break sequences that break at least one ore. Each ore step's
        // before-state and target become one ore type, chosen by the activity sequence mod 6;
        // floorMod keeps negative values in range, so -1 picks the sixth entry. The trial is then
        // judged only on gaining items, and the chosen ore is appended to the hypothesis.
        if (!hypothesis.startsWith("tag:") && steps.stream().allMatch(step -> step.action().equals("break"))
                && steps.stream().anyMatch(step -> BlockValues.state(step.before())
                .map(Terrain::ore).orElse(false))) {
            var types = List.of(Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE,
                    Blocks.REDSTONE_ORE, Blocks.GOLD_ORE, Blocks.DIAMOND_ORE);
            BlockState replacement = types.get(Math.floorMod(actor.activitySequence, types.size())).defaultBlockState();
            session.steps = new ArrayList<>(steps.stream().map(step -> BlockValues.state(step.before())
                    .map(Terrain::ore).orElse(false) ? new ActorModel.ObservedAction(step.point(),
                    step.action(), step.item(), BlockEvidence.id(replacement),
                    BlockValues.of(replacement), step.after(), step.outcome(), step.face(),
                    step.hand(), step.secondary(), step.yaw(), step.pitch(), Map.of()) : step).toList());
            session.expected.clear();
            session.expected.put("inventory_gain", 1.0);
            session.hypothesis = session.hypothesis + ":ore=" + BlockEvidence.id(replacement);
        }
        // Chunks (0..1, 0..1) cover block x and z from 0 to 31, exactly the cell. Each gets a
        // radius-2 ticket, and a load is requested so tick can wait until getChunkNow sees all
        // four.
        for (int x = 0; x <= 1; x++) {
            for (int z = 0; z <= 1; z++) {
                ChunkPos chunk = new ChunkPos(x, z);
                session.chunks.add(chunk);
                level.getChunkSource().addRegionTicket(TICKET, chunk, 2, chunk);
                level.getChunkSource().getChunkFuture(x, z, ChunkStatus.FULL, true);
            }
        }
        // A server's first session starts by wiping the whole cell (phase 5); later sessions go
        // straight to copying terrain.
        session.phase = INITIALIZED.containsKey(source.getServer()) ? 0 : 5;
        SESSIONS.put(source.getServer(), session);
        actor.headspaceStatus = "Preparing isolated terrain for " + lesson.category;
        return true;
    }

    /**
     * Entity gate. During a trial tick, entities joining other levels are cancelled. In the trial
     * level, players, entities outside CELL and anything arriving without a session are cancelled.
     * The rest are tracked, so drops and spawned mobs become session entities that collect and
     * perform can find.
     */
    public static void entityAdded(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!isolated(event.getLevel())) {
            event.setCanceled(true);
            return;
        }
        if (!event.getLevel().dimension().equals(DIMENSION)) return;
        Session session = SESSIONS.get(event.getLevel().getServer());
        if (session == null || event.getEntity() instanceof ServerPlayer
                || !CELL.contains(event.getEntity().position())) {
            event.setCanceled(true);
        } else {
            session.entities.add(event.getEntity());
        }
    }

    public static boolean busy(MinecraftServer server) {
        return SESSIONS.containsKey(server);
    }

    /**
     * Releases everything the proxy holds: open menu, advancement listener, fishing hook,
     * inventory and the entity itself. It returns at once when no proxy exists, so repeated calls
     * are harmless.
     */
    private static void closeProxy(Session session) {
        if (session.proxy == null) return;
        session.proxy.closeContainer();
        session.proxy.getAdvancements().stopListening();
        if (session.proxy.fishing != null) session.proxy.fishing.discard();
        session.proxy.getInventory().clearContent();
        session.proxy.discard();
        session.proxy = null;
    }

    /**
     * Full shutdown for a server: drops the session and every per-server map entry. ACTIVE.remove
     * only clears the flag for the calling thread.
     */
    public static void stop(MinecraftServer server) {
        clear(server);
        INITIALIZED.remove(server);
        NEXT.remove(server);
        OWNERS.remove(server);
        RECENT.remove(server);
        ACTIVE.remove();
    }

    /**
     * Ends a session without resetting its blocks; in the normal path phase 3 has already set the
     * dirty positions back to air before calling this.
     */
    public static void clear(MinecraftServer server) {
        Session session = SESSIONS.remove(server);
        if (session == null) return;
        closeProxy(session);
        session.entities.forEach(Entity::discard);
        // Also discards non-player entities in the box that were never tracked, then releases the
        // four chunk tickets.
        session.level.getEntitiesOfClass(Entity.class, CELL, entity -> !(entity instanceof ServerPlayer))
                .forEach(Entity::discard);
        session.chunks.forEach(chunk -> session.level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, chunk));
    }

    /**
     * Called each server tick. It first sends any real player found in the trial dimension to the
     * overworld spawn, then advances the current session by one slice of work.
     */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers()))
            if (player.level().dimension().equals(DIMENSION)) {
                ServerLevel target = server.overworld();
                BlockPos spawn = target.getSharedSpawnPos();
                player.teleportTo(target, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                        player.getYRot(), player.getXRot());
            }
        Session session = SESSIONS.get(server);
        if (session == null) return;
        session.level.resetEmptyTime();
        ActorModel actor = session.data.model.actor;
        // When the preference is turned off or the actor's knowledge slot or generation changes,
        // the trial is abandoned straight into cleanup without calling finish.
        if (session.phase != 3 && (!actor.preferences.headspace
                || actor.knowledgeSlot != session.slot || actor.knowledgeGeneration != session.generation)) {
            session.phase = 3;
            session.cursor = 0;
            closeProxy(session);
        }
        // Under load (average tick above 45 ms) work pauses, except for cleanup, which always
        // continues.
        if (session.phase != 3 && server.getAverageTickTimeNanos() > 45_000_000L) return;
        // Wall-clock budget of 0.5 ms, or 2 ms under incubation. Every loop below also has its own
        // count budget and stops at whichever runs out first.
        long until = System.nanoTime() + (ActorIncubation.active(server) ? 2_000_000L : 500_000L);
        try {
            ACTIVE.set(true);
            // Nothing runs until all four chunks are loaded. After more than 400 ticks of waiting,
            // the session is dropped with a status message.
            if (session.chunks.stream().anyMatch(chunk -> session.level.getChunkSource()
                    .getChunkNow(chunk.x, chunk.z) == null)) {
                if (++session.waited > 400) {
                    actor.headspaceStatus = "Headspace terrain is not ready; practice deferred";
                    clear(server);
                }
                return;
            }
            // Wipe phase. Index i maps to x = i%32, z = i/32%32 and y = i/1024; for example, i =
            // 1057 is (1, 65, 1). Clearing at most 128 positions per tick means the 32768
            // positions take at least 256 ticks.
            if (session.phase == 5) {
                int budget = 128;
                while (session.cursor < 32 * 32 * 32 && budget-- > 0 && System.nanoTime() < until) {
                    int i = session.cursor++;
                    BlockPos pos = ORIGIN.offset(i % 32, i / 1024, i / 32 % 32);
                    if (!session.level.getBlockState(pos).isAir())
                        session.level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                if (session.cursor < 32 * 32 * 32) return;
                // Entities gathered during the wipe are discarded, and the server is marked as
                // wiped so later sessions skip this phase.
                closeProxy(session);
                session.entities.forEach(Entity::discard);
                session.entities.clear();
                INITIALIZED.put(server, true);
                session.phase = 0;
                session.cursor = 0;
                return;
            }
            int volume = session.width * session.height * session.length;
            // Cleanup phase. Up to 128 recorded positions per tick are set back to air and removed
            // from dirty; once dirty is empty the session is cleared.
            if (session.phase == 3) {
                int budget = 128;
                for (var iterator = session.dirty.iterator(); iterator.hasNext() && budget-- > 0
                        && System.nanoTime() < until;) {
                    BlockPos pos = iterator.next();
                    iterator.remove();
                    session.level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                if (session.dirty.isEmpty()) clear(server);
                return;
            }
            // Terrain phase, up to 64 positions per tick. Index i maps to x = i%width, z =
            // i/width%length and y = i/(width×length). Shelter and arrangement trials get two
            // layers of dirt and air above. Other trials copy the source block, replacing unsafe
            // ones with air, and use the dirt-floor pattern where the source position is not
            // loaded.
            if (session.phase == 0) {
                int budget = 64;
                while (session.cursor < volume && budget-- > 0 && System.nanoTime() < until) {
                    int i = session.cursor++;
                    BlockPos relative = new BlockPos(i % session.width,
                            i / (session.width * session.length), i / session.width % session.length);
                    BlockPos target = session.origin.offset(relative);
                    BlockState state = (session.shelter || session.arrangement) && session.phase == 0
                            && relative.getY() < 2 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    if (session.phase == 0 && !session.shelter && !session.arrangement) {
                        BlockPos original = session.sourceOrigin.offset(relative);
                        if (!Visibility.loaded(session.source, original))
                            state = relative.getY() < 2 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState();
                        else {
                            state = session.source.getBlockState(original);
                            if (!safe(state)) state = Blocks.AIR.defaultBlockState();
                        }
                    }
                    session.level.setBlock(target, state, Block.UPDATE_CLIENTS);
                }
                if (session.cursor < volume) return;
                if (session.phase == 3) {
                    clear(server);
                    return;
                }
                // The proxy exists only from here until cleanup, so it never stands in half-built
                // terrain.
                session.proxy = new Proxy(session.level);
                session.phase = 4;
                session.cursor = 0;
                return;
            }
            // Starting-state phase, up to 8 steps per tick. Each step's recorded before-state is
            // placed at its translated position, with the first step naming a position winning. An
            // unsafe recorded state marks the trial unsupported and is not placed.
            if (session.phase == 4) {
                int budget = 8;
                while (session.cursor < session.steps.size() && budget-- > 0 && System.nanoTime() < until) {
                    ActorModel.ObservedAction step = session.steps.get(session.cursor++);
                    BlockPos target = translate(session, step.point());
                    if (session.initial.containsKey(target)) continue;
                    BlockState state = BlockValues.state(step.before()).orElse(Blocks.AIR.defaultBlockState());
                    if (!safe(state)) {
                        session.unsupported = true;
                        continue;
                    }
                    if (Visibility.loaded(session.source, ActorWorld.pos(step.point())))
                        session.conditions.put(step.point(), BehaviorTracker.context(
                                ActorPresentation.context(session.source, session.data),
                                ActorWorld.pos(step.point())));
                    session.initial.put(target, state);
                    session.level.setBlock(target, state, Block.UPDATE_CLIENTS);
                }
                if (session.cursor < session.steps.size()) return;
                // Mobs named by attack and entity-interaction steps are spawned only after the
                // starting blocks are in place.
                provideEntities(session);
                session.phase = 1;
                actor.headspaceStatus = "Practicing " + session.steps.size() + " actions in Headspace";
                return;
            }
            // Replay phase, one step per tick. An operate step performs at delay 0, 5, 10 and so
            // on until its wait_ticks (default 200, clamped to 1..400) have passed; for example,
            // 12 gives performs at 0, 5 and 10, then advances. A wait step (default 20) collects
            // nearby drops when it ends. Every other step performs once, and a failure marks the
            // trial failed without stopping it.
            if (session.phase == 1) {
                int budget = 1;
                while (session.step < session.steps.size() && budget-- > 0 && System.nanoTime() < until) {
                    ActorModel.ObservedAction step = session.steps.get(session.step);
                    if (step.action().equals("operate")) {
                        if (session.delay % 5 == 0 && !perform(session, step)) session.failed = true;
                        if (++session.delay < Math.clamp((int) step.effects()
                                .getOrDefault("wait_ticks", 200.0).doubleValue(), 1, 400)) return;
                        session.delay = 0;
                        session.step++;
                        continue;
                    }
                    if (step.action().equals("wait")) {
                        if (++session.delay < Math.clamp((int) step.effects()
                                .getOrDefault("wait_ticks", 20.0).doubleValue(), 1, 400)) return;
                        session.delay = 0;
                        session.step++;
                        collectMeasured(session, translate(session, step.point()));
                        continue;
                    }
                    session.step++;
                    if (!perform(session, step)) session.failed = true;
                }
                if (session.step < session.steps.size()) return;
                // The last step falls straight through into phase 2 in the same tick.
                session.phase = 2;
            }
            if (session.phase != 2) return;
            // Random-tick the planted blocks a bounded number of times before measuring growth.
            int budget = 8;
            // Random ticks are spread round-robin over the plants, 8 per tick and 1024 in total.
            // For example, 4 plants get 256 ticks each.
            while (!session.plants.isEmpty() && session.growth < 1024 && budget-- > 0 && System.nanoTime() < until) {
                BlockPos pos = session.plants.get(session.growth++ % session.plants.size());
                BlockState state = session.level.getBlockState(pos);
                if (state.isRandomlyTicking()) state.randomTick(session.level, pos, session.level.random);
            }
            if (!session.plants.isEmpty() && session.growth < 1024) return;
            // A plant counts as mature when it is a crop at maximum age, and as grown when its
            // position now holds a log.
            long mature = session.plants.stream().filter(plant -> session.level.getBlockState(plant).getBlock()
                            instanceof CropBlock crop && crop.isMaxAge(session.level.getBlockState(plant))).count();
            if (mature > 0) session.actual.put("mature_plants", (double) mature);
            long grown = session.plants.stream()
                    .filter(plant -> session.level.getBlockState(plant).is(BlockTags.LOGS)).count();
            if (grown > 0) session.actual.put("grown_sources", (double) grown);
            // measureShape returns false until its flood fill has finished, so finish runs only
            // once, after the shape is fully measured.
            if (!measureShape(session, until)) return;
            finish(session);
            session.phase = 3;
            session.cursor = 0;
            session.proxy.getInventory().clearContent();
            closeProxy(session);
        } catch (RuntimeException exception) {
            actor.headspaceStatus = "Headspace could not test " + exception.getClass().getSimpleName()
                    + "; no confirmed result";
            session.phase = 3;
            session.cursor = 0;
            closeProxy(session);
            LogUtils.getLogger().warn("Raj Headspace practice could not finish", exception);
        } finally {
            // The flag is always cleared, so writes and entities elsewhere are never blocked after
            // tick returns or throws.
            ACTIVE.remove();
        }
    }

    /**
     * Maps a source point to the cell by its offset from sourceOrigin. For example, with
     * sourceOrigin (98, 66, 200) and origin (13, 64, 13), the point (100, 70, 203) maps to (15,
     * 68, 16).
     */
    private static BlockPos translate(Session session, TrackingModel.Point point) {
        return session.origin.offset(point.x() - session.sourceOrigin.getX(),
                point.y() - session.sourceOrigin.getY(), point.z() - session.sourceOrigin.getZ());
    }

    /**
     * Total count per item id over every inventory slot; stacks of the same id in several slots
     * are summed.
     */
    private static Map<String, Integer> inventory(Proxy proxy) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (int slot = 0; slot < proxy.getInventory().getContainerSize(); slot++) {
            ItemStack stack = proxy.getInventory().getItem(slot);
            if (!stack.isEmpty()) result.merge(ActorInventory.id(stack), stack.getCount(), Integer::sum);
        }
        return result;
    }

    /**
     * Replays one step with the proxy and measures its effect. It returns whether the step did
     * what it should. It also records effects into actual, credits and effort, and reports the
     * measured action to distillation and equipment learning. Fishing steps and fishing-rod inputs
     * are marked unsupported.
     */
    private static boolean perform(Session session, ActorModel.ObservedAction step) {
        ServerLevel level = session.level;
        Proxy proxy = session.proxy;
        BlockPos pos = translate(session, step.point());
        BlockState before = level.getBlockState(pos);
        // A position already holding an unsafe block makes the whole trial unsupported.
        if (!safe(before)) {
            session.unsupported = true;
            return false;
        }
        // The proxy stands centered one block above the target, with the recorded sneak state and
        // view angles.
        proxy.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        proxy.setShiftKeyDown(step.secondary());
        proxy.setYRot(step.yaw());
        proxy.setYHeadRot(step.yaw());
        proxy.setXRot(step.pitch());
        proxy.prepare();
        ItemStack input = ActorEquipment.example(session.data.model.actor, step.item(), level.registryAccess());
        Item item = input.getItem();
        if (!step.action().equals("fish") && !(item instanceof FishingRodItem)) {
            // A break that needs the correct tool gets the required tool instead of the recorded
            // item. The step in session.steps is rewritten and the hypothesis gets a tool suffix.
            // For a tag hypothesis ending in exactly this item, the step fails instead, because
            // that item is what the trial is testing. The index step-1 is right because break
            // steps are counted before perform runs.
            if (step.action().equals("break") && before.requiresCorrectToolForDrops()
                    && !input.isCorrectToolForDrops(before)) {
                if (session.hypothesis.startsWith("tag:")
                        && session.hypothesis.endsWith("|" + step.item()))
                    return false;
                String tool = ActorEngine.requiredTool(before);
                input = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(tool)));
                ActorModel.ObservedAction corrected = new ActorModel.ObservedAction(step.point(),
                        step.action(), tool, step.target(), step.before(), step.after(),
                        step.outcome(), step.face(), step.hand(), step.secondary(),
                        step.yaw(), step.pitch(), step.effects());
                session.steps.set(session.step - 1, corrected);
                session.hypothesis = session.hypothesis + ":tool=" + tool;
            }
            // At most 128 random ticks are applied, stopping early once the block matches the
            // recorded state, stops growing, or no longer ticks randomly.
            if (step.action().equals("break") && growing(before)
                    && !BlockValues.of(before).equals(step.before())) {
                // Grow an immature plant toward the observed state before breaking it.
                for (int growth = 0; growth < 128 && growing(level.getBlockState(pos))
                        && !BlockValues.of(level.getBlockState(pos)).equals(step.before()); growth++) {
                    BlockState plant = level.getBlockState(pos);
                    if (!plant.isRandomlyTicking()) break;
                    plant.randomTick(level, pos, level.random);
                }
                before = level.getBlockState(pos);
            }
            InteractionHand hand = step.hand().equals("OFF_HAND") ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND;
            // Except for menu, pickup and take actions, the step needs its item in hand. The first
            // matching slot is used, or the first empty slot for a bare hand. A missing item is
            // granted and put in a free slot, counting as reusable for breaks, attacks and
            // damageable items. The step fails if it cannot be granted or no slot is free.
            if (!step.action().startsWith("menu:") && !step.action().equals("pickup")
                    && !step.action().equals("workstation_take")
                    && !step.action().equals("machine_take")) {
                int held = -1;
                for (int i = 0; i < proxy.getInventory().items.size(); i++) {
                    ItemStack carried = proxy.getInventory().items.get(i);
                    if (input.isEmpty() ? carried.isEmpty()
                            : ItemStack.isSameItemSameComponents(carried, input)) {
                        held = i;
                        break;
                    }
                }
                if (held < 0 && !input.isEmpty()) {
                    if (!grant(session, input, step.action().equals("break")
                            || step.action().equals("attack") || input.isDamageableItem())) return false;
                    held = proxy.getInventory().getFreeSlot();
                    if (held < 0) return false;
                    proxy.getInventory().setItem(held, input.copy());
                }
                if (held < 0) return false;
                // Off-hand steps swap the stack into the off hand. Main-hand steps select a hotbar
                // slot (0 to 8) directly.
                if (hand == InteractionHand.OFF_HAND) {
                    ItemStack previous = proxy.getOffhandItem();
                    proxy.setItemInHand(hand, proxy.getInventory().getItem(held));
                    proxy.getInventory().setItem(held, previous);
                } else if (held < 9) proxy.getInventory().selected = held;
                else {
                    // Slots outside the hotbar cannot be selected, so swap the stack into the main hand.
                    ItemStack previous = proxy.getMainHandItem();
                    proxy.setItemInHand(hand, proxy.getInventory().getItem(held));
                    proxy.getInventory().setItem(held, previous);
                }
            }
            // A craft step first finds a recipe and supplies its ingredients; without one the step
            // fails before any measurement.
            if (step.action().equals("craft") && !provideCraft(session, step)) return false;
            // Each step costs 1, and breaks add twice the block's hardness, with negative hardness
            // counted as 0. For example, a hardness of 1.5 gives 1 + 3 = 4.
            session.effort += 1.0f + Math.max(0.0f, before.getDestroySpeed(level, pos))
                    * (step.action().equals("break") ? 2 : 0);
            // Snapshots taken before the action: inventory counts, hand items for the context,
            // machine state, world features and the tracked entities. The effect measurement below
            // compares against them.
            Map<String, Integer> counts = inventory(proxy);
            Map<String, String> context = new LinkedHashMap<>(session.context);
            context.put("mainHand", proxy.getMainHandItem().isEmpty() ? ""
                    : proxy.getMainHandItem().save(proxy.registryAccess()).toString());
            context.put("offHand", proxy.getOffhandItem().isEmpty() ? ""
                    : proxy.getOffhandItem().save(proxy.registryAccess()).toString());
            context.put("variation", session.variation);
            context.put("conditions", session.conditions.getOrDefault(step.point(),
                    session.context.getOrDefault("conditions", "")));
            String machineBefore = ActorDiscovery.machineState(level, pos);
            Map<String, Double> worldBefore = ActorWorldFeatures.context(level, pos);
            ActorWorldFeatures.block(worldBefore, level, pos, before);
            Set<UUID> existingEntities = session.entities.stream().map(Entity::getUUID)
                    .collect(Collectors.toSet());
            long entitiesBefore = session.entities.stream().filter(Entity::isAlive).count();
            boolean changed;
            // Crafting checks that the assembled result matches the step's target. It then takes
            // one of each non-empty ingredient from the first matching inventory stack and adds
            // the remainders and the result.
            if (step.action().equals("craft")) {
                ItemStack result = session.craft.assemble(session.craftInput, level.registryAccess());
                if (result.isEmpty() || !ActorInventory.id(result).equals(step.target()))
                    return false;
                for (ItemStack ingredient : session.craftInput.items()) {
                    if (ingredient.isEmpty()) continue;
                    for (ItemStack stack : proxy.getInventory().items)
                        if (ItemStack.isSameItemSameComponents(stack, ingredient)) {
                            stack.shrink(1);
                            break;
                        }
                }
                for (ItemStack remaining : session.craft.getRemainingItems(session.craftInput))
                    if (!remaining.isEmpty()) proxy.getInventory().add(remaining.copy());
                proxy.getInventory().add(result.copy());
                changed = true;
            } else if (step.action().equals("attack") || step.action().equals("entity_interact")) {
                // The target is the nearest living Mob of the recorded type to the step's center;
                // no match marks the trial unsupported.
                Entity entity = session.entities.stream().filter(candidate -> candidate instanceof Mob
                        && candidate.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType())
                        .toString().equals(step.target())).min(Comparator.comparingDouble(
                        candidate -> candidate.position().distanceToSqr(Vec3.atCenterOf(pos))))
                        .orElse(null);
                if (!(entity instanceof Mob mob)) {
                    session.unsupported = true;
                    return false;
                }
                float health = mob.getHealth();
                if (step.action().equals("attack")) {
                    // Clearing the hit cooldown, together with prepare's full charge, lets
                    // back-to-back attack steps each deal damage.
                    mob.invulnerableTime = 0;
                    proxy.attack(mob);
                } else proxy.interactOn(mob, hand);
                changed = mob.getHealth() != health || !counts.equals(inventory(proxy));
                // Damage dealt accumulates across steps, and a kill adds one defeated mob.
                if (mob.getHealth() < health) session.actual.merge("mob_damage",
                        (double) (health - mob.getHealth()), Double::sum);
                if (!mob.isAlive()) session.actual.merge("defeated_mobs", 1.0, Double::sum);
                collect(session, mob.blockPosition());
            } else if (step.action().equals("break")) {
                // Breaking air or an unbreakable block (negative hardness) fails the step.
                if (before.isAir() || before.getDestroySpeed(level, pos) < 0) return false;
                changed = proxy.gameMode.destroyBlock(pos);
                collect(session, pos);
            } else if (step.action().equals("place") || step.action().equals("right_click")
                    || step.action().equals("operate") || step.action().equals("use_item")) {
                // A step whose recorded result is an unsafe block is never attempted and marks the
                // trial unsupported.
                if (!safe(BlockValues.state(step.after()).orElse(Blocks.AIR.defaultBlockState()))) {
                    session.unsupported = true;
                    return false;
                }
                if (step.action().equals("use_item")) {
                    proxy.gameMode.useItem(proxy, level, proxy.getItemInHand(hand), hand);
                } else {
                    // Direction.valueOf throws for unknown or missing names, so this falls back to UP.
                    Direction face;
                    try { face = Direction.valueOf(step.face()); } catch (IllegalArgumentException | NullPointerException exception) { face = Direction.UP; }
                    // A placement clicks the block behind the recorded face. When that is air, it
                    // uses the first non-air neighbour in Direction order, facing away from it.
                    BlockPos support = step.action().equals("place") ? pos.relative(face.getOpposite()) : pos;
                    if (step.action().equals("place") && level.getBlockState(support).isAir())
                        for (Direction direction : Direction.values())
                            if (!level.getBlockState(pos.relative(direction)).isAir()) {
                                support = pos.relative(direction);
                                face = direction.getOpposite();
                                break;
                            }
                    // Placements aim through ActorOrientation. Other block uses click the center
                    // of the support's face.
                    BlockHitResult hit = step.action().equals("place")
                            ? ActorOrientation.aim(proxy, hand, pos, step)
                            : new BlockHitResult(Vec3.atCenterOf(support)
                            .add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5)), face, support, false);
                    proxy.gameMode.useItemOn(proxy, level, proxy.getItemInHand(hand), hand, hit);
                }
                changed = !before.equals(level.getBlockState(pos)) || !counts.equals(inventory(proxy));
            } else if (step.action().equals("machine_insert")) {
                changed = ActorMachineAccess.insert(proxy, pos, Direction.valueOf(step.face()), hand);
            } else if (step.action().equals("machine_take")) {
                changed = ActorMachineAccess.take(proxy, pos, Direction.valueOf(step.face()), step.target());
            } else if (step.action().equals("workstation_insert")) {
                changed = ActorMachineMenus.insert(proxy, step.item());
            } else if (step.action().equals("workstation_take")) {
                changed = ActorMachineMenus.take(proxy, step.target());
            } else if (step.action().startsWith("menu:")) {
                // Menu actions have the form "menu:<click type>:<slot>:<button>"; for example,
                // "menu:PICKUP:3:0" clicks slot 3 with button 0. The step's target must begin with
                // the open menu's class name, and an out-of-range slot fails the step.
                if (!step.target().startsWith(proxy.containerMenu.getClass().getName())) {
                    session.unsupported = true;
                    return false;
                }
                String[] fields = step.action().split(":");
                int slot = Integer.parseInt(fields[2]);
                if (slot < 0 || slot >= proxy.containerMenu.slots.size()) return false;
                proxy.containerMenu.clicked(slot, Integer.parseInt(fields[3]),
                        ClickType.valueOf(fields[1]), proxy);
                changed = true;
            } else if (step.action().equals("move")) {
                // A move is only repositioning and measures nothing. A pickup only collects drops
                // near the position and measures the gain.
                return true;
            } else if (step.action().equals("pickup")) {
                collectMeasured(session, pos);
                return true;
            } else {
                session.unsupported = true;
                return false;
            }
            // Drops within 5 blocks are collected before measuring. A change in the machine state
            // or in inventory also counts as the step having changed something.
            collect(session, pos);
            changed |= !machineBefore.equals(ActorDiscovery.machineState(level, pos))
                    || !counts.equals(inventory(proxy));
            BlockState after = level.getBlockState(pos);
            Map<String, Double> effects = new LinkedHashMap<>();
            Map<String, Double> worldAfter = ActorWorldFeatures.context(level, pos);
            ActorWorldFeatures.block(worldAfter, level, pos, after);
            // Record changes in the surrounding effect features.
            LinkedHashSet<String> featureKeys = new LinkedHashSet<>(worldBefore.keySet());
            featureKeys.addAll(worldAfter.keySet());
            // Only keys starting with "effect:" are compared, and their differences add to what
            // the trial measured.
            for (String key : featureKeys) {
                if (key.startsWith("effect:")) {
                    double delta = worldAfter.getOrDefault(key, 0.0) - worldBefore.getOrDefault(key, 0.0);
                    if (delta != 0) session.actual.merge(key, delta, Double::sum);
                }
            }
            // Credit newly spawned living entities beyond what the features already measured.
            LinkedHashMap<String, Double> created = new LinkedHashMap<>();
            session.entities.stream()
                    .filter(spawned -> !existingEntities.contains(spawned.getUUID()) && spawned.isAlive()
                            && !(spawned instanceof ItemEntity))
                    .forEach(spawned -> created.merge("effect:entities/"
                            + BuiltInRegistries.ENTITY_TYPE.getKey(spawned.getType()), 1.0, Double::sum));
            // Only the surplus over what the world features already counted is added. For example,
            // 2 new mobs of a type when the features saw a rise of 1 adds 1.
            created.forEach((createdKey, amount) -> {
                double measuredChange = worldAfter.getOrDefault(createdKey, 0.0)
                        - worldBefore.getOrDefault(createdKey, 0.0);
                if (amount > measuredChange) session.actual.merge(createdKey, amount - measuredChange,
                        Double::sum);
            });
            // Each item's inventory change becomes a step effect and adds to actual. Increases
            // also become credits that later grants can spend.
            Map<String, Integer> collected = inventory(proxy);
            LinkedHashSet<String> keys = new LinkedHashSet<>(counts.keySet());
            keys.addAll(collected.keySet());
            for (String key : keys) {
                int delta = collected.getOrDefault(key, 0) - counts.getOrDefault(key, 0);
                if (delta > 0) session.credits.merge(key, delta, Integer::sum);
                if (delta != 0) {
                    effects.put("inventory:" + key, (double) delta);
                    session.actual.merge("inventory:" + key, (double) delta, Double::sum);
                }
            }
            // The step's gain is the sum of its positive item changes only, so consumed
            // ingredients do not reduce it.
            double gained = effects.entrySet().stream()
                    .filter(value -> value.getKey().startsWith("inventory:") && value.getValue() > 0)
                    .mapToDouble(Map.Entry::getValue).sum();
            if (gained > 0) {
                effects.put("inventory_gain", gained);
                session.actual.merge("inventory_gain", gained, Double::sum);
            }
            // A changed block counts as cleared space when it became air and as a solid block
            // otherwise. A block that now grows is added to the plants that phase 2 random-ticks.
            if (!before.equals(after)) {
                String effect = after.isAir() ? "cleared_space" : "solid_blocks";
                session.actual.merge(effect, 1.0, Double::sum);
                effects.put(effect, 1.0);
                if (growing(after)) {
                    session.plants.add(pos);
                    session.actual.merge("growing_plants", 1.0, Double::sum);
                    effects.put("growing_plants", 1.0);
                }
            }
            // The measured action's item is the first id in the pre-action inventory, or air when
            // the inventory was empty.
            ActorModel.ObservedAction measured = new ActorModel.ObservedAction(step.point(), step.action(),
                    counts.keySet().stream().findFirst().orElse("minecraft:air"), step.target(),
                    BlockValues.of(before), BlockValues.of(after), step.outcome(), step.face(),
                    step.hand(), step.secondary(), step.yaw(), step.pitch(), effects);
            ActorDistillation.observe(session.data, measured, "headspace", context, changed);
            ActorEquipment.observe(session.data.model.actor, input, effects);
            // A placement only succeeds if the block matches the observed result or an entity appeared.
            return (changed || step.action().equals("right_click") || step.action().equals("operate")
                    || step.action().equals("use_item"))
                    && (!step.action().equals("place") || BlockValues.state(step.after())
                    .map(expected -> ActorOrientation.matches(after, expected)).orElse(false)
                    || session.entities.stream().filter(Entity::isAlive).count() > entitiesBefore);
        }
        // Reached only for fishing steps or fishing-rod inputs.
        session.unsupported = true;
        return false;
    }

    /**
     * Supplies an item and charges its cost. Items gained earlier in the trial are credited first,
     * and only the rest is charged. For example, a count of 3 with 1 credit charges 2 and uses up
     * the credit. The supplied total includes credited items. It returns false only when an
     * unavailable item must be charged outside a procurement trial.
     */
    private static boolean grant(Session session, ItemStack input, boolean reusable) {
        if (input.isEmpty()) return true;
        String id = ActorInventory.id(input);
        int count = input.getCount();
        int credit = Math.min(count, session.credits.getOrDefault(id, 0));
        int charged = count - credit;
        ActorHeadspaceEconomy.Quote price = session.prices.computeIfAbsent(id,
                item -> ActorHeadspaceEconomy.quote(session.source, session.data, item));
        // An unavailable item with a charge is always logged as a request and marks the inputs as
        // unknown, even in procurement trials, which are still allowed to continue.
        if (!price.available() && charged > 0) {
            session.inputsKnown = false;
            var requests = session.data.model.actor.headspaceRequests;
            requests.putIfAbsent(id, session.data.model.clock);
            // Keep at most 32 outstanding requests, dropping the oldest.
            while (requests.size() > 32) requests.remove(requests.keySet().iterator().next());
            if (!session.procurement) {
                session.unsupported = true;
                session.blockedMaterial = id;
                return false;
            }
        }
        session.credits.computeIfPresent(id, (unused, value) -> value - credit);
        // A reusable item pays its full cost the first time its id is charged. Every grant then
        // adds cost times wear, where wear is 1/max damage for damageable items. For example, max
        // damage 250 adds cost×0.004 each time. Other items pay cost times the charged count.
        if (reusable) {
            if (session.tools.add(id) && charged > 0) session.materialCost += price.cost();
            double wear = input.isDamageableItem() ? 1.0 / Math.max(1, input.getMaxDamage()) : 0.0;
            if (charged > 0 && wear > 0) session.requiredInputs.merge(id, wear, Double::sum);
            session.materialCost += price.cost() * wear;
        } else if (charged > 0) {
            session.materialCost += price.cost() * charged;
            session.requiredInputs.merge(id, (double) charged, Double::sum);
        }
        session.supplied.merge(id, count, Integer::sum);
        return true;
    }

    /**
     * A growing block is a randomly ticking bush, sugar cane or cactus. It decides both which
     * placements phase 2 ticks and which breaks perform grows first.
     */
    private static boolean growing(BlockState state) {
        return state.isRandomlyTicking() && (state.getBlock() instanceof BushBlock
                || state.getBlock() instanceof SugarCaneBlock || state.getBlock() instanceof CactusBlock);
    }

    /**
     * Collects drops near a position and books each item's increase as a measured gain and a
     * credit. Wait and pickup steps use it because they have no effect snapshot of their own.
     */
    private static void collectMeasured(Session session, BlockPos pos) {
        Map<String, Integer> before = inventory(session.proxy);
        collect(session, pos);
        inventory(session.proxy).forEach((item, count) -> {
            int delta = count - before.getOrDefault(item, 0);
            if (delta > 0) {
                session.actual.merge("inventory:" + item, (double) delta, Double::sum);
                session.actual.merge("inventory_gain", (double) delta, Double::sum);
                session.credits.merge(item, delta, Integer::sum);
            }
        });
    }

    /**
     * Drops within 5 blocks of the position's center (squared distance under 25) lose their pickup
     * delay and are handed to the proxy. The list is copied first, so picking up while looping is
     * fine.
     */
    private static void collect(Session session, BlockPos pos) {
        for (Entity entity : List.copyOf(session.entities))
            if (entity instanceof ItemEntity drop && drop.isAlive()
                    && drop.position().distanceToSqr(Vec3.atCenterOf(pos)) < 25) {
                drop.setNoPickUpDelay();
                drop.playerTouch(session.proxy);
            }
    }

    /**
     * Spawns one mob for each distinct target of attack or entity-interaction steps, up to 4
     * targets. Only ids in the "minecraft" namespace are allowed, excluding wither and
     * ender_dragon, and they must create a Mob that is not a villager; anything else marks the
     * trial unsupported. A rejected target still counts toward the limit of 4. Mobs stand at the
     * step position with AI off.
     */
    private static void provideEntities(Session session) {
        Set<String> provided = new LinkedHashSet<>();
        for (ActorModel.ObservedAction step : session.steps) {
            if (!step.action().equals("attack") && !step.action().equals("entity_interact")) continue;
            if (provided.size() >= 4 || !provided.add(step.target())) continue;
            ResourceLocation id = ResourceLocation.tryParse(step.target());
            if (id == null || !id.getNamespace().equals("minecraft") || id.getPath().equals("wither")
                    || id.getPath().equals("ender_dragon")) {
                session.unsupported = true;
                continue;
            }
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            Entity entity = type == null ? null : type.create(session.level);
            if (!(entity instanceof Mob mob) || mob instanceof AbstractVillager) {
                session.unsupported = true;
                continue;
            }
            BlockPos pos = translate(session, step.point());
            mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            mob.setNoAi(true);
            if (session.level.addFreshEntity(mob)) session.supplied.merge("entity:" + id, 1, Integer::sum);
        }
    }

    /**
     * Picks the first shaped or shapeless crafting recipe whose result id equals the step's
     * target, grants one of the first listed choice for each ingredient, and builds the grid. A
     * recipe larger than 2×2 needs a crafting table at some written position. It stores the recipe
     * and grid for perform's craft branch and returns false when no recipe fits or the grid does
     * not match.
     */
    private static boolean provideCraft(Session session, ActorModel.ObservedAction step) {
        ServerLevel level = session.level;
        RecipeHolder<CraftingRecipe> candidate = level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)
                .stream().filter(holder -> holder.value() instanceof ShapedRecipe
                        || holder.value() instanceof ShapelessRecipe)
                .filter(holder -> ActorInventory.id(holder.value()
                        .getResultItem(level.registryAccess())).equals(step.target()))
                .findFirst().orElse(null);
        if (candidate == null) {
            session.unsupported = true;
            return false;
        }
        CraftingRecipe recipe = candidate.value();
        boolean table = session.dirty.stream().anyMatch(pos -> level.getBlockState(pos)
                .is(Blocks.CRAFTING_TABLE));
        if (!recipe.canCraftInDimensions(2, 2) && !table) return false;
        // A shapeless grid is at most 3 wide and as tall as needed. For example, 5 ingredients
        // give a width of 3 and a height of 2, padded with one empty slot.
        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth()
                : Math.min(3, recipe.getIngredients().size());
        int height = recipe instanceof ShapedRecipe shaped ? shaped.getHeight()
                : (recipe.getIngredients().size() + width - 1) / width;
        ArrayList<ItemStack> items = new ArrayList<>();
        for (Ingredient ingredient : recipe.getIngredients()) {
            if (ingredient.isEmpty()) {
                items.add(ItemStack.EMPTY);
                continue;
            }
            ItemStack[] choices = ingredient.getItems();
            if (choices.length == 0) {
                session.unsupported = true;
                return false;
            }
            ItemStack item = choices[0].copyWithCount(1);
            items.add(item.copy());
            if (!grant(session, item, false)) return false;
            session.proxy.getInventory().add(item.copy());
        }
        while (items.size() < width * height) items.add(ItemStack.EMPTY);
        CraftingInput input = CraftingInput.of(width, height, items);
        if (!recipe.matches(input, level)) return false;
        session.craft = recipe;
        session.craftInput = input;
        return true;
    }

    /**
     * Measures the placed structure, then flood-fills its air in slices of 64 positions per tick.
     * It returns true once every seed has been explored. Each connected air region that never
     * touches the box's outer shell and has 4 to 4096 cells is passed to enclosed. shapeSeen is
     * shared between regions, so each position is explored at most once.
     */
    private static boolean measureShape(Session session, long until) {
        if (session.shapeStarts == null) {
            session.shapeStarts = new ArrayDeque<>();
            List<BlockPos> placed = session.steps.stream()
                    .filter(step -> step.action().equals("place") && !step.after().id().equals("minecraft:air"))
                    .map(step -> translate(session, step.point())).distinct().toList();
            // A configuration counts only when every placed position ends up holding a block with
            // collision.
            if (ActorSkills.configuration(session.steps) && placed.stream().allMatch(placedPos ->
                    !session.level.getBlockState(placedPos).getCollisionShape(session.level, placedPos).isEmpty()))
                session.actual.put("configuration", 1.0);
            // A surface needs at least 4 solid placements that fill a one-block-thick box
            // completely. For example, 6 blocks covering 3×2×1 qualify, but 5 blocks in that box
            // do not.
            if (placed.size() >= 4 && placed.stream().allMatch(placedPos ->
                    !session.level.getBlockState(placedPos).getCollisionShape(session.level, placedPos).isEmpty())) {
                int x = placed.stream().mapToInt(Vec3i::getX).max().orElse(0)
                        - placed.stream().mapToInt(Vec3i::getX).min().orElse(0) + 1;
                int y = placed.stream().mapToInt(Vec3i::getY).max().orElse(0)
                        - placed.stream().mapToInt(Vec3i::getY).min().orElse(0) + 1;
                int z = placed.stream().mapToInt(Vec3i::getZ).max().orElse(0)
                        - placed.stream().mapToInt(Vec3i::getZ).min().orElse(0) + 1;
                if ((x == 1 || y == 1 || z == 1) && placed.size() == x * y * z)
                    session.actual.put("surface", 1.0);
            }
            // Seeds are the air neighbours of every placed position.
            for (BlockPos pos : placed) for (Direction direction : Direction.values())
                if (session.level.getBlockState(pos.relative(direction)).isAir())
                    session.shapeStarts.add(pos.relative(direction));
        }
        int budget = 64;
        while (budget-- > 0 && System.nanoTime() < until) {
            if (session.shapeOpen.isEmpty()) {
                // A region is judged as soon as its queue empties, before the next seed is taken,
                // so the last region is judged before the method returns true.
                if (session.shapeEnclosed && session.shapeVisited.size() >= 4
                        && session.shapeVisited.size() <= 4096) enclosed(session);
                session.shapeVisited.clear();
                session.shapeEnclosed = true;
                BlockPos start = null;
                while (!session.shapeStarts.isEmpty() && start == null) {
                    BlockPos candidate = session.shapeStarts.removeFirst();
                    if (session.shapeSeen.add(candidate)) start = candidate;
                }
                if (start == null) return true;
                session.shapeVisited.add(start);
                session.shapeOpen.add(start);
            }
            BlockPos pos = session.shapeOpen.removeFirst();
            // Reaching the outer shell of the box (the first or last x, z or y layer) marks the
            // region as open, but the fill still continues through it.
            if (pos.getX() <= session.origin.getX() || pos.getX() >= session.origin.getX() + session.width - 1
                    || pos.getZ() <= session.origin.getZ() || pos.getZ() >= session.origin.getZ() + session.length - 1
                    || pos.getY() <= 64 || pos.getY() >= 64 + session.height - 1) {
                session.shapeEnclosed = false;
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                BlockState state = session.level.getBlockState(next);
                // The fill only passes through positions with no collision shape and no fluid.
                if (state.getCollisionShape(session.level, next).isEmpty() && state.getFluidState().isEmpty()
                        && session.shapeSeen.add(next)) {
                    session.shapeVisited.add(next);
                    session.shapeOpen.addLast(next);
                }
            }
        }
        return false;
    }

    /**
     * Records an enclosed space and its size, then matches it against learned enclosed-space
     * concepts. Width is the smaller horizontal extent and length the larger; for example, a 3×2×4
     * region of 20 cells gives width 3, height 2, length 4 and volume 20. Walls, floor and roof
     * (every neighbour outside the region) are counted for storage, workstations and block
     * entities.
     */
    private static void enclosed(Session session) {
        session.actual.put("sheltered_space", 1.0);
        session.actual.put("enclosed_space", 1.0);
        Set<BlockPos> visited = session.shapeVisited;
        int x = visited.stream().mapToInt(Vec3i::getX).max().orElse(0)
                - visited.stream().mapToInt(Vec3i::getX).min().orElse(0) + 1;
        int y = visited.stream().mapToInt(Vec3i::getY).max().orElse(0)
                - visited.stream().mapToInt(Vec3i::getY).min().orElse(0) + 1;
        int z = visited.stream().mapToInt(Vec3i::getZ).max().orElse(0)
                - visited.stream().mapToInt(Vec3i::getZ).min().orElse(0) + 1;
        Map<String, Double> dimensions = Map.of("width", (double) Math.min(x, z),
                "height", (double) y, "length", (double) Math.max(x, z), "volume", (double) visited.size());
        LinkedHashSet<BlockPos> boundary = new LinkedHashSet<>();
        for (BlockPos pos : visited) for (Direction direction : Direction.values())
            if (!visited.contains(pos.relative(direction))) boundary.add(pos.relative(direction));
        Map<String, Double> contents = new LinkedHashMap<>();
        ActorRecipes recipes = ActorEngine.get(session.source.getServer(), session.data).recipes();
        for (BlockPos pos : boundary) {
            BlockState state = session.level.getBlockState(pos);
            if (session.level.getBlockEntity(pos) instanceof Container container) {
                contents.merge("storage", 1.0, Double::sum);
                contents.merge("storage_slots", (double) container.getContainerSize(), Double::sum);
            }
            if (recipes.isStation(BlockEvidence.id(state))) contents.merge("workstations", 1.0, Double::sum);
            if (state.hasBlockEntity()) contents.merge("devices", 1.0, Double::sum);
        }
        // A concept matches when each of its constraints is within 0.01 of the measured value; a
        // missing measurement counts as -1. Each relationship must also be present, unless the
        // concept has fewer than 3 examples or that relationship's ratio over the examples is
        // below 0.67.
        for (ActorModel.SpatialConcept concept : session.data.model.actor.spatialConcepts.values()) {
            if (!concept.kind.equals("enclosed_space") || !concept.constraints.entrySet().stream()
                    .allMatch(value -> Math.abs(dimensions.getOrDefault(value.getKey(), -1.0)
                            - value.getValue()) < 0.01)) continue;
            boolean matches = concept.relationships.entrySet().stream().allMatch(relation ->
                    concept.examples.size() < 3 || relation.getValue() / concept.examples.size() < 0.67
                            || contents.getOrDefault(relation.getKey(), 0.0) > 0);
            if (matches) session.actual.put("concept:" + concept.id, 1.0);
        }
    }

    /**
     * Turns the measurements into the trial's result and updates the lesson, practice, evidence,
     * rewards, economy and training records. It does nothing when the lesson has been removed.
     * Unsupported trials only add a history line and a skip count.
     */
    private static void finish(Session session) {
        ActorModel actor = session.data.model.actor;
        ActorModel.Lesson lesson = actor.lessons.get(session.lesson);
        if (lesson == null) return;
        // The total gain is recomputed from the positive inventory measures, replacing the running
        // sum kept during the steps.
        session.actual.put("inventory_gain", session.actual.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("inventory:") && entry.getValue() > 0)
                .mapToDouble(Map.Entry::getValue).sum());
        boolean completed = !session.failed && !session.unsupported;
        ActorDiscovery.measured(session.data, lesson, session.steps, session.actual, completed);
        // A trial is retained when it completed, had expectations, and met at least 80% of each
        // one, with a floor of 0.01. For example, an expected gain of 5 needs 4.
        boolean retained = completed && !session.expected.isEmpty()
                && session.expected.entrySet().stream()
                .allMatch(value -> session.actual.getOrDefault(value.getKey(), 0.0)
                        >= Math.max(0.01, value.getValue() * 0.8));
        String result = (session.unsupported ? "Skipped" : retained ? "Confirmed"
                : "Not confirmed") + ": " + session.lesson + " (" + session.modification
                + "). Expected " + session.expected + "; measured " + session.actual
                + (session.blockedMaterial.isEmpty() ? "" : "; missing " + session.blockedMaterial);
        // History keeps the latest 24 results, with the earliest entries removed first.
        actor.headspaceHistory.add(result);
        while (actor.headspaceHistory.size() > 24) actor.headspaceHistory.removeFirst();
        if (session.unsupported) {
            actor.headspaceSkipped++;
            actor.headspaceStatus = result;
            session.data.setDirty();
            return;
        }
        ActorTagExperiments.record(actor, session.lesson, session.hypothesis, retained);
        ActorPatterns.trial(actor, session.lesson, session.hypothesis, retained);
        actor.headspaceTrials++;
        if (retained) {
            actor.headspaceSuccesses++;
            ActorProduction.practiced(actor, lesson, session.steps, session.actual);
        }
        // Practices are keyed by modification. Beyond 16 the first key in iteration order is
        // dropped.
        ActorModel.Practice practice = lesson.practices
                .computeIfAbsent(session.modification, ignored -> new ActorModel.Practice());
        practice.evidenceVersion = 1;
        practice.steps = session.steps;
        while (lesson.practices.size() > 16) lesson.practices.remove(lesson.practices.keySet().iterator().next());
        practice.attempts++;
        practice.completedTrials++;
        practice.effort += (long) Math.ceil(session.effort);
        practice.emulatedMaterialCost += session.materialCost;
        // Reward units are the measured gain with a minimum of 1 for retained trials, and 0
        // otherwise.
        double units = retained ? Math.max(1.0,
                session.actual.getOrDefault("inventory_gain", 1.0)) : 0.0;
        if (!session.unsupported) practice.reward += ActorRewards.record(actor, lesson.id, retained,
                units, session.effort, session.materialCost, 0.0, false);
        lesson.completedTrials++;
        if (retained) {
            practice.successfulTrials++;
            lesson.successfulTrials++;
        } else if (!session.unsupported) practice.failedTrials++;
        session.actual.forEach((key, amount) -> practice.effects.merge(key, amount, Double::sum));
        // A completed pure-break trial that gained items adds its broken block ids to the lesson's
        // targets. It also counts toward general gathering evidence, but only when the gain was
        // not already an explicit expectation.
        if (completed && session.actual.getOrDefault("inventory_gain", 0.0) > 0
                && session.steps.stream().allMatch(step -> step.action().equals("break"))) {
            // Remember the broken block types as targets of this lesson.
            session.steps.forEach(step -> lesson.targets.add(step.before().id()));
            ActorModel.Evidence general = lesson.evidence.computeIfAbsent("inventory_gain",
                    ignored -> new ActorModel.Evidence());
            if (!session.expected.containsKey("inventory_gain")) {
                general.trials++;
                general.successes++;
            }
            if (general.variants.size() < 32) general.variants.add(session.hypothesis);
        }
        // Each expected output gets its own evidence: a success when it reached 80% of its target
        // (default 1, floor 0.01), otherwise a failure.
        for (String outcome : ActorSkills.outputs(session.expected)) {
            ActorModel.Evidence evidence = lesson.evidence.computeIfAbsent(outcome,
                    ignored -> new ActorModel.Evidence());
            evidence.trials++;
            if (completed && session.actual.getOrDefault(outcome, 0.0)
                    >= Math.max(0.01, session.expected.getOrDefault(outcome, 1.0) * 0.8)) {
                evidence.successes++;
                if (evidence.variants.size() < 32) evidence.variants.add(session.hypothesis);
            } else if (!session.unsupported) evidence.failures++;
        }
        // For every positive item output of a retained procurement trial, inputs per unit are the
        // charged inputs divided by that output. Broken blocks that are not gatherable add
        // 1/output each. For example, 2 charged planks for 4 sticks gives 0.5. substring(10)
        // strips the "inventory:" prefix.
        if (retained && session.procurement) session.actual.forEach((key, amount) -> {
            if (key.startsWith("inventory:") && !(amount <= 0.0)) {
                // Supplied inputs per unit of the verified output.
                Map<String, Double> inputs = new LinkedHashMap<>();
                session.requiredInputs.forEach((id, count) -> inputs.put(id, count / amount));
                // Broken blocks that are not freely gatherable count as inputs too.
                for (ActorModel.ObservedAction step : session.steps) {
                    if (!step.action().equals("break")) continue;
                    BlockState before = BlockValues.state(step.before())
                            .orElse(Blocks.AIR.defaultBlockState());
                    if (before.isAir() || ActorWorld.gatherable(before)) continue;
                    ItemStack item = new ItemStack(before.getBlock().asItem());
                    if (!item.isEmpty()) inputs.merge(ActorInventory.id(item), 1.0 / amount, Double::sum);
                }
                ActorHeadspaceEconomy.record(actor, key.substring(10),
                        "headspace:" + lesson.id + ":" + session.modification,
                        session.effort / amount, inputs, true);
            }
        });
        // A missing material replaces the confirmed or not-confirmed message, and the estimated
        // supply cost is always appended.
        actor.headspaceStatus = retained
                ? "Headspace confirmed the intended result; resetting the experiment"
                : "Headspace did not confirm the intended result; resetting the experiment";
        if (!session.blockedMaterial.isEmpty())
            actor.headspaceStatus = "Headspace needs a procurement method for "
                    + session.blockedMaterial + "; researching supplies first";
        actor.headspaceStatus += ". Estimated supply cost: " + Math.round(session.materialCost);
        ActorTraining.simulation(session.data, session.lesson, session.actual, retained,
                session.supplied, session.materialCost, session.procurement, session.inputsKnown);
        ActorDebug.event(session.data, "practice", actor.headspaceStatus);
        session.data.setDirty();
    }
}
