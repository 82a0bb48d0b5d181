/*
 * Changes the hitbox and reach of any player whose game profile ActorIdentity.isRaj accepts,
 * leaving every other player on vanilla code. The constructor hook triggers a size refresh, which
 * passes through the dimensions hook. While invisible, such a player gets a 1x1 box. Block and
 * entity reach ignore the slack argument and are measured from the player's block position.
 */
package com.telmevan.raj.mixin;

import com.telmevan.raj.ActorIdentity;
import com.telmevan.raj.ActorNavigation;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raj oyuncusunun boyutlarını ve erişim mesafesini değiştirir: görünmezken 1x1 bloklik bir kafa
 * boyutu alır, blok ve varlık erişimi de kendi konumuna göre hesaplanır.
 */
@Mixin(Player.class)
public abstract class PlayerDimensionsMixin {

    /**
     * Runs at RETURN so the constructor has already stored the profile before refreshDimensions
     * recomputes size through raj$headSize.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void raj$refreshSize(Level level, BlockPos spawn, float yaw, GameProfile profile, CallbackInfo ci) {
        if (ActorIdentity.isRaj(profile)) ((Player) (Object) this).refreshDimensions();
    }

    @Inject(method = "getDefaultDimensions", at = @At("HEAD"), cancellable = true)
    private void raj$headSize(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        // Both checks are needed, so a visible Raj keeps vanilla pose-based dimensions.
        if (ActorIdentity.isRaj(((Player) (Object) this).getGameProfile()) && ((Player) (Object) this).isInvisible()) {
            // Eye height 0.5 puts the eyes at the centre of the 1-block-tall box.
            cir.setReturnValue(EntityDimensions.fixed(1.0F, 1.0F).withEyeHeight(0.5F));
        }
    }

    /** Raj için blok erişimini {@link ActorNavigation#inReach} belirler. */
    @Inject(method = "canInteractWithBlock", at = @At("HEAD"), cancellable = true)
    private void raj$blockReach(BlockPos target, double slack, CallbackInfoReturnable<Boolean> cir) {
        Player self = (Player) (Object) this;
        if (ActorIdentity.isRaj(self.getGameProfile())) {
            // The vanilla distance and slack are replaced entirely by ActorNavigation.inReach on
            // block positions.
            cir.setReturnValue(ActorNavigation.inReach(self.blockPosition(), target));
        }
    }

    /**
     * The full descriptor pins the AABB-and-double overload.
     */
    @Inject(method = "canInteractWithEntity(Lnet/minecraft/world/phys/AABB;D)Z", at = @At("HEAD"), cancellable = true)
    private void raj$entityReach(AABB other, double slack, CallbackInfoReturnable<Boolean> cir) {
        Player self = (Player) (Object) this;
        if (ActorIdentity.isRaj(self.getGameProfile())) {
            // A unit box at the block position, inflated by 3 on every side, is a 7x7x7 cube. At
            // block (0,64,0) it spans x -3..4 and y 61..68, and any overlap counts as in reach.
            cir.setReturnValue(new AABB(self.blockPosition()).inflate(3).intersects(other));
        }
    }
}
