// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slots over containers plus the stack on the cursor; clicks move stacks between them. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) { slots.add(slot); return slot; }

    public ItemStack getCarried() { return carried; }
    /**
     * Empty in this stub, whereas Minecraft sends the changed slots and the carried stack to the
     * listening clients here.
     */
    public void broadcastChanges() { }

    public abstract boolean stillValid(Player player);

    /** Shift-click: moves the slot's stack elsewhere; returns what was moved, EMPTY when nothing could. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * Only PICKUP, QUICK_MOVE, SWAP and PICKUP_ALL do anything in this stub; CLONE, THROW and
     * QUICK_CRAFT are ignored, unlike Minecraft, where they copy a stack in creative mode, drop
     * items and spread a dragged stack.
     */
    public void clicked(int slotId, int button, ClickType click, Player player) {
        if (click == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= slots.size() || !slots.get(slotId).mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slots.get(slotId).getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (click == ClickType.PICKUP) {
            // Any slot id outside the list simply returns, unlike Minecraft, where a pickup click
            // outside the window (-999) drops the carried stack.
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            ItemStack here = slot.getItem();
            if (carried.isEmpty()) {
                if (here.isEmpty() || !slot.mayPickup(player)) return;
                carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
                slot.onTake(player, carried);
            } else if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack taken = here;
                slot.set(carried);
                carried = taken;
            }
        } else if (click == ClickType.SWAP) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            var inventory = player.getInventory();
            ItemStack held = inventory.getItem(button), here = slot.getItem();
            if (!here.isEmpty() && !slot.mayPickup(player) || !held.isEmpty() && !slot.mayPlace(held)) return;
            inventory.setItem(button, here);
            slot.set(held);
        } else if (click == ClickType.PICKUP_ALL && slotId >= 0 && !carried.isEmpty()) {
            for (Slot slot : slots) {
                if (carried.getCount() >= carried.getMaxStackSize()) break;
                if (!ItemStack.isSameItemSameComponents(slot.getItem(), carried) || !slot.mayPickup(player)) continue;
                carried.grow(slot.remove(carried.getMaxStackSize() - carried.getCount()).getCount());
            }
        }
    }

    /** Merges stack into the slots [start, end) (same items first, then empty slots); true if any moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++)
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (pass == 0 == slot.getItem().isEmpty()) continue;
                if (pass == 0 && !ItemStack.isSameItemSameComponents(slot.getItem(), stack)) continue;
                slot.safeInsert(stack, stack.getCount());
                if (stack.isEmpty()) break;
            }
        return stack.getCount() != before;
    }

    /** Closing: what the cursor holds goes back into the player's inventory (or is dropped). */
    public void removed(Player player) {
        if (carried.isEmpty()) return;
        if (!player.getInventory().add(carried)) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }
}
