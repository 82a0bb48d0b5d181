/*
 * Mixin accessor reading a SmithingTransformRecipe's template, base and addition ingredients, its
 * three smithing inputs, through getters on any recipe cast to this interface.
 */
package com.telmevan.raj.mixin;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SmithingTransformRecipe.class)
public interface ActorSmithingAccess {
    @Accessor("template")
    Ingredient raj$template();
    @Accessor("base")
    Ingredient raj$base();
    @Accessor("addition")
    Ingredient raj$addition();
}
