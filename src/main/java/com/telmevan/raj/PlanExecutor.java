/*
 * Validates an extrapolation request against the live world and, if every check passes, queues its
 * steps as an actor job named "extrapolation:" plus the request id. It returns an empty string on
 * success, otherwise the validator's reason or a message that the actor's queue refused the job.
 */
package com.telmevan.raj;

import net.minecraft.server.level.ServerPlayer;

public final class PlanExecutor {
	private PlanExecutor() {}

	public static String execute(ServerPlayer player, TrackingData data, ExtrapolationModel.Trace trace, ExtrapolationModel.Request request, WorldChanges changes) {
		String preflight = PlanValidator.validate(player, data, request);
		if (!preflight.isEmpty()) return preflight;
		return ActorEngine.queue(data, "extrapolation:" + request.id, request.player, request.steps, false)
				? "" : "The simulated actor cannot accept another job";
	}
}
