/*
 * Records what real players do near the actor so the model can learn from it: block breaks and
 * placements, block interactions, dimension changes and entity contacts. block and interact first
 * pass the spot to takeover, which counts repeated player use of the base and may abandon it. Each
 * observation appends Interaction records or counters and then calls actor.bound(). transition
 * matches an arrival in a new dimension with that player's latest nearby interaction to store a
 * Route.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class ActorObservations {
    private ActorObservations() {
    }

    /**
     * Invalidates stale model state at this position: pending anomaly jobs with steps here, base
     * block keys when protectBuilds is set, farms, unopened loot and production sites. This runs
     * before the generated-structure check, so excluded spots are still cleaned up.
     */
    public static void block(
            ServerPlayer player,
            TrackingData data,
            BlockPos pos,
            BlockState before,
            BlockState after,
            boolean placed
    ) {
        ActorModel actor = data.model.actor;
        ServerLevel level = player.serverLevel();
        TrackingModel.Point point = BehaviorTracker.point(level, pos);
        takeover(data, point);
        ActorResourcePois.observe(level, data, pos, after, false);

        actor.jobs.removeIf(job -> job.anomaly
                && job.steps.stream().skip(job.cursor).anyMatch(step -> step.point().equals(point)));
        for (ActorModel.Base base : actor.bases) {
            if (actor.preferences.protectBuilds) {
                base.blocks.remove(TrackingModel.blockKey(point));
            }
            base.farms.removeIf(resource -> resource.point().equals(point));
        }
        actor.unopenedLoot.remove(point);
        actor.productionSites.values().removeIf(site -> site.point.equals(point));

        if (GeneratedStructures.excluded(level, pos)) {
            return;
        }

        // The learned input is the new block for a placement and the old block for a break.
        String input = placed ? BlockEvidence.id(after) : BlockEvidence.id(before);
        String tool = ActorInventory.id(player.getMainHandItem());
        // Falls back to the offhand when the main hand holds nothing.
        if (tool.equals("minecraft:air")) {
            tool = ActorInventory.id(player.getOffhandItem());
        }
        actor.learnAction("player", placed ? "place" : "break", input, tool, BlockEvidence.id(after));
        ActorEngine.get(level.getServer(), data).learning().observe(player, data, pos,
                placed ? "place" : "break", input, InteractionHand.MAIN_HAND, Direction.UP,
                BlockValues.of(before), BlockValues.of(after));
        if (!placed) {
            actor.interactions.add(new ActorModel.Interaction(point, tool, input, "break",
                    data.model.clock, player.getUUID().toString(), List.of()));
        }
        if (placed) {
            actor.interactions.add(new ActorModel.Interaction(point, input, input, "place",
                    data.model.clock, player.getUUID().toString(), List.of()));
            // Placements raise the material value and count. Storage preference is raised only
            // where ActorStorage.general accepts the spot.
            ActorModes.value(actor, BlockEvidence.id(after), 1);
            TrackingModel.increment(actor.materials, BlockEvidence.id(after), 1L);
            if (ActorStorage.general(level, data, pos)) {
                TrackingModel.increment(actor.storagePreferences, BlockEvidence.id(after), 1L);
            }
        }

        // All six neighbors are checked again, so gatherable blocks exposed by this change become
        // known resources.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (!Visibility.loaded(level, neighbor)) {
                continue;
            }
            BlockState state = level.getBlockState(neighbor);
            if (ActorPriors.gatherable(level, neighbor, state)
                    && !WorldGuard.protectedBlock(level, data, neighbor)) {
                ActorResourcePois.observe(level, data, neighbor, state, true);
            }
        }
        actor.bound();
    }

    public static void interact(ServerPlayer player, TrackingData data, BlockPos pos, String action) {
        ActorModel actor = data.model.actor;
        ServerLevel level = player.serverLevel();
        TrackingModel.Point point = BehaviorTracker.point(level, pos);
        takeover(data, point);
        String item = ActorInventory.id(player.getMainHandItem());
        if (player.getMainHandItem().isEmpty()) {
            item = ActorInventory.id(player.getOffhandItem());
        }
        String block = BlockEvidence.id(level.getBlockState(pos));
        ArrayList<String> carried = new ArrayList<>();
        // For sleep, stores each distinct carried item id once, in order of first appearance.
        if (action.equals("sleep")) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!stack.isEmpty() && !carried.contains(ActorInventory.id(stack))) {
                    carried.add(ActorInventory.id(stack));
                }
            }
        }
        actor.interactions.add(new ActorModel.Interaction(point, item, block, action, data.model.clock,
                player.getUUID().toString(), carried));
        // Counter key is action|item|block, e.g. sleep|minecraft:air|minecraft:red_bed.
        TrackingModel.increment(actor.inputs, action + "|" + item + "|" + block, 1L);
        // Blocks that expose an item handler count as preferred storage outside generated
        // structures.
        if (!GeneratedStructures.excluded(level, pos) && ActorEngine.handler(level, pos) != null) {
            TrackingModel.increment(actor.storagePreferences, block, 1L);
        }
        actor.bound();
    }

    /**
     * Only moves that change dimension create a route.
     */
    public static void transition(ServerPlayer player, TrackingData data, TrackingModel.Point from) {
        if (from == null) {
            return;
        }
        ActorModel actor = data.model.actor;
        TrackingModel.Point arrival = BehaviorTracker.point(player.serverLevel(), player.blockPosition());
        if (arrival.dimension().equals(from.dimension())) {
            return;
        }

        // reduce keeps the last match: this player's latest interaction in the departure
        // dimension, within 200 ticks and 16 blocks of the departure point.
        ActorModel.Interaction input = actor.interactions.stream()
                .filter(value -> player.getUUID().toString().equals(value.player()))
                .filter(value -> value.point().dimension().equals(from.dimension()))
                .filter(value -> data.model.clock - value.tick() <= 200L)
                .filter(value -> ActorModel.sameArea(value.point(), from, 16.0D))
                .reduce((a, b) -> b)
                .orElse(null);
        String block = input == null ? "" : input.block();
        String item = input == null ? "minecraft:air" : input.item();
        TrackingModel.Point origin = input == null ? from : input.point();

        // Replaces any route from within 8 blocks of the origin to the same arrival dimension.
        actor.routes.removeIf(route -> ActorModel.sameArea(route.from(), origin, 8.0D)
                && route.to().dimension().equals(arrival.dimension()));
        String mode = input == null ? "portal_or_unknown" : input.action();
        // For entity actions, contact stored the entity type id in the block field, so it is
        // reused here as the entity.
        String entity = input != null && (mode.equals("approach_entity") || mode.equals("attacked_by"))
                ? input.block() : "";
        actor.routes.add(new ActorModel.Route(origin, arrival, item, block, data.model.clock, mode, entity,
                input != null && input.carried() != null ? input.carried() : List.of()));
        actor.bound();
        data.setDirty();
    }

    public static void contact(ServerPlayer player, TrackingData data, Entity entity, String action) {
        if (entity == null) {
            return;
        }
        TrackingModel.Point point = BehaviorTracker.point(player.serverLevel(), player.blockPosition());
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        data.model.actor.interactions.add(new ActorModel.Interaction(point, ActorInventory.id(player.getMainHandItem()),
                id, action, data.model.clock, player.getUUID().toString(), List.of()));
        data.model.actor.bound();
    }

    /**
     * Logs up to three mobs within 6 blocks of the player's bounding box as approach_entity
     * contacts.
     */
    public static void nearby(ServerPlayer player, TrackingData data) {
        for (Mob entity : player.serverLevel().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(6.0D)).stream().limit(3).toList()) {
            contact(player, data, entity, "approach_entity");
        }
    }

    /**
     * Counts uses only at least 100 ticks apart and restarts the count after a gap over 2400 ticks
     * or when firstPlayerUse is 0. It abandons the base after 3 uses spanning at least 1200 ticks.
     * Example: uses at 5000, 5600 and 6300 span 1300 ticks and abandon the base.
     */
    private static void takeover(TrackingData data, TrackingModel.Point point) {
        ActorModel actor = data.model.actor;
        ActorModel.Base base = actor.base();
        if (base == null || base.shared || !actor.preferences.leaveWhenOccupied
                || !ActorModel.sameArea(base.center, point, 24.0D)
                || data.model.clock - base.lastPlayerUse < 100L) {
            return;
        }
        if (base.firstPlayerUse == 0L || data.model.clock - base.lastPlayerUse > 2_400L) {
            base.firstPlayerUse = data.model.clock;
            base.playerUses = 0;
        }
        base.lastPlayerUse = data.model.clock;
        base.playerUses++;
        if (base.playerUses < 3 || data.model.clock - base.firstPlayerUse < 1_200L) {
            return;
        }
        base.abandoned = true;
        // A bed and any jobs anchored within 48 blocks of the base center are dropped together
        // with the base.
        if (ActorModel.sameArea(actor.bed, base.center, 48.0D)) {
            actor.bed = null;
        }
        actor.activeBase = "";
        actor.jobs.removeIf(job -> ActorModel.sameArea(job.anchor, base.center, 48.0D));
        actor.status = "Players have claimed the base; looking for another site";
        data.setDirty();
    }
}
