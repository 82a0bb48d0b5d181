/*
 * Brackets every server tick with ActorIncubation hooks: beforeTick runs at the start of
 * tickServer and afterTick at its return. Both always receive this server instance; any check for
 * an active incubation is left to ActorIncubation.
 */
package com.telmevan.raj.mixin;

import com.telmevan.raj.ActorIncubation;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public final class IncubationServerMixin {
    @Inject(method = "tickServer", at = @At("HEAD"))
    private void raj$incubationStart(BooleanSupplier time, CallbackInfo callback) {
        ActorIncubation.beforeTick((MinecraftServer)(Object)this);
    }

    @Inject(method = "tickServer", at = @At("RETURN"))
    private void raj$incubationEnd(BooleanSupplier time, CallbackInfo callback) {
        ActorIncubation.afterTick((MinecraftServer)(Object)this);
    }
}
