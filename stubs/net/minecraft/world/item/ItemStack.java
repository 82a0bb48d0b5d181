// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** An item, a count and the components that differ from the item's defaults (the patch). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private static final Object REMOVED = new Object();
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    /** Takes up to amount off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    /** A stack of another item that keeps this stack's changed components (damage, name...). */
    public ItemStack transmuteCopy(ItemLike other, int count) {
        if (isEmpty() || count <= 0) return EMPTY;
        ItemStack copy = new ItemStack(other, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }
    public Stream<TagKey<Item>> getTags() { return getItem().builtInRegistryHolder().tags(); }

    // Components: the item's defaults overlaid by this stack's patch.

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Object value = patch.containsKey(type) ? patch.get(type) : isEmpty() ? null : item.components().get(type);
        return value == REMOVED ? null : (T) value;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T value = get(type); return value == null ? fallback : value; }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        if (value == null) remove(type);
        else if (!isEmpty() && value.equals(item.components().get(type))) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (!isEmpty() && item.components().containsKey(type)) patch.put(type, REMOVED); else patch.remove(type);
        return old;
    }

    /** All components this stack has (defaults and patch), by type. */
    public Map<DataComponentType<?>, Object> getComponents() {
        Map<DataComponentType<?>, Object> all = new LinkedHashMap<>();
        if (!isEmpty()) all.putAll(item.components());
        patch.forEach((type, value) -> { if (value == REMOVED) all.remove(type); else all.put(type, value); });
        return Collections.unmodifiableMap(all);
    }

    /** Only what differs from the item's defaults ("!" marks a removed default). */
    public Map<String, Object> getComponentsPatch() {
        // Returns a plain map keyed by each type's text, not the game's DataComponentPatch.
        Map<String, Object> result = new LinkedHashMap<>();
        patch.forEach((type, value) -> result.put(value == REMOVED ? "!" + type : type.toString(), value == REMOVED ? "" : value));
        return result;
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    /**
     * Only the lower bound is kept here, while the game also caps the value at getMaxDamage().
     */
    public int getDamageValue() { return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0)); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /** Wears the stack by amount; it breaks (shrinks by one) once the damage reaches its maximum. */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0 || entity instanceof Player player && player.getAbilities().instabuild) return;
        // Enchantments never lower the wear here, while in the game unbreaking can cancel it. On
        // breaking, the damage resets to 0 and nothing else happens, whereas the game keeps the
        // new damage and tells the entity its item broke. Example: max 64, damage 63, amount 1
        // gives 64, so one item is taken off.
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) { shrink(1); setDamageValue(0); } else setDamageValue(damage);
    }

    /** A block was broken with this stack: a tool wears by its damage per block (not for instantly broken blocks). */
    public void mineBlock(Level level, BlockState state, net.minecraft.core.BlockPos pos, Player player) {
        var tool = get(DataComponents.TOOL);
        if (tool != null && tool.damagePerBlock() > 0 && state.getDestroySpeed(level, pos) != 0F) hurtAndBreak(tool.damagePerBlock(), player, EquipmentSlot.MAINHAND);
    }

    public boolean isEnchanted() { var enchantments = get(DataComponents.ENCHANTMENTS); return enchantments != null && !enchantments.isEmpty(); }

    public Component getHoverName() { Component name = get(DataComponents.CUSTOM_NAME); return name != null ? name : getItem().getName(this); }

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    /** Ticks this stack burns as furnace fuel (0: not a fuel). */
    public int getBurnTime(RecipeType<?> type) { return isEmpty() ? 0 : Items.burnTime(item); }

    public ItemStack getCraftingRemainingItem() { return getItem().hasCraftingRemainingItem() ? new ItemStack(getItem().getCraftingRemainingItem()) : EMPTY; }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, action);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    // Saving: {id, count, components:{damage, custom_name, enchantments:{id: level}}}; other components keep the item's defaults.

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        // Only damage, custom name and enchantments are written, under short keys. The game
        // encodes every patched component by its namespaced id through codecs, and a custom name
        // as JSON text with styling, which the plain string here loses.
        CompoundTag components = new CompoundTag();
        if (patch.containsKey(DataComponents.DAMAGE)) components.putInt("damage", getDamageValue());
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) components.putString("custom_name", name.getString());
        var enchantments = get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            CompoundTag levels = new CompoundTag();
            enchantments.forEach(levels::putInt);
            components.put("enchantments", levels);
        }
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    /** Reads what save wrote; EMPTY for an empty tag or an unknown item. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag components = tag.getCompound("components");
        if (components.contains("damage")) stack.setDamageValue(components.getInt("damage"));
        if (components.contains("custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(components.getString("custom_name")));
        if (components.contains("enchantments")) {
            CompoundTag levels = components.getCompound("enchantments");
            Map<String, Integer> enchantments = new LinkedHashMap<>();
            for (String key : levels.getAllKeys()) enchantments.put(key, levels.getInt(key));
            stack.set(DataComponents.ENCHANTMENTS, Map.copyOf(enchantments));
        }
        return stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
