/*
 * Mixin invoker letting callers ask BlockItem's getPlacementState which block state an item would
 * place for a given placement context.
 */
package com.telmevan.raj.mixin;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BlockItem.class)
public interface BlockItemPlacementAccess {
    @Invoker("getPlacementState")
    BlockState raj$placementState(BlockPlaceContext context);
}
