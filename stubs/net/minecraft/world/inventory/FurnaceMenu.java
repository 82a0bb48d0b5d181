// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** A furnace-like block's menu: 0 input, 1 fuel, 2 output (takes nothing in), then the player's 36 slots. */
public class FurnaceMenu extends AbstractContainerMenu {
    private final Container container;
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;

    public FurnaceMenu(int containerId, Inventory inventory, Container container, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(containerId);
        this.container = container;
        this.recipeType = recipeType;
        addSlot(new Slot(container, 0));
        addSlot(new Slot(container, 1) { @Override public boolean mayPlace(ItemStack stack) { return isFuel(stack) || stack.is(Items.BUCKET); } });
        addSlot(new Slot(container, 2) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            /** Taking the result tells the bus what the player smelted. */
            @Override public void onTake(Player player, ItemStack stack) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.ItemSmeltedEvent(player, stack));
                super.onTake(player, stack);
            }
        });
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    private boolean isFuel(ItemStack stack) { return stack.getBurnTime(recipeType) > 0; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    /** Furnace slots go to the player; the player's items go to the input if they cook, else to the fuel slot if they burn. */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), before = stack.copy();
        var level = player.level();
        boolean moved = index < 3 ? moveItemStackTo(stack, 3, slots.size(), true)
                : level.getRecipeManager().getRecipeFor(recipeType, new SingleRecipeInput(stack), level).isPresent() ? moveItemStackTo(stack, 0, 1, false)
                : isFuel(stack) && moveItemStackTo(stack, 1, 2, false);
        if (!moved) return ItemStack.EMPTY;
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        if (index == 2) slot.onTake(player, before.copyWithCount(before.getCount() - stack.getCount()));
        return before;
    }
}
