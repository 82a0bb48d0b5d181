/*
 * Turns block changes and periodic position samples into extrapolation data for each player. block
 * classifies a break or placement as farming, mining or building, and updates the player's habit
 * counters for ore veins, fluid sealing and utility placements. It then stores a trace with the
 * block values before and after, plus the held digging tool. sample reserves the air the player
 * occupies and records underground standing spots as trails grouped into four-block cells.
 * Generated structures are left out of habits, traces and trails.
 */
package com.telmevan.raj;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class BehaviorRecorder {
	private BehaviorRecorder() {
	}

	public static void block(
			final ServerPlayer player,
			final TrackingData data,
			final BlockPos pos,
			final BlockState before,
			final BlockState after,
			final boolean placement) {
		if (GeneratedStructures.excluded(player.serverLevel(), pos)) return;
		final ExtrapolationModel model = data.model.extrapolation;
		// Air left behind is reserved in the model, and a solid placement removes the block from
		// protectedAir.
		if (after.isAir()) {
			model.reserve(BehaviorTracker.point(player.serverLevel(), pos));
		} else if (placement) {
			model.protectedAir.remove(TrackingModel.blockKey(BehaviorTracker.point(player.serverLevel(), pos)));
		}
		final String id = player.getUUID().toString();
		final ExtrapolationModel.Habits habits = model.habits.computeIfAbsent(id, ignored -> new ExtrapolationModel.Habits());
		final String kind;
		final String action;
		// The crop checks come first, so breaking a crop underground counts as farming rather than
		// mining.
		if (before.getBlock() instanceof CropBlock || after.getBlock() instanceof CropBlock || after.is(Blocks.FARMLAND)) {
			kind = "farming";
			action = placement ? "plant" : "harvest";
		} else if (!placement && (Terrain.natural(before) || Terrain.ore(before)) && !player.serverLevel().canSeeSky(pos)) {
			kind = "mining";
			action = "excavate";
			// Example: an ore broken at (0,10,0) sets vein and lastMiningPoint. The next non-ore
			// break at (1,10,0) is Manhattan distance 1 and counts as continueFromVein, while one
			// at (3,10,0) counts as returnToPath.
			if (Terrain.ore(before)) {
				TrackingModel.increment(habits.oresMined, BlockEvidence.id(before), 1L);
				habits.vein = true;
			} else if (habits.vein && habits.lastMiningPoint != null) {
				// Adjacency observed after the mined ore distinguishes vein completion
				// from leaving the seam and returning to the previous excavation path.
				if (pos.distManhattan(new BlockPos(habits.lastMiningPoint.x(), habits.lastMiningPoint.y(),
						habits.lastMiningPoint.z())) > 2) habits.returnToPath++;
				else habits.continueFromVein++;
				habits.vein = false;
			}
			// A change of facing within 100 ticks of a fluid seal is counted in fluidTurns under
			// the new facing's name.
			final int direction = player.getDirection().get3DDataValue();
			if (direction != habits.lastDirection && habits.fluidSeals > 0L
					&& data.model.clock - habits.lastSeal < 100L) {
				TrackingModel.increment(habits.fluidTurns, player.getDirection().getName(), 1L);
			}
			habits.lastDirection = direction;
			habits.lastMine = data.model.clock;
			habits.lastMiningPoint = BehaviorTracker.point(player.serverLevel(), pos);
		} else if (placement && habits.lastMiningPoint != null && data.model.clock - habits.lastMine < 400L
				&& habits.lastMiningPoint.distance(BehaviorTracker.point(player.serverLevel(), pos)) <= 24.0
				&& (after.is(Blocks.CHEST) || after.is(Blocks.FURNACE) || after.is(Blocks.TORCH)
				|| after.is(Blocks.WALL_TORCH) || after.is(Blocks.COBBLESTONE))) {
			// Utility placements must come within 400 ticks and 24 blocks of the last mining
			// break. Only chests and furnaces are tallied, and cobblestone touching a loaded fluid
			// counts as one seal however many sides touch fluid.
			kind = "mining";
			action = "utility";
			if (after.is(Blocks.CHEST) || after.is(Blocks.FURNACE)) {
				TrackingModel.increment(habits.utilities, BlockEvidence.id(after), 1L);
			}
			if (after.is(Blocks.COBBLESTONE)) {
				for (final Direction direction : Direction.values()) {
					final BlockPos next = pos.relative(direction);
					if (Visibility.loaded(player.serverLevel(), next)
							&& !player.serverLevel().getFluidState(next).isEmpty()) {
						habits.fluidSeals++;
						habits.lastSeal = data.model.clock;
						break;
					}
				}
			}
		} else if (placement) {
			kind = "building";
			action = "place";
		} else {
			// Breaks that are neither farming nor underground mining leave no trace.
			return;
		}
		final ExtrapolationModel.Trace trace = model.observe(id, kind, new ExtrapolationModel.Sample(
				BehaviorTracker.point(player.serverLevel(), pos), BlockValues.of(before),
				BlockValues.of(after), action, data.model.clock));
		// The tool is set here only for digging tools; other held items leave trace.tool
		// untouched.
		if (player.getMainHandItem().getItem() instanceof DiggerItem) {
			trace.tool = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString();
		}
		data.setDirty();
	}

	public static void sample(final ServerPlayer player, final TrackingData data) {
		final ServerLevel level = player.serverLevel();
		final BlockPos pos = player.blockPosition();
		// The feet and head blocks are reserved whenever they are air, before any of the
		// underground checks.
		for (final BlockPos occupied : new BlockPos[]{pos, pos.above()}) {
			if (level.getBlockState(occupied).isAir()) {
				data.model.extrapolation.reserve(BehaviorTracker.point(level, occupied));
			}
		}
		// A trail needs a covered, dry, air-filled spot with a loaded block below; the loop then
		// requires natural terrain 2 to 8 blocks overhead, and a sturdy floor is checked after it.
		if (GeneratedStructures.excluded(level, pos) || level.canSeeSky(pos) || !level.getBlockState(pos).isAir()
				|| !level.getFluidState(pos).isEmpty() || !Visibility.loaded(level, pos.below())) return;
		boolean underground = false;
		for (int y = 2; y <= 8; y++) {
			if (Visibility.loaded(level, pos.above(y)) && Terrain.natural(level.getBlockState(pos.above(y)))) {
				underground = true;
				break;
			}
		}
		if (!underground || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) return;
		final String id = player.getUUID().toString();
		// floorDiv groups positions into four-block cells, rounding negatives down: x -1 maps to
		// cell -1 and x 5 to cell 1, so repeated samples in one cell update a single trail.
		final String key = id + "|" + level.dimension().location() + "|" + Math.floorDiv(pos.getX(), 4)
				+ "," + Math.floorDiv(pos.getY(), 4) + "," + Math.floorDiv(pos.getZ(), 4);
		final Map<String, ExtrapolationModel.Trail> trails = data.model.extrapolation.trails;
		final ExtrapolationModel.Trail trail = trails.computeIfAbsent(key, ignored -> new ExtrapolationModel.Trail());
		trail.player = id;
		trail.point = BehaviorTracker.point(level, pos);
		trail.lastSeen = data.model.clock;
		// mine records whether a mining run was active when the spot was sampled; trails are then
		// capped at 8192 by evicting keys in the map's iteration order.
		trail.mine = data.model.players.get(id).miningAttention.start != null;
		while (trails.size() > 8192) trails.remove(trails.keySet().iterator().next());
		data.setDirty();
	}
}
