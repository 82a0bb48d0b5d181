/*
 * Mixin invoker letting callers run LivingEntity's detectEquipmentUpdates through
 * raj$updateEquipment.
 */
package com.telmevan.raj.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface ActorEquipmentAccess {
    @Invoker("detectEquipmentUpdates")
    void raj$updateEquipment();
}
