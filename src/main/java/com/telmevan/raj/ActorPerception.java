/*
 * Tallies item counts by item id from four sources: the actor's inventory slots, loose item
 * entities, item-handler containers, and the drops that nearby blocks would give. It then renders
 * that tally as a text line alongside the recipes it allows. nearby builds the map and describe
 * formats it. Every addition goes through add, so counts for the same id accumulate into one
 * entry.
 */
package com.telmevan.raj;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;

public final class ActorPerception {
    private ActorPerception() {
    }

    public static Map<String, Integer> nearby(ServerLevel level, TrackingData data, ActorInventory inventory) {
        var resources = new LinkedHashMap<String, Integer>();
        // Inventory counts go in first, and they are returned alone when the actor model has no
        // position.
        for (var stack : inventory.slots) {
            add(resources, stack);
        }
        var model = data.model.actor;
        if (model.position == null) {
            return resources;
        }
        var origin = ActorWorld.pos(model.position);
        // AABB(origin) is the one-block box at origin, so inflating by 8 searches a 17 x 17 x 17
        // cube.
        for (var item : level.getEntitiesOfClass(ItemEntity.class, new AABB(origin).inflate(8))) {
            add(resources, item.getItem());
        }
        var drops = new HashMap<String, List<ItemStack>>();
        // Scans 17 x 9 x 17 = 2601 positions around the actor; unloaded positions are skipped
        // before any handler or block state is read.
        for (var pos : BlockPos.betweenClosed(origin.offset(-8, -4, -8), origin.offset(8, 4, 8))) {
            if (!Visibility.loaded(level, pos)) {
                continue;
            }
            IItemHandler chest = ActorEngine.handler(level, pos);
            if (chest != null) {
                // At most the first 64 slots of a container are counted.
                for (int slot = 0; slot < Math.min(64, chest.getSlots()); slot++) {
                    add(resources, chest.getStackInSlot(slot));
                }
            }
            BlockState state = level.getBlockState(pos);
            // Container contents above are counted even when the block itself is skipped here for
            // being air, owned, or refused by canModify.
            if (state.isAir() || ActorWorld.owned(data,
                    BehaviorTracker.point(level, pos), state) || !ActorPolicy.canModify(level, data, pos)) {
                continue;
            }
            int tool = inventory.tool(state);
            // A negative tool index means no inventory slot suits the block; blocks that require
            // the right tool then give nothing, while others are simulated with an empty hand.
            if (state.requiresCorrectToolForDrops() && tool < 0) {
                continue;
            }
            var used = tool < 0 ? ItemStack.EMPTY : inventory.slots.get(tool);
            // The key combines block state, tool id and tool components, so many identical blocks
            // mined with the same tool share one Block.getDrops call; 200 stone blocks with one
            // pickaxe compute drops once.
            var key = state + "|" + ActorInventory.id(used)
                    + "|" + used.getComponents();
            var loot = drops.computeIfAbsent(key,
                    ignored -> Block.getDrops(state, level, pos, null, null, used));
            for (var stack : loot) {
                add(resources, stack);
            }
        }
        return resources;
    }

    public static String describe(ServerLevel level, TrackingData data,
            ActorInventory inventory, ActorRecipes recipes) {
        var resources = nearby(level, data, inventory);
        // Only the first 24 entries, in insertion order, are listed; craftableWith still receives
        // the full map.
        String items = resources.entrySet().stream()
                .limit(24)
                .map(entry -> entry.getKey() + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
        String craftable = String.join(", ", recipes.craftableWith(resources));
        return "Carried and nearby resources: "
                + (items.isEmpty() ? "nothing detected" : items)
                + ". Possible crafts: "
                + (craftable.isEmpty() ? "none indexed" : craftable);
    }

    private static void add(Map<String, Integer> resources, ItemStack stack) {
        // Empty stacks are ignored; merge sums counts, so 3 in the inventory and 5 in a chest
        // under one id become 8.
        if (!stack.isEmpty()) {
            resources.merge(ActorInventory.id(stack), stack.getCount(), Integer::sum);
        }
    }
}
