/*
 * Pays a cooking recipe's fuel from the actor's inventory. Unused burn time is kept per key in
 * fuelReserve, so the surplus from a fuel item carries over to the next cook. All work happens on
 * a copy, and the real inventory changes only on success.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;

public final class ActorFuel {
	private ActorFuel() {}

	/** A blast furnace or smoker burns fuel for half its normal duration. */
	public static int burnTime(ItemStack fuel, RecipeType<?> type) {
		return fuel.getBurnTime(type) / (type == RecipeType.BLASTING || type == RecipeType.SMOKING ? 2 : 1);
	}

	public static boolean consume(ActorModel actor, ActorInventory inventory, AbstractCookingRecipe recipe, String key,
			ActorRecipes recipes) {
		return consume(actor, inventory, recipe, key, recipes, List.of());
	}

	public static boolean consume(ActorModel actor, ActorInventory inventory, AbstractCookingRecipe recipe, String key,
			ActorRecipes recipes, List<ItemStack> inputs) {
		int credit = actor.fuelReserve.getOrDefault(key, 0), required = recipe.getCookingTime();
		ActorInventory working = inventory.copy();
		// Recipe inputs are taken out first so they cannot be burned as fuel, then put back at the
		// end.
		for (ItemStack input : inputs)
			if (!input.isEmpty() && !working.take(input, input.getCount())) return false;
		List<Integer> slots = new ArrayList<>();
		for (int slot = 0; slot < working.slots.size(); slot++) {
			ItemStack stack = working.slots.get(slot);
			// Damageable items and crafting stations are never used as fuel.
			if (!stack.isEmpty() && !stack.isDamageableItem() && !recipes.isStation(ActorInventory.id(stack))
					&& stack.getBurnTime(recipe.getType()) > 0) slots.add(slot);
		}
		// Weakest fuels burn first.
		slots.sort(Comparator.comparingInt(slot -> working.slots.get(slot).getBurnTime(recipe.getType())));
		for (int slot : slots) {
			ItemStack stack = working.slots.get(slot);
			// Example: with 200 required and a fuel worth 300, one item is used and 100 is saved.
			// In a smoker the fuel counts as 150, so two items are used, and 100 is still saved.
			while (!stack.isEmpty() && credit < required) {
				int burn = burnTime(stack, recipe.getType());
				ItemStack remainder = stack.getCraftingRemainingItem();
				stack.shrink(1);
				if (!remainder.isEmpty() && !working.add(remainder)) return false;
				credit += burn;
			}
			if (credit >= required) break;
		}
		if (credit < required) return false;
		for (ItemStack input : inputs)
			if (!input.isEmpty() && !working.add(input)) return false;
		// Only the first 36 slots are copied back.
		for (int slot = 0; slot < 36; slot++) inventory.slots.set(slot, working.slots.get(slot));
		actor.fuelReserve.put(key, credit - required);
		// The reserve is capped at 64 keys by dropping whichever entry iterates first.
		while (actor.fuelReserve.size() > 64)
			actor.fuelReserve.remove(actor.fuelReserve.keySet().iterator().next());
		return true;
	}
}
