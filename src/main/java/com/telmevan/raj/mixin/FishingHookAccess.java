/*
 * Mixin accessor reading a FishingHook's biting flag through raj$biting, showing whether a fish is
 * biting.
 */
package com.telmevan.raj.mixin;

import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FishingHook.class)
public interface FishingHookAccess {
    @Accessor("biting")
    boolean raj$biting();
}
