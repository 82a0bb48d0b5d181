/*
 * Scores items for the actor and crafts better damageable equipment from what it carries. Items
 * are keyed by id and component patch with wear removed. remember keeps up to 256 serialized
 * examples, observe adds up per-use effect totals under the same key, and utility combines
 * attribute modifiers, mining speed, remaining durability and those learned effects into one
 * score. upgrade checks four crafting or smithing recipes per call in round-robin order. It takes
 * a result that keeps the role, name and enchantments of any consumed gear and beats the best item
 * of the same role by more than 1, rehearses the craft on an inventory copy, then commits the main
 * slots.
 */
package com.telmevan.raj;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ActorEquipment {
    /**
     * Learned results of using one item key: how many uses were observed and the summed amount of
     * each named effect.
     */
    public static final class Experience {
        public long uses;
        public Map<String, Double> effects = new LinkedHashMap<>();
    }

    private ActorEquipment() {}

    /**
     * Reduces a stack to count 1 and zero damage, so worn and fresh copies with otherwise equal
     * components share one key.
     */
    public static String key(ItemStack stack) {
        ItemStack copy = stack.copyWithCount(1);
        if (copy.isDamageableItem()) copy.setDamageValue(0);
        return ActorInventory.id(copy) + "|" + copy.getComponentsPatch();
    }

    public static void remember(ActorModel actor, ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) return;
        // Removing before re-adding refreshes the entry's position, so the eviction below, which
        // takes the first key in iteration order, drops the longest-unseen example when the map
        // keeps insertion order.
        String key = key(stack); if (actor.itemExamples.containsKey(key)) actor.itemExamples.remove(key);
        actor.itemExamples.put(key, stack.copyWithCount(1).save(registries).toString());
        while (actor.itemExamples.size() > 256) actor.itemExamples.remove(actor.itemExamples.keySet().iterator().next());
    }

    /**
     * Returns the highest-utility stored example of the item id; the trailing '|' stops an id from
     * matching longer ids that start with it. Unparsable entries are skipped, and with no example
     * it returns a default stack of the registered item, or an empty stack for an invalid or
     * unknown id.
     */
    public static ItemStack example(ActorModel actor, String item, HolderLookup.Provider registries) {
        ItemStack best = ItemStack.EMPTY;
        for (Map.Entry<String, String> entry : actor.itemExamples.entrySet()) {
            if (!entry.getKey().startsWith(item + "|")) continue;
            try {
                ItemStack candidate = ItemStack.parseOptional(registries, TagParser.parseTag(entry.getValue()));
                if (!candidate.isEmpty() && (best.isEmpty() || utility(actor, candidate) > utility(actor, best))) best = candidate;
            } catch (Exception ignored) {}
        }
        if (!best.isEmpty()) return best;
        ResourceLocation id = ResourceLocation.tryParse(item);
        return id == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Adds attack damage computed from a base of 1, the larger of the stone and log mining speeds
     * capped at 30, 0.2 times ln(1 + remaining durability), twice the armor and toughness in the
     * item's own slot, and learned effects. For example, a tool with 250 uses left gets about 1.1
     * from durability.
     */
    public static double utility(ActorModel actor, ItemStack stack) {
        if (stack.isEmpty()) return 0;
        ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        double damage = new ItemAttributeModifiers(modifiers.modifiers().stream()
                .filter(entry -> entry.attribute().equals(Attributes.ATTACK_DAMAGE)).toList(), false)
                .compute(1, EquipmentSlot.MAINHAND);
        double speed = Math.max(stack.getDestroySpeed(Blocks.STONE.defaultBlockState()), stack.getDestroySpeed(Blocks.OAK_LOG.defaultBlockState()));
        double durability = stack.isDamageableItem() ? Math.log1p(Math.max(0, stack.getMaxDamage() - stack.getDamageValue())) * 0.2 : 0;
        Experience experience = actor.equipmentExperience.get(key(stack));
        // Average observed effect per use, weighted by preference except for direct damage and inventory effects
        double measured = experience == null ? 0D : experience.effects.entrySet().stream()
                .mapToDouble(entry -> entry.getValue() / Math.max(1L, experience.uses)
                        * (entry.getKey().equals("mob_damage") || entry.getKey().startsWith("inventory:")
                        ? 1D : actor.effectPreferences.getOrDefault(entry.getKey(), 0D))).sum();
        double protection = 0;
        // Armor values are computed from a base of 0 in the item's own equipment slot.
        if (stack.getItem() instanceof Equipable equipable) {
            EquipmentSlot slot = equipable.getEquipmentSlot();
            for (Holder<Attribute> attribute : List.of(
                    Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS)) {
                protection += new ItemAttributeModifiers(modifiers.modifiers().stream()
                        .filter(entry -> entry.attribute().equals(attribute)).toList(), false).compute(0, slot);
            }
        }
        return damage + Math.min(30, speed) + durability + protection * 2 + measured;
    }

    /**
     * Two stacks share a role when they are the same item, equip into the same slot, or are
     * fastest on the same test block; items that speed up none of the test blocks share a role
     * only with their own item.
     */
    static boolean sameRole(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) return false;
        if (first.getItem() == second.getItem()) return true;
        if (first.getItem() instanceof Equipable left && second.getItem() instanceof Equipable right)
            return left.getEquipmentSlot() == right.getEquipmentSlot();
        return miningRole(first) == miningRole(second) && miningRole(first) >= 0;
    }

    /**
     * Returns the index of the test block the stack breaks fastest, requiring a speed above 1,
     * with ties going to the earlier block; -1 means no speedup on any of them.
     */
    private static int miningRole(ItemStack stack) {
        List<BlockState> states = List.of(Blocks.STONE.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.COBWEB.defaultBlockState());
        int selected = -1; float best = 1F;
        for (int index = 0; index < states.size(); index++) if (stack.getDestroySpeed(states.get(index)) > best) {
            selected = index; best = stack.getDestroySpeed(states.get(index));
        }
        return selected;
    }

    /**
     * Each damageable input that is consumed rather than handed back as a remainder must turn into
     * a result of the same role with the same custom name and, if enchanted, identical
     * enchantments.
     */
    static boolean preservesEquipment(List<ItemStack> inputs, ItemStack result, List<ItemStack> remainders) {
        for (ItemStack input : inputs) if (!input.isEmpty() && input.isDamageableItem()
                && remainders.stream().noneMatch(stored -> ItemStack.isSameItemSameComponents(stored, input))) {
            if (!sameRole(input, result)) return false;
            if (input.has(DataComponents.CUSTOM_NAME) && !Objects.equals(input.get(DataComponents.CUSTOM_NAME), result.get(DataComponents.CUSTOM_NAME))) return false;
            if (input.isEnchanted() && !Objects.equals(input.get(DataComponents.ENCHANTMENTS), result.get(DataComponents.ENCHANTMENTS))) return false;
        }
        return true;
    }

    public static boolean upgrade(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        // Upgrades run only when the actor is idle: no manual goal, need, activity or jobs, food
        // of at least 16, and the check time reached.
        if (actor.manualGoal || !actor.need.isEmpty() || !actor.activity.isEmpty() || !actor.jobs.isEmpty()
                || actor.food < 16 || data.model.clock < actor.nextUpgradeCheck) return false;
        // The next check is scheduled before searching, so every outcome of this call waits 200
        // steps before another attempt.
        actor.nextUpgradeCheck = data.model.clock + 200;
        List<RecipeHolder<?>> recipes = level.getRecipeManager().getRecipes().stream()
                .filter(recipe -> recipe.value() instanceof CraftingRecipe || recipe.value() instanceof SmithingRecipe).toList();
        if (recipes.isEmpty()) return false;
        for (int inspected = 0; inspected < 4; inspected++) {
            // The cursor persists across calls, so successive calls walk the whole recipe list
            // four at a time; floorMod keeps the index valid even if the cursor wraps to negative
            // values.
            RecipeHolder<?> recipe = recipes.get(Math.floorMod(actor.equipmentRecipeCursor++, recipes.size()));
            ItemStack result; List<ItemStack> inputs; NonNullList<ItemStack> remainingItems;
            if (recipe.value() instanceof CraftingRecipe crafting) {
                ActorCraftingSearch.Match match = ActorCraftingSearch.find(level, actor, crafting, inventory.slots, "", 64);
                if (match == null) continue;
                result = match.result(); inputs = match.input().items(); remainingItems = crafting.getRemainingItems(match.input());
            } else {
                SmithingRecipe smithing = (SmithingRecipe) recipe.value();
                ActorSmithingSearch.Match match = ActorSmithingSearch.find(level, actor, smithing, inventory.slots, "", 64);
                if (match == null) continue;
                result = match.result();
                inputs = List.of(match.input().template(), match.input().base(), match.input().addition());
                remainingItems = smithing.getRemainingItems(match.input());
            }
            if (!result.isDamageableItem() || !preservesEquipment(inputs, result, remainingItems)) continue;
            double before = Stream.concat(inventory.slots.stream(), inventory.armor.stream())
                    .filter(stack -> sameRole(stack, result)).mapToDouble(stack -> utility(actor, stack)).max().orElse(0);
            // The result must beat the best same-role item in slots or armor by more than 1, e.g.
            // a best of 10.5 needs more than 11.5.
            if (utility(actor, result) <= before + 1) continue;
            String station = ActorRecipes.station(recipe);
            if (!station.isEmpty() && !ActorEngine.hasStation(level, data, station)) continue;
            // Simulate the craft on a copy before committing it to the real inventory
            ActorInventory working = inventory.copy(); boolean possible = true;
            // Rehearses on a copy: each input gives up one item, then the result and every
            // remainder must fit; any failure leaves the real inventory untouched.
            for (ItemStack input : inputs) if (!input.isEmpty() && !working.take(input, 1)) possible = false;
            if (!possible || !working.add(result)) continue;
            for (ItemStack remainder : remainingItems)
                if (!remainder.isEmpty() && !working.add(remainder)) possible = false;
            // Remainders that don't fit, or a station that is not yet reached, end this call
            // instead of moving on to another recipe.
            if (!possible || (!station.isEmpty() && !ActorEngine.approachStation(level, data, station))) return false;
            // Only the 36 main slots are copied back from the rehearsal.
            for (int slot = 0; slot < 36; slot++) inventory.slots.set(slot, working.slots.get(slot));
            ActorPresentation.crafted(level, data, inventory, recipe.id(), inputs);
            remember(actor, result, level.registryAccess()); actor.actions++;
            actor.status = "Improved equipment using carried materials: " + ActorInventory.id(result); return true;
        }
        return false;
    }

    /**
     * Records one use of the stack and adds each finite effect amount. A new effect name is
     * accepted only while the key has fewer than 64, and the map is trimmed from its first entries
     * down to 256 keys.
     */
    public static void observe(ActorModel actor, ItemStack stack, Map<String, Double> effects) {
        if (stack.isEmpty() || effects.isEmpty()) return;
        Experience experience = actor.equipmentExperience.computeIfAbsent(key(stack), ignored -> new Experience());
        experience.uses++; effects.forEach((key, amount) -> { if (Double.isFinite(amount)
                && (experience.effects.containsKey(key) || experience.effects.size() < 64))
            experience.effects.merge(key, amount, Double::sum); });
        while (actor.equipmentExperience.size() > 256) actor.equipmentExperience.remove(actor.equipmentExperience.keySet().iterator().next());
    }
}
