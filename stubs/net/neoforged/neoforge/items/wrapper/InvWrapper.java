// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** An IItemHandler over the slots of a Container (all of them, or those seen from one side). */
public class InvWrapper implements IItemHandler {
    private final Container container;
    private final int[] slots;

    public InvWrapper(Container container) { this(container, null); }

    /** Handler slot i is container slot slots[i]. */
    public InvWrapper(Container container, int[] slots) {
        // Unlike this stub, NeoForge's public InvWrapper has only the single-Container
        // constructor. Side-limited slot views there come from SidedInvWrapper, not from an index
        // array.
        this.container = container;
        this.slots = slots;
    }

    private int slot(int index) { return slots == null ? index : slots[index]; }

    @Override
    public int getSlots() { return slots == null ? container.getContainerSize() : slots.length; }

    @Override
    public ItemStack getStackInSlot(int index) { return container.getItem(slot(index)); }

    @Override
    public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
        int slot = slot(index);
        if (stack.isEmpty() || !container.canPlaceItem(slot, stack)) return stack;
        ItemStack current = container.getItem(slot);
        int room = Math.min(container.getMaxStackSize(), stack.getMaxStackSize());
        if (!current.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(current, stack)) return stack;
            room -= current.getCount();
        }
        int moved = Math.min(Math.max(0, room), stack.getCount());
        if (moved == 0) return stack;
        if (!simulate) {
            container.setItem(slot, current.isEmpty() ? stack.copyWithCount(moved) : current.copyWithCount(current.getCount() + moved));
            container.setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int index, int amount, boolean simulate) {
        int slot = slot(index);
        ItemStack current = container.getItem(slot);
        if (amount <= 0 || current.isEmpty()) return ItemStack.EMPTY;
        int moved = Math.min(amount, current.getCount());
        if (!simulate) {
            container.setItem(slot, moved == current.getCount() ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - moved));
            container.setChanged();
        }
        return current.copyWithCount(moved);
    }
}
