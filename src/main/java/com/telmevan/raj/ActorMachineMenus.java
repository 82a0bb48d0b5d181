/*
 * Moves items between the player's own inventory and the container menu they have open on the
 * server. It does this by replaying the slot clicks a player would make, so the menu's own
 * placement rules apply. Both operations refuse to run while only the player's inventory menu is
 * open or something is already on the cursor. Each reports success by comparing a slot's count
 * before and after the clicks.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ActorMachineMenus {
    private ActorMachineMenus() {}

    /**
     * Moves one item with the given id into a container slot. It returns after the first target
     * that passes the checks, trying further source stacks only when a source has no usable
     * target.
     */
    public static boolean insert(ServerPlayer player, String item) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu || !menu.getCarried().isEmpty()) return false;
        for (int source = 0; source < menu.slots.size(); source++) {
            Slot origin = menu.slots.get(source);
            // Only slots of the player's own inventory that hold the requested id serve as
            // sources.
            if (origin.container != player.getInventory() || origin.getItem().isEmpty() || !ActorInventory.id(origin.getItem()).equals(item)) continue;
            ItemStack stack = origin.getItem();
            // Prefer empty container slots before partially filled ones
            List<Integer> containers = IntStream.range(0, menu.slots.size()).boxed().sorted(Comparator.comparingInt(index -> menu.slots.get(index).getItem().isEmpty() ? 0 : 1)).toList();
            // The sort is stable, so empty slots come first in index order, followed by occupied
            // ones in index order; slots of the player's inventory are skipped below.
            for (int target : containers) {
                Slot destination = menu.slots.get(target);
                ItemStack existing = destination.getItem();
                if (destination.container == player.getInventory() || !destination.mayPlace(stack) || destination.getMaxStackSize(stack) < 1) continue;
                // An occupied target must hold the same item and components and still have room
                // below its limit; otherwise a right click there would not add to it.
                if (!existing.isEmpty() && (!ItemStack.isSameItemSameComponents(existing, stack) || existing.getCount() >= destination.getMaxStackSize(stack))) continue;
                int before = stack.getCount();
                // A left click lifts the whole source stack, a right click on the target drops a
                // single item, and the second left click puts the rest back; a source of 10 is
                // left with 9 on success.
                menu.clicked(source, 0, ClickType.PICKUP, player);
                menu.clicked(target, 1, ClickType.PICKUP, player);
                menu.clicked(source, 0, ClickType.PICKUP, player);
                // Anything still on the cursor is not left held; closing the menu takes it off the
                // cursor.
                if (!menu.getCarried().isEmpty()) player.closeContainer();
                return origin.getItem().getCount() < before;
            }
        }
        return false;
    }

    /**
     * Shift-clicks the first qualifying container slot into the player's inventory and is true if
     * at least one item left that slot.
     */
    public static boolean take(ServerPlayer player, String wanted) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu || !menu.getCarried().isEmpty()) return false;
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            ItemStack stack = slot.getItem();
            if (slot.container == player.getInventory() || stack.isEmpty() || !slot.mayPickup(player)) continue;
            // Without a wanted item, only output slots (which accept no placement) are taken from
            if (!wanted.isEmpty() ? !ActorInventory.id(stack).equals(wanted) : slot.mayPlace(stack)) continue;
            int before = stack.getCount();
            menu.clicked(index, 0, ClickType.QUICK_MOVE, player);
            // The slot's own stack is read again after the move, so a partial transfer still
            // counts as success.
            return slot.getItem().getCount() < before;
        }
        return false;
    }
}
