/*
 * Serves as the mod entry point, registering the server config spec and a BehaviorTracker instance
 * on the NeoForge game event bus at construction.
 */
package com.telmevan.raj;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

@Mod(Raj.MOD_ID)
public final class Raj {
	public static final String MOD_ID = "raj";

	public Raj(ModContainer container) {
		container.registerConfig(ModConfig.Type.SERVER, TrackingConfig.SPEC);
		NeoForge.EVENT_BUS.register(new BehaviorTracker());
	}
}
