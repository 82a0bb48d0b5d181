package com.telmevan.raj.mixin;

import com.telmevan.raj.ActorIdentity;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the Raj actor out of chunk tracking. All other players go through vanilla unchanged.
 */
@Mixin(ChunkMap.class)
public final class ActorChunkViewMixin {
    /**
     * Raj is always skipped by chunk distance tracking, so it only works with
     * terrain that is already loaded.
     */
    @Inject(method = "skipPlayer", at = @At("HEAD"), cancellable = true)
    private void raj$leaseLoadedTerrain(ServerPlayer player, CallbackInfoReturnable<Boolean> callback) {
        // Answering true at HEAD decides the result before vanilla's own checks run.
        if (ActorIdentity.isRaj(player.getGameProfile())) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "updateChunkTracking", at = @At("HEAD"), cancellable = true)
    private void raj$skipClientView(ServerPlayer player, CallbackInfo callback) {
        if (!ActorIdentity.isRaj(player.getGameProfile())) return;
        // A fake connection has no client to report its view. Give the actor an
        // empty view and skip the vanilla tracking update.
        player.setChunkTrackingView(ChunkTrackingView.EMPTY);
        callback.cancel();
    }
}
