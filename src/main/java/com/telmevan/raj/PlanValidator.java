/*
 * Checks an extrapolated block-change plan against the live server world and returns the first
 * reason it must not run, or an empty string when every step passes. A first pass resolves each
 * step's planned state into a position map, so that bed halves, door halves and support under
 * falling blocks can be judged against the plan's other steps. A second pass checks each step in
 * order: location and lease, an exact match with the recorded before-state, protection and fluids,
 * neighbours and nearby block entities, home regions, ore preferences, action-specific rules,
 * paired blocks, and entity occupancy.
 */
package com.telmevan.raj;

import java.util.HashMap;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public final class PlanValidator {
	private PlanValidator() {}

	public static String validate(ServerPlayer player, TrackingData data, ExtrapolationModel.Request plan) {
		ServerLevel level = player.serverLevel();
		HashMap<BlockPos, BlockState> proposed = new HashMap<>();
		for (ExtrapolationModel.Step candidate : plan.steps) {
			Optional<BlockState> plannedState = BlockValues.state(candidate.after());
			if (plannedState.isEmpty()) return "An observed block type or state is unavailable";
			// If two steps share a position, the later step's planned state wins in the map.
			proposed.put(new BlockPos(candidate.point().x(), candidate.point().y(), candidate.point().z()), plannedState.get());
		}
		for (ExtrapolationModel.Step step : plan.steps) {
			BlockPos pos = new BlockPos(step.point().x(), step.point().y(), step.point().z());
			// Dimensions are compared as id strings against the player's current level, so the
			// plan must lie in the world the player is in.
			if (!step.point().dimension().equals(level.dimension().location().toString()) || !ActionGenerator.insideLease(plan, pos)
					|| !Visibility.loaded(level, pos) || !level.getWorldBorder().isWithinBounds(pos))
				return "Plan extends outside loaded saved terrain or the world border";
			Optional<BlockState> expected = BlockValues.state(step.before());
			Optional<BlockState> planned = BlockValues.state(step.after());
			// Block states are canonical shared instances, so reference comparison demands an
			// exact match, properties included.
			if (expected.isEmpty() || planned.isEmpty() || level.getBlockState(pos) != expected.get()) return "Terrain changed since planning";
			// Also rejects no-op steps whose before and after states are the same.
			if (WorldGuard.protectedBlock(level, data, pos) || expected.get().getFluidState().isEmpty() == false
					|| planned.get().getFluidState().isEmpty() == false || expected.get() == planned.get())
				return "Plan would alter protected progress, fluids, or an excluded structure";
			// All six neighbours must be loaded. For excavation, each neighbour must also have no
			// confirmed material record and be air, fluid, natural terrain or ore.
			for (Direction direction : Direction.values()) {
				if (!Visibility.loaded(level, pos.relative(direction))) return "A neighboring chunk is not loaded";
				if (step.action().equals("excavate")) {
					BlockPos side = pos.relative(direction);
					BlockState sideState = level.getBlockState(side);
					String material = data.model.confirmedMaterial(BehaviorTracker.point(level, side));
					if (!material.isEmpty() || (!sideState.isAir() && sideState.getFluidState().isEmpty()
							&& !Terrain.natural(sideState) && !Terrain.ore(sideState)))
						return "Excavation would disturb an existing constructed block or its support";
				}
			}
			// The 3x3x3 cube includes the position itself, so any loaded-chunk gap or block entity
			// within one block rejects the step.
			for (BlockPos nearby : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
				if (!Visibility.loaded(level, nearby) || level.getBlockEntity(nearby) != null) return "Work is too close to an existing container or block entity";
			}
			TrackingModel.Region region = data.model.regions.get(BehaviorTracker.point(level, pos).regionKey());
			// Inside a region with a recorded bed, only building plans may work, and only at
			// positions that can see the sky.
			if (region != null && region.currentFeatures.getOrDefault("bed", 0L) > 0 && (!plan.kind.equals("building") || !level.canSeeSky(pos)))
				return "Work overlaps a known home region";
			boolean excavation = step.action().equals("excavate");
			if (!excavation && Terrain.ore(expected.get())) return "A non-excavation action would erase an ore resource";
			// Ore can only be excavated when the player's recorded preferences still want that ore
			// id.
			if (excavation && Terrain.ore(expected.get()) && !data.model.extrapolation.oreWanted(plan.player, BlockEvidence.id(expected.get())))
				return "Ore selection no longer matches the player's recorded preferences";
			// Utility steps are treated like excavation only in mining plans; in other plan kinds
			// they fall through to the addition rule and need air.
			boolean utility = plan.kind.equals("mining") && step.action().equals("utility");
			if (excavation || utility || step.action().equals("barrier")) {
				// Sand-like falling blocks are refused as targets even when natural, and a falling
				// block directly above is refused next.
				if (!(Terrain.natural(expected.get()) || Terrain.ore(expected.get())) || expected.get().getBlock() instanceof FallingBlock)
					return "Excavation is not untouched natural rock or soil";
				if (level.getBlockState(pos.above()).getBlock() instanceof FallingBlock) return "Excavation could cause a falling-block collapse";
				// Barrier steps skip the nearby-fluid check that excavation and utility steps must
				// pass.
				if (!step.action().equals("barrier") && ActionGenerator.fluidNearby(level, pos)) return "Excavation could release water or lava";
			} else if (step.action().equals("support")) {
				// Support steps turn soil into farmland, so only the four dirt variants are
				// accepted, and water must already be close by.
				if (!expected.get().is(Blocks.DIRT) && !expected.get().is(Blocks.GRASS_BLOCK) && !expected.get().is(Blocks.COARSE_DIRT)
						&& !expected.get().is(Blocks.ROOTED_DIRT)) return "New farmland would replace something other than untouched soil";
				if (!irrigated(player, pos)) return "New farmland has no existing irrigation";
			} else if (!expected.get().isAir()) {
				return "An addition would overwrite an existing block";
			}
			if (planned.get().getBlock() instanceof BedBlock) {
				BedPart part = planned.get().getValue(BedBlock.PART);
				Direction facing = planned.get().getValue(BedBlock.FACING);
				// A foot's partner lies one block toward its facing, and a head's partner lies one
				// block away from it. For example, a FOOT facing north at (0,64,0) needs a HEAD
				// facing north at (0,64,-1) in the same plan.
				BlockPos other = pos.relative(part == BedPart.FOOT ? facing : facing.getOpposite());
				BlockState pair = proposed.get(other);
				if (pair == null || pair.getBlock() != planned.get().getBlock() || pair.getValue(BedBlock.PART) == part
						|| pair.getValue(BedBlock.FACING) != facing) return "Generated bed halves are incomplete or mismatched";
			}
			if (planned.get().getBlock() instanceof DoorBlock) {
				DoubleBlockHalf half = planned.get().getValue(DoorBlock.HALF);
				// A lower door half needs its upper half planned directly above, and an upper half
				// needs its lower half below.
				BlockPos other = half == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
				BlockState pair = proposed.get(other);
				if (pair == null || pair.getBlock() != planned.get().getBlock() || pair.getValue(DoorBlock.HALF) == half)
					return "Generated door halves are incomplete";
			}
			if (planned.get().getBlock() instanceof FallingBlock) {
				// Support comes from the plan's own block below when one is planned, otherwise
				// from the current world.
				BlockState below = proposed.getOrDefault(pos.below(), level.getBlockState(pos.below()));
				if (!below.isFaceSturdy(level, pos.below(), Direction.UP)) return "A generated falling block lacks stable support";
			}
			// Passing a null entity excludes nothing, so any entity inside the target block's box
			// blocks a non-air placement.
			if (!planned.get().isAir() && !level.getEntities((net.minecraft.world.entity.Entity) null, new AABB(pos)).isEmpty())
				return "An entity occupies an addition";
		}
		return "";
	}

	/**
	 * Searches a 9x2x9 box from soil level to one block above for loaded water, including flowing
	 * water under the water fluid tag.
	 */
	private static boolean irrigated(ServerPlayer player, BlockPos soil) {
		for (BlockPos nearby : BlockPos.betweenClosed(soil.offset(-4, 0, -4), soil.offset(4, 1, 4))) {
			if (Visibility.loaded(player.serverLevel(), nearby) && player.serverLevel().getFluidState(nearby).is(FluidTags.WATER)) return true;
		}
		return false;
	}
}
