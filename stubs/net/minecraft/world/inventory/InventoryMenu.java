// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu: slot 0 result and 1-4 the 2x2 grid (plain slots here, no crafting), 5-8 armour
 * (head to feet), 9-35 main inventory, 36-44 hotbar, 45 offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.active = active;
        this.owner = owner;
        SimpleContainer grid = new SimpleContainer(5);
        addSlot(new Slot(grid, 0) { @Override public boolean mayPlace(ItemStack stack) { return false; } });
        for (int i = 1; i < 5; i++) addSlot(new Slot(grid, i));
        for (int i = 39; i >= 36; i--) addSlot(new Slot(inventory, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
        addSlot(new Slot(inventory, 40));
    }

    @Override public boolean stillValid(Player player) { return true; }

    /** Main inventory and hotbar swap sides; other slots go to the main inventory and hotbar. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), before = stack.copy();
        boolean moved = index >= 9 && index < 36 ? moveItemStackTo(stack, 36, 45, false)
                : index >= 36 && index < 45 ? moveItemStackTo(stack, 9, 36, false) : moveItemStackTo(stack, 9, 45, false);
        if (!moved) return ItemStack.EMPTY;
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }
}
