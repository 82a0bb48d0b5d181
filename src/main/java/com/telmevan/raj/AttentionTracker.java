/*
 * Watches mining runs tracked by each player's persisted MiningAttention to find long straight
 * tunnels and ores the player walked past. broken passes each mined block to the attention state
 * and records a tunnel once the run is straight and long enough. sample is called periodically: it
 * expires and rescans ores in view, marks those left behind as ignored, and logs a
 * zoned_out_mining action when the attention state counts a new episode. Ore sightings live only
 * in memory, per player, and are reset whenever the run's start tick changes.
 */
package com.telmevan.raj;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public final class AttentionTracker {
	/**
	 * One ore sighting: when it was first seen, where the player stood at the time, and whether it
	 * has already been counted as passed, so it is counted once.
	 */
	private static final class SeenOre {
		private final long tick;
		private final BlockPos playerPosition;
		private boolean ignored;

		private SeenOre(final long tick, final BlockPos playerPosition) {
			this.tick = tick;
			this.playerPosition = playerPosition;
		}
	}

	private final Map<UUID, Map<BlockPos, SeenOre>> observations = new HashMap<>();
	/**
	 * Start tick of the run that the current sightings belong to, per player.
	 */
	private final Map<UUID, Long> runs = new HashMap<>();

	public void clear(final UUID player) {
		observations.remove(player);
		runs.remove(player);
	}

	public void clear() {
		observations.clear();
		runs.clear();
	}

	public void broken(final ServerPlayer player, final TrackingData data, final TrackingModel.Point point, final BlockState state, final Direction direction, final int feetY) {
		final MiningAttention attention = data.model.player(player.getUUID().toString(), player.getGameProfile().getName()).miningAttention;
		attention.broken(data.model.clock, point, direction.getStepX(), direction.getStepZ(), Terrain.natural(state),
				Terrain.ore(state), feetY, BlockEvidence.id(state));
		// Example: a run starting at x 10 heading east (dx 1, dz 0) with at least eight straight
		// blocks records a tunnel once the broken block is at x 13 or beyond, since advance is
		// then 3.
		if (attention.start != null && attention.last != null && attention.straightBlocks >= 8 && !attention.lowerMaterial.isEmpty()) {
			final int advance = (point.x() - attention.start.x()) * attention.dx + (point.z() - attention.start.z()) * attention.dz;
			if (advance >= 3) {
				final String key = attention.start.dimension() + "|" + attention.start.x() + "," + attention.start.y() + "," + attention.start.z();
				// Holds at most 256 tunnels; a new entrance at capacity evicts the map's first
				// key, and an existing entrance is updated in place.
				if (!data.model.tunnels.containsKey(key) && data.model.tunnels.size() >= 256) data.model.tunnels.remove(data.model.tunnels.keySet().iterator().next());
				final TrackingModel.Tunnel tunnel = data.model.tunnels.computeIfAbsent(key, ignored -> new TrackingModel.Tunnel());
				tunnel.player = player.getUUID().toString();
				tunnel.entrance = attention.start;
				tunnel.dx = attention.dx;
				tunnel.dz = attention.dz;
				tunnel.lowerMaterial = attention.lowerMaterial;
				tunnel.upperMaterial = attention.upperMaterial;
				tunnel.lastSeen = data.model.clock;
			}
		}
		data.setDirty();
	}

	public void sample(final ServerPlayer player, final TrackingData data, final int elapsed) {
		final MiningAttention attention = data.model.player(player.getUUID().toString(), player.getGameProfile().getName()).miningAttention;
		attention.update(data.model.clock, elapsed);
		if (attention.start == null) {
			clear(player.getUUID());
			return;
		}
		// runs.put returns the previous start tick, or null for a player not yet seen; any
		// mismatch means a new run, so earlier sightings are discarded.
		if (!Long.valueOf(attention.started).equals(runs.put(player.getUUID(), attention.started))) observations.remove(player.getUUID());
		final Map<BlockPos, SeenOre> seen = observations.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashMap<>());
		final BlockPos feet = player.blockPosition();
		for (final Iterator<Map.Entry<BlockPos, SeenOre>> iterator = seen.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry<BlockPos, SeenOre> entry = iterator.next();
			final BlockPos ore = entry.getKey();
			final SeenOre observation = entry.getValue();
			// Sightings expire after 1200 clock ticks, or when the ore is unloaded or is no longer
			// ore, as after it was mined.
			if (data.model.clock - observation.tick > 1200L || !Visibility.loaded(player.serverLevel(), ore) || !Terrain.ore(player.serverLevel().getBlockState(ore))) {
				iterator.remove();
				continue;
			}
			final int progress = (feet.getX() - observation.playerPosition.getX()) * attention.dx
					+ (feet.getZ() - observation.playerPosition.getZ()) * attention.dz;
			// An ore counts as passed when the player has moved at least three blocks along the
			// run direction, twenty ticks have passed since the sighting, and its squared distance
			// now exceeds the squared distance at sighting plus four; e.g. an ore seen at squared
			// distance 5 needs more than 9.
			if (!observation.ignored && progress >= 3 && data.model.clock - observation.tick >= 20L && feet.distSqr(ore) > observation.playerPosition.distSqr(ore) + 4.0) {
				observation.ignored = true;
				attention.ignoredOre();
				final ExtrapolationModel.Habits habits = data.model.extrapolation.habits.computeIfAbsent(
						player.getUUID().toString(), ignored -> new ExtrapolationModel.Habits());
				TrackingModel.increment(habits.oresPassed, BlockEvidence.id(player.serverLevel().getBlockState(ore)), 1L);
			}
		}
		int rays = 0;
		// The scanned box spans 11 by 6 by 11 blocks around the feet.
		for (final BlockPos pos : BlockPos.betweenClosed(feet.offset(-5, -2, -5), feet.offset(5, 3, 5))) {
			if (!Visibility.loaded(player.serverLevel(), pos) || seen.containsKey(pos)
					|| !Terrain.ore(player.serverLevel().getBlockState(pos))) continue;
			// Only unseen, loaded ore blocks count toward the cap, so at most 32 visibility checks
			// run per sample, and the sighting map stops growing at 64 entries.
			if (++rays > 32 || seen.size() >= 64) break;
			if (Visibility.block(player, pos, 100.0, 8.0) == Visibility.Result.VISIBLE) {
				seen.put(pos.immutable(), new SeenOre(data.model.clock, feet));
				attention.seenOres++;
			}
		}
		// Re-evaluated with zero elapsed time after the counters above changed, before the episode
		// count is compared.
		attention.update(data.model.clock, 0);
		final TrackingModel.Player profile = data.model.players.get(player.getUUID().toString());
		// The action is logged once per increase in the episode count, and
		// reportedAttentionEpisodes is kept in step with it.
		if (attention.episodes > profile.reportedAttentionEpisodes) {
			profile.reportedAttentionEpisodes = attention.episodes;
			data.model.action(player.getUUID().toString(), player.getGameProfile().getName(),
					BehaviorTracker.point(player.serverLevel(), feet), "zoned_out_mining",
					"straight=" + attention.straightBlocks + ",passed_ores=" + attention.ignoredOres,
					BehaviorTracker.context(player, feet), TrackingConfig.MAX_REGIONS.get(), TrackingConfig.RECENT_EVENTS.get());
		}
		data.setDirty();
	}
}
