/*
 * Finds a click on a neighbouring block that will place a block at a target position with a
 * recorded orientation. aim tries each supporting face, three hit heights and many yaw and pitch
 * pairs, has the held BlockItem predict its placement state through a mixin accessor, and checks
 * that prediction with matches. The player's rotation is changed during the search and only
 * restored when nothing matches.
 */
package com.telmevan.raj;

import com.telmevan.raj.mixin.BlockItemPlacementAccess;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ActorOrientation {
	// Block state properties that depend on how the block was placed
	private static final Set<String> PROPERTIES = Set.of(
		"facing",
		"axis",
		"horizontal_axis",
		"half",
		"face",
		"attachment",
		"rotation",
		"hinge"
	);

	private ActorOrientation() {
	}

	/**
	 * A different block never matches; among the rest, only placement-dependent properties and
	 * slab type are compared, so stairs differing only in waterlogging still match.
	 */
	public static boolean matches(BlockState actual, BlockState expected) {
		if (!actual.is(expected.getBlock())) {
			return false;
		}
		for (Property<?> property : expected.getProperties()) {
			if ((PROPERTIES.contains(property.getName()) || property.getValueClass() == SlabType.class)
				&& !actual.getValue(property).equals(expected.getValue(property))) {
				return false;
			}
		}
		return true;
	}

	public static BlockHitResult aim(
		ServerPlayer player,
		InteractionHand hand,
		BlockPos target,
		ActorModel.ObservedAction step
	) {
		ServerLevel level = player.serverLevel();
		BlockState expected = BlockValues.state(step.after()).orElse(null);
		LinkedHashSet<Direction> faces = new LinkedHashSet<>();
		Direction preferred;
		try {
			// The face must be an enum constant name such as "UP"; an unknown or null name leaves
			// no preferred face.
			preferred = Direction.valueOf(step.face());
		} catch (IllegalArgumentException | NullPointerException exception) {
			preferred = null;
		}
		if (preferred != null) {
			faces.add(preferred);
		}
		// The set keeps the preferred face first and drops its duplicate from the full list.
		faces.addAll(List.of(Direction.values()));

		LinkedHashSet<Float> rotations = new LinkedHashSet<>();
		rotations.add(step.yaw());
		rotations.addAll(List.of(0.0F, 90.0F, 180.0F, 270.0F));
		// Only blocks with a "rotation" property get the 16-step grid of 22.5 degrees.
		if (expected != null && expected.getProperties().stream().anyMatch(property -> property.getName().equals("rotation"))) {
			for (int i = 0; i < 16; i++) {
				rotations.add(i * 22.5F);
			}
		}

		float originalYaw = player.getYRot();
		float originalPitch = player.getXRot();
		float originalHead = player.getYHeadRot();
		BlockHitResult fallback = null;

		// Try every supporting face, hit height and player rotation until the predicted state matches;
		// on success the player keeps the rotation that produced it
		for (Direction face : faces) {
			// The support sits opposite the face, so clicking that face of the support places into
			// target.
			BlockPos support = target.relative(face.getOpposite());
			// Skip when target is occupied or the support is itself replaceable, such as air.
			if (!level.getBlockState(target).canBeReplaced() || level.getBlockState(support).canBeReplaced()) {
				continue;
			}
			for (double height : new double[]{0.5D, 0.25D, 0.75D}) {
				// Half the face normal added to the support's centre gives the centre of the
				// clicked face.
				Vec3 center = Vec3.atCenterOf(support).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5D));
				BlockHitResult hit = new BlockHitResult(
					new Vec3(center.x, face.getAxis().isHorizontal() ? support.getY() + height : center.y, center.z),
					face,
					support,
					false
				);
				if (fallback == null) {
					fallback = hit;
				}
				// With no BlockItem or no known expected state there is nothing to predict, so the
				// first usable hit is returned.
				if (!(player.getItemInHand(hand).getItem() instanceof BlockItem item) || expected == null) {
					return hit;
				}
				for (float yaw : rotations) {
					for (float pitch : new float[]{step.pitch(), 0.0F, -80.0F, 80.0F}) {
						player.setYRot(yaw);
						player.setYHeadRot(yaw);
						player.setXRot(pitch);
						BlockPlaceContext context = item.updatePlacementContext(
							new BlockPlaceContext(player, hand, player.getItemInHand(hand), hit)
						);
						// updatePlacementContext can cancel or move the placement; only contexts
						// still placing into target are tested.
						if (context == null || !context.getClickedPos().equals(target)) {
							continue;
						}
						BlockState predicted = ((BlockItemPlacementAccess) item).raj$placementState(context);
						if (predicted != null && matches(predicted, expected)) {
							return hit;
						}
					}
				}
			}
		}

		// Reached only without a match, so the original rotation comes back.
		player.setYRot(originalYaw);
		player.setYHeadRot(originalHead);
		player.setXRot(originalPitch);
		// With no usable support at all, the target's own centre is clicked.
		return fallback == null
			? new BlockHitResult(Vec3.atCenterOf(target), preferred == null ? Direction.UP : preferred, target, false)
			: fallback;
	}
}
