/*
 * On client setup only, attaches a config screen factory to this mod's container, so opening the
 * mod's config builds a RajSettingsScreen with the calling screen as parent. orElseThrow fails
 * setup if the container is absent.
 */
package com.telmevan.raj;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@EventBusSubscriber(modid = Raj.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class RajClientSetup {
	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		ModContainer container = ModList.get().getModContainerById(Raj.MOD_ID).orElseThrow();
		container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new RajSettingsScreen(parent));
	}
}
