/*
 * Acts as an actor integration adapter that only handles travel, and only through vanilla portals
 * near the route's start. It supports no recipes, and process() always fails. travel() first
 * refuses sleep and entity routes. It then needs at least one nether portal, end portal or end
 * gateway block in a loaded position of a small box around the start. Next, the destination
 * dimension must resolve to a level whose target position is walkable. Finally, the dimension pair
 * must be one of a fixed set. Each failure returns a false Result with its own message.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Uses only vanilla portal blocks currently close enough to be observed by the actor. */
public final class ObservedPortalAdapter implements ActorIntegration.Adapter {
	@Override public String id() { return "raj:observed_vanilla_portals"; }
	@Override public boolean supports(RecipeHolder<?> recipe) { return false; }
	@Override public ActorIntegration.Result process(ActorIntegration.Context context, RecipeHolder<?> recipe) { return new ActorIntegration.Result(false, "This adapter handles observed portal routes", 200); }
	@Override public ActorIntegration.Result travel(ActorIntegration.Context context, ActorModel.Route route) {
		// A null mode skips this check and is treated as an ordinary portal route.
		if (route.mode() != null && (route.mode().equals("sleep") || route.mode().equals("attacked_by") || route.mode().equals("approach_entity"))) return new ActorIntegration.Result(false, "This route requires a sleep or entity integration", 200);
		BlockPos from = ActorWorld.pos(route.from());
		boolean observedPortal = false;
		// The box spans -3..+3 on x and z and -2..+3 on y around the route start, 7x6x7 = 294
		// positions. Unloaded positions are skipped rather than failing the route, and one
		// matching block is enough.
		for (BlockPos pos : BlockPos.betweenClosed(from.offset(-3, -2, -3), from.offset(3, 3, 3))) {
			if (!Visibility.loaded(context.level(), pos)) continue;
			BlockState state = context.level().getBlockState(pos);
			if (state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY)) { observedPortal = true; continue; }
		}
		if (!observedPortal) return new ActorIntegration.Result(false, "The observed vanilla portal is no longer present", 1200);
		// Resolves the destination level from its dimension id; null means the level could not be
		// found.
		ServerLevel target = ActorEngine.level(context.level().getServer(), route.to().dimension());
		if (target == null || !ActorNavigation.walkable(target, ActorWorld.pos(route.to()))) return new ActorIntegration.Result(false, "The observed portal destination is unavailable or unloaded", 200);
		// Accepted pairs are end to overworld, any dimension to the end, and overworld to nether
		// and back. For example, nether to end passes, but end to nether fails.
		boolean supported = (route.from().dimension().equals("minecraft:the_end") && route.to().dimension().equals("minecraft:overworld"))
				|| route.to().dimension().equals("minecraft:the_end")
				|| (route.from().dimension().equals("minecraft:overworld") && route.to().dimension().equals("minecraft:the_nether"))
				|| (route.from().dimension().equals("minecraft:the_nether") && route.to().dimension().equals("minecraft:overworld"));
		return new ActorIntegration.Result(supported, supported ? "Followed an observed active portal route" : "Portal dimensions need a registered integration", 80);
	}
}
