/*
 * Estimates what it costs the actor to obtain an item, using procurement methods learned from
 * trials. `record` folds each real or simulated trial into a per-item Supply of at most eight
 * Methods, each holding a smoothed effort and per-unit inputs. `observe` and `index` feed `record`
 * from live trainer actions and from the training-result archive. `learned` prices an item from
 * those methods alone. `quote` also weighs natural gathering, with a required tool spread over 64
 * extractions, and recipes priced per output. Both recursions share a step budget and an active
 * path set that stops cycles and limits depth to eight.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Generalized headspace procurement learned from trials with real or simulated costs. */
public final class ActorHeadspaceEconomy {
    /**
     * Methods are keyed by name, in insertion order. Re-recording an existing name keeps its
     * position, so eviction in `record` removes the earliest-added method, not the least recently
     * used one.
     */
    public static final class Supply {
        public Map<String, Method> methods = new LinkedHashMap<>();
    }

    /**
     * Callers in this file store effort per produced unit, and inputs as item id mapped to amount
     * consumed per produced unit. A method is only priced once it has at least one real sample or
     * at least three simulated ones.
     */
    public static final class Method {
        public double effort;
        public long realSamples;
        public long simulatedSamples;
        public Map<String, Double> inputs = new LinkedHashMap<>();
    }

    /**
     * Unavailable quotes produced here always carry cost 64 and either the method name "unknown
     * procurement method" or the last considered one.
     */
    public record Quote(boolean available, double cost, String method) {}

    private ActorHeadspaceEconomy() {}

    /**
     * Non-finite or negative efforts are dropped without creating any entry. Effort is floored at
     * 0.1. The first sample sets it directly, and later ones blend 80% old with 20% new: old 10,
     * new 5 gives 9. Inputs are replaced by the latest sample's copy rather than averaged.
     */
    public static void record(ActorModel actor, String item, String method, double rawEffort, Map<String, Double> inputs, boolean simulated) {
        if (!Double.isFinite(rawEffort) || rawEffort < 0) return;
        var supply = actor.headspaceMaterials.computeIfAbsent(item, ignored -> new Supply());
        var candidate = supply.methods.computeIfAbsent(method, ignored -> new Method());
        long prior = candidate.realSamples + candidate.simulatedSamples;
        double effort = Math.max(0.1, rawEffort);
        candidate.effort = prior == 0 ? effort : candidate.effort * 0.8 + effort * 0.2;
        candidate.inputs = new LinkedHashMap<>(inputs);
        if (simulated) candidate.simulatedSamples++; else candidate.realSamples++;
        // A ninth method evicts the oldest key. If the method just recorded is the oldest, it is
        // the one removed.
        while (supply.methods.size() > 8) {
            supply.methods.remove(supply.methods.keySet().iterator().next());
        }
        // Only a real (not simulated) record clears the pending headspace request for the item.
        if (!simulated) actor.headspaceRequests.remove(item);
    }

    /** Best fully known fabrication from prior reality and future-only semantic summaries. */
    public static Quote learned(ActorModel actor, String item) {
        // The single-element array is a mutable counter that all recursive calls share. It allows
        // 128 priced items per top-level call, including failed lookups.
        return learned(actor, item, new LinkedHashSet<>(), new int[]{128});
    }

    /**
     * An item's cost is the cheapest verified method's effort plus each input's recursive cost
     * times its per-unit amount. For example, effort 2 with input {plank: 0.5} and plank costing 4
     * gives 2 + 0.5 × 4 = 4.
     */
    private static Quote learned(ActorModel actor, String item, Set<String> active, int[] budget) {
        // Air and empty ids are free and always available. This check comes before the budget, so
        // they consume no budget.
        if (item.equals("minecraft:air") || item.isEmpty()) return new Quote(true, 0, "empty hand");
        // The post-decrement spends budget even on the failing path. The item is unavailable when
        // the budget is exhausted, when eight items are already on the current path, or when it is
        // already on the path (a cycle).
        if (budget[0]-- <= 0 || active.size() >= 8 || !active.add(item)) return new Quote(false, 64, "unknown procurement method");
        double best = Double.POSITIVE_INFINITY;
        String bestMethod = "unknown procurement method";
        var supply = actor.headspaceMaterials.get(item);
        if (supply != null) for (var entry : supply.methods.entrySet()) {
            var method = entry.getValue();
            if (method.realSamples == 0 && method.simulatedSamples < 3) continue;
            double cost = method.effort;
            boolean available = true;
            for (var input : method.inputs.entrySet()) {
                var dependency = learned(actor, input.getKey(), active, budget);
                // One unavailable input disqualifies the whole method. Its partial cost is
                // discarded.
                if (!dependency.available()) { available = false; break; }
                cost += dependency.cost() * input.getValue();
            }
            if (available && cost < best) { best = cost; bestMethod = entry.getKey(); }
        }
        // Only the current path blocks cycles, so sibling branches may price the same item again.
        // The budget spent stays spent.
        active.remove(item);
        return new Quote(Double.isFinite(best), Double.isFinite(best) ? best : 64, bestMethod);
    }

    /** Compare learned fabrication, natural mining, and trainer-observed fallbacks. */
    public static Quote quote(ServerLevel level, TrackingData data, String item) {
        // Learned methods take priority. The fallback search uses a fresh inventory snapshot and
        // its own budget of 64.
        Quote learned = learned(data.model.actor, item);
        if (learned.available()) return learned;
        var inventory = new ActorInventory(data.model.actor, level.registryAccess());
        var result = quote(level, data, inventory, item, new LinkedHashSet<>(), new int[]{64});
        // Any successful price clears the item's pending headspace request, even when it came from
        // gathering or a recipe.
        if (result.available()) data.model.actor.headspaceRequests.remove(item);
        return result;
    }

    /**
     * Each recursive step first tries `learned`, which starts its own budget of 128 and an empty
     * active set. It then compares natural gathering, learned methods whose inputs are priced by
     * this method, and supported recipes, keeping the lowest cost.
     */
    private static Quote quote(ServerLevel level, TrackingData data, ActorInventory inventory, String item, Set<String> active, int[] budget) {
        Quote known = learned(data.model.actor, item);
        if (known.available()) return known;
        if (budget[0]-- <= 0 || active.size() >= 8 || !active.add(item)) return new Quote(false, 64, "unknown procurement method");
        // When gathering cost is not finite, the tool adjustment below is skipped. Learned methods
        // or recipes can still supply a price.
        double best = ActorAcquisition.gatherCost(level, data, inventory, item);
        String bestMethod = "known natural source";
        var engine = ActorEngine.get(level.getServer(), data);
        if (Double.isFinite(best)) {
            // Known sources are extended with up to 64 of the actor's remembered resource blocks
            // that drop the item. The ArrayList copy allows those additions.
            var sources = new ArrayList<>(engine.resourceKnowledge().sources(level, item));
            for (var resource : data.model.actor.resources.values().stream().limit(64).toList()) {
                var state = BlockValues.state(resource.state()).orElse(null);
                if (state != null && ActorAcquisition.drops(level, state).containsKey(item)) sources.add(state);
            }
            // The tool is charged only if every source needs the correct tool. One hand-breakable
            // source means no tool charge at all.
            if (!sources.isEmpty() && sources.stream().allMatch(BlockBehaviour.BlockStateBase::requiresCorrectToolForDrops)) {
                // Mining is repeated; charge its capital tool over their shared extraction batch.
                double tool = Double.POSITIVE_INFINITY;
                // Up to eight sources are checked, and the cheapest priced required tool is kept.
                // If none can be priced, gathering becomes infinite. For example, gathering 3 plus
                // a tool costing 32 gives 3 + 32 / 64 = 3.5.
                for (var source : sources.stream().limit(8).toList()) {
                    var cost = quote(level, data, inventory, ActorEngine.requiredTool(source), active, budget);
                    if (cost.available()) tool = Math.min(tool, cost.cost());
                }
                best = Double.isFinite(tool) ? best + tool / 64.0 : Double.POSITIVE_INFINITY;
            }
        }
        var supply = data.model.actor.headspaceMaterials.get(item);
        if (supply != null) for (var entry : supply.methods.entrySet()) {
            var method = entry.getValue();
            if (method.realSamples == 0 && method.simulatedSamples < 3) continue;
            double cost = method.effort;
            boolean available = true;
            for (var input : method.inputs.entrySet()) {
                // Inputs are priced through `quote` here, unlike in `learned`, so they may come
                // from gathering or recipes.
                var dependency = quote(level, data, inventory, input.getKey(), active, budget);
                if (!dependency.available()) { available = false; break; }
                cost += dependency.cost() * input.getValue();
            }
            if (available && cost < best) { best = cost; bestMethod = entry.getKey(); }
        }
        // Crafting can produce many outputs. Use the cheapest supported amortized inputs,
        // then choose by per-item cost instead of treating every recipe as a one-output job.
        for (var recipe : engine.recipes().methodsFor(item)) {
            if (!ActorRecipes.supported(recipe)) continue;
            // Cooking recipes start at 12, other recipes at 1. Each non-empty ingredient adds its
            // cheapest option among its first four items, and an ingredient with no priced option
            // disqualifies the recipe.
            double cost = recipe.value() instanceof AbstractCookingRecipe ? 12.0 : 1.0;
            boolean available = true;
            for (var ingredient : recipe.value().getIngredients()) {
                if (ingredient.isEmpty()) continue;
                double cheapest = Double.POSITIVE_INFINITY;
                for (var option : Arrays.stream(ingredient.getItems()).limit(4).toList()) {
                    var optionQuote = quote(level, data, inventory, ActorInventory.id(option), active, budget);
                    if (optionQuote.available()) cheapest = Math.min(cheapest, optionQuote.cost());
                }
                if (!Double.isFinite(cheapest)) { available = false; break; }
                cost += cheapest;
            }
            // The cost is spread over the output count. For example, 1 + four ingredients at 2
            // each = 9, divided by 4 outputs, is 2.25 per item. The `outputs > 0` guard prevents a
            // division by zero.
            int outputs = recipe.value().getResultItem(level.registryAccess()).getCount();
            if (available && outputs > 0 && cost / outputs < best) { best = cost / outputs; bestMethod = "recipe " + recipe.id(); }
        }
        active.remove(item);
        return new Quote(Double.isFinite(best), Double.isFinite(best) ? best : 64, bestMethod);
    }

    /** Attach observed resources to successful trainer actions without playing them. */
    public static void observe(TrackingData data, ActorModel.ObservedAction action, String source, long ticks, Map<String, String> context, ItemStack tool) {
        // Actions whose source is "headspace" and actions whose conditions include "/creative/"
        // are not learned from.
        if (source.equals("headspace") || context.getOrDefault("conditions", "").contains("/creative/")) return;
        var inputs = new LinkedHashMap<String, Double>();
        // Inventory decreases become inputs, stored as positive amounts, with the "inventory:"
        // prefix removed.
        action.effects().forEach((key, value) -> { if (key.startsWith("inventory:") && value < 0) inputs.put(key.substring("inventory:".length()), -value); });
        // Actions that consume nothing are kept only for break, right_click and entity_interact.
        if (inputs.isEmpty() && !Set.of("break", "right_click", "entity_interact").contains(action.action())) return;
        // Actions on blocks that hold a block entity are skipped.
        if (BlockValues.state(action.before()).map(BlockBehaviour.BlockStateBase::hasBlockEntity).orElse(false)) return;
        // Breaking with a damageable tool charges one use's share of that tool. Max damage 250
        // adds 0.004 of the tool; the max(1) guard covers a max damage of zero.
        if (action.action().equals("break") && !tool.isEmpty() && tool.isDamageableItem()) {
            inputs.merge(ActorInventory.id(tool), 1.0 / Math.max(1, tool.getMaxDamage()), Double::sum);
        }
        // Each gained item is recorded as a real method named action:target:item. Inputs and
        // effort are divided by the gained count. Effort is seconds with a floor of 1: 40 ticks
        // gaining 2 items gives 2 / 2 = 1.
        action.effects().forEach((key, value) -> {
            if (key.startsWith("inventory:") && value > 0) {
                var perUnit = new LinkedHashMap<String, Double>();
                inputs.forEach((input, amount) -> perUnit.put(input, amount / value));
                record(data.model.actor, key.substring("inventory:".length()),
                        action.action() + ":" + action.target() + ":" + action.item(),
                        Math.max(1, ticks / 20.0) / value, perUnit, false);
            }
        });
    }

    /** Give every procedure already present in the reality archive an economic estimate. */
    public static void index(ActorModel actor, int limit) {
        // Runs until the whole archive has been indexed once, after which revision 1 makes it a
        // no-op. The cursor persists between calls, so each call examines up to `limit` entries,
        // skipped ones included.
        if (actor.headspaceSupplyRevision >= 1) return;
        // The cursor indexes into a fresh list each call, so resuming assumes `trainingResults`
        // keeps the same entry order between calls.
        var entries = new ArrayList<>(actor.trainingResults.entrySet());
        while (actor.headspaceSupplyCursor < entries.size() && limit-- > 0) {
            var entry = entries.get(actor.headspaceSupplyCursor++);
            // Keys split into at most four '|' parts. The first must be "player" or "raj", the
            // second is the action, and the third is parsed as the item id used for the tool
            // charge.
            String[] parts = entry.getKey().split("\\|", 4);
            if (parts.length < 4 || !Set.of("player", "raj").contains(parts[0])) continue;
            var result = entry.getValue();
            // Results whose contexts are all creative are skipped. Results with no contexts at all
            // are kept.
            if (!result.contexts.isEmpty() && result.contexts.keySet().stream().allMatch(value -> value.contains("/creative/"))) continue;
            boolean consumesInputs = result.effects.entrySet().stream().anyMatch(value -> value.getKey().startsWith("inventory:") && value.getValue() < 0);
            if (!consumesInputs && !Set.of("break", "right_click", "entity_interact").contains(parts[1])) continue;
            result.effects.forEach((key, value) -> {
                if (key.startsWith("inventory:") && value > 0) {
                    var perUnit = new LinkedHashMap<String, Double>();
                    result.effects.forEach((input, amount) -> {
                        if (input.startsWith("inventory:") && amount < 0) perUnit.put(input.substring("inventory:".length()), -amount / value);
                    });
                    var id = ResourceLocation.tryParse(parts[2]);
                    var item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                    // The tool charge mirrors `observe`, but uses the registered item's default
                    // max damage because no live stack is available.
                    if (parts[1].equals("break") && item != null && item.getDefaultInstance().isDamageableItem()) {
                        perUnit.merge(parts[2], 1.0 / Math.max(1, item.getDefaultInstance().getMaxDamage()), Double::sum);
                    }
                    // The method name embeds the full archive key, so each archive entry becomes
                    // its own method.
                    record(actor, key.substring("inventory:".length()), "archive:" + entry.getKey(),
                            Math.max(1, result.totalTicks / 20.0) / value, perUnit, false);
                }
            });
        }
        // Completion is marked only when the cursor reaches the end; a partial pass leaves the
        // revision unchanged.
        if (actor.headspaceSupplyCursor >= entries.size()) actor.headspaceSupplyRevision = 1;
    }

    /** Continue a verified material skill before repeating prerequisite trials. */
    public static ActorModel.Lesson research(ActorModel actor) {
        // Requested items are tried in map order. The first item with a lesson that produces it
        // and has steps returns that item's least-practised lesson. Null is returned when no
        // requested item matches.
        for (String item : actor.headspaceRequests.keySet()) {
            var lesson = actor.lessons.values().stream()
                    .filter(value -> value.effects.getOrDefault("inventory:" + item, 0.0) > 0 && !value.steps.isEmpty())
                    .min(Comparator.comparingLong(value -> value.completedTrials))
                    .orElse(null);
            if (lesson != null) return lesson;
        }
        return null;
    }
}
