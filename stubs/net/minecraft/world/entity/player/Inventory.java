// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's items: slots 0-35 main (0-8 the hotbar), 36-39 armor (feet to head), 40 the offhand.
 * selected is the held hotbar slot.
 */
public class Inventory implements Container {
    public static final int NONEQUIPMENT_SLOT_COUNT = 36;
    public final NonNullList<ItemStack> items = NonNullList.withSize(NONEQUIPMENT_SLOT_COUNT, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return slot >= 0 ? list.get(slot) : ItemStack.EMPTY;
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                if (slot >= 0) list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public void clearContent() { for (NonNullList<ItemStack> list : compartments) list.replaceAll(stack -> ItemStack.EMPTY); }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Moves the stack in: first onto matching stacks (held slot, offhand, then main slots in order),
     * then into empty main slots. The argument shrinks by what moved; true if anything moved.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        List<ItemStack> targets = new ArrayList<>();
        targets.add(getSelected());
        targets.add(offhand.get(0));
        targets.addAll(items);
        for (ItemStack target : targets) {
            if (stack.isEmpty()) break;
            if (target.isEmpty() || !ItemStack.isSameItemSameComponents(target, stack)) continue;
            int moved = Math.min(stack.getCount(), getMaxStackSize(target) - target.getCount());
            if (moved <= 0) continue;
            target.grow(moved);
            stack.shrink(moved);
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            items.set(i, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
        }
        return stack.getCount() < before;
    }
}
