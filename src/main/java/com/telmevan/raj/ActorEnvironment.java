/*
 * Learns whether explosions caused directly by a mob expose resources, and runs experiments to
 * reproduce them. The explosion handler records up to 64 affected block states and the nearby
 * dropped-item count in a per-server pending list. tick re-checks each sample ten clock steps
 * later and records either demonstrations or trial outcomes as evidence for each entity type.
 * begin picks a nearby mob whose type has enough demonstrations and a short measured blast range.
 * work then walks the actor to that mob, attacks it once and waits at a chosen distance, with the
 * actor model's experiment fields carrying state between these steps.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "raj")
public final class ActorEnvironment {
    /**
     * Samples waiting to be verified, per server; weak keys let a discarded server's list be
     * collected, and clear drops it explicitly.
     */
    private static final Map<MinecraftServer, List<Aftermath>> PENDING = new WeakHashMap<>();

    /**
     * One explosion snapshot: block states before the blast, the clock value at which to compare,
     * whether it came from the actor's own experiment, the hypothesis then active, the
     * dropped-item count near the origin, and the actor's death count so a trial in which the
     * actor died can be failed.
     */
    private record Aftermath(ServerLevel level, String type, BlockPos origin, Map<BlockPos, String> before,
                             long due, boolean trial, String variant, int looseBefore, long deaths) {}

    private ActorEnvironment() {}

    /**
     * Discards this server's unverified samples without scoring them.
     */
    public static void clear(MinecraftServer server) { PENDING.remove(server); }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getExplosion().getDirectSourceEntity() instanceof Mob mob)) return;
        TrackingData data = TrackingData.get(level.getServer());
        ActorModel actor = data.model.actor;
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        List<Aftermath> samples = PENDING.computeIfAbsent(level.getServer(), ignored -> new ArrayList<>());
        // At most eight samples wait at once; further explosions are ignored entirely, so their
        // blast range is not recorded either.
        if (samples.size() >= 8) return;
        Map<BlockPos, String> blocks = new LinkedHashMap<>();
        // Blast range is the farthest affected block from the mob, e.g. blocks at distances 2 and
        // 4.5 give 4.5; the map keeps the largest range ever seen per type, which begin compares
        // against 6.
        double range = 0; for (BlockPos position : event.getAffectedBlocks()) range = Math.max(range, Math.sqrt(position.distSqr(mob.blockPosition())));
        actor.environmentalRanges.merge(type, range, Math::max);
        // Only the first 64 affected blocks are recorded, as state strings, so tick compares a
        // bounded set.
        event.getAffectedBlocks().stream().limit(64).forEach(position -> blocks.put(position.immutable(), level.getBlockState(position).toString()));
        // A trial is an explosion by the very mob the actor provoked.
        boolean trial = actor.experimentEntity.equals(mob.getUUID().toString());
        // Dropped items within 6 blocks before the blast form the baseline that tick compares
        // against.
        int loose = level.getEntitiesOfClass(ItemEntity.class, new AABB(mob.blockPosition()).inflate(6)).stream()
                .mapToInt(item -> item.getItem().getCount()).sum();
        samples.add(new Aftermath(level, type, mob.blockPosition(), blocks, data.model.clock + 10, trial,
                actor.activityHypothesis, loose, actor.deaths));
        // Extends the observation window so work keeps waiting for the outcome instead of ending
        // the experiment as soon as the mob is gone.
        if (trial) actor.experimentObserveUntil = data.model.clock + 20;
    }

    /**
     * Scores due samples against the world as it is now; samples not yet due are skipped without
     * using the budget and stay queued in order.
     */
    public static void tick(MinecraftServer server, TrackingData data) {
        List<Aftermath> samples = PENDING.get(server); if (samples == null) return;
        // Evaluate at most two due explosion samples per tick
        int budget = 2;
        for (Iterator<Aftermath> iterator = samples.iterator(); budget > 0 && iterator.hasNext();) {
            Aftermath sample = iterator.next(); if (data.model.clock < sample.due()) continue;
            iterator.remove(); budget--;
            // Counts recorded blocks whose state string now differs; unloaded positions are not
            // counted, so a blast in unloaded chunks scores zero.
            long changed = sample.before().entrySet().stream().filter(entry -> Visibility.loaded(sample.level(), entry.getKey())
                    && !sample.level().getBlockState(entry.getKey()).toString().equals(entry.getValue())).count();
            int loot = sample.level().getEntitiesOfClass(ItemEntity.class, new AABB(sample.origin()).inflate(6)).stream()
                    .mapToInt(item -> item.getItem().getCount()).sum();
            ActorModel.Evidence evidence = data.model.actor.environmentalEvidence.computeIfAbsent(sample.type(), ignored -> new ActorModel.Evidence());
            // Success needs at least one changed block and more dropped items than before; a trial
            // also fails if the actor died after the blast.
            boolean succeeded = changed > 0 && loot > sample.looseBefore()
                    && (!sample.trial() || data.model.actor.deaths == sample.deaths());
            // Trials update their counts and keep up to 32 winning variants; other explosions only
            // add a demonstration on success, tagged with clock divided by 1200 (clock 2500 gives
            // 2), so failures by other mobs leave no trace.
            if (sample.trial()) {
                evidence.trials++;
                if (succeeded) {
                    evidence.successes++;
                    if (evidence.variants.size() < 32) evidence.variants.add(sample.variant());
                } else evidence.failures++;
            } else if (succeeded && evidence.demonstrations.size() < 64) {
                evidence.demonstrations.add(sample.origin() + "|" + (data.model.clock / 1200));
            }
            ActorDebug.event(data, "environment", "Verified " + sample.type() + " changed " + changed
                    + " blocks; nearby dropped items " + loot);
            data.setDirty();
        }
    }

    /**
     * A site is safe only when no player other than the actor is within 32 blocks, no known base
     * shares its 32-block area, and every block in the 15 by 8 by 15 box around the center is
     * loaded and unprotected.
     */
    private static boolean safe(ServerLevel level, TrackingData data, BlockPos center) {
        if (level.players().stream().anyMatch(player -> !ActorIdentity.isRaj(player.getGameProfile())
                && player.blockPosition().distSqr(center) < 32 * 32)) return false;
        if (data.model.actor.bases.stream().anyMatch(base -> ActorModel.sameArea(
                base.center, BehaviorTracker.point(level, center), 32))) return false;
        for (BlockPos position : BlockPos.betweenClosed(center.offset(-7, -3, -7), center.offset(7, 4, 7)))
            if (!Visibility.loaded(level, position) || WorldGuard.protectedBlock(level, data, position)) return false;
        return true;
    }

    /**
     * Needs health of at least 16 and some evidence. It checks at most 12 eligible mobs within 24
     * blocks, skipping named, persistent, leashed or tamed ones, and takes the first whose type
     * has two or more demonstrations and a recorded blast range of at most 6; a type without a
     * range defaults to 100 and is skipped.
     */
    public static boolean begin(ServerLevel level, TrackingData data) {
        ActorModel actor = data.model.actor;
        if (actor.health < 16 || actor.environmentalEvidence.isEmpty()) return false;
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class,
                        new AABB(ActorWorld.pos(actor.position)).inflate(24),
                        mob -> mob.isAlive() && !mob.hasCustomName() && !mob.isPersistenceRequired() && !mob.isLeashed()
                                && !(mob instanceof TamableAnimal tame && tame.isTame()))
                .stream().limit(12).toList();
        for (Mob mob : mobs) {
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
            ActorModel.Evidence evidence = actor.environmentalEvidence.get(type);
            if (evidence == null || evidence.demonstrations.size() < 2 || actor.environmentalRanges.getOrDefault(type, 100D) > 6D) continue;
            String key = "environment:" + type;
            // Each type has a 2400-step cooldown; the -2400 default lets the first experiment
            // start at any clock value of 0 or more.
            if (data.model.clock - actor.experiments.getOrDefault(key, -2400L) < 2400 || !safe(level, data, mob.blockPosition())) continue;
            actor.experiments.put(key, data.model.clock); actor.experimentEntity = mob.getUUID().toString();
            actor.experimentSite = BehaviorTracker.point(level, mob.blockPosition());
            actor.experimentUntil = data.model.clock + 200; actor.experimentObserveUntil = 0; actor.experimentProvoked = false;
            // The suffix is 2, 3 or 4, e.g. activitySequence 7 gives 3, and matches the waiting
            // distance work uses while the sequence stays the same.
            actor.activityHypothesis = "environment:proximity:" + (2 + (actor.activitySequence % 3));
            actor.status = "Testing whether approaching and drawing an observed entity can expose resources";
            return true;
        }
        return false;
    }

    /**
     * Runs one step of the active experiment and returns true while it still needs the actor's
     * turn.
     */
    public static boolean work(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        if (actor.experimentEntity.isEmpty()) return false;
        Entity target = level.getEntity(UUID.fromString(actor.experimentEntity));
        // After the provoked mob exploded, the actor holds still until the observation window
        // ends.
        if (data.model.clock < actor.experimentObserveUntil) return true;
        // The experiment ends when the mob is gone, the 200-step deadline passes or health falls
        // below 12; the actor then goes to collect items at the site for 80 steps.
        if (target == null || !target.isAlive() || data.model.clock > actor.experimentUntil || actor.health < 12) {
            // The entity outlived the experiment without producing an outcome
            if (target != null && target.isAlive()) {
                String type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
                ActorModel.Evidence evidence = actor.environmentalEvidence.get(type);
                if (evidence != null) { evidence.trials++; evidence.failures++; }
            }
            actor.experimentEntity = ""; actor.pickupTarget = actor.experimentSite; actor.pickupUntil = data.model.clock + 80;
            actor.status = "Finished the environmental hypothesis; keeping the observed result"; return false;
        }
        // Safety is rechecked every 20 steps; an unsafe site ends the experiment without recording
        // anything.
        if (data.model.clock % 20 == 0 && !safe(level, data, target.blockPosition())) { actor.experimentEntity = ""; return false; }
        // Until the mob is provoked the actor approaches it, returning true while still on the
        // way.
        if (!actor.experimentProvoked && !ActorEngine.approach(level, data, BehaviorTracker.point(level, target.blockPosition()))) return true;
        ActorPresentation.sync(level, data, inventory); ServerPlayer player = ActorPresentation.context(level, data);
        if (!actor.experimentProvoked) {
            // One attack through the presentation player provokes the mob, and inventory changes
            // from that attack are copied back.
            player.attack(target); ActorPresentation.copyBack(player, inventory); actor.experimentProvoked = true;
        } else {
            // After that the actor waits 2 to 4 blocks along +x from the site, moving only if that
            // spot is walkable.
            int distance = 2 + (int) (actor.activitySequence % 3);
            BlockPos waitPosition = ActorWorld.pos(actor.experimentSite).offset(distance, 0, 0);
            if (ActorNavigation.walkable(level, waitPosition)) actor.position = BehaviorTracker.point(level, waitPosition);
        }
        actor.status = "Testing a proximity parameter and waiting for the actual environmental outcome";
        return true;
    }
}
