package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Direct item transfer with a block's item handler on one side, the way hoppers and pipes reach a
 * machine without opening its menu.
 */
public final class ActorMachineAccess {
    private ActorMachineAccess() {
    }

    /**
     * Offers the held stack slot by slot; whatever the handler refuses stays in the hand.
     */
    public static boolean insert(ServerPlayer player, BlockPos pos, Direction side, InteractionHand hand) {
        IItemHandler handler = player.serverLevel().getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
        ItemStack held = player.getItemInHand(hand);
        if (handler == null || held.isEmpty()) return false;
        ItemStack remaining = held.copy();
        for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) remaining = handler.insertItem(slot, remaining, false);
        if (remaining.getCount() == held.getCount()) return false;
        player.setItemInHand(hand, remaining);
        return true;
    }

    /**
     * Extracts matching stacks ("" matches any) only as far as the player's main inventory has
     * room, so nothing taken is dropped.
     */
    public static boolean take(ServerPlayer player, BlockPos pos, Direction side, String itemId) {
        IItemHandler handler = player.serverLevel().getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
        if (handler == null) return false;
        boolean moved = false;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stored = handler.getStackInSlot(slot);
            if (stored.isEmpty() || !itemId.isEmpty() && !ActorInventory.id(stored).equals(itemId)) continue;
            int room = 0;
            for (ItemStack carried : player.getInventory().items)
                room += carried.isEmpty() ? stored.getMaxStackSize()
                        : ItemStack.isSameItemSameComponents(carried, stored) ? Math.max(0, carried.getMaxStackSize() - carried.getCount()) : 0;
            ItemStack extracted = room <= 0 ? ItemStack.EMPTY : handler.extractItem(slot, Math.min(room, stored.getCount()), false);
            if (extracted.isEmpty()) continue;
            player.getInventory().add(extracted);
            moved = true;
        }
        return moved;
    }
}
