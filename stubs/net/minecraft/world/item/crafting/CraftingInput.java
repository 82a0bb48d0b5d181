// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** A crafting grid, trimmed to the rows and columns that hold items. */
public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());
    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }

    /** items row by row (width per row); empty border rows and columns are cut off. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) if (!items.get(x + y * width).isEmpty()) {
            left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y);
        }
        if (right < 0) return EMPTY;
        List<ItemStack> trimmed = new ArrayList<>();
        for (int y = top; y <= bottom; y++) for (int x = left; x <= right; x++) trimmed.add(items.get(x + y * width));
        return new CraftingInput(right - left + 1, bottom - top + 1, List.copyOf(trimmed));
    }

    public int width() { return width; }
    public int height() { return height; }
    public List<ItemStack> items() { return items; }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    @Override public ItemStack getItem(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
}
