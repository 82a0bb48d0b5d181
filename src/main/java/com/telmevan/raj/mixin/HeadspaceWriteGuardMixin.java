package com.telmevan.raj.mixin;

import com.telmevan.raj.ActorHeadspace;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sends every block write through the headspace guard, so a trial tick writes only inside its cube
 * and its blocks are recorded for cleanup.
 */
@Mixin(Level.class)
public abstract class HeadspaceWriteGuardMixin {
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"), cancellable = true)
    private void raj$guardWrite(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> callback) {
        if (!ActorHeadspace.writeAllowed((Level) (Object) this, pos, state)) callback.setReturnValue(false);
    }
}
