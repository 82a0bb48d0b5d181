package com.telmevan.raj;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The actor's carried items. Slot i mirrors the player's inventory slot i (0-8 the hotbar) and the
 * armour list is indexed by EquipmentSlot.getIndex(). The model stores each stack as its saved tag
 * text, "" for an empty slot.
 */
public final class ActorInventory {
    public List<ItemStack> slots = new ArrayList<>();
    public List<ItemStack> armor = new ArrayList<>();

    private ActorInventory() {
    }

    /**
     * A stored stack that cannot be read stops the load instead of being dropped, so the saved
     * text is never overwritten with an empty slot.
     */
    public ActorInventory(ActorModel actor, HolderLookup.Provider registries) {
        load(actor.inventory, slots, 36, registries, "inventory");
        load(actor.armor, armor, 4, registries, "armor");
    }

    private static void load(List<String> stored, List<ItemStack> target, int size, HolderLookup.Provider registries, String part) {
        for (int slot = 0; slot < size; slot++) {
            String text = stored == null || slot >= stored.size() || stored.get(slot) == null ? "" : stored.get(slot);
            if (text.isEmpty()) { target.add(ItemStack.EMPTY); continue; }
            try {
                target.add(ItemStack.parseOptional(registries, TagParser.parseTag(text)));
            } catch (Exception exception) {
                throw new IllegalStateException("Raj's " + part + " slot " + slot + " could not be read: " + exception.getMessage(), exception);
            }
        }
    }

    public static String id(ItemStack stack) {
        return stack.isEmpty() ? "minecraft:air" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    public int count(String itemId) {
        if (itemId.isEmpty()) return 0;
        int total = 0;
        for (ItemStack stack : slots) if (!stack.isEmpty() && id(stack).equals(itemId)) total += stack.getCount();
        return total;
    }

    /**
     * The fastest carried stack that is correct for the block's drops; ties keep the lower slot.
     */
    public int tool(BlockState state) {
        int best = -1;
        for (int slot = 0; slot < slots.size(); slot++) {
            ItemStack stack = slots.get(slot);
            if (!stack.isEmpty() && stack.isCorrectToolForDrops(state)
                    && (best < 0 || stack.getDestroySpeed(state) > slots.get(best).getDestroySpeed(state))) best = slot;
        }
        return best;
    }

    public int emptySlot() {
        for (int slot = 0; slot < slots.size(); slot++) if (slots.get(slot).isEmpty()) return slot;
        return -1;
    }

    public ActorInventory copy() {
        ActorInventory copy = new ActorInventory();
        slots.forEach(stack -> copy.slots.add(stack.copy()));
        armor.forEach(stack -> copy.armor.add(stack.copy()));
        return copy;
    }

    public boolean take(String itemId, int amount) {
        if (count(itemId) < amount) return false;
        for (int slot = 0; slot < slots.size() && amount > 0; slot++) {
            ItemStack stack = slots.get(slot);
            if (stack.isEmpty() || !id(stack).equals(itemId)) continue;
            amount -= shrink(slot, amount);
        }
        return true;
    }

    /**
     * Matches item and components, never the stack instance, so a copy of a carried stack works.
     */
    public boolean take(ItemStack like, int amount) {
        int available = 0;
        for (ItemStack stack : slots) if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, like)) available += stack.getCount();
        if (available < amount) return false;
        for (int slot = 0; slot < slots.size() && amount > 0; slot++)
            if (!slots.get(slot).isEmpty() && ItemStack.isSameItemSameComponents(slots.get(slot), like)) amount -= shrink(slot, amount);
        return true;
    }

    private int shrink(int slot, int amount) {
        ItemStack stack = slots.get(slot).copy();
        int taken = Math.min(amount, stack.getCount());
        stack.shrink(taken);
        slots.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        return taken;
    }

    /**
     * Checks the room first so that a stack which does not fit changes nothing. Existing stacks
     * are topped up before empty slots are used.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return true;
        int limit = stack.getMaxStackSize(), room = 0;
        for (ItemStack held : slots)
            room += held.isEmpty() ? limit : ItemStack.isSameItemSameComponents(held, stack) ? Math.max(0, limit - held.getCount()) : 0;
        if (room < stack.getCount()) return false;
        int remaining = stack.getCount();
        for (int pass = 0; pass < 2 && remaining > 0; pass++)
            for (int slot = 0; slot < slots.size() && remaining > 0; slot++) {
                ItemStack held = slots.get(slot);
                if (pass == 0 ? held.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack) : !held.isEmpty()) continue;
                int moved = Math.min(remaining, limit - held.getCount());
                if (moved <= 0) continue;
                slots.set(slot, stack.copyWithCount(held.getCount() + moved));
                remaining -= moved;
            }
        return true;
    }

    /**
     * A hotbar slot is selected directly; a slot above 8 trades places with the held hotbar slot.
     */
    public void select(ActorModel actor, int slot) {
        actor.selected = Math.clamp(actor.selected, 0, 8);
        if (slot < 0 || slot >= slots.size()) return;
        if (slot <= 8) { actor.selected = slot; return; }
        ItemStack held = slots.get(actor.selected);
        slots.set(actor.selected, slots.get(slot));
        slots.set(slot, held);
    }

    /**
     * Prefers an empty hotbar slot; otherwise the held stack moves to an empty slot above 8. With
     * every slot full the hand stays as it is.
     */
    public void selectEmptyHand(ActorModel actor) {
        actor.selected = Math.clamp(actor.selected, 0, 8);
        if (slots.get(actor.selected).isEmpty()) return;
        select(actor, emptySlot());
    }

    public void save(ActorModel actor, HolderLookup.Provider registries) {
        actor.inventory = new ArrayList<>(slots.stream().map(stack -> text(stack, registries)).toList());
        actor.armor = new ArrayList<>(armor.stream().map(stack -> text(stack, registries)).toList());
    }

    private static String text(ItemStack stack, HolderLookup.Provider registries) {
        return stack.isEmpty() ? "" : stack.save(registries).toString();
    }
}
