/*
 * Recomputes a Raj actor's dimensions whenever its shared entity flags are re-synced. The
 * injection runs at the end of Entity.onSyncedDataUpdated, after vanilla has handled the update;
 * other keys and non-actor entities are left unchanged.
 */
package com.telmevan.raj.mixin;

import com.telmevan.raj.ActorIdentity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ActorVisibilityDimensionsMixin {
    @Shadow @Final protected static EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID;

    @Inject(method = "onSyncedDataUpdated(Lnet/minecraft/network/syncher/EntityDataAccessor;)V", at = @At("TAIL"))
    private void raj$visibilityDimensions(EntityDataAccessor<?> key, CallbackInfo callback) {
        // The cast through Object lets the mixin test its target instance; ActorIdentity decides
        // by game profile.
        if (key.equals(DATA_SHARED_FLAGS_ID) && (Entity)(Object)this instanceof Player player
            && ActorIdentity.isRaj(player.getGameProfile())) {
            player.refreshDimensions();
        }
    }
}
