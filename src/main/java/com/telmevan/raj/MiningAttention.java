/*
 * Tracks one mining run per instance from block-break events and scores how likely the player is
 * mining straight ahead without attention. broken() opens or continues a run, counts the blocks
 * broken, and counts how many stay within a one-block corridor along the run's direction. update()
 * turns those counts into score, likelyZonedOut and episodes. broken() calls it with zero ticks; a
 * caller can pass elapsed ticks to add to zonedOutTicks. resetRun() clears run state but leaves
 * episodes and zonedOutTicks accumulating.
 */
package com.telmevan.raj;

/** Transient behavioral inference. It never chooses blocks or writes world state. */
public final class MiningAttention {
	public long started;
	public long lastBreak;
	public int blocks;
	public int straightBlocks;
	public int seenOres;
	public int ignoredOres;
	public int dx;
	public int dz;
	public String lowerMaterial = "";
	public String upperMaterial = "";
	public TrackingModel.Point start;
	public TrackingModel.Point last;

	public double score;
	/** Set while a long, straight mining run has passed by at least one ignored ore. */
	public boolean likelyZonedOut;
	public long zonedOutTicks;
	public long episodes;

	public void broken(long now, TrackingModel.Point point, int nextDx, int nextDz, boolean natural, boolean ore, int standingY,
			String materialId) {
		// A placed block or an ore ends the run; with start cleared, the next natural break opens
		// a fresh run.
		if (!natural || ore) { resetRun(); lastBreak = now; return; }
		// A new run opens when none exists, when more than 100 has passed since the last break, on
		// a dimension change, or when the supplied direction differs from the run's.
		if (start == null || now - lastBreak > 100 || !start.dimension().equals(point.dimension()) || nextDx != dx || nextDz != dz) {
			// The anchor uses the standing Y, not the broken block's Y, so the material checks
			// below compare against the player's foot level.
			resetRun(); started = now; start = new TrackingModel.Point(point.dimension(), point.x(), standingY, point.z());
			dx = nextDx; dz = nextDz;
		}
		blocks++;
		// forward is the dot product with the run direction, and lateral is the cross-product
		// magnitude. For example, with dx=1, dz=0 and the point 5 east and 1 south of the start,
		// forward is 5 and lateral is |5*0 - 1*1| = 1, so the block still counts as straight.
		int forward = (point.x() - start.x()) * dx + (point.z() - start.z()) * dz;
		int lateral = Math.abs((point.x() - start.x()) * dz - (point.z() - start.z()) * dx);
		// forward >= -1 lets the block just behind the anchor count too.
		if (lateral <= 1 && Math.abs(point.y() - start.y()) <= 1 && forward >= -1) straightBlocks++;
		// Only blocks in the anchor's own column record materials: foot level sets lowerMaterial
		// and one above sets upperMaterial.
		if (point.x() == start.x() && point.z() == start.z()) {
			if (point.y() == start.y()) lowerMaterial = materialId;
			else if (point.y() == start.y() + 1) upperMaterial = materialId;
		}
		last = point; lastBreak = now;
		update(now, 0);
	}

	public void update(long now, int ticks) {
		// Applies the same 100 staleness rule as broken(), so an idle run decays to a zero score
		// here.
		if (start == null || now - lastBreak > 100) { resetRun(); return; }
		double straightness = blocks == 0 ? 0 : (double) straightBlocks / blocks;
		// A run qualifies after lasting 600, with at least 24 blocks, of which at least 85% are
		// straight.
		boolean candidate = now - started >= 600 && blocks >= 24 && straightness >= .85;
		// Example: 1200 elapsed, 48 blocks and 1 ignored ore give .45 + .20 + .10 + .10 = .85. The
		// component caps sum to exactly .95, the outer cap.
		double next = candidate ? Math.min(.95, .45 + Math.min(.20, (now - started) / 6000.0) + Math.min(.10, blocks / 480.0)
				+ Math.min(.20, ignoredOres * .10)) : 0;
		boolean zonedOut = candidate && ignoredOres > 0;
		// episodes counts only transitions from not zoned out to zoned out, not ticks spent in
		// that state.
		if (zonedOut && !likelyZonedOut) episodes++;
		likelyZonedOut = zonedOut;
		score = next;
		if (zonedOut) zonedOutTicks += ticks;
	}

	/**
	 * Ores ignored while no run is open are not counted.
	 */
	public void ignoredOre() { if (start != null) ignoredOres++; }
	/**
	 * started, lastBreak, dx and dz survive a reset; broken() overwrites started, dx and dz
	 * whenever it opens a new run.
	 */
	public void resetRun() { start = null; last = null; blocks = 0; straightBlocks = 0; seenOres = 0; ignoredOres = 0;
		lowerMaterial = ""; upperMaterial = "";
		score = 0; likelyZonedOut = false; }
}
