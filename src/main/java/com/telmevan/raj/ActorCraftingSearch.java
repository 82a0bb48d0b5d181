/*
 * Searches an actor's inventory for a crafting grid on which a recipe produces the desired item
 * id, or any non-empty result when desired is empty. Among matches it keeps the one with the
 * highest equipment utility. Recipes with 1 to 9 ingredients get a depth-first assignment of one
 * item per ingredient slot. Any other recipe gets a brute-force probe of single items and ordered
 * pairs. One shared counter bounds the total number of assign and test steps, so a large inventory
 * returns the best match found before the budget ran out.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;

public final class ActorCraftingSearch {
	private ActorCraftingSearch() {}

	public record Match(CraftingInput input, ItemStack result) {}

	public static Match find(ServerLevel level, ActorModel actor, CraftingRecipe recipe, List<ItemStack> inventory, String desired, int budget) {
		// Only the first 36 non-empty stacks are used, and they are copies, so the shrink and grow
		// in assign never touch the caller's stacks.
		var visible = inventory.stream().filter(stack -> !stack.isEmpty()).limit(36).map(ItemStack::copy).toList();
		var ingredients = recipe.getIngredients();
		// A one-element array lets every recursive call spend from the same counter.
		var remaining = new int[]{budget};

		// Assign available items to each ingredient slot in order, within the search budget.
		if (!ingredients.isEmpty() && ingredients.size() <= 9) {
			// For a shapeless recipe with 5 ingredients, width is min(3, 5) = 3 and height (5 + 2)
			// / 3 = 2, giving a 6-cell grid with one padded empty cell.
			var width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : Math.min(3, ingredients.size());
			var height = recipe instanceof ShapedRecipe shaped ? shaped.getHeight() : (ingredients.size() + width - 1) / width;
			return assign(level, actor, recipe, visible, new ArrayList<>(), width, height, desired, remaining, 0);
		}

		// Without a usable ingredient list, probe single items and pairs in 1x1, 2x1 and 1x2 grids.
		Match best = null;
		for (var first = 0; first < visible.size() && remaining[0] > 0; first++) {
			var one = List.of(visible.get(first).copyWithCount(1));
			best = better(actor, best, test(level, recipe, CraftingInput.of(1, 1, one), desired, remaining));
			for (var second = 0; second < visible.size() && remaining[0] > 0; second++) {
				// A stack can fill both cells of a pair only if it holds at least two items.
				if (first == second && visible.get(first).getCount() < 2) continue;
				var pair = List.of(visible.get(first).copyWithCount(1), visible.get(second).copyWithCount(1));
				best = better(actor, best, test(level, recipe, CraftingInput.of(2, 1, pair), desired, remaining));
				best = better(actor, best, test(level, recipe, CraftingInput.of(1, 2, pair), desired, remaining));
			}
		}
		return best;
	}

	/**
	 * placed holds the items chosen for ingredient slots before slot, and every call spends one
	 * unit of budget.
	 */
	private static Match assign(ServerLevel level, ActorModel actor, CraftingRecipe recipe, List<ItemStack> inventory, List<ItemStack> placed, int width, int height, String desired, int[] budget, int slot) {
		// Post-decrement means a budget of 0 returns null and leaves the counter at -1, which
		// still stops the remaining loops.
		if (budget[0]-- <= 0) return null;
		if (slot == recipe.getIngredients().size()) {
			// Padding to width * height gives CraftingInput a full grid even when fewer cells were
			// placed.
			var fullGrid = new ArrayList<>(placed);
			while (fullGrid.size() < width * height) fullGrid.add(ItemStack.EMPTY);
			return test(level, recipe, CraftingInput.of(width, height, fullGrid), desired, budget);
		}
		var ingredient = recipe.getIngredients().get(slot);
		// An empty ingredient is a blank grid cell, so EMPTY is placed without consuming an item.
		if (ingredient.isEmpty()) {
			placed.add(ItemStack.EMPTY);
			var match = assign(level, actor, recipe, inventory, placed, width, height, desired, budget, slot + 1);
			placed.removeLast();
			return match;
		}
		Match best = null;
		for (var item : inventory) {
			// Running out mid-loop returns the best match found so far rather than null.
			if (budget[0] <= 0) return best;
			if (item.isEmpty() || !ingredient.test(item)) continue;
			var one = item.copyWithCount(1);
			// Shrinking before recursing stops one stack from filling more slots than its count;
			// grow undoes it for the next candidate.
			item.shrink(1);
			placed.add(one);
			best = better(actor, best, assign(level, actor, recipe, inventory, placed, width, height, desired, budget, slot + 1));
			placed.removeLast();
			item.grow(1);
		}
		return best;
	}

	/**
	 * Every test spends budget, and any exception from matches or assemble counts as no match.
	 */
	private static Match test(ServerLevel level, CraftingRecipe recipe, CraftingInput input, String desired, int[] budget) {
		if (budget[0]-- <= 0) return null;
		try {
			if (!recipe.matches(input, level)) return null;
			var result = recipe.assemble(input, level.registryAccess());
			// This reads as: empty result, or a desired id that the result does not equal.
			if (result.isEmpty() || !desired.isEmpty() && !ActorInventory.id(result).equals(desired)) return null;
			return new Match(input, result);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Match better(ActorModel actor, Match left, Match right) {
		// The comparison is strict, so on equal utility the match found first is kept.
		return right != null && (left == null || ActorEquipment.utility(actor, right.result()) > ActorEquipment.utility(actor, left.result())) ? right : left;
	}
}
