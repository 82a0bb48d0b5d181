/*
 * Turns server-side player activity into records in the per-server TrackingData model, as a
 * NeoForge event subscriber. Event handlers pass through enabled, then either record an action
 * straight away or, for block placement and breaking, queue a check that runs on the next server
 * tick. The tick handler advances the model clock and drains that queue, and on clock multiples it
 * drives the anomaly manager, actor background work, player sampling and the existing-build
 * scanner. Per-player Session objects carry transient state between samples and are dropped on
 * logout, dimension change and respawn. When tracking is switched off in config, the tick clears
 * all runtime state once and then idles.
 */
package com.telmevan.raj;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class BehaviorTracker {
    /**
     * Transient per-player state that is never saved. It is created lazily by sample, interact and
     * containerOpen. Dropping it makes the next sample start fresh: ticks is 0, there is no idle
     * check and no inventory diff.
     */
    private static final class Session {
        private TrackingModel.Point previous;
        /**
         * Model clock value of the last sample. 0 means never sampled, and sample then weights the
         * first sample with zero ticks.
         */
        private long lastSample;
        private boolean sleeping;
        /**
         * Clock value and simple class name of the menu that is open. containerClose records only
         * while menu is non-empty and then resets it to empty.
         */
        private long menuOpened;
        private String menu = "";
        /**
         * Key "blockpos|block id|hand" and the clock value of the last recorded right-click, used
         * by interact to debounce repeats.
         */
        private String lastAttempt = "";
        private long lastAttemptTick;
        /**
         * Item id to total count from the previous sample. It stays null until the first sample,
         * which suppresses the inventory diff.
         */
        private Map<String, Long> inventory;
    }
    /**
     * One evidence instance is shared by the scanner, the world-change tracker and the block
     * checks in deferBlock.
     */
    private final BlockEvidence evidence = new BlockEvidence();
    private final ExistingBuildScanner scanner = new ExistingBuildScanner(evidence);
    /**
     * Set the first time a tick sees tracking disabled, so the clearing runs once instead of every
     * tick. Reset once tracking is enabled again.
     */
    private boolean runtimeStopped;
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Block-change checks queued by event handlers and run on the next tick. deferBlock stops
     * adding at 8192 entries.
     */
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private final AttentionTracker attention = new AttentionTracker();
    /**
     * WorldChanges gets a callback that invalidates the scanner at a changed position against the
     * model of that level's server.
     */
    private final AnomalyManager anomalies = new AnomalyManager(new WorldChanges(evidence,
            (level, position) -> scanner.invalidate(level, position,
                    TrackingData.get(level.getServer()).model)));

    /**
     * Turns a block position into a model point keyed by dimension id, for example
     * minecraft:overworld at 10, 64, -3.
     */
    public static TrackingModel.Point point(ServerLevel level, BlockPos position) {
        return new TrackingModel.Point(level.dimension().location().toString(),
                position.getX(), position.getY(), position.getZ());
    }

    /**
     * Gate used by every recording path: only real server players, not fake players or spectators,
     * and only while tracking is enabled in config.
     */
    private boolean enabled(Player player) {
        return player instanceof ServerPlayer && !(player instanceof FakePlayer)
                && !player.isSpectator() && TrackingConfig.ENABLED.get();
    }

    private TrackingData data(ServerPlayer player) {
        return TrackingData.get(player.serverLevel().getServer());
    }

    /**
     * Builds a slash-separated situation key of eight parts, for example
     * "minecraft:plains/period_2/clear/exposed/survival/healthy/fed/surface". The game mode name
     * sits between the sky and health parts.
     */
    public static String context(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.serverLevel();
        String biome = level.getBiome(position).unwrapKey()
                .map(key -> key.location().toString()).orElse("unknown");
        // Day time modulo 24000, split into eight 3000-tick periods. Day time 30000 gives 6000 and
        // so period_2; floorMod keeps negative values in 0..7.
        String time = "period_" + (Math.floorMod(level.getDayTime(), 24000L) / 3000L);
        String weather = level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear";
        String sky = level.canSeeSky(position.above()) ? "exposed" : "sheltered";
        // Health 6.0 or less, three hearts, counts as low. Food level 6 or less counts as hungry.
        String health = player.getHealth() <= 6.0F ? "low_health" : "healthy";
        String hunger = player.getFoodData().getFoodLevel() <= 6 ? "hungry" : "fed";
        // Underground means more than 16 blocks below sea level. With sea level 63, y 46 is
        // underground and y 47 is surface.
        String depth = position.getY() < level.getSeaLevel() - 16 ? "underground" : "surface";
        return biome + "/" + time + "/" + weather + "/" + sky + "/"
                + player.gameMode.getGameModeForPlayer().getName() + "/" + health + "/" + hunger
                + "/" + depth;
    }

    /**
     * Shared entry for the simple handlers. The context is computed at the given position at the
     * time of the call.
     */
    private void action(Player player, BlockPos position, String action, String subject) {
        if (!enabled(player)) return;
        ServerPlayer real = (ServerPlayer) player;
        record(real, point(real.serverLevel(), position), action, subject, context(real, position));
    }

    /**
     * Feeds one action both to the training log and to the model, with the configured region and
     * recent-event limits, then marks the data dirty so it is saved.
     */
    private void record(ServerPlayer player, TrackingModel.Point point, String action,
            String subject, String context) {
        TrackingData data = data(player);
        ActorTraining.event(data, player, point, action, subject, context);
        data.model.action(player.getUUID().toString(), player.getGameProfile().getName(),
                point, action, subject, context, TrackingConfig.MAX_REGIONS.get(),
                TrackingConfig.RECENT_EVENTS.get());
        data.setDirty();
    }

    /**
     * Records at the player's current block position.
     */
    private void action(Player player, String action, String subject) {
        action(player, player.blockPosition(), action, subject);
    }
    /**
     * Registered at lowest priority, so it sees each entity join after higher-priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void headspaceEntity(EntityJoinLevelEvent event) {
        ActorHeadspace.entityAdded(event);
    }
    @SubscribeEvent
    public void tick(ServerTickEvent.Post event) {
        // While incubation is active and paused or stopping, the whole tick is skipped: the clock
        // does not advance and no queued check runs.
        if (ActorIncubation.active(event.getServer())
                && (ActorIncubation.paused || ActorIncubation.stopping)) return;
        // Headspace ticks before the config check, so it runs even while tracking is disabled.
        ActorHeadspace.tick(event.getServer());
        if (!TrackingConfig.ENABLED.get()) {
            if (runtimeStopped) return;
            runtimeStopped = true;
            // Disabled tracking drops queued block checks, scan work, sessions, attention and
            // anomaly state. Checks queued before the switch are never run.
            pending.clear();
            scanner.clear();
            sessions.clear();
            attention.clear();
            anomalies.clear();
            return;
        }
        runtimeStopped = false;
        TrackingData data = TrackingData.get(event.getServer());
        // One clock step per server tick. Every periodic check below is keyed to this counter, not
        // to server time.
        data.model.clock++;
        while (!pending.isEmpty()) pending.removeFirst().run();
        anomalies.tick(event.getServer(), data);
        // Actor background work runs every tick during incubation and otherwise every 20 ticks,
        // once a second at normal tick rate.
        if ((ActorIncubation.active(event.getServer()) || data.model.clock % 20L == 0L)
                && TrackingConfig.ACTOR_ENABLED.get()) {
            ActorHeadspace.background(event.getServer(), data);
            ActorInteractionCycles.sample(event.getServer(), data);
        }
        ActorTraining.flush(data, false);
        ActorTraining.compact(data);
        // Players are sampled only on clock multiples of SAMPLE_TICKS, for example clock 40, 80,
        // 120 when it is 40.
        if (data.model.clock % TrackingConfig.SAMPLE_TICKS.get() == 0) {
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                if (enabled(player)) sample(player, data);
            }
        }
        if (TrackingConfig.SCAN_EXISTING.get()) {
            // New scan work is scheduled every 100 ticks, while queued scan work advances every
            // tick.
            if (data.model.clock % 100 == 0) scanner.schedule(event.getServer(), data.model);
            scanner.tick(data);
        } else {
            scanner.clear();
        }
        // Marks the data dirty every 200 ticks, so clock progress is saved even without other
        // changes.
        if (data.model.clock % 200L == 0L) data.setDirty();
    }

    /**
     * Periodic snapshot of one player: movement, position, vitals, held item, facing, inventory
     * changes, spawn point and sleep. The session fields are updated last, so each sample compares
     * against the one before it.
     */
    private void sample(ServerPlayer player, TrackingData data) {
        Session session = sessions.computeIfAbsent(player.getUUID(), id -> new Session());
        TrackingModel.Point point = point(player.serverLevel(), player.blockPosition());
        boolean underground = !player.serverLevel().canSeeSky(player.blockPosition().above());
        // The first matching state wins. "idle" needs a previous sample and less than one block
        // moved since it; otherwise the default is walking.
        String movement = player.isPassenger() ? "riding" : player.isFallFlying() ? "gliding"
                : player.isSwimming() ? "swimming" : player.getAbilities().flying ? "flying"
                : player.isSprinting() ? "sprinting" : player.isCrouching() ? "sneaking"
                : session.previous != null && point.distance(session.previous) < 1.0D ? "idle"
                : "walking";
        // Ticks since the last sample, capped at SAMPLE_TICKS and 0 on the first sample. With
        // SAMPLE_TICKS 20, a last sample at 100 and clock 260, the gap of 160 is capped to 20.
        // This value weights the counters below.
        int ticks = session.lastSample == 0L ? 0 : (int) Math.min(TrackingConfig.SAMPLE_TICKS.get(),
                data.model.clock - session.lastSample);
        data.model.sample(player.getUUID().toString(), player.getGameProfile().getName(), point,
                session.previous, ticks, player.serverLevel().isNight(), underground,
                context(player, player.blockPosition()), movement, TrackingConfig.MAX_REGIONS.get());
        TrackingModel.Player profile = data.model.player(player.getUUID().toString(),
                player.getGameProfile().getName());
        attention.sample(player, data, ticks);
        BehaviorRecorder.sample(player, data);
        ActorObservations.nearby(player, data);
        ActorEngine.get(player.getServer()).learning().movement(player, data);
        profile.lastPosition = point;
        profile.health = player.getHealth(); profile.hunger = player.getFoodData().getFoodLevel();
        profile.experienceLevel = player.experienceLevel; profile.armor = player.getArmorValue();
        profile.light = player.serverLevel().getMaxLocalRawBrightness(player.blockPosition());
        TrackingModel.increment(profile.heldItems, BuiltInRegistries.ITEM.getKey(
                player.getMainHandItem().getItem()).toString(), ticks);
        // Facing key of compass direction plus a pitch bucket: above 35 degrees is down, below -35
        // is up. North at pitch 50 gives "north/down".
        TrackingModel.increment(profile.facing, player.getDirection().getName() + "/"
                + (player.getXRot() > 35F ? "down" : player.getXRot() < -35F ? "up" : "level"), ticks);
        // Totals per item id across every inventory slot, so split stacks are summed.
        Map<String, Long> inventory = new LinkedHashMap<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) inventory.merge(BuiltInRegistries.ITEM.getKey(
                    stack.getItem()).toString(), (long) stack.getCount(), Long::sum);
        }
        // Diff against the previous snapshot: start from current counts and subtract the old ones.
        // For old stone 10 and new stone 7 plus dirt 3, this adds 3 to "loss|minecraft:stone" and
        // 3 to "gain|minecraft:dirt". Items gone entirely merge in as negative counts, and zero
        // deltas are skipped.
        if (session.inventory != null) {
            Map<String, Long> changes = new LinkedHashMap<>(inventory);
            session.inventory.forEach((key, count) -> changes.merge(key, -count, Long::sum));
            changes.forEach((key, delta) -> {
                if (delta != 0L) TrackingModel.increment(profile.inventoryChanges,
                        (delta > 0L ? "gain|" : "loss|") + key, Math.abs(delta));
            });
        }
        // The same map becomes both the session baseline and the profile's inventory. Each sample
        // builds a new map.
        session.inventory = inventory;
        profile.inventory = inventory;
        // With no respawn point set, the profile's spawn is cleared to null.
        BlockPos spawn = player.getRespawnPosition();
        profile.spawn = spawn == null ? null : new TrackingModel.Point(
                player.getRespawnDimension().location().toString(), spawn.getX(),
                spawn.getY(), spawn.getZ());
        // Counts a sheltered sample only if a region already exists for this point.
        if (underground) {
            TrackingModel.Region region = data.model.regions.get(point.regionKey());
            if (region != null) TrackingModel.increment(region.actions, "sheltered_sample", 1L);
        }
        // Sleep is recorded once, on the change from awake to asleep. It uses the bed position
        // when known and falls back to the player's position.
        if (player.isSleeping() && !session.sleeping) {
            action(player, player.getSleepingPos().orElse(player.blockPosition()), "sleep", "bed");
            ActorObservations.interact(player, data, player.getSleepingPos()
                    .orElse(player.blockPosition()), "sleep");
        }
        session.sleeping = player.isSleeping();
        session.previous = point;
        session.lastSample = data.model.clock;
        data.setDirty();
    }
    /**
     * At lowest priority the final cancel state is seen, so canceled placements are skipped. For
     * multi-block placements, each snapshot gives its own before state and placed state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void place(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !enabled(player) || event.isCanceled()) return;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            multi.getReplacedBlockSnapshots().forEach(snapshot -> deferBlock(player,
                    snapshot.getPos(), snapshot.getState(), snapshot.getCurrentState(), true));
        } else {
            deferBlock(player, event.getPos(), event.getBlockSnapshot().getState(),
                    event.getPlacedBlock(), true);
        }
    }

    /**
     * Breaks are queued with no placed state; the check only tests that the old block is gone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void broken(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && enabled(player)
                && !event.isCanceled()) {
            deferBlock(player, event.getPos(), event.getState(), null, false);
        }
    }

    // Block changes are verified on the next server tick, once the world reflects them.
    private void deferBlock(ServerPlayer player, BlockPos source, BlockState before,
            BlockState placed, boolean placement) {
        // Trials see the touch even when the queue is full and the change itself is dropped.
        ActorTrials.touched(player, source);
        if (pending.size() >= 8192) return;
        // The position is copied to an immutable one because the check runs a tick later.
        BlockPos position = source.immutable();
        ServerLevel level = player.serverLevel();
        // Context, facing, feet height and the chosen planks are captured now, so they reflect the
        // moment of the event rather than the next tick.
        String context = context(player, position);
        Direction facing = player.getDirection();
        int playerFeetY = player.blockPosition().getY();
        String placedItem = placement ? InventoryPlanks.choose(player) : "";
        pending.add(() -> {
            // getChunkNow does not load chunks. If the chunk is gone by now, the change is
            // silently dropped.
            if (level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) == null)
                return;
            BlockState after = level.getBlockState(position);
            // The change must have taken effect: a placement needs the placed block there now, and
            // a break needs the old block gone. Otherwise nothing is recorded.
            if (placement ? !after.is(placed.getBlock()) : after.is(before.getBlock())) return;
            TrackingModel.Point point = point(level, position);
            TrackingData data = TrackingData.get(level.getServer());
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    position.getX() >> 4, position.getZ() >> 4);
            // A change in an excluded generated-structure chunk marks that chunk, but it is still
            // recorded below.
            if (GeneratedStructures.excluded(chunk)) {
                GeneratedStructures.mark(level, chunk, data.model);
            }
            BlockEvidence.Evidence oldEvidence = evidence.of(before);
            BlockEvidence.Evidence newEvidence = evidence.of(after);
            // A material confirmed earlier for this point takes precedence over the material
            // inferred from the old block state. An empty result falls back to that inferred
            // material.
            String known = data.model.confirmedMaterial(point);
            String newMaterial = placement ? BlockEvidence.id(after) : newEvidence.material();
            data.model.blockChanged(point, known.isEmpty() ? oldEvidence.material() : known,
                    oldEvidence.feature(), newMaterial, newEvidence.feature(),
                    TrackingConfig.MAX_REGIONS.get());
            // Placements confirm the exact placed block id; breaks pass an empty material.
            data.model.confirmBlock(point, placement ? BlockEvidence.id(after) : "",
                    TrackingConfig.MAX_REGIONS.get());
            record(player, point, placement ? "place" : "break",
                    BlockEvidence.id(placement ? after : before), context);
            // Per-player recorders run only if the player is still in the level where the change
            // happened.
            if (player.serverLevel() == level) {
                BehaviorRecorder.block(player, data, position, before, after, placement);
                ActorObservations.block(player, data, position, before, after, placement);
            }
            // A position that ended up as air is reserved in the extrapolation model.
            if (after.isAir()) data.model.extrapolation.reserve(point);
            scanner.invalidate(level, position, data.model);
            if (placement) {
                if (player.serverLevel() == level) {
                    anomalies.placed(player, data, position, after, placedItem);
                }
            } else {
                // Anomaly tracking of breaks does not depend on the player's current level, while
                // attention does.
                anomalies.broken(level, data, position);
                if (player.serverLevel() == level) {
                    attention.broken(player, data, point, before, facing, playerFeetY);
                }
            }
        });
    }

    /**
     * Records a right-click on a block as an attempt, whether or not it succeeds. The same block,
     * position and hand within 10 ticks is ignored: a record at clock 100 blocks a repeat at 105
     * and allows one at 110. Ignored clicks do not move the window.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void interact(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || !enabled(event.getEntity())) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ActorTrials.touched(player, event.getPos());
        Session session = sessions.computeIfAbsent(player.getUUID(), id -> new Session());
        String subject = BlockEvidence.id(player.serverLevel().getBlockState(event.getPos()));
        String identity = event.getPos().asLong() + "|" + subject + "|" + event.getHand();
        long tick = data(player).model.clock;
        if (identity.equals(session.lastAttempt) && tick - session.lastAttemptTick < 10L) return;
        action(player, event.getPos(), "interact_attempt", subject);
        ActorObservations.interact(player, data(player), event.getPos(), "right_click");
        ExtrapolationModel.BlockValue value = BlockValues.of(player.serverLevel()
                .getBlockState(event.getPos()));
        // The same block value is passed as both before and after, since no change is awaited
        // here.
        ActorEngine.get(player.getServer()).learning().observe(player, data(player),
                event.getPos(), "right_click", subject, event.getHand(), event.getFace(), value, value);
        session.lastAttempt = identity;
        session.lastAttemptTick = tick;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void useItem(PlayerInteractEvent.RightClickItem event) {
        if (event.isCanceled() || !enabled(event.getEntity())) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ExtrapolationModel.BlockValue value = BlockValues.of(player.serverLevel().getBlockState(player.blockPosition()));
        ActorEngine.get(player.getServer()).learning().observe(player, data(player),
                player.blockPosition(), "use_item", ActorInventory.id(event.getItemStack()),
                event.getHand(), Direction.UP, value, value);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled() || !enabled(event.getEntity())) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        BlockPos position = event.getTarget().blockPosition();
        ExtrapolationModel.BlockValue value = BlockValues.of(player.serverLevel().getBlockState(position));
        ActorEngine.get(player.getServer()).learning().observe(player, data(player), position,
                "entity_interact", BuiltInRegistries.ENTITY_TYPE.getKey(
                event.getTarget().getType()).toString(), event.getHand(), Direction.UP, value, value);
    }

    /**
     * A dislike is counted only when the attacked mob is currently targeting this player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void attackEntity(AttackEntityEvent event) {
        if (event.isCanceled() || !enabled(event.getEntity())) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (event.getTarget() instanceof Mob mob && mob.getTarget() == player) {
            data(player).model.actor.dislikes.merge(BuiltInRegistries.ENTITY_TYPE.getKey(
                    mob.getType()).toString(), 1L, Long::sum);
        }
        BlockPos position = event.getTarget().blockPosition();
        ExtrapolationModel.BlockValue value = BlockValues.of(player.serverLevel().getBlockState(position));
        ActorEngine.get(player.getServer()).learning().observe(player, data(player), position,
                "attack", BuiltInRegistries.ENTITY_TYPE.getKey(
                event.getTarget().getType()).toString(), InteractionHand.MAIN_HAND,
                Direction.UP, value, value);
    }

    /**
     * Only the START action is observed, so one click yields one observation.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (event.isCanceled() || !enabled(event.getEntity())) return;
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ExtrapolationModel.BlockValue value = BlockValues.of(player.serverLevel().getBlockState(event.getPos()));
        ActorEngine.get(player.getServer()).learning().observe(player, data(player), event.getPos(),
                "left_click", value.id(), event.getHand(), event.getFace(), value, value);
    }

    /**
     * Records the opened menu's class name. Within 2400 ticks of the player's last mining, and
     * outside generated structures, a chest menu holding any ore item adds one chest utility. The
     * break counts each opening once.
     */
    @SubscribeEvent
    public void containerOpen(PlayerContainerEvent.Open event) {
        if (!enabled(event.getEntity())) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Session session = sessions.computeIfAbsent(player.getUUID(), id -> new Session());
        session.menuOpened = data(player).model.clock;
        session.menu = event.getContainer().getClass().getSimpleName();
        action(player, "container_open", session.menu);
        ExtrapolationModel.Habits history = data(player).model.extrapolation.habits
                .get(player.getUUID().toString());
        if (history == null || data(player).model.clock - history.lastMine >= 2400L) return;
        if (GeneratedStructures.excluded(player.serverLevel(), player.blockPosition())) return;
        if (event.getContainer() instanceof ChestMenu menu) {
            Container container = menu.getContainer();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                if (Terrain.ore(container.getItem(slot))) {
                    TrackingModel.increment(history.utilities, "minecraft:chest", 1L);
                    break;
                }
            }
        }
    }

    /**
     * Records how long the menu stayed open, for example opened at 500 and closed at 560 gives
     * "ChestMenu:ticks=60".
     */
    @SubscribeEvent
    public void containerClose(PlayerContainerEvent.Close event) {
        if (!enabled(event.getEntity())) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Session session = sessions.get(player.getUUID());
        if (session == null || session.menu.isEmpty()) return;
        long duration = data(player).model.clock - session.menuOpened;
        action(player, "container_close", session.menu + ":ticks=" + duration);
        session.menu = "";
    }

    /**
     * Item id plus count, for example "minecraft:bread:count=3".
     */
    private static String item(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                + ":count=" + stack.getCount();
    }

    /**
     * action and observeResult each check enabled on their own.
     */
    @SubscribeEvent
    public void craft(PlayerEvent.ItemCraftedEvent event) {
        action(event.getEntity(), "craft", item(event.getCrafting()));
        observeResult(event.getEntity(), "craft", event.getCrafting());
    }

    /**
     * A smelt within 2400 ticks of the player's last mining, outside generated structures, adds
     * one furnace utility.
     */
    @SubscribeEvent
    public void smelt(PlayerEvent.ItemSmeltedEvent event) {
        action(event.getEntity(), "smelt", item(event.getSmelting()));
        observeResult(event.getEntity(), "smelt", event.getSmelting());
        if (!enabled(event.getEntity())) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ExtrapolationModel.Habits history = data(player).model.extrapolation.habits
                .get(player.getUUID().toString());
        if (history == null || data(player).model.clock - history.lastMine >= 2400L
                || GeneratedStructures.excluded(player.serverLevel(), player.blockPosition())) return;
        TrackingModel.increment(history.utilities, "minecraft:furnace", 1L);
    }

    /**
     * Players for which ActorIdentity.isRaj is true skip the enabled check; each of their fished
     * stacks goes to interaction cycles instead of fishing observations. Other players' catches
     * are observed at the hook position.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void fished(ItemFishedEvent event) {
        Player player = event.getHookEntity().getPlayerOwner();
        if (!(player instanceof ServerPlayer real)) return;
        if (ActorIdentity.isRaj(real.getGameProfile())) {
            event.getDrops().forEach(stack -> ActorInteractionCycles.produced(real, stack));
            return;
        }
        if (!enabled(player)) return;
        for (ItemStack stack : event.getDrops()) {
            ActorFishing.observe(real, data(real), stack, event.getHookEntity().blockPosition());
        }
    }

    @SubscribeEvent
    public void pickup(ItemEntityPickupEvent.Post event) {
        ItemStack stack = event.getOriginalStack();
        // Reduces the original stack to the amount actually picked up: 64 offered with 10 left on
        // the ground gives 54. It is clamped at 0.
        stack.setCount(Math.max(0, stack.getCount() - event.getCurrentStack().getCount()));
        action(event.getPlayer(), "pickup", item(stack));
        observeResult(event.getPlayer(), "pickup", stack);
    }

    /**
     * Passes an item result to actor learning for enabled players only.
     */
    private void observeResult(Player entity, String action, ItemStack result) {
        if (!enabled(entity)) return;
        ServerPlayer player = (ServerPlayer) entity;
        ActorEngine.get(player.getServer()).learning().result(player, data(player), action, result);
    }

    @SubscribeEvent
    public void consume(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof Player player) {
            action(player, "item_use_complete", item(event.getItem()));
        }
    }

    @SubscribeEvent
    public void jump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof Player player) action(player, "jump", "movement");
    }

    /**
     * Progression sees every damage event, even a zero one. Only positive damage is recorded, and
     * one hit can record both damage taken and damage dealt when a player hurts a player.
     */
    @SubscribeEvent
    public void damage(LivingDamageEvent.Post event) {
        ActorProgression.damage(event);
        if (event.getNewDamage() <= 0F) return;
        if (event.getEntity() instanceof Player player) {
            action(player, "damage_taken", event.getSource().getMsgId() + ":amount="
                    + event.getNewDamage());
        }
        if (event.getSource().getEntity() instanceof Player player) {
            action(player, "damage_dealt", BuiltInRegistries.ENTITY_TYPE.getKey(
                    event.getEntity().getType()).toString());
        }
    }

    /**
     * Highest priority, so contact is seen before other listeners change or cancel the damage. The
     * source entity is null for damage without an attacking entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !enabled(player)) return;
        ActorObservations.contact(player, data(player), event.getSource().getEntity(),
                "attacked_by");
    }

    /**
     * Lowest priority, so cancellation by any other listener is known before anything is recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void death(LivingDeathEvent event) {
        // A canceled death did not happen, so it is not recorded.
        if (event.isCanceled()) return;
        ActorProgression.death(event);
        if (event.getEntity() instanceof Player player) {
            action(player, "death", event.getSource().getMsgId());
        }
        if (event.getSource().getEntity() instanceof Player player) {
            action(player, "kill", BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString());
        }
    }

    /**
     * Presentation sees every advancement, but recipe unlocks are left out of the action log.
     */
    @SubscribeEvent
    public void advancement(AdvancementEvent.AdvancementEarnEvent event) {
        ActorPresentation.earned(event.getEntity(), event.getAdvancement().id());
        if (event.getAdvancement().id().getPath().startsWith("recipes/")) return;
        action(event.getEntity(), "advancement", event.getAdvancement().id().toString());
    }

    /**
     * Logs the join first, then resets the mining attention run on the stored player entry.
     */
    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        action(event.getEntity(), "join", "world");
        if (enabled(event.getEntity())) {
            data((ServerPlayer) event.getEntity()).model.players
                    .get(event.getEntity().getUUID().toString()).miningAttention.resetRun();
        }
    }

    /**
     * Drops all transient state for the player; the next sample starts a new session.
     */
    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        action(event.getEntity(), "leave", "world");
        resetAttention(event.getEntity());
        sessions.remove(event.getEntity().getUUID());
        attention.clear(event.getEntity().getUUID());
        anomalies.forget(event.getEntity().getUUID());
    }

    /**
     * The transition is given the last sampled position before the session is dropped, so this
     * order must be kept.
     */
    @SubscribeEvent
    public void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (enabled(event.getEntity())) {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            Session session = sessions.get(player.getUUID());
            ActorObservations.transition(player, data(player),
                    session == null ? null : session.previous);
        }
        action(event.getEntity(), "dimension_change", String.valueOf(event.getFrom().location())
                + ">" + event.getTo().location());
        resetAttention(event.getEntity());
        sessions.remove(event.getEntity().getUUID());
        attention.clear(event.getEntity().getUUID());
        anomalies.forget(event.getEntity().getUUID());
    }

    /**
     * Respawn discards per-session state the same way as logout.
     */
    @SubscribeEvent
    public void respawn(PlayerEvent.PlayerRespawnEvent event) {
        action(event.getEntity(), "respawn", event.isEndConquered() ? "end_return" : "death");
        resetAttention(event.getEntity());
        sessions.remove(event.getEntity().getUUID());
        attention.clear(event.getEntity().getUUID());
        anomalies.forget(event.getEntity().getUUID());
    }

    /**
     * Tracking and anomaly debug commands register only in development builds; the anomaly
     * manager's own commands always register.
     */
    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        if (RajBuild.development()) {
            TrackingCommands.register(event.getDispatcher(), scanner);
            AnomalyCommands.register(event.getDispatcher(), anomalies);
        }
        anomalies.commands(event.getDispatcher());
    }
    /**
     * Ends the current mining attention run in the saved profile and marks the data dirty.
     */
    private void resetAttention(Player player) {
        if (!enabled(player)) return;
        TrackingData data = data((ServerPlayer) player);
        data.model.player(player.getUUID().toString(), player.getGameProfile().getName())
                .miningAttention.resetRun();
        data.setDirty();
    }

    /**
     * Each save step has its own catch, so a failed training flush does not skip the knowledge
     * save. Queued knowledge writes are drained before the per-server state is cleared and
     * detached.
     */
    @SubscribeEvent
    public void stopped(ServerStoppedEvent event) {
        try {
            ActorTraining.flush(TrackingData.get(event.getServer()), true);
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("Raj training archive could not be saved on shutdown", exception);
        }
        ActorKnowledge.flush(event.getServer());
        // Finish pending knowledge writes before shutdown continues.
        try {
            ActorPersistence.drain();
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("Raj knowledge could not be saved on shutdown", exception);
        }
        ActorHeadspace.stop(event.getServer());
        ActorDiscovery.clear(event.getServer());
        ActorEnvironment.clear(event.getServer());
        ActorInteractionCycles.clear(event.getServer());
        ActorAcquisition.clear(event.getServer());
        ActorKnowledge.detach(event.getServer());
        ActorAversions.clear();
        sessions.clear();
        pending.clear();
        scanner.clear();
        attention.clear();
        anomalies.clear();
        ActorPresentation.clear(event.getServer());
    }

    /**
     * A sync with no player is a datapack reload for all players, so cached recipe-based actor
     * data is discarded.
     */
    @SubscribeEvent
    public void recipesReloaded(OnDatapackSyncEvent event) {
        if (event.getPlayer() == null) {
            ActorEngine.clear();
            ActorDiscovery.clear(event.getPlayerList().getServer());
            ActorPresentation.clear(event.getPlayerList().getServer());
        }
    }

    /**
     * Tags a tossed item entity with its owner's UUID in persistent data, so it can be matched to
     * the player later.
     */
    @SubscribeEvent
    public void droppedItem(ItemTossEvent event) {
        if (enabled(event.getPlayer())) {
            event.getEntity().getPersistentData().putUUID("raj_player_owner",
                    event.getPlayer().getUUID());
        }
    }

    /**
     * Tags each death drop of an enabled player with that player's UUID in the same way.
     */
    @SubscribeEvent
    public void playerDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !enabled(player)) return;
        for (ItemEntity drop : event.getDrops()) {
            drop.getPersistentData().putUUID("raj_player_owner", player.getUUID());
        }
    }
}
