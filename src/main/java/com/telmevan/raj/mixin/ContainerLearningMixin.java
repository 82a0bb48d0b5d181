/*
 * Hooks every container-menu click by a real server player while tracking is enabled. The HEAD
 * injection calls ActorStoragePatterns.begin and reports the click to the actor's learning
 * component; the RETURN injection then calls finish with the same menu, so each storage
 * measurement spans vanilla's handling of one click.
 */
package com.telmevan.raj.mixin;

import com.telmevan.raj.ActorEngine;
import com.telmevan.raj.ActorStoragePatterns;
import com.telmevan.raj.BlockValues;
import com.telmevan.raj.ExtrapolationModel;
import com.telmevan.raj.TrackingConfig;
import com.telmevan.raj.TrackingData;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class ContainerLearningMixin {
    /**
     * After vanilla has applied a real player's click, finish measuring the
     * storage change started before it.
     */
    @Inject(method = "clicked", at = @At("RETURN"))
    private void raj$measureStorage(int slot, int button, ClickType click, Player entity,
                                    CallbackInfo callback) {
        // Same filter as the HEAD injection, so finish runs only for clicks where begin ran:
        // server players, not fake players, tracking enabled.
        if (!(entity instanceof ServerPlayer player) || player instanceof FakePlayer
            || !TrackingConfig.ENABLED.get()) return;
        ActorStoragePatterns.finish(player, (AbstractContainerMenu)(Object)this,
            TrackingData.get(player.getServer()));
    }

    /**
     * Before vanilla applies a real player's click, start measuring storage and
     * record the menu action for learning.
     */
    @Inject(method = "clicked", at = @At("HEAD"))
    private void raj$observe(int slot, int button, ClickType click, Player entity,
                             CallbackInfo callback) {
        if (!(entity instanceof ServerPlayer player) || player instanceof FakePlayer
            || !TrackingConfig.ENABLED.get()) return;
        ActorStoragePatterns.begin(player, (AbstractContainerMenu)(Object)this);
        var server = player.getServer();
        TrackingData data = TrackingData.get(server);
        // The block at the player's feet serves as both the before and after value, so the
        // observation records no block change.
        ExtrapolationModel.BlockValue value = BlockValues.of(player.serverLevel()
            .getBlockState(player.blockPosition()));
        // The action key encodes click type, slot and button, for example menu:PICKUP:3:0 for a
        // left click on slot 3; hand and face are fixed to main hand and up.
        ActorEngine.get(server, data).learning().observe(player, data,
            player.blockPosition(), "menu:" + click.name() + ":" + slot + ":" + button,
            player.containerMenu.getClass().getName(), InteractionHand.MAIN_HAND,
            Direction.UP, value, value);
    }
}
