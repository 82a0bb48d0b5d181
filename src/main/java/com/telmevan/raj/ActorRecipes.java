/*
 * Indexes the server's recipes by output item id over several calls, then uses that index to
 * choose crafting goals for an actor, estimate what items cost to obtain, and carry out one
 * crafting, smithing or cooking step per call. index must run until ready is true before choose
 * returns goals, discover runs, and harvest results are cached. pursue resets the per-plan budgets
 * and caches, then calls resolve, which walks recipe dependencies with cost and recipeCost. Each
 * resolve call ends in one of three ways: it commits a craft from a trial inventory copy, it
 * starts a timed cooking process stored on the actor, or it records the next item to gather.
 * estimate and requirements share the estimates, option, local and direct caches, which estimate
 * clears whenever its clock-and-inventory epoch changes. Counters such as nodes, probes,
 * preferenceBudget and requirementBudget bound how much searching any one call can do.
 */
package com.telmevan.raj;

import com.telmevan.raj.mixin.ActorSmithingAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds mutable search state and budgets on the instance, so one instance serves one caller at a
 * time and its caches reflect the last plan or epoch.
 */
public final class ActorRecipes {
    /**
     * outputs keeps recipes per output id in the order they were indexed or discovered, and
     * results keeps one sample stack per output. The two harvest maps cache up to 512 block states
     * each. goalCursor and goalScanRemaining let choose spread one scan of goals over several
     * calls, with bestGoal and bestGoalScore carried between them. The int budgets are refilled by
     * pursue or estimate and count down during searches.
     */
    private final Map<String, List<RecipeHolder<?>>> outputs = new LinkedHashMap<>(); private final Map<String, ItemStack> results = new HashMap<>(); private final Map<BlockState, ItemStack> harvestProbes = new HashMap<>(); private final Map<BlockState, String> harvestTools = new HashMap<>(); private Iterator<RecipeHolder<?>> indexing; private final List<String> goals = new ArrayList<>(); private int goalCursor, goalScanRemaining; private String bestGoal = ""; private double bestGoalScore = -Double.MAX_VALUE; private int nodes, probes, preferenceBudget, requirementBudget; private long estimateEpoch = Long.MIN_VALUE; private final Map<RecipeHolder<?>, Double> estimates = new HashMap<>(), requirementScores = new HashMap<>(); private final Map<String, Boolean> localCache = new HashMap<>(); private final Map<Ingredient, ItemStack[]> optionCache = new IdentityHashMap<>(); private final Map<String, Boolean> directCache = new HashMap<>();
    /**
     * stations collects item ids that some recipe requires as a workstation. processingOutputs
     * maps a cooking recipe id to its output, and cookedFoods maps a raw input id to an
     * effect-free cooked food. discovery and nextDiscovery let discover resume its sweep across
     * calls.
     */
    private final Set<String> knownResources = new HashSet<>(); private final Set<String> stations = new HashSet<>(); private final Map<String, String> processingOutputs = new HashMap<>(), cookedFoods = new HashMap<>(); private final Map<String, Boolean> sourceCache = new HashMap<>(); public int indexed, unsupported; public boolean ready; private Iterator<RecipeHolder<?>> discovery; private long nextDiscovery;

    /**
     * Processes at most budget recipes per call, resuming from the saved iterator, so indexing a
     * large recipe set is spread over several ticks.
     */
    public void index(ServerLevel level, int budget) {
        // Does nothing once indexing has completed; the iterator is created on the first call
        // only.
        if (ready) return; if (indexing == null) indexing = level.getRecipeManager().getRecipes().iterator();
        // Skipped empty results still use up budget, since continue advances the loop counter. A
        // recipe whose result lookup throws is counted as unsupported and skipped.
        for (int index = 0; index < budget && indexing.hasNext(); index++) { var holder = indexing.next(); try { var result = holder.value().getResultItem(level.registryAccess()); if (result.isEmpty()) continue;
            // results keeps the first stack seen per output. Each output enters goals once, and
            // only through a supported recipe, while every unsupported holder bumps the counter.
            // For cookedFoods the first cooking recipe seen for a raw item wins, and foods with
            // effects are excluded.
            if (!station(holder).isEmpty()) stations.add(station(holder)); String output = ActorInventory.id(result); results.putIfAbsent(output, result.copy()); if (holder.value() instanceof AbstractCookingRecipe) processingOutputs.put(holder.id().toString(), output); var food = result.get(DataComponents.FOOD); if (holder.value() instanceof AbstractCookingRecipe && food != null && food.effects().isEmpty()) for (var ingredient : ingredients(holder)) for (var raw : ingredient.getItems()) cookedFoods.putIfAbsent(ActorInventory.id(raw), output); outputs.computeIfAbsent(output, ignored -> new ArrayList<>()).add(holder); if (supported(holder) && !goals.contains(output)) goals.add(output); else if (!supported(holder)) unsupported++; indexed++; } catch (RuntimeException exception) { unsupported++; } }
        // ready stays false while recipes remain, so a zero budget never finishes indexing.
        ready = !indexing.hasNext();
    }

    /**
     * Runs at most once every 40 clock ticks and tests four recipes per run, restarting the sweep
     * when the iterator is exhausted. This records the concrete results that crafting and smithing
     * searches find for the current inventory, which may differ from the indexed sample results.
     */
    public void discover(ServerLevel level, TrackingData data, ActorInventory inventory) { if (!ready || data.model.clock < nextDiscovery) return; nextDiscovery = data.model.clock + 40L; if (discovery == null || !discovery.hasNext()) discovery = level.getRecipeManager().getRecipes().iterator();
        // Only crafting and smithing recipes are tested; every other type is skipped without
        // counting against anything beyond the four-per-run limit.
        for (int index = 0; index < 4 && discovery.hasNext(); index++) { var holder = discovery.next(); ItemStack result;
            // The search runs with an empty target and a limit of 32; a null match means the
            // recipe cannot be satisfied from the current slots.
            if (holder.value() instanceof CraftingRecipe recipe) { var match = ActorCraftingSearch.find(level, data.model.actor, recipe, inventory.slots, "", 32); if (match == null) continue; result = match.result(); }
            else if (holder.value() instanceof SmithingRecipe recipe) { var match = ActorSmithingSearch.find(level, data.model.actor, recipe, inventory.slots, "", 32); if (match == null) continue; result = match.result(); }
            else continue;
            // Unlike index, this overwrites the sample result with put, so results holds the most
            // recently discovered stack. The holder is added to the method list only once.
            String output = ActorInventory.id(result); List<RecipeHolder<?>> methods = outputs.computeIfAbsent(output, ignored -> new ArrayList<>()); if (!methods.contains(holder)) methods.add(holder); results.put(output, result.copy()); if (!goals.contains(output)) goals.add(output);
            // Each discovered result is also passed to the equipment memory.
            ActorEquipment.remember(data.model.actor, result, level.registryAccess());
        }
    }

    /**
     * A recipe is supported when it is crafting, smithing or cooking, or when any registered
     * integration adapter claims it.
     */
    public static boolean supported(RecipeHolder<?> recipe) { return recipe.value() instanceof CraftingRecipe || recipe.value() instanceof SmithingRecipe || recipe.value() instanceof AbstractCookingRecipe || ActorIntegration.adapters().stream().anyMatch(adapter -> adapter.supports(recipe)); }
    /**
     * Smithing transform ingredients are rebuilt through the accessor in template, base, addition
     * order; resolve relies on indices 0 to 2 to build the smithing input.
     */
    public static NonNullList<Ingredient> ingredients(RecipeHolder<?> recipe) { if (recipe.value() instanceof SmithingTransformRecipe transform) { var access = (ActorSmithingAccess) transform; return NonNullList.of(Ingredient.EMPTY, access.raj$template(), access.raj$base(), access.raj$addition()); } return recipe.value().getIngredients(); }
    /**
     * Returns a copy of the first indexed result that drops loot from the state, in HashMap order,
     * or an empty stack. Caching starts only after indexing completes, so early empty answers are
     * not frozen.
     */
    public ItemStack harvestProbe(BlockState state) { var known = harvestProbes.get(state); if (known != null) return known.copy(); var probe = results.values().stream().filter(result -> result.isCorrectToolForDrops(state)).findFirst().orElse(ItemStack.EMPTY).copy(); if (ready && harvestProbes.size() < 512) harvestProbes.put(state, probe); return probe; }
    /**
     * Picks the correct harvesting tool for a state that is cheapest to obtain, with carried tools
     * costing zero. Non-empty answers are cached after ready, up to 512 states.
     */
    public String harvestTool(ServerLevel level, TrackingData data, ActorInventory inventory, BlockState state) {
        // Only the 16 fastest correct tools are considered, because each one may trigger a recipe
        // estimate.
        var cached = harvestTools.get(state); if (cached != null) return cached; var candidates = results.values().stream().filter(result -> result.isCorrectToolForDrops(state)).sorted(Comparator.comparingDouble(result -> -result.getDestroySpeed(state))).limit(16).toList();
        String best = ""; double cost = Double.POSITIVE_INFINITY;
        // The comparison is strict, so on equal cost the earlier, faster candidate is kept, and an
        // infinite estimate can never be chosen.
        for (var candidate : candidates) { var id = ActorInventory.id(candidate); double estimate = inventory.count(id) > 0 ? 0D : methodsFor(id).stream().filter(ActorRecipes::supported).mapToDouble(recipe -> estimate(level, data, inventory, recipe)).min().orElse(Double.POSITIVE_INFINITY); if (estimate < cost) { best = id; cost = estimate; } }
        // When no indexed tool is reachable, the engine's required tool id is used, but only if
        // its default instance actually drops loot from this state.
        if (best.isEmpty()) { var fallback = ActorEngine.requiredTool(state); var fallbackItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(fallback)); if (fallbackItem.getDefaultInstance().isCorrectToolForDrops(state)) best = fallback; }
        // An empty answer is never cached, so the next call searches again.
        if (ready && !best.isEmpty() && harvestTools.size() < 512) harvestTools.put(state, best); return best;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the index.
     */
    public List<RecipeHolder<?>> methodsFor(String item) { return List.copyOf(outputs.getOrDefault(item, List.of())); }
    /**
     * Returns an empty string when no effect-free cooking recipe takes this item.
     */
    public String cookedFood(String item) { return cookedFoods.getOrDefault(item, ""); }
    public boolean isStation(String item) { return stations.contains(item); }
    /**
     * Lists up to 24 outputs with a supported recipe that can be met from the available counts,
     * taking one unit per ingredient slot from a fresh pool per recipe. For example, with only one
     * plank available, a recipe with two plank slots fails at the second slot.
     */
    public List<String> craftableWith(Map<String, Integer> available) { List<String> result = new ArrayList<>(); for (var entry : outputs.entrySet()) { for (var holder : entry.getValue()) if (supported(holder)) { var pool = new HashMap<>(available); boolean ok = true; for (var ingredient : ingredients(holder)) { if (ingredient.isEmpty()) continue; var option = Arrays.stream(ingredient.getItems()).map(ActorInventory::id).filter(id -> pool.getOrDefault(id, 0) > 0).findFirst().orElse(""); if (option.isEmpty()) { ok = false; break; } pool.compute(option, (key, value) -> value - 1); } if (ok) { result.add(entry.getKey()); break; } } if (result.size() >= 24) return result; } return result; }

    /**
     * Without a level and tracking data, goal scoring skips recipe cost estimates.
     */
    public String choose(ActorInventory inventory, ActorModel actor) { return choose(inventory, actor, null, null); }
    /**
     * Scans goals round-robin, at most 64 per call, and keeps the best score across calls. It
     * returns empty mid-scan unless a score of at least 200 is already held; a finished scan
     * returns the best goal and starts a new cycle next time.
     */
    public String choose(ActorInventory inventory, ActorModel actor, ServerLevel level, TrackingData data) {
        // Nothing is chosen before indexing completes.
        if (!ready || goals.isEmpty()) return "";
        // An actor with no actions and an empty inventory is steered to a wooden pickaxe first,
        // provided a supported recipe for it exists and it has not been deferred.
        if (actor.actions == 0 && inventory.slots.stream().allMatch(ItemStack::isEmpty) && outputs.getOrDefault("minecraft:wooden_pickaxe", List.of()).stream().anyMatch(ActorRecipes::supported) && !actor.deferredGoals.containsKey("minecraft:wooden_pickaxe")) return "minecraft:wooden_pickaxe";
        // A new scan cycle covers every goal once and forgets the previous best.
        if (goalScanRemaining <= 0) { goalScanRemaining = goals.size(); bestGoal = ""; bestGoalScore = -Double.MAX_VALUE; }
        // resources gathers the ids of known resource blocks and POI products, and carried sums
        // stack counts per item id.
        Set<String> resources = new HashSet<>(); actor.resources.values().forEach(resource -> resources.add(resource.state().id())); actor.resourcePois.values().forEach(poi -> resources.addAll(poi.products.keySet())); Map<String, Integer> carried = new HashMap<>(); inventory.slots.stream().filter(item -> !item.isEmpty()).forEach(item -> carried.merge(ActorInventory.id(item), item.getCount(), Integer::sum));
        // floorMod keeps the index within range even after goalCursor wraps negative. Carried and
        // deferred goals are skipped.
        int examined = 0, costProbes = 12; while (examined++ < 64 && goalScanRemaining > 0) { String candidate = goals.get(Math.floorMod(goalCursor++, goals.size())); goalScanRemaining--; if (inventory.count(candidate) > 0 || actor.deferredGoals.containsKey(candidate)) continue;
            // The recipe with the fewest missing points is scored. outputs always has an entry for
            // a goal, because goals are only added alongside one.
            double value = utility(results.get(candidate), inventory, actor); if (value <= 0D) continue; var best = outputs.get(candidate).stream().filter(ActorRecipes::supported).min(Comparator.comparingInt(recipe -> missing(recipe, inventory))).orElse(null); if (best == null || ingredients(best).isEmpty()) continue;
            // Counts non-empty ingredient slots, those met from carried items using one unit each,
            // and those unmet but obtainable from a known resource.
            var pool = new HashMap<>(carried); int ingredients = 0, available = 0, reachable = 0; for (var ingredient : ingredients(best)) { if (ingredient.isEmpty()) continue; ingredients++; String option = Arrays.stream(ingredient.getItems()).map(ActorInventory::id).filter(id -> pool.getOrDefault(id, 0) > 0).findFirst().orElse(""); if (!option.isEmpty()) { available++; pool.compute(option, (key, count) -> count - 1); continue; } if (Arrays.stream(ingredient.getItems()).map(ActorInventory::id).anyMatch(resources::contains)) reachable++; }
            // Example: value 70, progression below 2, three ingredients, two available and one
            // reachable gives 70 + 26.67 + 3.33 - 0.3 = 99.7. A station counts as ready when none
            // is needed, it is carried, or it is a base block. Being fully supplied and ready adds
            // 200, and a missing station subtracts 40 for crafting or 80 otherwise.
            if (ingredients == 0) continue; var output = results.get(candidate); double reward = value + (actor.preferences.progression >= 2 ? value * .5D : 0D) + 40D * available / ingredients + 10D * reachable / ingredients - ingredients * .1D; var station = station(best); boolean ready = station.isEmpty() || inventory.count(station) > 0 || actor.base() != null && actor.base().blocks.containsValue(station); if (available == ingredients && ready) reward += 200D; if (!ready) reward -= best.value() instanceof CraftingRecipe ? 40D : 80D;
            // A tool or sword loses 40 when the actor already carries a tool sharing one of its
            // tool tags, and gains 60 otherwise.
            if (output.has(DataComponents.TOOL) || output.getItem() instanceof SwordItem) { boolean owned = inventory.slots.stream().filter(item -> !item.isEmpty()).anyMatch(item -> Stream.of(ItemTags.PICKAXES, ItemTags.AXES, ItemTags.SHOVELS, ItemTags.HOES, ItemTags.SWORDS).anyMatch(tag -> item.is(tag) && output.is(tag)) && (item.has(DataComponents.TOOL) || item.getItem() instanceof SwordItem)); reward += owned ? -40D : 60D; }
            // Stations and block-entity items get 8, and material history adds up to 6; for
            // example 100 gathered gives log1p(100) ≈ 4.6. With a level, only 12 candidates per
            // call get a cost estimate, and the rest are passed over for this cycle. Half the
            // cost, capped at 400, is subtracted, and rewards that end at or below zero are
            // dropped.
            if (isStation(candidate) || output.getItem() instanceof BlockItem item && item.getBlock().defaultBlockState().hasBlockEntity()) reward += 8D; reward += Math.min(6D, Math.log1p(actor.materials.getOrDefault(candidate, 0L))); if (level != null && data != null) { if (costProbes-- <= 0) continue; double cost = estimate(level, data, inventory, best); if (!Double.isFinite(cost)) continue; reward -= Math.min(400D, cost * .5D); if (reward <= 0D) continue; } if (reward > bestGoalScore) { bestGoalScore = reward; bestGoal = candidate; }
        }
        // The chosen goal is rechecked against inventory and deferrals, because those may have
        // changed during a scan spread over several calls.
        if (goalScanRemaining > 0 && bestGoalScore < 200D) return ""; String result = bestGoal; goalScanRemaining = 0; if (!result.isEmpty() && inventory.count(result) > 0 || !result.isEmpty() && actor.deferredGoals.containsKey(result)) return ""; return result;
    }


    /**
     * Scores an output in priority order: any nonzero mode progress, clamped at zero; stations,
     * worth 100 unless already in the base; storage block entities, worth 80 while the base has
     * fewer than two storages; effect-free food, worth 60 while fewer than eight food items are
     * carried; and finally tools.
     */
    double utility(ItemStack output, ActorInventory inventory, ActorModel actor) { if (output == null || output.isEmpty()) return 0D; String item = ActorInventory.id(output); double mode = ActorModes.progress(actor, output, inventory); if (mode != 0D) return Math.max(0D, mode); if (isStation(item)) return actor.base() != null && actor.base().blocks.containsValue(item) ? 0D : 100D; if (output.getItem() instanceof BlockItem block && block.getBlock().defaultBlockState().hasBlockEntity()) { boolean chest = output.is(ItemTags.CHEST_BOATS) || item.equals("minecraft:chest") || item.equals("minecraft:barrel") || actor.storagePreferences.containsKey(item); return chest && (actor.base() == null || actor.base().storage.size() < 2) ? 80D : 0D; } if (output.has(DataComponents.FOOD)) { var food = output.get(DataComponents.FOOD); return food.effects().isEmpty() && inventory.slots.stream().filter(stack -> stack.has(DataComponents.FOOD)).mapToInt(ItemStack::getCount).sum() < 8 ? 60D : 0D; }
        // The two lists are parallel: pickaxe with stone, axe with log, shovel with dirt, sword
        // with cobweb and hoe with hay.
        List<TagKey<net.minecraft.world.item.Item>> tools = List.of(ItemTags.PICKAXES, ItemTags.AXES, ItemTags.SHOVELS, ItemTags.SWORDS, ItemTags.HOES); List<BlockState> probes = List.of(Blocks.STONE.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.COBWEB.defaultBlockState(), Blocks.HAY_BLOCK.defaultBlockState());
        // The first matching tag decides. Hoes score nothing without production methods, and a
        // missing tool type scores 70. An upgrade must beat the best carried item by more than 0.5
        // to score 45; for example carried speed 2 versus new 4 passes, because 2.5 < 4. Swords
        // are compared on attack damage instead of speed.
        for (int index = 0; index < tools.size(); index++) { var tag = tools.get(index); if (!output.is(tag)) continue; if (index == 4 && actor.productionMethods.isEmpty()) return 0D; var probe = probes.get(index); var carried = inventory.slots.stream().filter(stack -> !stack.isEmpty() && stack.is(tag)).toList(); if (carried.isEmpty()) return 70D; if (index == 3) return carried.stream().mapToDouble(ActorRecipes::attackDamage).max().orElse(1D) + .5D < attackDamage(output) ? 45D : 0D; return carried.stream().mapToDouble(stack -> stack.getDestroySpeed(probe)).max().orElse(1D) + .5D < output.getDestroySpeed(probe) ? 45D : 0D; } return 0D; }
    /**
     * Applies only the stack's own attack damage modifiers to a base of 1 for the main hand; for
     * example, a single additive +3 modifier gives 4.
     */
    private static double attackDamage(ItemStack stack) { var source = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY); return new ItemAttributeModifiers(source.modifiers().stream().filter(entry -> entry.attribute().equals(Attributes.ATTACK_DAMAGE)).toList(), false).compute(1D, EquipmentSlot.MAINHAND); }

    /**
     * Continues a timed cooking process recorded on the actor. It returns true while waiting or
     * after pursuing the output, and false after clearing stale state.
     */
    public boolean resume(ServerLevel level, TrackingData data, ActorInventory inventory) {
        var actor = data.model.actor; if (actor.recipe.isEmpty()) { actor.processingItem = ""; return false; }
        // A recorded recipe without a processing item gets one from the cooking index, with a
        // target of one more than currently carried.
        if (actor.processingItem.isEmpty()) { actor.processingItem = processingOutputs.getOrDefault(actor.recipe, ""); actor.processingCount = inventory.count(actor.processingItem) + 1; }
        // A recipe id that is not an indexed cooking recipe is dropped entirely.
        if (actor.processingItem.isEmpty()) { actor.recipe = ""; actor.readyAt = 0L; return false; }
        if (data.model.clock < actor.readyAt) { actor.status = "Processing " + actor.processingItem; return true; }
        // Abandons the process if the recipe no longer exists or any non-empty ingredient is no
        // longer held.
        var recipe = level.getRecipeManager().byKey(ResourceLocation.parse(actor.recipe)).orElse(null); if (recipe == null || ingredients(recipe).stream().filter(ingredient -> !ingredient.isEmpty()).anyMatch(ingredient -> inventory.slots.stream().noneMatch(stack -> !stack.isEmpty() && ingredient.test(stack)))) { actor.recipe = ""; actor.processingItem = ""; actor.readyAt = 0L; actor.status = "Processing inputs changed; replanning the task"; return false; }
        // Asks for at least one more than carried. Progress timestamps move only if pursue
        // performed an action.
        long before = actor.actions; String output = actor.processingItem; pursue(level, data, inventory, output, Math.max(inventory.count(output) + 1, actor.processingCount)); if (actor.actions != before) { actor.goalProgress = data.model.clock; actor.activityProgress = data.model.clock; } return true;
    }

    /**
     * Keeps only the text of needReason before the first arrow, dropping the previous dependency
     * chain. It refills the node budget from config, with probes set to twice that, clears every
     * per-plan cache, rebuilds the known resources, and clamps the amount to 1–64. After
     * resolving, craftLeaf records whichever leaf need the search left behind.
     */
    public boolean pursue(ServerLevel level, TrackingData data, ActorInventory inventory, String item, int amount) { int start = data.model.actor.needReason.indexOf(" -> "); if (start >= 0) data.model.actor.needReason = data.model.actor.needReason.substring(0, start); if (data.model.actor.needReason.isEmpty()) data.model.actor.needReason = "Supplying " + item; nodes = TrackingConfig.ACTOR_PLAN_NODES.get(); probes = nodes * 2; preferenceBudget = 2048; localCache.clear(); optionCache.clear(); directCache.clear(); sourceCache.clear(); knownResources.clear(); data.model.actor.resources.values().forEach(resource -> knownResources.add(resource.state().id())); data.model.actor.resourcePois.values().forEach(poi -> knownResources.addAll(poi.products.keySet())); data.model.actor.supplyAlternatives.clear(); data.model.actor.supplyPurpose = ""; data.model.actor.supplyLeaf = ""; data.model.actor.need = ""; ActorGoals.remember(data, item, amount, false); data.model.actor.craftRequest = item; data.model.actor.craftRequestCount = Math.min(64, Math.max(1, amount)); boolean result = resolve(level, data, inventory, item, data.model.actor.craftRequestCount, new HashSet<>(), 0); data.model.actor.craftLeaf = data.model.actor.need; return result; }
    /**
     * Returns true only when an action happened: a staged retrieval, a station placement, a craft,
     * a cooking start, or an applied adapter. False with need set means the caller should gather
     * that item.
     */
    private boolean resolve(ServerLevel level, TrackingData data, ActorInventory inventory, String item, int amount, Set<String> path, int depth) {
        // The shared node budget, a depth limit of 16, and path.add catching cycles all stop the
        // search and record the blocked item as the need.
        var actor = data.model.actor; if (inventory.count(item) >= amount) return false; if (ActorStorage.retrieveStaged(level, data, inventory, item)) return true; if (--nodes < 0 || depth >= 16 || !path.add(item)) { actor.status = "Recipe search paused at " + item; actor.need = item; actor.needCount = amount; return false; }
        // Up to 128 supported recipes are scored, each with a fresh path copy, memo and failure
        // budget of 128. Non-transform smithing recipes are scored only when a concrete match
        // exists.
        var methods = outputs.getOrDefault(item, List.of()); var scores = new HashMap<RecipeHolder<?>, Double>(); for (var method : methods.stream().filter(ActorRecipes::supported).limit(128).toList()) { if (method.value() instanceof SmithingRecipe recipe && !(recipe instanceof SmithingTransformRecipe) && ActorSmithingSearch.find(level, actor, recipe, inventory.slots, item, 64) == null) continue; scores.put(method, recipeCost(level, data, inventory, method, new HashSet<>(path), new HashMap<>(), new int[]{128}, 0)); }
        // Ties are broken by recipe id, so the choice does not depend on HashMap order.
        var recipe = scores.keySet().stream().filter(holder -> Double.isFinite(scores.get(holder))).min(Comparator.<RecipeHolder<?>>comparingDouble(scores::get).thenComparing(holder -> holder.id().toString())).orElse(null);
        // A cooking recipe already in progress for this item overrides the cheapest choice, so the
        // started timer is finished instead of being replaced.
        if (item.equals(actor.processingItem) && !actor.recipe.isEmpty()) { var pending = methods.stream().filter(method -> method.id().toString().equals(actor.recipe)).findFirst().orElse(null); if (pending != null) recipe = pending; }
        double harvest = ActorAcquisition.gatherCost(level, data, inventory, item), craft = recipe == null ? Double.POSITIVE_INFINITY : scores.getOrDefault(recipe, Double.POSITIVE_INFINITY); actor.acquisitionDetail = item + ": gathering " + ActorRecipes.formatCost(harvest) + ", crafting " + ActorRecipes.formatCost(craft);
        // Gathering wins ties with crafting.
        if (Double.isFinite(harvest) && harvest <= craft) { actor.need = item; actor.needCount = amount; actor.status = "Gathering " + item + "; its natural source costs less than the crafting chain"; path.remove(item); return false; }
        // With no finite recipe, the status tells apart items with no recipes from items whose
        // recipes all failed.
        if (recipe == null) { actor.need = item; actor.needCount = amount; actor.status = methods.isEmpty() ? "Gathering " + item : "Unsupported processing for " + item; path.remove(item); return false; }
        // A missing station is placed if carried; otherwise it is resolved recursively as one
        // unit. Either way, the item is taken off the path before returning.
        var chosenRecipe = recipe; String station = station(chosenRecipe); ActorDebug.event(data, "recipe.selected", "output=" + item + " x" + amount + ", recipe=" + recipe.id() + ", station=" + station + ", depth=" + depth); var base = actor.base(); if (!station.isEmpty() && !ActorEngine.hasStation(level, data, station)) { actor.needReason += " -> workstation " + station; if (inventory.count(station) > 0) { actor.need = ""; actor.needCount = 1; actor.destination = null; actor.status = "Placing workstation " + station; path.remove(item); return ActorEngine.placeEquipment(level, data, inventory, station, false); } boolean made = resolve(level, data, inventory, station, 1, path, depth + 1); path.remove(item); return made; }
        // Ingredients are reserved in a copy, so the real inventory changes only when the craft
        // commits.
        var trial = inventory.copy(); if (!station.isEmpty() && !ActorEngine.approachStation(level, data, station)) { actor.status = "Travelling to the required workstation"; path.remove(item); return false; } var input = new ArrayList<ItemStack>();
        // Takes one matching stack from the trial per slot. The first unmet slot starts a
        // sub-goal: the cheapest of up to 32 preferred options, discounted by at most 0.5 for
        // material history (for example 20 gives log1p(20) × 0.05 ≈ 0.15), requested at one more
        // than carried. If that fails on a leaf that belongs to this ingredient's sources, the
        // alternatives are recorded for supply.
        for (var ingredient : ingredients(chosenRecipe)) { if (ingredient.isEmpty()) { input.add(ItemStack.EMPTY); continue; } var held = trial.slots.stream().filter(stack -> !stack.isEmpty() && ingredient.test(stack)).findFirst().orElse(ItemStack.EMPTY); if (held.isEmpty()) { var options = preferredOptions(ingredient, inventory); String choice = ""; double bestCost = Double.POSITIVE_INFINITY; var memo = new HashMap<String, Double>(); int[] failures = {128}; for (int index = 0; index < Math.min(32, options.length); index++) { var option = ActorInventory.id(options[index]); if (path.contains(option)) continue; double candidateCost = cost(level, data, inventory, option, new HashSet<>(path), memo, failures, 0) - Math.min(.5D, Math.log1p(actor.materials.getOrDefault(option, 0L)) * .05D); if (candidateCost < bestCost) { bestCost = candidateCost; choice = option; } } if (choice.isEmpty()) { actor.status = "No usable ingredient for " + item; path.remove(item); return false; } int need = inventory.count(choice) + 1; actor.needReason += " -> " + choice + " for " + item; ActorDebug.event(data, "recipe.dependency", actor.needReason); boolean made = resolve(level, data, inventory, choice, need, path, depth + 1); if (!made && !actor.need.isEmpty()) { var alternatives = sources(ingredient); if (alternatives.contains(actor.need)) { actor.supplyAlternatives.addAll(alternatives); actor.supplyPurpose = item; actor.supplyCount = amount; actor.supplyLeaf = actor.need; } } path.remove(item); return made; } input.add(held.copyWithCount(1)); trial.take(held, 1); }
        // The finally block takes the item off the path on every exit, including the early returns
        // below.
        try { ItemStack result; List<ItemStack> remainders = List.of(); int width, height;
            // A concrete arrangement from the crafting search is preferred, and the trial is
            // rebuilt from the real inventory. Otherwise a grid is built: shapeless recipes with
            // five inputs get width 3 and height ceil(5/3) = 2, padded to six slots.
            if (chosenRecipe.value() instanceof CraftingRecipe crafting) { var discovered = ActorCraftingSearch.find(level, actor, crafting, inventory.slots, item, 128); if (discovered != null) { trial = inventory.copy(); input = new ArrayList<>(discovered.input().items()); for (var stack : input) if (!stack.isEmpty() && !trial.take(stack, 1)) return false; result = discovered.result(); remainders = crafting.getRemainingItems(discovered.input()); }
                else { width = crafting instanceof ShapedRecipe shaped ? shaped.getWidth() : Math.min(input.size() <= 4 ? 2 : 3, input.size()); height = crafting instanceof ShapedRecipe shaped ? shaped.getHeight() : (input.size() + width - 1) / width; if (width <= 0 || height <= 0) return false; while (input.size() < width * height) input.add(ItemStack.EMPTY); var grid = CraftingInput.of(width, height, input); if (!crafting.matches(grid, level)) { actor.status = "Recipe requires an unsupported crafting context: " + chosenRecipe.id(); return false; } result = crafting.assemble(grid, level.registryAccess()); remainders = crafting.getRemainingItems(grid); }
            } else if (chosenRecipe.value() instanceof SmithingTransformRecipe transform) { var smithingInput = new SmithingRecipeInput(input.get(0), input.get(1), input.get(2)); if (!transform.matches(smithingInput, level)) return false; result = transform.assemble(smithingInput, level.registryAccess()); remainders = transform.getRemainingItems(smithingInput); }
            else if (chosenRecipe.value() instanceof SmithingRecipe smithing) { var discovered = ActorSmithingSearch.find(level, actor, smithing, inventory.slots, item, 128); if (discovered == null) return false; input = new ArrayList<>(List.of(discovered.input().template(), discovered.input().base(), discovered.input().addition())); trial = inventory.copy(); for (var stack : input) if (!stack.isEmpty() && !trial.take(stack, 1)) return false; result = discovered.result(); remainders = smithing.getRemainingItems(discovered.input()); }
            else if (chosenRecipe.value() instanceof AbstractCookingRecipe cookingRecipe) { var cooking = new SingleRecipeInput(input.getFirst()); if (!cookingRecipe.matches(cooking, level)) return false; if (!chosenRecipe.id().toString().equals(actor.recipe)) { String key = (base == null ? "" : base.id) + "|" + station + "|" + cookingRecipe.getType(); if (!ActorFuel.consume(actor, inventory, cookingRecipe, key, this, input)) { actor.need = "minecraft:coal"; actor.needCount = 1; actor.status = "Gathering enough fuel to finish cooking"; return false; } actor.recipe = chosenRecipe.id().toString(); actor.processingItem = item; actor.processingCount = amount; actor.readyAt = data.model.clock + cookingRecipe.getCookingTime(); actor.status = "Processing " + item; actor.actions++; actor.lastProgress = data.model.clock; return true; } if (data.model.clock < actor.readyAt) { actor.status = "Processing " + item; return false; } result = cookingRecipe.assemble(cooking, level.registryAccess()); }
            else { for (var adapter : ActorIntegration.adapters()) if (adapter.supports(chosenRecipe)) { var decision = adapter.process(new ActorIntegration.Context(level, data, inventory, base), chosenRecipe); actor.status = decision.reason(); actor.nextAction = Math.max(actor.nextAction, data.model.clock + Math.max(1, decision.delayTicks())); return decision.applied(); } return false; }
            // Guards against recipes whose assembled output is not the requested item.
            if (result.isEmpty() || !ActorInventory.id(result).equals(item)) { actor.status = "Crafting output does not match the goal"; return false; }
            // If the result or any remainder does not fit, room is made instead of crafting. Only
            // the first 36 trial slots are copied back. Processing state is cleared, and the craft
            // is learned and counted as an action.
            if (!trial.add(result)) return ActorStorage.makeRoom(level, data, inventory, input); for (var remainder : remainders) if (!remainder.isEmpty() && !trial.add(remainder)) return ActorStorage.makeRoom(level, data, inventory, input); for (int moved = 0; moved < 36; moved++) inventory.slots.set(moved, trial.slots.get(moved)); actor.recipe = ""; actor.processingItem = ""; actor.readyAt = 0L; ActorEquipment.remember(actor, result, level.registryAccess()); actor.status = "Crafted " + result.getCount() + " " + item; actor.learnAction("raj", "craft|" + chosenRecipe.id(), input.stream().map(ActorInventory::id).toList().toString(), station(chosenRecipe), item + " x" + result.getCount()); if (chosenRecipe.value() instanceof CraftingRecipe || chosenRecipe.value() instanceof SmithingRecipe) ActorPresentation.crafted(level, data, inventory, chosenRecipe.id(), input); actor.actions++; actor.lastProgress = data.model.clock; return true;
        } catch (RuntimeException exception) { actor.status = "Recipe rejected an unsupported context: " + chosenRecipe.id(); return false; } finally { path.remove(item); }
    }

    /**
     * Walks breadth-first from the ingredient's items to inputs of crafting or cooking recipes
     * whose non-empty ingredients are all simple and list the same items. It stops at 128 ids or
     * 256 dequeues and keeps insertion order.
     */
    public Set<String> sources(Ingredient ingredient) { var result = new LinkedHashSet<String>(); var queue = new ArrayDeque<String>(); for (var stack : ingredient.getItems()) { if (result.size() >= 128) break; if (result.add(ActorInventory.id(stack))) queue.add(ActorInventory.id(stack)); } for (int budget = 256; !queue.isEmpty() && budget-- > 0 && result.size() < 128; ) { String current = queue.remove(); for (var candidate : outputs.getOrDefault(current, List.of())) { if (!(candidate.value() instanceof CraftingRecipe) && !(candidate.value() instanceof AbstractCookingRecipe)) continue; var options = ingredients(candidate).stream().filter(item -> !item.isEmpty()).toList(); if (options.isEmpty() || options.stream().anyMatch(option -> !option.isSimple())) continue; var first = options.getFirst(); if (options.stream().anyMatch(option -> !Arrays.equals(option.getItems(), first.getItems(), (left, right) -> ItemStack.isSameItemSameComponents(left, right) ? 0 : 1))) continue; for (var stack : first.getItems()) { if (result.size() >= 128) break; if (result.add(ActorInventory.id(stack))) queue.add(ActorInventory.id(stack)); } } } return result; }

    /**
     * Orders options: carried matches first, then known resources, locally craftable items,
     * directly craftable items while probes remain, then the rest. Each id appears once, and the
     * later stages stop at 32. Results are cached by ingredient identity until the caches are
     * cleared, so they reflect the inventory at first use.
     */
    private ItemStack[] preferredOptions(Ingredient ingredient, ActorInventory inventory) { var cached = optionCache.get(ingredient); if (cached != null) return cached; var ordered = new ArrayList<ItemStack>(); var seen = new HashSet<String>(); for (var stack : inventory.slots) if (!stack.isEmpty() && ingredient.test(stack) && seen.add(ActorInventory.id(stack))) ordered.add(stack); var options = ingredient.getItems(); for (var option : options) { String id = ActorInventory.id(option); if (knownResources.contains(id) && seen.add(id)) ordered.add(option); if (ordered.size() >= 32) break; } for (var option : options) { String id = ActorInventory.id(option); if (locallyCraftable(id, inventory) && seen.add(id)) ordered.add(option); if (ordered.size() >= 32) break; } for (var option : options) { if (probes <= 0 || ordered.size() >= 32) break; String id = ActorInventory.id(option); if (!seen.contains(id) && directlyCraftable(id, inventory)) if (seen.add(id)) ordered.add(option); } for (var option : options) { if (ordered.size() >= 32) break; if (seen.add(ActorInventory.id(option))) ordered.add(option); }
        var result = ordered.toArray(ItemStack[]::new); optionCache.put(ingredient, result); return result; }
    /**
     * True when some supported recipe has every non-empty slot met by a known resource or carried
     * item. Each option checked spends preferenceBudget; once it is exhausted on entry the answer
     * is false and not cached.
     */
    private boolean locallyCraftable(String item, ActorInventory inventory) {
        if (localCache.containsKey(item)) return localCache.get(item); if (preferenceBudget <= 0) return false; for (var holder : outputs.getOrDefault(item, List.of())) { if (!ActorRecipes.supported(holder)) continue; var ingredients = ingredients(holder); boolean craftable = !ingredients.isEmpty(); for (var ingredient : ingredients) { if (ingredient.isEmpty()) continue; boolean found = false; for (var option : ingredient.getItems()) { if (--preferenceBudget < 0) break; String id = ActorInventory.id(option); if (knownResources.contains(id) || inventory.count(id) > 0) { found = true; break; } } if (!found) { craftable = false; break; } } if (craftable) { localCache.put(item, true); return true; } if (preferenceBudget <= 0) break; } localCache.put(item, false); return false;
    }

    /**
     * ROOT locale keeps a dot as the decimal separator; infinite or NaN costs print as unknown.
     */
    static String formatCost(double value) { return Double.isFinite(value) ? String.format(java.util.Locale.ROOT, "%.1f", value) : "unknown"; }

    /**
     * The minimum of gathering cost and recursive recipe costs. failures is one counter shared
     * across the whole recursion.
     */
    private double cost(ServerLevel level, TrackingData data, ActorInventory inventory, String item, Set<String> path, Map<String, Double> memo, int[] failures, int depth) {
        // Beyond depth 6 or on a cycle, the cost is infinite. Only finite memo entries are reused,
        // so an item that failed under one path may be retried under another.
        if (depth > 6 || path.contains(item)) return Double.POSITIVE_INFINITY; if (memo.containsKey(item) && Double.isFinite(memo.get(item))) return memo.get(item); if (failures[0]-- <= 0) return Double.POSITIVE_INFINITY; path.add(item);
        // Cheaper-looking recipes come first: fewest missing points, then immediate cost, then
        // fewer ingredients.
        double result = ActorAcquisition.gatherCost(level, data, inventory, item); var candidates = outputs.getOrDefault(item, List.of()).stream().filter(ActorRecipes::supported).sorted(Comparator.comparingInt((RecipeHolder<?> recipe) -> missing(recipe, inventory)).thenComparingDouble(recipe -> immediateCost(level, data, inventory, recipe)).thenComparingInt(recipe -> ingredients(recipe).size())).toList();
        // Stops once a finite cost exists and the shared budget is 32 or less. Each recipe gets a
        // local budget, and the shared counter drops by what it used; for example, with 128 left
        // the budget is 32, and if local ends at 20 the shared count falls by 12 to 116.
        for (var recipe : candidates) { if (failures[0] <= 0 || Double.isFinite(result) && failures[0] <= 32) break; int budget = Math.min(32, Math.max(1, failures[0] - 16)); int[] local = {budget}; result = Math.min(result, recipeCost(level, data, inventory, recipe, path, memo, local, depth + 1)); failures[0] -= Math.min(budget, Math.max(0, budget - local[0])); }
        // Infinite results are stored too, but the lookup above ignores them.
        path.remove(item); memo.put(item, result); return result;
    }
    /**
     * A quick cost without recursion: 0.5 per held slot, otherwise the cheapest gather among the
     * first 8 preferred options, or 1000 if none. For example, two held slots and one gather
     * costing 6 give 7, divided by an output count of 4 gives 1.75.
     */
    private double immediateCost(ServerLevel level, TrackingData data, ActorInventory inventory, RecipeHolder<?> recipe) { double result = 0D; for (var ingredient : ingredients(recipe)) { if (ingredient.isEmpty()) continue; if (inventory.slots.stream().anyMatch(stack -> !stack.isEmpty() && ingredient.test(stack))) { result += .5D; continue; } double source = Arrays.stream(preferredOptions(ingredient, inventory)).limit(8).mapToDouble(stack -> ActorAcquisition.gatherCost(level, data, inventory, ActorInventory.id(stack))).min().orElse(Double.POSITIVE_INFINITY); result += Double.isFinite(source) ? source : 1000D; } return result / Math.max(1, recipe.value().getResultItem(level.registryAccess()).getCount()); }
    /**
     * One plus a station penalty plus the best option per slot, divided by output count. Carried
     * options are consumed from a pool, so repeated slots do not all reuse one item.
     */
    private double recipeCost(ServerLevel level, TrackingData data, ActorInventory inventory, RecipeHolder<?> recipe, Set<String> path, Map<String, Double> memo, int[] failures, int depth) {
        // A missing station adds 2 if carried and 12 if it must be obtained.
        if (depth > 6 || failures[0]-- <= 0) return Double.POSITIVE_INFINITY; double result = 1D; var station = station(recipe); if (!station.isEmpty() && !ActorEngine.hasStation(level, data, station)) result += inventory.count(station) > 0 ? 2D : 12D; var pool = ActorReasoning.counts(inventory);
        // An option already on the path is allowed only when this recipe outputs more of that item
        // than it consumes. A carried option costs 0.5 if it is craftable or a block item, and 32
        // otherwise. Example: base 1 plus two 0.5 slots gives 2, and an output of 4 makes 0.5.
        for (var ingredient : ingredients(recipe)) { if (ingredient.isEmpty()) continue; double best = Double.POSITIVE_INFINITY; String option = ""; var options = preferredOptions(ingredient, inventory); for (int index = 0; index < Math.min(32, options.length); index++) { String id = ActorInventory.id(options[index]); if (path.contains(id)) { var output = recipe.value().getResultItem(level.registryAccess()); var provided = options[index]; long contribution = ingredients(recipe).stream().filter(item -> !item.isEmpty() && item.test(provided)).count(); if (!(ActorInventory.id(output).equals(id) && output.getCount() > contribution)) continue; } double candidate = pool.getOrDefault(id, 0) > 0 ? outputs.getOrDefault(id, List.of()).stream().anyMatch(ActorRecipes::supported) || options[index].getItem() instanceof BlockItem ? .5D : 32D : cost(level, data, inventory, id, path, memo, failures, depth + 1); if (candidate < best) { best = candidate; option = id; } } if (!option.isEmpty() && pool.getOrDefault(option, 0) > 0) pool.compute(option, (id, count) -> count - 1); result += best; } return result / Math.max(1, recipe.value().getResultItem(level.registryAccess()).getCount()); }
    /**
     * Memoized recipe cost, up to 512 entries per epoch. The path is seeded with the output, so
     * recipes that need their own product are cut off.
     */
    public double estimate(ServerLevel level, TrackingData data, ActorInventory inventory, RecipeHolder<?> recipe) {
        // Caches are reset whenever the clock bucket, known points of interest or carried items change
        long epoch = data.model.clock / 100L + data.model.actor.resourcePois.size() * 31L; for (var stack : inventory.slots) if (!stack.isEmpty()) epoch = epoch * 31L + ActorInventory.id(stack).hashCode() * 13L + stack.getCount() + stack.getComponents().hashCode(); if (estimateEpoch != epoch) { estimates.clear(); optionCache.clear(); localCache.clear(); directCache.clear(); preferenceBudget = 2048; probes = 256; knownResources.clear(); data.model.actor.resources.values().forEach(resource -> knownResources.add(resource.state().id())); data.model.actor.resourcePois.values().forEach(poi -> knownResources.addAll(poi.products.keySet())); estimateEpoch = epoch; }
        var cached = estimates.get(recipe); if (cached != null) return cached; double value = recipeCost(level, data, inventory, recipe, new HashSet<>(Set.of(ActorInventory.id(recipe.value().getResultItem(level.registryAccess())))), new HashMap<>(), new int[]{128}, 0); if (estimates.size() < 512) estimates.put(recipe, value); return value;
    }

    /**
     * Lists items and counts needed for the root, breadth-first, resetting requirement scores and
     * a budget of 4096.
     */
    public Map<String, Integer> requirements(ServerLevel level, TrackingData data, ActorInventory inventory, String root, int amount) { var result = new LinkedHashMap<String, Integer>(); requirementScores.clear(); requirementBudget = 4096; requirements(level, data, inventory, root, amount, result, new HashSet<>(), new int[]{64}, 0); return result; }
    /**
     * One queued need: the item, its count, its depth and the chain of items that led to it.
     */
    private record Requirement(String item, int count, int depth, Set<String> path) {
    }
    /**
     * Pops at most 64 entries and records at most 128 items, skipping entries deeper than 4,
     * cycles, items carried in enough quantity, and items already visited with an equal or larger
     * count. The stored count is the maximum asked for, capped at 64.
     */
    private void requirements(ServerLevel level, TrackingData data, ActorInventory inventory, String item, int amount, Map<String, Integer> result, Set<String> path, int[] budget, int depth) {
        var queue = new ArrayDeque<Requirement>(); queue.add(new Requirement(item, amount, depth, path)); var visited = new HashMap<String, Integer>();
        while (!queue.isEmpty() && budget[0]-- > 0 && result.size() < 128) { var next = queue.remove(); if (next.depth > 4 || next.path.contains(next.item) || inventory.count(next.item) >= next.count || visited.getOrDefault(next.item, 0) >= next.count) continue; visited.put(next.item, next.count); result.merge(next.item, Math.min(64, next.count), Math::max); var candidates = outputs.getOrDefault(next.item, List.of()).stream().filter(ActorRecipes::supported).toList();
            // Each uncached estimate costs 128 of the 4096 budget, allowing 32 per call; after
            // that, only cached estimates are used and the rest count as infinite. Items that are
            // at least as cheap to gather are not expanded.
            var costs = new HashMap<RecipeHolder<?>, Double>(); for (var candidate : candidates) { if (!requirementScores.containsKey(candidate) && (requirementBudget >= 128 || estimates.containsKey(candidate))) { if (!estimates.containsKey(candidate)) requirementBudget -= 128; requirementScores.put(candidate, estimate(level, data, inventory, candidate)); } costs.put(candidate, requirementScores.getOrDefault(candidate, Double.POSITIVE_INFINITY)); } double direct = costs.values().stream().mapToDouble(Double::doubleValue).min().orElse(Double.POSITIVE_INFINITY); double mining = ActorAcquisition.gatherCost(level, data, inventory, next.item); if (Double.isFinite(mining) && mining <= direct) continue;
            // Expands recipes within 1.5× plus 8 of the best; for example best 10 allows 23.
            // Batches are rounded up: 5 needed from an output of 4 gives 2. A missing station is
            // queued as one unit.
            for (var candidate : candidates) { double cost = costs.get(candidate); if (!Double.isFinite(cost) || cost > direct * 1.5D + 8D) continue; int batches = (int) Math.ceil(next.count / (double) Math.max(1, candidate.value().getResultItem(level.registryAccess()).getCount())); var station = station(candidate); if (!station.isEmpty() && !ActorEngine.hasStation(level, data, station) && queue.size() < 192) { var chain = new HashSet<>(next.path); chain.add(next.item); queue.add(new Requirement(station, 1, next.depth + 1, chain)); }
                // Equal ingredients are merged by their counts. Each ingredient queues up to 2
                // preferred options plus up to 4 rotated by clock/200 and the recipe hash, so
                // later calls explore other alternatives. The queue is capped at 192.
                var counts = new LinkedHashMap<Ingredient, Integer>(); for (var ingredient : ingredients(candidate)) if (!ingredient.isEmpty()) counts.merge(ingredient, batches, Integer::sum); for (var entry : counts.entrySet()) { var options = entry.getKey().getItems(); LinkedHashSet<String> selected = new LinkedHashSet<>(); for (var option : preferredOptions(entry.getKey(), inventory)) { if (selected.size() >= 2) break; selected.add(ActorInventory.id(option)); } for (int option = 0; option < Math.min(4, options.length); option++) selected.add(ActorInventory.id(options[Math.floorMod(data.model.clock / 200L + candidate.id().hashCode() + option, options.length)])); for (var option : selected) { if (queue.size() >= 192) break; var chain = new HashSet<>(next.path); chain.add(next.item); queue.add(new Requirement(option, Math.min(64, entry.getValue()), next.depth + 1, chain)); } } }
        }
    }

    /**
     * Crafting recipes only. A station must be a base workstation in this dimension, within reach,
     * loaded and holding the matching block; each slot then takes one item from a simulated copy.
     */
    public boolean craftableNow(ServerLevel level, TrackingData data, ActorInventory inventory, String item) { for (var recipe : outputs.getOrDefault(item, List.of())) { if (!(recipe.value() instanceof CraftingRecipe)) continue; var station = station(recipe); if (!station.isEmpty() && (data.model.actor.base() == null || data.model.actor.base().workstations.stream().noneMatch(pos -> pos.dimension().equals(level.dimension().location().toString()) && ActorNavigation.inReach(data.model.actor.position, pos) && Visibility.loaded(level, ActorWorld.pos(pos)) && BlockEvidence.id(level.getBlockState(ActorWorld.pos(pos))).equals(station)))) continue; var simulated = inventory.copy(); boolean ready = true; for (var ingredient : ingredients(recipe)) { if (ingredient.isEmpty()) continue; var selected = simulated.slots.stream().filter(stack -> !stack.isEmpty() && ingredient.test(stack)).findFirst().orElse(ItemStack.EMPTY); if (selected.isEmpty()) { ready = false; break; } simulated.take(selected.copyWithCount(1), 1); } if (ready) return true; } return false; }
    /**
     * Each unheld slot adds 1 if one of its first 32 options is directly craftable, or 3
     * otherwise.
     */
    private int missing(RecipeHolder<?> recipe, ActorInventory inventory) { int result = 0; for (var ingredient : ingredients(recipe)) { if (ingredient.isEmpty() || inventory.slots.stream().anyMatch(stack -> !stack.isEmpty() && ingredient.test(stack))) continue; boolean craftable = false; var options = ingredient.getItems(); for (int index = 0; index < Math.min(32, options.length); index++) if (directlyCraftable(ActorInventory.id(options[index]), inventory)) craftable = true; result += craftable ? 1 : 3; } return result; }
    /**
     * True when any option of any supported recipe for the item is a known resource. Each uncached
     * call spends one probe, and once probes run out it returns false without caching.
     */
    private boolean knownRecipeSource(String item) { if (sourceCache.containsKey(item)) return sourceCache.get(item); if (--probes < 0) return false; boolean result = false; for (var recipe : outputs.getOrDefault(item, List.of())) { if (!supported(recipe)) continue; for (var ingredient : ingredients(recipe)) { var options = ingredient.getItems(); for (int index = 0; index < Math.min(32, options.length); index++) if (knownResources.contains(ActorInventory.id(options[index]))) result = true; } } sourceCache.put(item, result); return result; }
    /**
     * True when some supported recipe with ingredients has every non-empty slot held. It spends
     * probes like the source check and returns false uncached once they run out.
     */
    private boolean directlyCraftable(String item, ActorInventory inventory) { if (directCache.containsKey(item)) return directCache.get(item); if (--probes < 0) return false; for (var recipe : outputs.getOrDefault(item, List.of())) if (supported(recipe) && !ingredients(recipe).isEmpty() && ingredients(recipe).stream().allMatch(ingredient -> ingredient.isEmpty() || inventory.slots.stream().anyMatch(stack -> !stack.isEmpty() && ingredient.test(stack)))) { directCache.put(item, true); return true; } directCache.put(item, false); return false; }
    /**
     * Smithing is checked first. Shaped recipes up to 2×2 and shapeless recipes up to four
     * ingredients need no station, other crafting needs a table, and the three cooking types map
     * to their furnaces.
     */
    public static String station(RecipeHolder<?> recipe) { if (recipe.value() instanceof SmithingRecipe) return "minecraft:smithing_table"; if (recipe.value() instanceof ShapedRecipe shaped && shaped.getWidth() <= 2 && shaped.getHeight() <= 2) return ""; if (recipe.value() instanceof ShapelessRecipe shapeless && shapeless.getIngredients().size() <= 4) return ""; if (recipe.value() instanceof CraftingRecipe) return "minecraft:crafting_table"; if (recipe.value().getType() == RecipeType.SMELTING) return "minecraft:furnace"; if (recipe.value().getType() == RecipeType.BLASTING) return "minecraft:blast_furnace"; if (recipe.value().getType() == RecipeType.SMOKING) return "minecraft:smoker"; return ""; }
}
