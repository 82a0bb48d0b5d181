/*
 * Answers permission questions about modifying, taking from, picking up and using things at a
 * position. Each check combines the actor's preferences with ownership via ActorWorld.owned, base
 * sharing, and excluded or protected areas. canModify falls back on canTake for blocks with an
 * item handler, and canTake, canPickup and canUse rely on shared.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.BedBlock;

public final class ActorPolicy {
    private ActorPolicy() {
    }

    /**
     * True only when the actor's base is marked shared and the point is within sameArea range 32
     * of its center.
     */
    public static boolean shared(TrackingData data, TrackingModel.Point point) {
        var base = data.model.actor.base();
        return base != null && base.shared
                && ActorModel.sameArea(base.center, point, 32);
    }

    public static boolean canModify(ServerLevel level,
            TrackingData data, BlockPos pos) {
        var prefs = data.model.actor.preferences;
        // While pranks is on, any block entity or bed is off limits before other checks run.
        if (prefs.pranks && (level.getBlockEntity(pos) != null
                || level.getBlockState(pos).getBlock() instanceof BedBlock)) {
            return false;
        }
        if (GeneratedStructures.excluded(level, pos)
                || level.getBlockState(pos).getDestroySpeed(level, pos) < 0) {
            return false;
        }
        // A container whose contents the actor may not take cannot be modified either.
        if (level.getBlockEntity(pos) != null
                && ActorEngine.handler(level, pos) != null
                && !canTake(level, data, pos)) {
            return false;
        }
        var point = BehaviorTracker.point(level, pos);
        boolean ownCrop = data.model.actor.productionSites.values().stream()
                .anyMatch(site -> site.source.equals("raj")
                && site.world.equals(data.model.worldId)
                && site.point.equals(point));
        // Modification is allowed for the actor's own "raj" production site in this world, when
        // protectBuilds is off, for owned blocks, or where WorldGuard reports no protection.
        return ownCrop || !prefs.protectBuilds
                || ActorWorld.owned(data, BehaviorTracker.point(level, pos),
                level.getBlockState(pos))
                || !WorldGuard.protectedBlock(level, data, pos);
    }

    public static boolean canTake(ServerLevel level, TrackingData data,
            BlockPos pos) {
        if (GeneratedStructures.excluded(level, pos)) {
            return false;
        }
        var point = BehaviorTracker.point(level, pos);
        // Outside excluded structures, taking is allowed from owned blocks, when protectItems is
        // off, or at a shared base with shareItems on.
        return ActorWorld.owned(data, point, level.getBlockState(pos))
                || !data.model.actor.preferences.protectItems
                || (data.model.actor.preferences.shareItems && shared(data, point));
    }

    public static boolean canPickup(TrackingData data, ItemEntity item) {
        // Staged supply items are refused once 30 or more inventory stacks are non-empty,
        // regardless of the other rules.
        if (item.getPersistentData().getBoolean("raj_staged_supply")
                && data.model.actor.inventory.stream()
                        .filter(stack -> !stack.isEmpty()).count() >= 30) {
            return false;
        }
        // Items with no recorded owner, or any item while protectItems is off, may be picked up.
        if (!data.model.actor.preferences.protectItems
                || !item.getPersistentData().hasUUID("raj_player_owner")) {
            return true;
        }
        // The owner UUID is compared as a string with the actor id.
        if (item.getPersistentData().getUUID("raj_player_owner").toString()
                .equals(data.model.actor.id)) {
            return true;
        }
        return data.model.actor.preferences.shareItems && shared(data,
                new TrackingModel.Point(item.level().dimension().location().toString(),
                        item.getBlockX(), item.getBlockY(), item.getBlockZ()));
    }

    public static boolean canUse(ServerLevel level, TrackingData data,
            BlockPos pos) {
        // canUse ignores the protect preferences: it allows owned blocks, or blocks at a shared
        // base when shareBase is on.
        return ActorWorld.owned(data, BehaviorTracker.point(level, pos),
                level.getBlockState(pos))
                || (data.model.actor.preferences.shareBase
                && shared(data, BehaviorTracker.point(level, pos)));
    }
}
