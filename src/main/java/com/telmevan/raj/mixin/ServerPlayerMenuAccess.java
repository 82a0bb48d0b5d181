/*
 * Lets outside code run ServerPlayer's private initMenu on a given container menu, through a
 * Mixin-generated invoker reached by casting a ServerPlayer to this interface.
 */
package com.telmevan.raj.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ServerPlayer.class)
public interface ServerPlayerMenuAccess {
    /** {@link ServerPlayer}'ın gizli {@code initMenu} metodunu çağırır. */
    @Invoker("initMenu")
    void raj$initializeMenu(AbstractContainerMenu menu);
}
