/*
 * Tracks which items an actor currently wants. It starts from unmet resource goals, the need and
 * the craft request, plus the supply alternatives, and widens that set through the ingredients of
 * supported recipes. update rebuilds these roots on a timer and expands a breadth-first queue a
 * bounded number of steps per call, so wanted grows over several calls. wants, missing and block
 * answer queries against that set using per-item target quantities, and ingredient lists stay
 * cached until the recipe index changes.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ActorResourceDemand {
    /**
     * Maps an output item to the direct ingredient items of its supported recipes; it is cleared
     * when the recipes are reindexed.
     */
    private final Map<String, Set<String>> ingredients = new LinkedHashMap<>();
    private Set<String> roots = Set.of();
    private final Set<String> wanted = new LinkedHashSet<>();
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    private final Map<BlockState, Set<String>> blockProducts = new IdentityHashMap<>();
    private long nextRefresh;
    /**
     * Starts at -1, so the first update clears the caches unless the recipe index is also -1.
     */
    private int indexed = -1;
    /**
     * The fallback target for wanted items that have no quantity of their own; update sets it to
     * at least 16.
     */
    private int count = 16;
    private final Map<String, Integer> quantities = new LinkedHashMap<>();

    public void update(TrackingData data, ActorInventory inventory, ActorRecipes recipes) {
        // A new recipe index drops the cached ingredient lists and the roots, and resetting
        // nextRefresh forces a root rebuild in this same call.
        if (indexed != recipes.indexed) {
            indexed = recipes.indexed;
            ingredients.clear();
            roots = Set.of();
            nextRefresh = 0L;
        }
        // Roots are recomputed at most once every 40 clock units.
        if (data.model.clock >= nextRefresh) {
            nextRefresh = data.model.clock + 40L;
            ActorModel actor = data.model.actor;
            LinkedHashSet<String> requested = new LinkedHashSet<>();
            quantities.clear();
            for (ActorGoals.Goal goal : actor.resourceGoals.values()) {
                // When several sources name the same item, the highest count wins: a goal of 10
                // iron and a need of 24 iron give a target of 24.
                quantities.merge(goal.item, goal.count, Math::max);
            }
            if (!actor.need.isEmpty()) {
                quantities.merge(actor.need, actor.needCount, Math::max);
            }
            if (!actor.craftRequest.isEmpty()) {
                quantities.merge(actor.craftRequest, actor.craftRequestCount, Math::max);
            }
            count = Math.max(16, actor.needCount);
            for (ActorGoals.Goal goal : actor.resourceGoals.values()) {
                if (inventory.count(goal.item) < goal.count) {
                    requested.add(goal.item);
                }
            }
            if (!actor.need.isEmpty() && inventory.count(actor.need) < actor.needCount) {
                requested.add(actor.need);
            }
            if (!actor.craftRequest.isEmpty() && inventory.count(actor.craftRequest) < actor.craftRequestCount) {
                requested.add(actor.craftRequest);
            }
            // Supply alternatives become roots even when enough of them is already held.
            requested.addAll(actor.supplyAlternatives);
            // wanted and pending are rebuilt only when the root set changes; otherwise expansion
            // continues from where the previous call stopped.
            if (!roots.equals(requested)) {
                roots = requested;
                wanted.clear();
                pending.clear();
                roots.forEach(this::add);
            }
        }
        // At most 64 queued items are expanded per call, and each expansion can enqueue more, so
        // deep recipe trees finish over several calls.
        for (int step = 0; step < 64 && !pending.isEmpty(); step++) {
            String output = pending.removeFirst();
            // Every item accepted by every ingredient is added, so an ingredient with several
            // alternatives makes all of them wanted.
            Set<String> requirements = ingredients.computeIfAbsent(output, item -> {
                LinkedHashSet<String> directIngredients = new LinkedHashSet<>();
                for (RecipeHolder<?> recipe : recipes.methodsFor(item)) {
                    if (!ActorRecipes.supported(recipe)) {
                        continue;
                    }
                    for (Ingredient ingredient : recipe.value().getIngredients()) {
                        for (ItemStack stack : ingredient.getItems()) {
                            if (!stack.isEmpty()) {
                                directIngredients.add(ActorInventory.id(stack));
                            }
                        }
                    }
                }
                return directIngredients;
            });
            requirements.forEach(this::add);
        }
    }

    /**
     * wanted.add returns false for an item already present, so each item is queued at most once
     * per rebuild, which also keeps recipe cycles from looping.
     */
    private void add(String itemId) {
        if (!itemId.isEmpty()
                && !itemId.equals("minecraft:air")
                && wanted.add(itemId)) {
            pending.addLast(itemId);
        }
    }

    /**
     * Passes the loot table id of each mob within 24 blocks of the actor's position to
     * ActorAcquisition.table; nothing happens when the actor has no position or is in another
     * dimension.
     */
    public void observeMobs(ServerLevel level, TrackingData data) {
        TrackingModel.Point point = data.model.actor.position;
        if (point == null || !point.dimension().equals(level.dimension().location().toString())) {
            return;
        }
        for (Mob mob : level.getEntitiesOfClass(
                Mob.class,
                new AABB(ActorWorld.pos(point)).inflate(24.0))) {
            ActorAcquisition.table(level, mob.getLootTable().location().toString());
        }
    }

    public Set<String> wanted() {
        return Collections.unmodifiableSet(wanted);
    }

    public Set<String> missing(ActorInventory inventory) {
        return wanted.stream()
                .filter(item -> wants(item, inventory))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * An item counts as wanted only while the held amount is below its own target in quantities,
     * or below count when it has none.
     */
    public boolean wants(String item, ActorInventory inventory) {
        return wanted.contains(item)
                && inventory.count(item) < quantities.getOrDefault(item, count);
    }

    /**
     * Returns the first still-wanted product of this block state, or an empty string. Products are
     * the declared drops plus the block's own item. The set is cached only when declared drops
     * exist, so states without them are recomputed on every call.
     */
    public String block(ServerLevel level, BlockState state, ActorInventory inventory) {
        Set<String> products = blockProducts.get(state);
        if (products == null) {
            Map<String, Double> declaredDrops = ActorAcquisition.drops(level, state);
            products = new LinkedHashSet<>(declaredDrops.keySet());
            String direct = ActorInventory.id(new ItemStack(state.getBlock().asItem()));
            if (!direct.equals("minecraft:air")) {
                products.add(direct);
            }
            if (!declaredDrops.isEmpty()) {
                blockProducts.put(state, products);
            }
        }
        return products.stream()
                .filter(item -> wants(item, inventory))
                .findFirst()
                .orElse("");
    }
}
