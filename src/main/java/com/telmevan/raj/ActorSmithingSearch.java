/*
 * Searches the actor's held items for the smithing input that gives the best result for a wanted
 * item id, or for any item when wanted is empty. It tries every template, base and addition drawn
 * from the first 36 non-empty stacks plus an empty slot. For each, it checks that the held items
 * really cover all three choices, then runs the recipe and keeps the result with the highest
 * ActorEquipment utility.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;

public final class ActorSmithingSearch {
  public record Match(SmithingRecipeInput input, ItemStack result) {
  }

  private ActorSmithingSearch() {
  }

  public static Match find(final ServerLevel level, final ActorModel actor,
      final SmithingRecipe recipe, final List<ItemStack> held, final String wanted,
      int budget) {
    final var pool = new ArrayList<>(held.stream().filter(stack -> !stack.isEmpty())
        .limit(36).map(ItemStack::copy).toList());
    // The empty stack lets recipes that accept an empty slot be matched.
    pool.add(ItemStack.EMPTY);
    Match best = null;
    for (final var template : pool) {
      if (!recipe.isTemplateIngredient(template)) continue;
      for (final var base : pool) {
        if (!recipe.isBaseIngredient(base)) continue;
        for (final var addition : pool) {
          if (!recipe.isAdditionIngredient(addition)) continue;
          // Each combination the recipe's ingredient tests accept costs one unit of budget. When
          // the budget runs out, the best match so far is returned, so a budget of 0 returns null.
          if (--budget < 0) return best;
          final var selected = List.of(template.copyWithCount(1), base.copyWithCount(1),
              addition.copyWithCount(1));
          // Takes one item per chosen input from a fresh copy of the held stacks, so choosing the
          // same stack twice needs two of that item.
          final var remaining = held.stream().map(ItemStack::copy)
              .collect(Collectors.toCollection(ArrayList::new));
          var enough = true;
          for (final var input : selected) {
            if (input.isEmpty()) continue;
            final var source = remaining.stream().filter(
                    stack -> !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, input))
                .findFirst().orElse(null);
            if (source == null) {
              enough = false;
              break;
            }
            source.shrink(1);
          }
          if (!enough) continue;
          final var input = new SmithingRecipeInput(selected.get(0), selected.get(1),
              selected.get(2));
          // A recipe error for one combination is swallowed and the search moves on.
          try {
            if (!recipe.matches(input, level)) continue;
            final var result = recipe.assemble(input, level.registryAccess());
            if (result.isEmpty() || !wanted.isEmpty() && !ActorInventory.id(result).equals(wanted))
              continue;
            // Only a strictly higher utility replaces the current best, so ties keep the earlier
            // combination.
            if (best == null || ActorEquipment.utility(actor, result)
                > ActorEquipment.utility(actor, best.result())) {
              best = new Match(input, result);
            }
          } catch (final RuntimeException ignored) {
          }
        }
      }
    }
    return best;
  }
}
