/*
 * Varies a recorded lesson by swapping one material for another that shares an item tag, then
 * tallies how each swap went. `vary` picks a placed, broken or used item and walks that item's
 * filtered, ranked tags. From the first tag that has another member, it picks a replacement and
 * rewrites every action to use it. It also stores a hypothesis string on the actor in the form
 * `tag:<tag>|<original>|<replacement>`. `record` later parses exactly that form and adds a success
 * or failure to the `Evidence` kept per goal and tag.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.CropBlock;

/**
 * Tries materials that share an item tag as substitutes in a lesson's actions
 * and records per tag which substitutes succeeded or failed.
 */
public final class ActorTagExperiments {
    /**
     * Tallies for one goal and tag pair, filled in by `record`.
     */
    public static final class Evidence {
        /**
         * Overwritten with the same tag location on every `record` call for this key.
         */
        public String tag;
        /** Counts keyed by the substitute material that was tried. */
        public Map<String, Integer> successes = new LinkedHashMap<>();
        /**
         * Keyed like `successes`, by the substitute that failed.
         */
        public Map<String, Integer> failures = new LinkedHashMap<>();
        /**
         * Needs at least three distinct substitutes that succeeded, at least six successes in
         * total, and four successes for each failure. Successes {a:2, b:2, c:2} with one failure
         * give 6 >= 4, so it is ready; with two failures, 6 >= 8 fails.
         */
        public boolean ready() {
            int good = successes.values().stream().mapToInt(Integer::intValue).sum();
            int bad = failures.values().stream().mapToInt(Integer::intValue).sum();
            return successes.size() >= 3 && good >= 6 && good >= bad * 4;
        }
    }
    private ActorTagExperiments() {}

    /**
     * Returns `source` itself when it is empty, when no action qualifies, or when no tag yields a
     * replacement. Only when it returns a new varied list does it set the actor's hypothesis and
     * modification.
     */
    public static List<ActorModel.ObservedAction> vary(ActorModel actor, ActorInventory inventory,
                                                List<ActorModel.ObservedAction> source,
                                                long sequence) {
        if (source.isEmpty()) return source;
        // If any placement grows plants or leaves a sapling or crop, breaks are not eligible, so
        // only the planting side of a growth cycle is varied.
        boolean growthCycle = source.stream().anyMatch(action -> action.action().equals("place")
                && (action.effects().getOrDefault("growing_plants", 0.0) > 0
                || BlockValues.state(action.after()).map(state ->
                        state.is(BlockTags.SAPLINGS) || state.getBlock() instanceof CropBlock).orElse(false)));
        // Actions holding air are skipped, except breaks, whose material is read from the block
        // before the break.
        List<ActorModel.ObservedAction> eligible = source.stream().filter(action ->
                action.action().equals("place") || (!growthCycle && action.action().equals("break"))
                        || action.action().equals("use_item"))
                .filter(action -> !action.item().equals("minecraft:air") || action.action().equals("break"))
                .toList();
        if (eligible.isEmpty()) return source;
        // `sequence / 5` keeps the same target for five consecutive sequences, and `floorMod`
        // keeps the index non-negative. For example, sequence 12 with 3 eligible actions gives 2
        // mod 3, which is index 2.
        ActorModel.ObservedAction target = eligible.get(Math.floorMod((sequence / 5L), eligible.size()));
        boolean useBlock = target.action().equals("break");
        // For a break, the block id is resolved through the block registry and turned into its
        // item with `asItem`.
        String itemId = useBlock ? target.before().id() : target.item();
        net.minecraft.world.item.Item original = useBlock
                ? net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(
                        net.minecraft.resources.ResourceLocation.parse(itemId)).asItem()
                : net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                        net.minecraft.resources.ResourceLocation.parse(itemId));
        // Tags from the preferred list come first, then smaller tags, so close relatives are tried
        // before broad groups.
        var tags = original.builtInRegistryHolder().tags()
                .filter(tag -> useful(tag.location().getPath()))
                .sorted(java.util.Comparator.comparingInt((net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag) ->
                                tagPriority(tag.location().getPath()))
                        .thenComparingInt(ActorTagExperiments::size))
                .toList();
        // Every fourth round, rotate the tag order so that other shared tags
        // also get tried instead of always the first-ranked one.
        if (!tags.isEmpty() && (sequence / 5L) % 4L == 3L) {
            var rotated = new ArrayList<>(tags);
            // Sequence 35 gives 7 % 4 == 3, so the list is rotated left by floorMod(1, size),
            // which puts the second-ranked tag first.
            java.util.Collections.rotate(rotated, -(int) Math.floorMod(sequence / 20L, (long) rotated.size()));
            tags = rotated;
        }
        for (var tag : tags) {
            var replacements = new ArrayList<net.minecraft.world.item.Item>();
            // Excludes the original; for breaks, it keeps only block items, because the swapped
            // material must be placeable as a block.
            net.minecraft.core.registries.BuiltInRegistries.ITEM.getTag(tag).ifPresent(set -> set.forEach(holder -> {
                if (holder.value() != original && (!useBlock || holder.value() instanceof net.minecraft.world.item.BlockItem)) {
                    replacements.add(holder.value());
                }
            }));
            // Available items sort first, then by registry id, so the choice for a given sequence
            // is the same every time.
            replacements.sort(java.util.Comparator
                    .comparingInt((net.minecraft.world.item.Item item) ->
                            available(actor, inventory, item) ? 0 : 1)
                    .thenComparing(item -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString()));
            if (replacements.isEmpty()) continue;
            var availableReplacements = replacements.stream()
                    .filter(item -> available(actor, inventory, item)).toList();
            // Falls back to unavailable members, which lets an experiment still be proposed before
            // the material is found.
            var choices = availableReplacements.isEmpty() ? replacements : availableReplacements;
            var replacement = choices.get(Math.floorMod(sequence / 5L, choices.size()));
            String replacementId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(replacement).toString();
            var varied = new ArrayList<ActorModel.ObservedAction>();
            for (ActorModel.ObservedAction action : source) {
                var before = action.before();
                var after = action.after();
                String resolvedTarget = action.target();
                String resolvedItem = action.item();
                // The copy lets the reward key be renamed without changing the source action.
                var effects = new LinkedHashMap<>(action.effects());
                // States and target are rewritten only where they equal the original's block id; a
                // non-block original is matched by its raw id.
                if (replacement instanceof net.minecraft.world.item.BlockItem block) {
                    String originalBlock = original instanceof net.minecraft.world.item.BlockItem originalBlockItem
                            ? net.minecraft.core.registries.BuiltInRegistries.BLOCK
                                    .getKey(originalBlockItem.getBlock()).toString() : itemId;
                    String replacementBlock = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                            .getKey(block.getBlock()).toString();
                    // `replace` carries over shared state properties such as orientation.
                    if (before.id().equals(originalBlock)) before = replace(before, block.getBlock());
                    if (after.id().equals(originalBlock)) after = replace(after, block.getBlock());
                    if (resolvedTarget.equals(originalBlock)) resolvedTarget = replacementBlock;
                }
                if (resolvedItem.equals(net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(original).toString())) resolvedItem = replacementId;
                String oldReward = "inventory:" + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(original);
                // Moves the reward value from the original's inventory key to the replacement's
                // key.
                if (effects.containsKey(oldReward)) effects.put("inventory:" + replacementId, effects.remove(oldReward));
                varied.add(new ActorModel.ObservedAction(action.point(), action.action(), resolvedItem, resolvedTarget,
                        before, after, action.outcome(), action.face(), action.hand(), action.secondary(),
                        action.yaw(), action.pitch(), effects));
            }
            // This format is what `record` parses: the tag, then the original, then the
            // replacement.
            actor.activityHypothesis = "tag:" + tag.location() + "|"
                    + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(original) + "|" + replacementId;
            actor.activityModification = "test " + replacementId + " instead of " + itemId
                    + " using shared tag " + tag.location();
            return varied;
        }
        return source;
    }

    /**
     * Starts from the replacement's default state and copies each property the old state also
     * defines. If the old value cannot be turned into a state, the default state is kept.
     */
    private static ExtrapolationModel.BlockValue replace(ExtrapolationModel.BlockValue original,
                                                         net.minecraft.world.level.block.Block block) {
        net.minecraft.world.level.block.state.BlockState next = block.defaultBlockState();
        var old = BlockValues.state(original);
        if (old.isPresent()) {
            for (var property : next.getProperties()) next = copy(next, old.get(), property);
        }
        return BlockValues.of(next);
    }

    private static <T extends Comparable<T>> net.minecraft.world.level.block.state.BlockState copy(
            net.minecraft.world.level.block.state.BlockState next,
            net.minecraft.world.level.block.state.BlockState old,
            net.minecraft.world.level.block.state.properties.Property<T> property) {
        // Copies only when the old state has the property and its value is allowed, so `setValue`
        // is never given a value outside its range.
        return old.hasProperty(property) && property.getPossibleValues().contains(old.getValue(property))
                ? next.setValue(property, old.getValue(property)) : next;
    }

    /**
     * An item counts as available if it is held, produced by a known resource point, or present as
     * a known resource block.
     */
    private static boolean available(ActorModel actor, ActorInventory inventory, net.minecraft.world.item.Item item) {
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString();
        return inventory.count(id) > 0
                || actor.resourcePois.values().stream().anyMatch(poi -> poi.products.getOrDefault(id, 0.0) > 0)
                || (item instanceof net.minecraft.world.item.BlockItem block && actor.resources.values().stream().anyMatch(
                        resource -> resource.state().id().equals(net.minecraft.core.registries.BuiltInRegistries
                                .BLOCK.getKey(block.getBlock()).toString())));
    }

    private static int tagPriority(String tag) {
        // Growth and wood tags get priority 0; all others get 1.
        return Set.of("saplings", "logs", "planks", "leaves", "seeds", "crops").contains(tag) ? 0 : 1;
    }

    private static int size(net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag) {
        // A tag missing from the registry reports `Integer.MAX_VALUE`, so it sorts last among tags
        // of equal priority.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getTag(tag)
                .map(set -> set.size()).orElse(Integer.MAX_VALUE);
    }

    private static boolean useful(String tag) {
        // Filters by tag path, dropping tags about mining, enchanting, repair, burning and similar
        // traits that are not about material role.
        return !tag.startsWith("mineable/") && !tag.contains("incorrect") && !tag.contains("enchant")
                && !tag.contains("repair") && !tag.contains("creative") && !tag.contains("flammable")
                && !tag.contains("burn") && !tag.contains("immune");
    }

    /**
     * Ignores hypotheses that are not tag-based or do not split into three parts. Evidence is
     * keyed by goal and tag, so the same tag is tracked separately for each goal.
     */
    public static void record(ActorModel actor, String goal, String hypothesis, boolean success) {
        if (!hypothesis.startsWith("tag:")) return;
        String[] parts = hypothesis.substring(4).split("\\|", 3);
        if (parts.length != 3) return;
        String id = goal + "|" + parts[0];
        Evidence evidence = actor.tagEvidence.computeIfAbsent(id, ignored -> new Evidence());
        evidence.tag = parts[0];
        // Cuts off any `:tool=` suffix, so variants with a tool attached count under the same
        // substitute.
        String substitute = parts[2].split(":tool=", 2)[0];
        (success ? evidence.successes : evidence.failures).merge(substitute, 1, Integer::sum);
    }
}
