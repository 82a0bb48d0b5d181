/*
 * Holds the persistent extrapolation state: counters, traces of block-change samples grouped by
 * player and kind, per-player habits, trails, requests with planned steps, receipts, and reserved
 * air positions. observe appends a sample to the newest matching trace or opens a new one,
 * trimming traces above 256 while keeping any that a request names. reserve records protected air
 * with a size cap and remembers regions whose entries were pushed out. oreWanted compares a
 * player's mined and passed counts for one ore.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExtrapolationModel {
	/**
	 * sequence is pre-incremented for each new trace id, so the first trace is "1".
	 */
	public long sequence, generated, rejected, completed;
	public String lastResult = "Waiting for observations";
	public Map<String, Trace> traces = new LinkedHashMap<>();
	public Map<String, Habits> habits = new LinkedHashMap<>();
	public Map<String, Trail> trails = new LinkedHashMap<>();
	public Map<String, Request> requests = new LinkedHashMap<>();
	public List<Receipt> history = new ArrayList<>();
	/**
	 * Maps a block key to its region key. Insertion order decides which entry reserve evicts
	 * first.
	 */
	public Map<String, String> protectedAir = new LinkedHashMap<>();
	/** Regions whose protected air entries were evicted from {@link #protectedAir}. */
	public Set<String> blockedAirRegions = new LinkedHashSet<>();
	/**
	 * Set once blockedAirRegions itself overflows; nothing in this class resets it.
	 */
	public boolean safetySaturated;

	public void reserve(TrackingModel.Point point) {
		protectedAir.put(TrackingModel.blockKey(point), point.regionKey());
		// Evicts entries in iteration order, so the oldest reservation goes first, down to 65536
		// entries. Each evicted entry's region is remembered as blocked. If that set passes 32768,
		// its oldest region is dropped and saturation is flagged, because that region's record is
		// lost.
		while (protectedAir.size() > 65536) {
			String key = protectedAir.keySet().iterator().next();
			blockedAirRegions.add(protectedAir.remove(key));
			if (blockedAirRegions.size() > 32768) {
				safetySaturated = true;
				blockedAirRegions.remove(blockedAirRegions.iterator().next());
			}
		}
	}

	public record BlockValue(String id, Map<String, String> properties) {
		/**
		 * Uses an empty immutable map, so the block's default state applies when converted back.
		 */
		public static BlockValue of(String id) { return new BlockValue(id, Map.of()); }
	}
	public record Step(TrackingModel.Point point, BlockValue before, BlockValue after, String action) {}
	/**
	 * Unlike Step, a Sample carries its tick, which observe uses to group samples into traces.
	 */
	public record Sample(TrackingModel.Point point, BlockValue before, BlockValue after, String action, long tick) {}

	public static final class Trace {
		public String id, player, kind;
		public TrackingModel.Point origin;
		public long lastTick;
		public List<Sample> samples = new ArrayList<>();
		public String tool = "";
	}

	public static final class Habits {
		public Map<String, Long> oresMined = new LinkedHashMap<>(), oresPassed = new LinkedHashMap<>(), utilities = new LinkedHashMap<>(), fluidTurns = new LinkedHashMap<>();
		public long fluidSeals, lastSeal, returnToPath, continueFromVein, lastMine;
		public TrackingModel.Point lastMiningPoint;
		public boolean vein; public int lastDirection; public long mirroredRun = -1;
	}

	public static final class Trail {
		public String player; public TrackingModel.Point point; public long lastSeen; public boolean mine, retired;
	}

	public static final class Request {
		public String id, player, kind, trace, source;
		public TrackingModel.Point anchor;
		public long seed, created, nextTry;
		public int attempts; public double score;
		public String status = "queued", reason = "Waiting for a safe opportunity";
		public List<Step> steps = new ArrayList<>();
		public Map<String, Integer> cargo = new LinkedHashMap<>();
	}

	public record Receipt(String id, String player, String kind, long tick, int changes, double score, String result) {}

	public Trace observe(String player, String kind, Sample sample) {
		// A trace matches when it has the same player, kind and dimension, and the sample is at
		// most 200 ticks newer than its last sample, never older. It must also hold fewer than 96
		// samples and its origin must lie within distance 32. reduce keeps the last match in map
		// order.
		Trace active = traces.values().stream().filter(trace -> trace.player.equals(player) && trace.kind.equals(kind) &&
				trace.origin.dimension().equals(sample.point.dimension()) && sample.tick >= trace.lastTick &&
				sample.tick - trace.lastTick <= 200 && trace.samples.size() < 96 && trace.origin.distance(sample.point) <= 32)
				.reduce((first, second) -> second).orElse(null);
		if (active == null) {
			active = new Trace(); active.id = Long.toString(++sequence); active.player = player; active.kind = kind; active.origin = sample.point;
			traces.put(active.id, active);
			// A retained trace is moved to the end of the map, so the next pass examines the
			// following oldest id.
			while (traces.size() > 256) {
				String oldest = traces.keySet().iterator().next();
				// Traces still referenced by a request are kept and moved to the back instead of evicted.
				if (requests.values().stream().anyMatch(request -> oldest.equals(request.trace))) {
					Trace retained = traces.remove(oldest); traces.put(oldest, retained); continue;
				}
				traces.remove(oldest);
			}
		}
		active.samples.add(sample); active.lastTick = sample.tick;
		return active;
	}
	/**
	 * An ore is wanted only if it was mined at least once and mined at least as often as passed:
	 * mined 3 and passed 3 gives true, mined 0 gives false.
	 */
	public boolean oreWanted(String player, String ore) {
		Habits playerHabits = habits.get(player);
		return playerHabits != null && playerHabits.oresMined.getOrDefault(ore, 0L) > 0 &&
				playerHabits.oresMined.getOrDefault(ore, 0L) >= playerHabits.oresPassed.getOrDefault(ore, 0L);
	}
}
