package com.telmevan.raj;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/** Which planks a player's placement is taken to use, read from the inventory. */
public final class InventoryPlanks {
    private InventoryPlanks() {
    }

    /**
     * The planks the player carries most of, counted over the main inventory; ties keep the one
     * met first. Returns "" when the player carries no planks.
     */
    public static String choose(ServerPlayer player) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ItemStack stack : player.getInventory().items)
            if (stack.getItem() instanceof BlockItem item && item.getBlock().defaultBlockState().is(BlockTags.PLANKS))
                counts.merge(ActorInventory.id(stack), stack.getCount(), Integer::sum);
        return counts.entrySet().stream().reduce((best, next) -> next.getValue() > best.getValue() ? next : best)
                .map(Map.Entry::getKey).orElse("");
    }
}
