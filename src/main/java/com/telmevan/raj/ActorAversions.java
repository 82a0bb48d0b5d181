/*
 * Learns which mob and explosion types the actor should dislike by watching human players. Every
 * 40 ticks observe records, per player, the closest threatening mob with a snapshot of distance,
 * health and inventory. At least 80 ticks later it compares and raises dislikes if the player was
 * hurt, backed off, or saw the mob gone without gaining items. explosion adds a heavier penalty
 * when a blast hits base blocks. WATCHING is shared static state, emptied by clear.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "raj")
public final class ActorAversions {
    private record Observation(UUID mob, String type, double distance, float health, long tick, Map<String, Integer> inventory) {}
    private static final Map<UUID, Observation> WATCHING = new HashMap<>();

    private ActorAversions() {}

    public static void observe(MinecraftServer server, TrackingData data) {
        if (data.model.clock % 40 != 0) return;
        // Drops watches for players who left, so the map only holds online players.
        WATCHING.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        for (var player : server.getPlayerList().getPlayers()) {
            // The actor's own player and spectators are never observed.
            if (ActorIdentity.isRaj(player.getGameProfile()) || player.isSpectator()) continue;
            Observation previous = WATCHING.get(player.getUUID());
            if (previous != null && data.model.clock - previous.tick() >= 80) {
                var mob = player.serverLevel().getEntity(previous.mob());
                // distance holds a squared distance, so 36 is added in squared units: a mob first
                // 4 blocks away (16) must now be beyond about 7.2 blocks (52) to count as a
                // retreat.
                boolean retreated = mob != null && mob.distanceToSqr(player) > previous.distance() + 36;
                boolean hurt = player.getHealth() < previous.health();
                Map<String, Integer> now = ActorLearning.inventory(player);
                boolean gainedItems = now.entrySet().stream().anyMatch(entry -> entry.getValue() > previous.inventory().getOrDefault(entry.getKey(), 0));
                boolean eliminated = mob == null || !mob.isAlive();
                // Reads as hurt, or retreated, or the mob gone with no item gain; being hurt
                // weighs 2 and the other cases 1.
                if (hurt || retreated || eliminated && !gainedItems) {
                    data.model.actor.dislikes.merge(previous.type(), hurt ? 2L : 1L, Long::sum);
                    ActorDebug.event(data, "learning", "Players avoid harm from " + previous.type() + (eliminated && !gainedItems ? "; no item gain was observed" : ""));
                    data.setDirty();
                }
                // The watch ends after evaluation whether or not a dislike was recorded, freeing
                // the player for a new one below.
                WATCHING.remove(player.getUUID());
            }
            // A watch younger than 80 ticks is left running.
            if (WATCHING.containsKey(player.getUUID())) continue;
            // Threats are living mobs in a box 12 blocks around the player that target the player,
            // or are hostile and within 6 blocks (36 squared).
            List<Mob> threats = player.serverLevel().getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(12),
                    mob -> mob.isAlive() && (mob.getTarget() == player || mob instanceof Enemy && mob.distanceToSqr(player) < 36));
            Mob closest = threats.stream().min(Comparator.comparingDouble(mob -> mob.distanceToSqr(player))).orElse(null);
            if (closest != null) WATCHING.put(player.getUUID(), new Observation(closest.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(closest.getType()).toString(), closest.distanceToSqr(player), player.getHealth(), data.model.clock, ActorLearning.inventory(player)));
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var data = TrackingData.get(level.getServer());
        var actor = data.model.actor;
        // Only blocks of non-abandoned bases count as damage.
        boolean damagedBase = event.getAffectedBlocks().stream().anyMatch(pos -> actor.bases.stream().anyMatch(base -> !base.abandoned && base.blocks.containsKey(TrackingModel.blockKey(BehaviorTracker.point(level, pos)))));
        if (!damagedBase) return;
        var source = event.getExplosion().getDirectSourceEntity();
        // Explosions without a direct source entity are grouped under one shared key.
        String type = source == null ? "explosions" : BuiltInRegistries.ENTITY_TYPE.getKey(source.getType()).toString();
        // A base hit weighs 6, three times a hurtful encounter.
        actor.dislikes.merge(type, 6L, Long::sum);
        ActorDebug.event(data, "learning", "An explosion damaged my base; avoiding " + type);
        data.setDirty();
    }

    /**
     * Discards all open watches, including ones not yet evaluated.
     */
    public static void clear() {
        WATCHING.clear();
    }
}
