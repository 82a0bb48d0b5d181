/*
 * Learns which items the actor can fish for and then fishes for them. repair and observe fill
 * fishingDrops from recorded lessons and real catches, and observe also stores the water used.
 * pursue acts only on items in fishingDrops and needs a rod and suitable water. It walks to a spot
 * two blocks above the water, casts through a server player context and hands the line to
 * ActorInteractionCycles. ready and cancel check or drop the live hook. findWater reuses the
 * stored water or continues a scan that persists across calls.
 */
package com.telmevan.raj;

import com.telmevan.raj.mixin.FishingHookAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;

public final class ActorFishing {
	private ActorFishing() {
	}

	public static void repair(ActorModel actor) {
		for (ActorModel.Lesson lesson : actor.lessons.values()) {
			boolean cast = lesson.steps.stream().anyMatch(step -> step.action().equals("use_item")
					&& step.item().equals("minecraft:fishing_rod"));
			boolean culinary = lesson.steps.stream()
					.anyMatch(step -> step.action().equals("craft") || step.action().equals("smelt")
							|| step.action().equals("break"));
			// Only lessons that cast a rod and contain no craft, smelt or break step count as pure
			// fishing.
			if (!cast || culinary) continue;
			for (ActorModel.ObservedAction step : lesson.steps) {
				if (step.action().equals("pickup") && step.item().equals("minecraft:fishing_rod")) {
					// Merging with max marks the target as known (at least 1) without raising an
					// existing count, so running repair again changes nothing.
					actor.fishingDrops.merge(step.target(), 1L, Math::max);
				}
			}
		}
	}

	public static void observe(ServerPlayer player, TrackingData data, ItemStack result, BlockPos water) {
		if (result.isEmpty()) return;
		// Catch counts add up across calls, while fishingWater is overwritten by the latest spot.
		data.model.actor.fishingDrops.merge(ActorInventory.id(result), (long) result.getCount(), Long::sum);
		data.model.actor.fishingWater = BehaviorTracker.point(player.serverLevel(), water);
		ActorEngine.get(player.getServer(), data).learning().result(player, data, "fish", result);
	}

	private static int rod(ActorInventory inventory) {
		for (int i = 0; i < inventory.slots.size(); i++)
			if (inventory.slots.get(i).getItem() instanceof FishingRodItem) return i;
		return -1;
	}

	public static boolean known(ActorModel actor, String item) {
		return actor.fishingDrops.getOrDefault(item, 0L) > 0L;
	}

	public static boolean ready(ServerPlayer player) {
		// Ready means the bobber reports a bite through the mixin accessor or has hooked an
		// entity.
		return player.fishing != null && (((FishingHookAccess) player.fishing).raj$biting()
				|| player.fishing.getHookedIn() != null);
	}

	public static void cancel(ServerPlayer player) {
		if (player.fishing != null) player.fishing.discard();
	}

	public static boolean pursue(ServerLevel level, TrackingData data, ActorInventory inventory, String item) {
		ActorModel actor = data.model.actor;
		if (!known(actor, item)) return false;
		// A running cycle counts as progress, so no second cast is made.
		if (ActorInteractionCycles.active(level, data, inventory)) return true;
		int slot = rod(inventory);
		if (slot < 0) return false;
		BlockPos water = findWater(level, data);
		if (water == null) {
			// Returns true because the search is still progress toward the item.
			new ActorNavigation().search(level, data, "minecraft:water");
			actor.status = "Searching for open water for the observed fishing method";
			return true;
		}
		// Two blocks up is the first of the two air blocks that suitable requires above the water.
		TrackingModel.Point standing = BehaviorTracker.point(level, water.above(2));
		if (!ActorEngine.approach(level, data, standing)) return true;
		inventory.select(actor, slot);
		ActorPresentation.sync(level, data, inventory);
		ServerPlayer player = ActorPresentation.context(level, data);
		player.setPos(water.getX() + 0.5D, water.getY() + 2D, water.getZ() + 0.5D);
		actor.position = BehaviorTracker.point(level, player.blockPosition());
		// A yaw of -90 faces east (+X), toward the three water blocks that suitable checks. The
		// positive pitch tilts the view down toward the water.
		player.setYRot(-90F);
		player.setXRot(50F);
		player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
		ActorPresentation.copyBack(player, inventory);
		// No hook was spawned, so the cast failed.
		if (player.fishing == null) return false;
		ActorInteractionCycles.Cycle cycle = ActorInteractionCycles.method(actor, item);
		// Without a cycle to reel it in, the hook is discarded rather than left out.
		if (cycle == null) {
			cancel(player);
			return false;
		}
		ActorInteractionCycles.started(level, data, inventory, cycle, null);
		// The max with 1 keeps the start marker nonzero even at clock 0.
		actor.fishingStarted = Math.max(1L, data.model.clock);
		actor.readyAt = data.model.clock + 1_600L;
		actor.actions++;
		actor.status = "Cast a fishing line using the observed catch method";
		return true;
	}

	public static BlockPos findWater(ServerLevel level, TrackingData data) {
		ActorModel actor = data.model.actor;
		if (actor.fishingWater != null
				&& actor.fishingWater.dimension().equals(level.dimension().location().toString())) {
			BlockPos pos = ActorWorld.pos(actor.fishingWater);
			if (suitable(level, data, pos)) return pos;
		}
		BlockPos origin = ActorWorld.pos(actor.position);
		// Each call tests at most 384 positions. The cursor is stored on the actor, so the next
		// call resumes where this one stopped.
		for (int n = 0; n < 384; n++) {
			// 18513 is 1089 horizontal cells (a 33×33 square, radius 0–16) times 17 vertical
			// offsets. For example, cursor 20 gives horizontal 1 and vertical 3, which is radius
			// 1, side 2, offset 0, so the offset is x=-1, z=-1, y=+2.
			long cursor = Math.floorMod(actor.fishingScanCursor++, 18_513L);
			int horizontal = (int) (cursor / 17);
			int vertical = (int) (cursor % 17);
			// Ring r holds indices (2r-1)² through (2r+1)²-1; index 0 is the origin.
			int radius = (int) Math.ceil((Math.sqrt(horizontal + 1) - 1D) / 2D);
			int side = radius * 2, offset = horizontal - (side - 1) * (side - 1);
			// Walks the ring edge by edge: along z=-r, then x=r, then z=r, then x=-r, with each
			// edge side cells long.
			int x = radius == 0 ? 0 : offset < side ? -radius + offset
					: offset < side * 2 ? radius : offset < side * 3 ? radius - (offset - side * 2) : -radius;
			int z = radius == 0 ? 0 : offset < side ? -radius
					: offset < side * 2 ? -radius + offset - side
							: offset < side * 3 ? radius : radius - (offset - side * 3);
			// Vertical indices 1,2,3,4… give y offsets +1,-1,+2,-2…, up to -8.
			int y = vertical == 0 ? 0
					: (vertical + 1) / 2 * (vertical % 2 == 0 ? -1 : 1);
			BlockPos pos = origin.offset(x, y, z);
			if (suitable(level, data, pos)) {
				actor.fishingWater = BehaviorTracker.point(level, pos);
				return pos;
			}
		}
		return null;
	}

	private static boolean suitable(ServerLevel level, TrackingData data, BlockPos pos) {
		return Visibility.loaded(level, pos) && Visibility.loaded(level, pos.above(3))
				&& level.getFluidState(pos).is(FluidTags.WATER)
				&& level.getBlockState(pos.above()).isAir()
				&& level.getBlockState(pos.above(2)).isAir() && ActorPolicy.canModify(level, data, pos)
				&& !GeneratedStructures.excluded(level, pos)
				&& Visibility.loaded(level, pos.east(3))
				&& level.getFluidState(pos.east()).is(FluidTags.WATER)
				&& level.getFluidState(pos.east(2)).is(FluidTags.WATER)
				&& level.getFluidState(pos.east(3)).is(FluidTags.WATER);
	}
}
