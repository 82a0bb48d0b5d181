/*
 * Registers a fixed set of anomalies by definition id and drives them in two ways: a per-tick loop
 * and explicit triggers. Placing cobblestone while planks are in the inventory queues a delayed
 * placement in the persisted model. Each tick, a bounded batch of those entries is rechecked, and
 * once a block has aged it is handed to the anomaly registered as cobble_to_planks. Manual
 * triggers find an anchor block before calling the anomaly, from an explicit position, the
 * player's line of sight, nearby beds or the player's position. Placement and breaking events drop
 * pending entries at that block, and placement also cancels anomaly actor jobs that would still
 * touch it.
 */
package com.telmevan.raj;

import com.telmevan.raj.anomalies.InstantSmeltAnomaly;
import com.telmevan.raj.anomalies.MirrorMinesAnomaly;
import com.telmevan.raj.anomalies.NaturalFloorAnomaly;
import com.telmevan.raj.anomalies.PlankPlacementAnomaly;
import com.telmevan.raj.anomalies.RedBedAnomaly;
import com.telmevan.raj.anomalies.SealTunnelAnomaly;
import com.telmevan.raj.anomalies.TorchTrailAnomaly;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AnomalyManager {
	/**
	 * Keyed by definition id in registration order, so definitions() lists anomalies in the order
	 * the constructor registers them; a later registration with the same id would replace an
	 * earlier one.
	 */
	private final Map<String, Anomaly> anomalies = new LinkedHashMap<>();
	private final Set<UUID> sleeping = new HashSet<>();
	private final WorldChanges changes;
	private final Extrapolator extrapolator;
	private List<TrackingModel.Site> cachedSites = List.of();
	/**
	 * Sites snapshot that homeBed reuses for up to 600 clock ticks; sitesTick starts at -600 so
	 * the first lookup at clock 0 already counts as stale and refreshes.
	 */
	private long sitesTick = -600L;

	/**
	 * Builds an Extrapolator over the same WorldChanges, so the manager and the extrapolator use
	 * one instance.
	 */
	public AnomalyManager(final WorldChanges changes) {
		this(changes, new Extrapolator(changes));
	}

	public AnomalyManager(final WorldChanges changes, final Extrapolator extrapolator) {
		this.changes = changes;
		this.extrapolator = extrapolator;
		register(new NaturalFloorAnomaly());
		register(new SealTunnelAnomaly());
		register(new RedBedAnomaly());
		register(new InstantSmeltAnomaly());
		register(new PlankPlacementAnomaly());
		register(new TorchTrailAnomaly());
		// The mirror-mines anomaly receives the same extrapolator that tick() advances.
		register(new MirrorMinesAnomaly(extrapolator));
	}

	private void register(final Anomaly anomaly) {
		anomalies.put(anomaly.definition().id(), anomaly);
	}

	public List<Anomaly.Definition> definitions() {
		return anomalies.values().stream().map(Anomaly::definition).toList();
	}

	/**
	 * Debug commands are registered only in development builds; otherwise nothing is added here.
	 */
	public void commands(final CommandDispatcher<CommandSourceStack> dispatcher) {
		if (RajBuild.development()) {
			ExtrapolationCommands.register(dispatcher, extrapolator);
			ActorCommands.register(dispatcher);
		}
	}
	/**
	 * Resets sitesTick to -600 as well, so the next homeBed call rebuilds the site cache.
	 */
	public void clear() {
		sleeping.clear();
		cachedSites = List.of();
		sitesTick = -600L;
		extrapolator.clear();
		ActorEngine.clear();
		ActorPresentation.clearAll();
	}

	public void forget(final UUID player) {
		sleeping.remove(player);
	}
	/**
	 * Pending cobblestone conversions are processed first, then the extrapolator, actor
	 * presentation and actor engine advance in that order, each with the same server and data.
	 */
	public void tick(final MinecraftServer server, final TrackingData data) {
		delayed(server, data);
		extrapolator.tick(server, data);
		ActorPresentation.tick(server, data);
		ActorEngine.get(server, data).tick(server, data, changes);
	}


	public void placed(final ServerPlayer player, final TrackingData data, final BlockPos pos, final BlockState state) {
		placed(player, data, pos, state, InventoryPlanks.choose(player));
	}

	/**
	 * The block key is built from the dimension and position, so it matches the keys that schedule
	 * and delayed use.
	 */
	public void placed(final ServerPlayer player, final TrackingData data, final BlockPos pos, final BlockState state, final String planks) {
		final String key = TrackingModel.blockKey(BehaviorTracker.point(player.serverLevel(), pos));
		// Any placement at a pending spot invalidates the earlier conversion; cobblestone placed
		// again is rescheduled below with a fresh placedAt.
		data.model.delayedPlacements.remove(key);
		// Only steps from each job's cursor onward are checked, so a job whose already-executed
		// steps passed this block is kept.
		data.model.actor.jobs.removeIf(job -> job.anomaly && job.steps.stream().skip(job.cursor).anyMatch(step -> TrackingModel.blockKey(step.point()).equals(key)));
		if (!TrackingConfig.AUTOMATIC_ANOMALIES.get()) return;
		// An empty planks string means no planks were chosen, so nothing can be converted and no
		// entry is queued.
		if (state.is(Blocks.COBBLESTONE) && !planks.isEmpty()) {
			schedule(player, data, pos, planks);
		}
	}

	public void broken(final ServerLevel level, final TrackingData data, final BlockPos pos) {
		data.model.delayedPlacements.remove(TrackingModel.blockKey(BehaviorTracker.point(level, pos)));
	}

	private void schedule(final ServerPlayer player, final TrackingData data, final BlockPos pos, final String planks) {
		final String key = TrackingModel.blockKey(BehaviorTracker.point(player.serverLevel(), pos));
		// Capacity is 4096; a new key at capacity evicts whichever key the map iterates first,
		// while overwriting an existing key never evicts.
		if (!data.model.delayedPlacements.containsKey(key) && data.model.delayedPlacements.size() >= 4096) {
			data.model.delayedPlacements.remove(data.model.delayedPlacements.keySet().iterator().next());
		}
		final TrackingModel.DelayedPlacement pending = new TrackingModel.DelayedPlacement();
		pending.player = player.getUUID().toString();
		pending.point = BehaviorTracker.point(player.serverLevel(), pos);
		// placedAt uses the model clock, which delayed compares against COBBLE_DELAY.
		pending.placedAt = data.model.clock;
		pending.planks = planks;
		data.model.delayedPlacements.put(key, pending);
		data.setDirty();
	}
	private void delayed(final MinecraftServer server, final TrackingData data) {
		// At most 64 entries are examined per tick; the keys are copied first because the loop
		// removes and re-puts entries in the same map.
		final List<String> keys = data.model.delayedPlacements.keySet().stream().limit(64L).toList();
		for (final String key : keys) {
			final TrackingModel.DelayedPlacement pending = data.model.delayedPlacements.remove(key);
			// Entries without planks are dropped for good because they are never re-put.
			if (pending.planks == null || pending.planks.isEmpty()) continue;
			final ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(pending.player));
			boolean retain = true;
			// An offline player or one in another dimension keeps the entry waiting, as does an
			// unloaded target block.
			if (player != null && player.serverLevel().dimension().location().toString().equals(pending.point.dimension())) {
				final BlockPos pos = new BlockPos(pending.point.x(), pending.point.y(), pending.point.z());
				if (Visibility.loaded(player.serverLevel(), pos)) {
					// The cobblestone was mined or replaced, so the conversion is abandoned.
					if (!player.serverLevel().getBlockState(pos).is(Blocks.COBBLESTONE)) {
						retain = false;
					} else if (data.model.clock - pending.placedAt >= TrackingConfig.COBBLE_DELAY.get()) {
						// The entry is present in delayedPlacements during the trigger call and
						// removed afterwards; it is restored only when the result is not applied,
						// so a skipped conversion is retried on a later tick.
						data.model.delayedPlacements.put(key, pending);
						final Anomaly.Result result = anomalies.get("cobble_to_planks")
								.trigger(new Anomaly.Context(player, data, changes, pos, null, false));
						data.model.delayedPlacements.remove(key);
						retain = !result.applied();
					}
				}
			}
			if (retain) data.model.delayedPlacements.put(key, pending);
		}
		// Marking dirty whenever any key was examined covers removals and re-puts alike.
		if (!keys.isEmpty()) data.setDirty();
	}
	/**
	 * Failures come back as skip results rather than exceptions; a non-null explicitAnchor
	 * bypasses the line-of-sight and bed lookups.
	 */
	public Anomaly.Result trigger(final String id, final ServerPlayer player, final BlockPos explicitAnchor) {
		if (!TrackingConfig.ANOMALIES_ENABLED.get()) return Anomaly.Result.skip("Anomalies are disabled");
		final Anomaly anomaly = anomalies.get(id);
		if (anomaly == null) return Anomaly.Result.skip("Unknown anomaly: " + id);
		final TrackingData data = TrackingData.get(player.serverLevel().getServer());
		BlockPos anchor = explicitAnchor;
		if (anchor == null) {
			final Vec3 eye = player.getEyePosition();
			// Casts a ray eight blocks from the eyes along the view vector, stopping at block
			// outlines and passing through fluids.
			final BlockHitResult hit = player.serverLevel().clip(new ClipContext(eye,
					eye.add(player.getViewVector(1.0F).scale(8.0)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
			if (anomaly instanceof PlankPlacementAnomaly) {
				if (hit.getType() != HitResult.Type.BLOCK) {
					return Anomaly.Result.skip("Look at a cobblestone block within eight blocks, or specify coordinates");
				}
				anchor = hit.getBlockPos();
			} else if (anomaly instanceof NaturalFloorAnomaly || anomaly instanceof RedBedAnomaly) {
				// A bed in view wins; otherwise the respawn or home-site bed is used, and failing
				// that the closest bed within eight blocks of the player.
				if (hit.getType() == HitResult.Type.BLOCK && player.serverLevel().getBlockState(hit.getBlockPos()).getBlock() instanceof BedBlock) {
					anchor = hit.getBlockPos();
				} else {
					anchor = homeBed(player, data);
					if (anchor == null) anchor = nearestBed(player, player.blockPosition(), 8);
				}
			} else {
				// Other anomalies anchor at the bed the player is sleeping in, or else at the
				// player's block position.
				anchor = player.getSleepingPos().orElse(player.blockPosition());
			}
		}
		// An unloaded anchor is rejected even when it was given explicitly.
		if (anchor == null || !Visibility.loaded(player.serverLevel(), anchor)) return Anomaly.Result.skip(
				"No loaded target. Look at a bed, use a personal bed spawn, or specify coordinates");
		if (anomaly instanceof PlankPlacementAnomaly) {
			final String key = TrackingModel.blockKey(BehaviorTracker.point(player.serverLevel(), anchor));
			// Example: looking at fresh cobblestone with no entry queued schedules it and returns
			// a skip. A second call at the same block finds the entry and triggers the anomaly at
			// once, with the final Context flag true rather than the false the tick path passes.
			if (!data.model.delayedPlacements.containsKey(key) && player.serverLevel().getBlockState(anchor).is(Blocks.COBBLESTONE)) {
				final String planks = InventoryPlanks.choose(player);
				if (planks.isEmpty()) return Anomaly.Result.skip("No planks are present in the target player's inventory");
				schedule(player, data, anchor, planks);
				return Anomaly.Result.skip("Scheduled cobblestone conversion; it must age and be out of sight first");
			}
			final Anomaly.Result result = anomaly.trigger(new Anomaly.Context(player, data, changes, anchor, null, true));
			// A successful manual conversion also clears the queued entry so the tick loop does
			// not retry it.
			if (result.applied()) data.model.delayedPlacements.remove(key);
			return result;
		}
		return anomaly.trigger(new Anomaly.Context(player, data, changes, anchor, null, true));
	}

	private BlockPos homeBed(final ServerPlayer player, final TrackingData data) {
		// The respawn point counts only in the current dimension, and only when it is loaded and
		// still a bed block.
		if (player.getRespawnPosition() != null && player.getRespawnDimension().equals(player.serverLevel().dimension())) {
			final BlockPos pos = player.getRespawnPosition();
			if (Visibility.loaded(player.serverLevel(), pos) && player.serverLevel().getBlockState(pos).getBlock() instanceof BedBlock) return pos;
		}
		if (data.model.clock - sitesTick >= 600L) {
			cachedSites = data.model.sites();
			sitesTick = data.model.clock;
		}
		final Map<String, Double> scores = data.model.homeScores(player.getUUID().toString(), cachedSites);
		// Candidates are sites in the player's dimension with a home score of at least 0.30 and at
		// least one recorded bed, highest score first, three at most; each is searched within 48
		// blocks of its center and the first bed found is returned.
		final List<TrackingModel.Site> candidates = cachedSites.stream()
				.filter(candidate -> candidate.center.dimension().equals(player.serverLevel().dimension().location().toString()))
				.filter(candidate -> scores.getOrDefault(candidate.id, 0.0) >= 0.30)
				.filter(candidate -> candidate.features.getOrDefault("bed", 0L) > 0L)
				.sorted(Comparator.comparingDouble((TrackingModel.Site candidate) -> scores.getOrDefault(candidate.id, 0.0)).reversed())
				.limit(3L).toList();
		for (final TrackingModel.Site site : candidates) {
			final BlockPos bed = nearestBed(player, new BlockPos(site.center.x(), site.center.y(), site.center.z()), 48);
			if (bed != null) return bed;
		}
		return null;
	}

	/**
	 * Looks only in chunks already loaded, via getChunkNow, and scans their block entities rather
	 * than every block; returns the bed with the smallest squared distance to center, or null.
	 */
	private BlockPos nearestBed(final ServerPlayer player, final BlockPos center, final int radius) {
		final List<BlockPos> beds = new ArrayList<>();
		final var level = player.serverLevel();
		// Shift binds looser than arithmetic, so the range runs from (center - radius) >> 4 to
		// (center + radius) >> 4; for x 100 and radius 8 that is chunk 92>>4 = 5 through 108>>4 =
		// 6.
		for (int x = center.getX() - radius >> 4; x <= center.getX() + radius >> 4; x++) {
			for (int z = center.getZ() - radius >> 4; z <= center.getZ() + radius >> 4; z++) {
				final var chunk = level.getChunkSource().getChunkNow(x, z);
				if (chunk == null) continue;
				chunk.getBlockEntities().forEach((pos, entity) -> {
					// The chunk range is a square, so the squared-distance test trims it to a
					// sphere of the given radius.
					if (entity.getBlockState().getBlock() instanceof BedBlock && pos.distSqr(center) <= radius * radius) {
						beds.add(pos.immutable());
					}
				});
			}
		}
		return beds.stream().min(Comparator.comparingDouble(pos -> pos.distSqr(center))).orElse(null);
	}
}
