package com.telmevan.raj;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

/**
 * What breaking blocks and looting yield, as expected amounts per item id. Random drops are
 * rolled several times and averaged; the averages are cached per server and rolled again after
 * an in-game day.
 */
public final class ActorAcquisition {
    private static final int ROLLS = 8;

    private static final class Cache {
        long rolled;
        final Map<BlockState, Map<String, Double>> declared = new HashMap<>();
        final Map<String, Map<String, Double>> drops = new HashMap<>();
        final Map<String, Map<String, Double>> tables = new HashMap<>();
    }

    private static final Map<MinecraftServer, Cache> CACHES = new WeakHashMap<>();
    /**
     * The level of the latest begin. tool() is given no level, so it rolls drops there.
     */
    private static volatile ServerLevel current;

    private ActorAcquisition() {
    }

    public static void begin(ServerLevel level, long clock) {
        Cache cache = cache(level);
        current = level;
        // A clock that ran backwards belongs to another model, which also rolls afresh.
        if (clock - cache.rolled >= 24_000L || clock < cache.rolled) {
            cache.declared.clear();
            cache.drops.clear();
            cache.tables.clear();
            cache.rolled = clock;
        }
    }

    public static void clear(MinecraftServer server) {
        CACHES.remove(server);
        ServerLevel level = current;
        if (level != null && level.getServer() == server) current = null;
    }

    private static Cache cache(ServerLevel level) {
        return CACHES.computeIfAbsent(level.getServer(), ignored -> new Cache());
    }

    /**
     * Everything the block can drop: a block that needs a tool is rolled with the tool it
     * requires, so stone lists cobblestone even while the actor carries no pickaxe. Cached per
     * state as well, since recipe costing asks for the same few states many times a tick.
     */
    public static Map<String, Double> drops(ServerLevel level, BlockState state) {
        Map<String, Double> known = cache(level).declared.get(state);
        if (known != null) return known;
        ItemStack tool = !state.requiresCorrectToolForDrops() ? ItemStack.EMPTY
                : BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(ActorEngine.requiredTool(state)))
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
        Map<String, Double> result = attainable(level, BlockPos.ZERO, state, tool);
        cache(level).declared.put(state, result);
        return result;
    }

    /**
     * Cached per block state, tool id and tool components, like the drop caches in ActorEngine.
     * A block whose drops cannot be rolled yields nothing.
     */
    public static Map<String, Double> attainable(ServerLevel level, BlockPos pos, BlockState state, ItemStack tool) {
        Cache cache = cache(level);
        if (cache.drops.size() >= 4_096) { cache.drops.clear(); cache.declared.clear(); }
        return cache.drops.computeIfAbsent(state + "|" + ActorInventory.id(tool) + "|" + tool.getComponents().hashCode(), ignored -> {
            Map<String, Double> expected = new LinkedHashMap<>();
            try {
                for (int roll = 0; roll < ROLLS; roll++)
                    for (ItemStack drop : Block.getDrops(state, level, pos, null, null, tool))
                        if (!drop.isEmpty()) expected.merge(ActorInventory.id(drop), drop.getCount() / (double) ROLLS, Double::sum);
            } catch (RuntimeException exception) {
                expected.clear();
            }
            return Collections.unmodifiableMap(expected);
        });
    }

    /**
     * The fastest carried tool whose drops include the product. Without one, the tool that is
     * merely correct for the block is returned, so a job breaking the block for another reason
     * still gets its pickaxe; callers that need the product check supplies or attainable.
     */
    public static int tool(ActorInventory inventory, BlockState state, String product) {
        ServerLevel level = current;
        int best = -1;
        for (int slot = 0; slot < inventory.slots.size(); slot++) {
            ItemStack stack = inventory.slots.get(slot);
            // Only tools for this block count, so a carried block is never chosen to break logs.
            if (stack.isEmpty() || !stack.isCorrectToolForDrops(state)
                    && (state.requiresCorrectToolForDrops() || stack.getDestroySpeed(state) <= 1F)) continue;
            if (level != null && !product.isEmpty() && attainable(level, BlockPos.ZERO, state, stack).getOrDefault(product, 0D) <= 0D) continue;
            if (best < 0 || stack.getDestroySpeed(state) > inventory.slots.get(best).getDestroySpeed(state)) best = slot;
        }
        return best >= 0 ? best : inventory.tool(state);
    }

    public static boolean supplies(ServerLevel level, BlockPos pos, BlockState state, String item, ActorInventory inventory) {
        int slot = tool(inventory, state, item);
        if (slot < 0 && state.requiresCorrectToolForDrops()) return false;
        return attainable(level, pos, state, slot < 0 ? ItemStack.EMPTY : inventory.slots.get(slot)).getOrDefault(item, 0D) > 0D;
    }

    /**
     * Rolled without a killer or tool, so drops that need a player kill or looting do not count.
     */
    public static Map<String, Double> table(ServerLevel level, String lootTableId) {
        Cache cache = cache(level);
        if (cache.tables.size() >= 1_024) cache.tables.clear();
        return cache.tables.computeIfAbsent(lootTableId, ignored -> {
            Map<String, Double> expected = new LinkedHashMap<>();
            ResourceLocation id = ResourceLocation.tryParse(lootTableId);
            if (id == null) return Map.of();
            try {
                LootTable loot = level.getServer().reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id));
                LootParams params = new LootParams.Builder(level).create(LootContextParamSets.EMPTY);
                for (int roll = 0; roll < ROLLS; roll++)
                    loot.getRandomItems(params, drop -> {
                        if (!drop.isEmpty()) expected.merge(ActorInventory.id(drop), drop.getCount() / (double) ROLLS, Double::sum);
                    });
            } catch (RuntimeException exception) {
                expected.clear();
            }
            return Collections.unmodifiableMap(expected);
        });
    }

    /**
     * Cheapest known natural source on the recipe scale: one break per expected unit, plus 8 while
     * the block needs a tool the actor lacks; 4 per expected unit from a mob known to drop it;
     * learned interaction cycles at their own cost. Infinite when no source is known.
     */
    public static double gatherCost(ServerLevel level, TrackingData data, ActorInventory inventory, String item) {
        ActorModel actor = data.model.actor;
        double best = ActorInteractionCycles.cost(actor, inventory, item);
        if (item.isEmpty() || item.equals("minecraft:air")) return best;
        Set<BlockState> sources = new LinkedHashSet<>(ActorEngine.get(level.getServer(), data).resourceKnowledge().sources(level, item));
        actor.resources.values().stream().limit(64).forEach(resource -> BlockValues.state(resource.state()).ifPresent(sources::add));
        for (BlockState state : sources) {
            double yield = drops(level, state).getOrDefault(item, 0D);
            if (yield > 0D) best = Math.min(best, 1D / yield + (state.requiresCorrectToolForDrops() && inventory.tool(state) < 0 ? 8D : 0D));
        }
        for (ActorResourcePois.Poi poi : actor.resourcePois.values()) {
            double yield = poi.products.getOrDefault(item, 0D);
            if (yield > 0D) best = Math.min(best, 1D / yield);
        }
        for (String type : actor.mobDrops.getOrDefault(item, Map.of()).keySet()) {
            ResourceLocation id = ResourceLocation.tryParse(type);
            if (id == null) continue;
            // A recorded drop counts at least a quarter per kill even when the roll missed it.
            double yield = table(level, id.getNamespace() + ":entities/" + id.getPath()).getOrDefault(item, 0D);
            best = Math.min(best, 4D / Math.max(0.25D, yield));
        }
        return best;
    }
}
