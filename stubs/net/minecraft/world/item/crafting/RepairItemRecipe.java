// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Two worn single items of the same kind make one with both durabilities plus 5% of the maximum. */
public class RepairItemRecipe implements CraftingRecipe {
    @Override public boolean matches(CraftingInput input, Level level) { return pair(input) != null; }

    private static ItemStack[] pair(CraftingInput input) {
        var items = input.items().stream().filter(stack -> !stack.isEmpty()).toList();
        if (items.size() != 2) return null;
        ItemStack a = items.get(0), b = items.get(1);
        return a.is(b.getItem()) && a.getCount() == 1 && b.getCount() == 1 && a.isDamageableItem() && b.isDamageableItem() ? new ItemStack[]{a, b} : null;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack[] pair = pair(input);
        if (pair == null) return ItemStack.EMPTY;
        int max = pair[0].getMaxDamage();
        int left = max - pair[0].getDamageValue() + max - pair[1].getDamageValue() + max * 5 / 100;
        ItemStack result = pair[0].copyWithCount(1);
        result.setDamageValue(Math.max(0, max - left));
        return result;
    }

    @Override public boolean canCraftInDimensions(int width, int height) { return width * height >= 2; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
}
