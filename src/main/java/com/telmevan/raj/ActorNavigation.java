/*
 * Moves the actor toward targets, mainly by teleporting it to a free spot near the target, and
 * picks waypoints for searching and wandering. approach hands off to ActorWalking when physical
 * walking is preferred. Otherwise it reports arrival, diverts to search when the target is blocked
 * or has no landing, or relocates the actor to the spot landing finds. search and wander only set
 * destination and status, and they do nothing while a destination is set, so clearing destination
 * is what allows a new choice. Reach is three blocks per axis, and walkable means a loaded,
 * in-bounds space without collision and with no fluid other than water.
 */
package com.telmevan.raj;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class ActorNavigation {
    public void reset() {}

    /**
     * Reach is a cube, not a sphere: (0,0,0) and (3,-3,3) are in reach, while (4,0,0) is not. The
     * long casts keep the differences from overflowing at extreme coordinates.
     */
    public static boolean inReach(BlockPos actor, BlockPos target) {
        return Math.abs((long) actor.getX() - target.getX()) <= 3
                && Math.abs((long) actor.getY() - target.getY()) <= 3
                && Math.abs((long) actor.getZ() - target.getZ()) <= 3;
    }

    /**
     * A null point, or points in different dimensions, are never in reach.
     */
    public static boolean inReach(TrackingModel.Point actor, TrackingModel.Point target) {
        return actor != null && target != null && actor.dimension().equals(target.dimension())
                && inReach(ActorWorld.pos(actor), ActorWorld.pos(target));
    }

    /**
     * Returns true on arrival or after teleporting. It returns false for a target in another
     * dimension, a blocked target, or a target with no landing spot.
     */
    public boolean approach(ServerLevel level, TrackingData data, TrackingModel.Point requestedTarget) {
        ActorModel actor = data.model.actor;
        if (actor.position == null || !actor.position.dimension().equals(requestedTarget.dimension())) return false;
        // Walks physically only when that preference is enabled.
        if (actor.preferences.physicalWalking) return ActorWalking.approach(level, data, requestedTarget);
        BlockPos block = ActorWorld.pos(requestedTarget);
        TrackingModel.Point target = requestedTarget;
        // A surface search target chosen while unloaded gets its height
        // re-derived from the terrain once its chunk is loaded.
        if (requestedTarget.equals(actor.searchSurfaceTarget) && Visibility.loaded(level, block)) {
            // The new height is one above the motion-blocking surface, clamped below the top build
            // limit.
            block = new BlockPos(block.getX(), Math.min(level.getMaxBuildHeight() - 1,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, block.getX(), block.getZ()) + 1),
                    block.getZ());
            target = BehaviorTracker.point(level, block);
            actor.searchSurfaceTarget = null;
        }
        // Measured before any move, so the path detail reports the distance that was jumped.
        double remaining = actor.position.distance(target);
        // Arrival also requires the actor's own block to be walkable, so an actor standing inside
        // a solid block is still moved.
        if (inReach(actor.position, target) && walkable(level, ActorWorld.pos(actor.position))) {
            actor.destination = null;
            actor.pathDetail = "At target " + block.getX() + "," + block.getY() + "," + block.getZ();
            return true;
        }
        TrackingModel.Point oldPosition = actor.position;
        String blockedKey = TrackingModel.blockKey(target);
        // blockedTargets maps a block key to the clock tick until which that target is skipped. A
        // target with no landing spot is blocked for 400 ticks.
        if (actor.blockedTargets.getOrDefault(blockedKey, 0L) > data.model.clock) {
            // The target is temporarily blocked; search elsewhere instead.
            actor.destination = null;
            // Searches for actor.need when one is set, and otherwise for the blocked key itself.
            search(level, data, actor.need.isEmpty() ? blockedKey : actor.need);
            return false;
        }
        BlockPos travelTarget = landing(level, block);
        actor.destination = target;
        if (travelTarget == null) {
            actor.status = "No empty one-block space within reach of target";
            actor.pathDetail = "Target " + block.getX() + "," + block.getY() + "," + block.getZ()
                    + "; checked nearby blocks";
            actor.blockedTargets.put(blockedKey, data.model.clock + 400);
            actor.destination = null;
            ActorDebug.event(data, "travel.rejected", "target=" + target + ", reason=" + actor.status);
            // If the target cannot be reached, search for the objective
            // instead of retrying the blocked coordinate.
            search(level, data, actor.need.isEmpty() ? blockedKey : actor.need);
            return false;
        }
        // The position jumps straight to the landing spot, and lastProgress records the move.
        actor.position = BehaviorTracker.point(level, travelTarget);
        actor.lastProgress = data.model.clock;
        actor.status = "Teleported to current target";
        actor.pathDetail = "Moved from " + oldPosition.x() + "," + oldPosition.y() + "," + oldPosition.z()
                + " to " + travelTarget.getX() + "," + travelTarget.getY() + "," + travelTarget.getZ()
                + "; target distance " + String.format(Locale.ROOT, "%.1f", remaining) + " blocks";
        data.setDirty();
        actor.destination = null;
        ActorDebug.event(data, "travel.arrived", actor.pathDetail);
        return true;
    }

    /** Searches a new area for a single item. */
    public boolean search(ServerLevel level, TrackingData data, String wanted) {
        return search(level, data, wanted, Set.of(wanted));
    }

    /** Searches a new area for any of the given items. */
    public boolean search(ServerLevel level, TrackingData data, String wanted, Set<String> wantedItems) {
        // A set of several items shares one group key, a base-36 hash of the sorted ids, so the
        // same set in any order maps to the same searched-area entries. A single item uses its own
        // id.
        String group = wantedItems.size() <= 1 ? wanted
                : "supplies:" + Integer.toUnsignedString(wantedItems.stream().sorted().toList().hashCode(), 36);
        List<ActorResourceKnowledge.Habitat> learnedHabitats = wantedItems.stream()
                .flatMap(item -> ActorEngine.get(level.getServer(), data).resourceKnowledge().habitats(level, item).stream())
                .toList();
        // The first wanted item with learned habitats guides the height search; when none has any,
        // wanted is used.
        String generationGuide = wantedItems.stream()
                .filter(item -> !ActorEngine.get(level.getServer(), data).resourceKnowledge().habitats(level, item).isEmpty())
                .findFirst().orElse(wanted);
        ActorModel actor = data.model.actor;
        // Runs at most once per 20 ticks and only while no destination is set. The habitat lookups
        // above run even when this returns false.
        if (actor.position == null || actor.destination != null || data.model.clock < actor.nextSearch) return false;
        actor.nextSearch = data.model.clock + 20;
        // Record the previous search as unsuccessful before starting another.
        if (!actor.searchFor.isEmpty()) ActorPriors.observe(data, "teleport_search", false);
        BlockPos origin = ActorWorld.pos(actor.position);
        // The actor's current 16-block cube is marked searched now, so later picks skip it for
        // 12000 ticks.
        actor.searchedAreas.put(group + "|" + level.dimension().location() + "|"
                + Math.floorDiv(origin.getX(), 16) + "," + Math.floorDiv(origin.getY(), 16) + ","
                + Math.floorDiv(origin.getZ(), 16), data.model.clock);
        // Up to 24 samples are taken along a spiral. Each serial turns by a fixed angle and steps
        // 12 to 28 blocks out, so serial 7 lies 12 + 2*4 = 20 blocks away. searchSequence keeps
        // growing across calls, so each search continues the spiral.
        for (int attempt = 0; attempt < 24; ++attempt) {
            long serial = actor.searchSequence++;
            double angle = serial * 2.399963229728653;
            int distance = 12 + (int) (serial % 5) * 4;
            BlockPos sample = origin.offset((int) Math.round(Math.cos(angle) * distance), 0, (int) Math.round(Math.sin(angle) * distance));
            if (!level.getWorldBorder().isWithinBounds(sample)) continue;
            boolean loaded = Visibility.loaded(level, sample);
            var generationHeight = ActorEngine.get(level.getServer(), data).resourceKnowledge()
                    .searchHeight(level, generationGuide, serial);
            // A learned generation height wins. Without one, in a dimension with no ceiling, even
            // attempts use the surface when the sample is loaded or the origin height when it is
            // not. All other attempts use the origin height shifted by -4, 0 or +4 by attempt % 3,
            // so attempt 5 gets +4.
            int scanHeight = generationHeight.isPresent() ? generationHeight.getAsInt()
                    : !level.dimensionType().hasCeiling() && attempt % 2 == 0 ? loaded
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample.getX(), sample.getZ()) + 1
                    : origin.getY()
                    : origin.getY() + ((attempt % 3) - 1) * 4;
            // Survival exploration must be on terrain. Known habitat height
            // takes precedence over a surface guess.
            if (actor.preferences.physicalWalking && loaded && generationHeight.isEmpty()
                    && !level.dimensionType().hasCeiling()) scanHeight =
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample.getX(), sample.getZ());
            // Clamped into the build range.
            sample = new BlockPos(sample.getX(), Math.max(level.getMinBuildHeight(),
                    Math.min(level.getMaxBuildHeight() - 1, scanHeight)), sample.getZ());
            // The first loaded attempts keep to biomes of known habitats;
            // later attempts accept any biome.
            String biome = loaded ? level.getBiome(sample).unwrapKey()
                    .map(key -> key.location().toString()).orElse("") : "";
            // For the first 12 attempts, loaded samples outside any learned habitat biome are
            // skipped. Unloaded samples have no biome and pass.
            if (loaded && attempt < 12 && !learnedHabitats.isEmpty()
                    && learnedHabitats.stream().noneMatch(habitat -> habitat.biome().equals(biome))) continue;
            // Unloaded samples cannot be inspected, so they are used as they are.
            BlockPos free = loaded ? landing(level, sample) : sample;
            if (free == null) continue;
            String area = group + "|" + level.dimension().location() + "|" + Math.floorDiv(free.getX(), 16)
                    + "," + Math.floorDiv(free.getY(), 16) + "," + Math.floorDiv(free.getZ(), 16);
            long lastArea = actor.searchedAreas.getOrDefault(area, -12_000L);
            // Areas searched for the same group within the last 12000 ticks are rejected. A
            // missing entry defaults to -12000 so it passes even at clock 0.
            if (data.model.clock - lastArea < 12_000) continue;
            actor.searchedAreas.put(area, data.model.clock);
            // An unloaded surface coordinate is only a guess; its height is
            // corrected once the target is approached.
            actor.searchSurfaceTarget = (loaded || generationHeight.isPresent() || level.dimensionType().hasCeiling())
                    ? null : BehaviorTracker.point(level, free);
            // A non-empty searchFor is what makes the next search call record this one as
            // unsuccessful.
            actor.searchFor = wanted;
            actor.destination = BehaviorTracker.point(level, free);
            actor.status = "Searching a new area for " + wanted
                    + (generationHeight.isPresent() ? " near its usual generation height" : "");
            actor.pathDetail = "Search teleport from " + origin + " to " + free;
            ActorDebug.event(data, "search.selected", "target=" + wanted + ", area=" + area + ", waypoint=" + free);
            data.setDirty();
            return true;
        }
        ActorDebug.event(data, "search.blocked", "target=" + wanted + ", reason=no unsearched candidate within the world border");
        return false;
    }

    /**
     * Tries up to 16 random loaded samples within 12 blocks horizontally and 4 vertically,
     * checking each sample and the blocks just above and below it. A candidate must be walkable
     * and at least 4 blocks away (squared distance 16). If none qualifies, it gives up silently.
     */
    public void wander(ServerLevel level, TrackingData data) {
        ActorModel actor = data.model.actor;
        if (actor.position == null || actor.destination != null) return;
        BlockPos origin = ActorWorld.pos(actor.position);
        for (int attempt = 0; attempt < 16; ++attempt) {
            BlockPos sample = origin.offset(level.getRandom().nextInt(25) - 12,
                    level.getRandom().nextInt(9) - 4, level.getRandom().nextInt(25) - 12);
            if (!Visibility.loaded(level, sample)) continue;
            for (BlockPos candidate : List.of(sample, sample.above(), sample.below())) {
                if (walkable(level, candidate) && candidate.distSqr(origin) >= 16.0) {
                    actor.destination = BehaviorTracker.point(level, candidate);
                    actor.status = "Wandering to a new nearby area";
                    actor.pathDetail = "Selected waypoint " + candidate.getX()
                            + "," + candidate.getY() + "," + candidate.getZ();
                    data.setDirty();
                    return;
                }
            }
        }
    }

    /**
     * Finds a walkable spot next to or within reach of the target, trying the
     * direct neighbours first, then the target itself.
     */
    private static BlockPos landing(ServerLevel level, BlockPos target) {
        // Neighbours are tried in Direction order, and the first walkable one is returned.
        for (Direction side : Direction.values()) {
            BlockPos adjacent = target.relative(side);
            if (walkable(level, adjacent)) return adjacent;
        }
        // Widen up to three blocks, staying within reach of the target.
        for (int radius = 1; radius <= 3; ++radius) {
            // The first walkable block in iteration order wins, not the nearest. The copy is
            // needed because the iterator reuses one mutable position.
            for (BlockPos candidate : BlockPos.betweenClosed(target.offset(-radius, -radius, -radius),
                    target.offset(radius, radius, radius))) {
                if (inReach(candidate, target) && walkable(level, candidate)) return candidate.immutable();
            }
        }
        // The target itself is the last resort, and null means no space was found.
        return walkable(level, target) ? target : null;
    }

    /**
     * The collision box is shrunk slightly so that blocks merely touching the cell do not count as
     * collisions. No entity is passed for the check.
     */
    public static boolean walkable(ServerLevel level, BlockPos target) {
        return Visibility.loaded(level, target) && !level.isOutsideBuildHeight(target)
                && level.getWorldBorder().isWithinBounds(target)
                && (level.getFluidState(target).isEmpty() || level.getFluidState(target).is(FluidTags.WATER))
                && level.noBlockCollision(null, new AABB(target).deflate(1.0e-7));
    }

}
