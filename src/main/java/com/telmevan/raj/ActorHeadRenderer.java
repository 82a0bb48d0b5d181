/*
 * Client-side only: for any player whose game profile ActorIdentity recognises, this cancels the
 * pre-render event so the normal player model is not drawn.
 */
package com.telmevan.raj;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "raj", value = Dist.CLIENT)
public final class ActorHeadRenderer {
	private ActorHeadRenderer() {
	}

	@SubscribeEvent
	public static void render(RenderPlayerEvent.Pre event) {
		if (ActorIdentity.isRaj(event.getEntity().getGameProfile())) event.setCanceled(true);
	}
}
