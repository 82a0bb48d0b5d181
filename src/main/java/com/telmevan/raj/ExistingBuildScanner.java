/*
 * Scans loaded chunks around players across many ticks, counting manufactured materials and
 * feature categories per chunk section. schedule fills a bounded queue with the nearest chunks
 * first. tick consumes the queue within a block budget and about 2 ms, walking each chunk section
 * by section and block by block. It hands each finished section's counts to the tracking model
 * through snapshot, then records the chunk's scan time in scannedChunks. invalidate lets a block
 * change rewind a queued chunk or force a rescan, and queued mirrors the queue's keys so a chunk
 * sits in the queue at most once.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class ExistingBuildScanner {
	/**
	 * Once the queue holds this many chunks, schedule adds nothing more until tick drains it.
	 */
	private static final int MAX_QUEUE = 256;
	/**
	 * Progress through one chunk. section indexes the chunk's sections, and cursor runs from 0 to
	 * 4096 within the current section. The two maps hold counts for the current section only.
	 */
	private static final class Work {
		private final ServerLevel level;
		private final int x, z;
		private final String key;
		private int section, cursor;
		private final Map<String, Long> materials = new LinkedHashMap<>(), features = new LinkedHashMap<>();
		private Work(ServerLevel level, int x, int z) { this.level = level; this.x = x; this.z = z; this.key = key(level, x, z); }
	}
	private final ArrayDeque<Work> queue = new ArrayDeque<>();
	private final Set<String> queued = new HashSet<>();
	private final BlockEvidence evidence;
	public ExistingBuildScanner(BlockEvidence evidence) { this.evidence = evidence; }
	/**
	 * Dimension id plus chunk coordinates, for example "minecraft:overworld|3,-2".
	 */
	public static String key(ServerLevel level, int x, int z) { return level.dimension().location() + "|" + x + "," + z; }
	public int pending() { return queue.size(); }

	public void clear() {
		queue.clear();
		queued.clear();
	}

	/**
	 * Forgets the chunk's scan time so it is scheduled again. If the chunk is queued and has reached
	 * or passed the changed block's section, the scan restarts at that section. The break is correct because
	 * a key is queued only once.
	 */
	public void invalidate(ServerLevel level, BlockPos pos, TrackingModel model) {
		// The shift floors toward negative infinity, so block x = -1 lands in chunk -1, not chunk
		// 0.
		String key = key(level, pos.getX() >> 4, pos.getZ() >> 4);
		model.scannedChunks.remove(key);
		for (Work work : queue) {
			if (work.key.equals(key)) {
				int changed = level.getSectionIndex(pos.getY());
				if (work.section >= changed) {
					work.section = changed;
					work.cursor = 0;
					// These counts belong to the section being restarted, so they are dropped to
					// avoid counting its blocks twice.
					work.materials.clear();
					work.features.clear();
				}
				break;
			}
		}
	}

	public void schedule(MinecraftServer server, TrackingModel model) {
		int radius = TrackingConfig.SCAN_RADIUS.get();
		// Rings are the outer loop, so every player's ring 0 comes before any player's ring 1, and
		// the capped queue fills closest-first across all players.
		for (int ring = 0; ring <= radius; ring++) {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (player.isSpectator()) continue;
				ServerLevel level = player.serverLevel();
				for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) {
					// Keeps only the border of each square: ring 1 yields 8 chunks and ring 2
					// yields 16.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
					int x = player.chunkPosition().x + dx, z = player.chunkPosition().z + dz;
					String key = key(level, x, z);
					Long scanned = model.scannedChunks.get(key);
					// A chunk is added only if there is room, it is not already queued, it was
					// never scanned or its scan is at least RESCAN_TICKS old, and it is currently
					// loaded.
					if (queue.size() < MAX_QUEUE && !queued.contains(key) &&
							(scanned == null || model.clock - scanned >= TrackingConfig.RESCAN_TICKS.get()) &&
							level.getChunkSource().getChunkNow(x, z) != null) {
						queue.add(new Work(level, x, z));
						queued.add(key);
					}
				}
			}
		}
	}

	public void tick(TrackingData data) {
		int budget = TrackingConfig.SCAN_BLOCKS.get();
		// 2,000,000 ns is 2 ms of wall time per tick.
		long deadline = System.nanoTime() + 2_000_000L;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int examined = 0;
		// The clock is read only when examined is a multiple of 128, including the very first pass
		// at 0, so nanoTime is not called for every block.
		while (examined < budget && !queue.isEmpty() && (examined % 128 != 0 || System.nanoTime() < deadline)) {
			Work work = queue.peek();
			LevelChunk chunk = work.level.getChunkSource().getChunkNow(work.x, work.z);
			// A chunk unloaded since scheduling is dropped without a scan time, so schedule can
			// queue it again later.
			if (chunk == null) { removeFirst(); continue; }
			// Excluded chunks are marked and recorded as scanned in one step, and none of their
			// blocks are counted.
			if (GeneratedStructures.excluded(chunk)) {
				GeneratedStructures.mark(work.level, chunk, data.model);
				data.model.scannedChunks.put(work.key, data.model.clock);
				data.setDirty();
				removeFirst();
				continue;
			}
			LevelChunkSection[] sections = chunk.getSections();
			if (work.section >= sections.length) {
				// Caps scannedChunks at twice MAX_REGIONS by removing the first key its iterator
				// returns. The only effect is that the removed chunk becomes eligible for
				// rescanning.
				if (data.model.scannedChunks.size() >= TrackingConfig.MAX_REGIONS.get() * 2) {
					data.model.scannedChunks.remove(data.model.scannedChunks.keySet().iterator().next());
				}
				data.model.scannedChunks.put(work.key, data.model.clock);
				data.setDirty();
				removeFirst();
				continue;
			}
			LevelChunkSection section = sections[work.section];
			// Converts the section index to the block Y of the section's bottom layer.
			int baseY = work.level.getSectionYFromSectionIndex(work.section) * 16;
			// An all-air section clears the confirmed blocks of the region holding its corner. It
			// jumps the cursor to the end so an empty snapshot is written below, and charges 128
			// units of the budget.
			if (section.hasOnlyAir()) {
				TrackingModel.Region region = data.model.regions.get(new TrackingModel.Point(
						work.level.dimension().location().toString(), work.x * 16, baseY, work.z * 16).regionKey());
				if (region != null) region.confirmedBlocks.clear();
				work.cursor = 4096;
				examined += 128;
			} else {
				// The cursor packs x in the low 4 bits, z in the next 4 and y above them; for
				// example 291 decodes to x=3, z=2, y=1.
				int index = work.cursor++, x = index & 15, z = index >> 4 & 15, y = index >> 8;
				BlockState state = section.getBlockState(x, y, z);
				BlockEvidence.Evidence block = evidence.of(state);
				pos.set(work.x * 16 + x, baseY + y, work.z * 16 + z);
				TrackingModel.Point point = BehaviorTracker.point(work.level, pos);
				String confirmed = data.model.confirmedMaterial(point);
				// A confirmation whose stored id no longer matches the block is erased, and the
				// block then counts by its own classification.
				if (!confirmed.isEmpty() && !confirmed.equals(BlockEvidence.id(state))) {
					data.model.confirmBlock(point, "", TrackingConfig.MAX_REGIONS.get());
					confirmed = "";
				}
				// A confirmed material wins over classification, so a block confirmed earlier
				// still counts even if classify gives it no material.
				String material = confirmed.isEmpty() ? block.material() : confirmed;
				if (!material.isEmpty()) TrackingModel.increment(work.materials, material, 1L);
				if (!block.feature().isEmpty()) TrackingModel.increment(work.features, block.feature(), 1L);
				examined++;
			}
			// Section done: its counts go to the model at the section's corner, then the maps and
			// cursor reset for the next section.
			if (work.cursor >= 4096) {
				data.model.snapshot(new TrackingModel.Point(work.level.dimension().location().toString(),
						work.x * 16, baseY, work.z * 16), work.materials, work.features, TrackingConfig.MAX_REGIONS.get());
				work.materials.clear();
				work.features.clear();
				work.cursor = 0;
				work.section++;
				data.setDirty();
			}
		}
	}

	/**
	 * Removing the key alongside the queue entry keeps queued in step, so the chunk can be
	 * scheduled again.
	 */
	private void removeFirst() { queued.remove(queue.removeFirst().key); }
}
