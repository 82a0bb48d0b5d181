/*
 * Builds and checks rectangular block layouts. shape lists the relative cells of a box, either
 * solid or as an edge frame. rectangularFootprint tests whether observed placements fill their
 * bounding rectangle. experiment picks a carried full-block material and turns a box size derived
 * from activitySequence into a synthetic placement lesson. It then sets that lesson as the actor's
 * current activity.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ActorGeometry {
	private ActorGeometry() {
	}

	public static List<int[]> shape(int width, int height, int length, boolean frame) {
		ArrayList<int[]> points = new ArrayList<>();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				for (int z = 0; z < length; z++) {
					// edges counts on how many axes the cell touches a boundary. A frame keeps
					// only cells on two or more, so a 3×3×3 frame keeps 20 of 27 cells, dropping
					// the six face centres and the core.
					int edges = (x == 0 || x == width - 1 ? 1 : 0) + (y == 0 || y == height - 1 ? 1 : 0)
							+ (z == 0 || z == length - 1 ? 1 : 0);
					if (!frame || edges >= 2) points.add(new int[]{x, y, z});
				}
			}
		}
		return points;
	}

	public static boolean rectangularFootprint(List<ActorModel.ObservedAction> steps) {
		List<TrackingModel.Point> points = steps.stream().filter(step -> step.action().equals("place"))
				.map(ActorModel.ObservedAction::point).toList();
		if (points.size() < 4) return false;
		int minX = points.stream().mapToInt(TrackingModel.Point::x).min().orElse(0);
		int maxX = points.stream().mapToInt(TrackingModel.Point::x).max().orElse(0);
		int minZ = points.stream().mapToInt(TrackingModel.Point::z).min().orElse(0);
		int maxZ = points.stream().mapToInt(TrackingModel.Point::z).max().orElse(0);
		// Coordinates are reduced to distinct x,z columns, so stacked placements count once.
		long occupied = points.stream().map(point -> point.x() + "," + point.z()).distinct().count();
		// Example: places covering x 0–1 and z 0–1 need all 4 columns occupied to count as
		// rectangular.
		return occupied == (long) (maxX - minX + 1) * (maxZ - minZ + 1);
	}

	public static ActorModel.Lesson experiment(ServerLevel level, TrackingData data, ActorInventory inventory) {
		ActorModel actor = data.model.actor;
		// Every sequence value ≡ 4 (mod 5) skips the experiment.
		if (actor.activitySequence % 5L == 4L) return null;
		ItemStack material = inventory.slots.stream().filter(stack -> {
			if (stack.isEmpty() || stack.getCount() < 4) return false;
			return stack.getItem() instanceof BlockItem blockItem
					&& !blockItem.getBlock().defaultBlockState()
							.hasBlockEntity()
					&& blockItem.getBlock().defaultBlockState().isCollisionShapeFullBlock(level, ActorWorld.pos(actor.position));
		}).max(Comparator.comparingDouble(stack ->
				Math.log1p(actor.materials.getOrDefault(ActorInventory.id(stack), 0L)) + stack.getCount() * 0.01D))
				.orElse(null);
		if (material == null) return null;
		// Width cycles 2–4 with seq%3 and length with seq/3%3. Height is 2–4 only when seq%3 is 0.
		// Example: seq 3 gives width 2, length 3 and height 2, a frame of 12 cells.
		int width = 2 + (int) (actor.activitySequence % 3L);
		int length = 2 + (int) (actor.activitySequence / 3L % 3L);
		int height = actor.activitySequence % 3L == 0L ? 2 + (int) (actor.activitySequence / 9L % 3L) : 1;
		boolean frame = height > 1;
		List<int[]> positions = shape(width, height, length, frame);
		// Falls back to a flat 2×2 of 4 blocks, which the filter above guarantees are carried.
		if (positions.size() > material.getCount() || positions.size() > 48) positions = shape(2, 1, 2, false);
		ActorModel.Lesson lesson = new ActorModel.Lesson();
		lesson.id = "geometry_" + actor.activitySequence;
		lesson.category = "learned:" + lesson.id;
		// With an organization preference and a base, the layout is built 8 blocks east of the
		// base centre.
		TrackingModel.Point origin = actor.preferences.organization > 0 && actor.base() != null
				? new TrackingModel.Point(actor.base().center.dimension(), actor.base().center.x() + 8,
				actor.base().center.y(), actor.base().center.z())
				: actor.position;
		String input = ActorInventory.id(material);
		BlockState block =
				((BlockItem) material.getItem()).getBlock().defaultBlockState();
		for (int[] point : positions) {
			TrackingModel.Point at = new TrackingModel.Point(origin.dimension(),
					origin.x() + point[0], origin.y() + point[1], origin.z() + point[2]);
			lesson.steps.add(new ActorModel.ObservedAction(at, "place", input,
					input, BlockValues.of(Blocks.AIR.defaultBlockState()), BlockValues.of(block),
					"", "UP", "MAIN_HAND", false, 0F, 0F,
					Map.of("solid_blocks", 1D)));
		}
		// Taller layouts with other than 4 cells target solid_blocks. Flat layouts and the
		// fallback target surface.
		if (height != 1 && positions.size() != 4) actor.activityTargetOutcome = "solid_blocks";
		else {
			lesson.effects.put("surface", 1D);
			actor.activityTargetOutcome = "surface";
		}
		actor.lessons.put(lesson.id, lesson);
		actor.activityTask = lesson.id;
		actor.activityHypothesis = "rectangular-layout:" + width + "x" + height + "x" + length
				+ ":" + input;
		actor.activityModification = "test a rectangular layout with carried materials";
		return lesson;
	}
}
