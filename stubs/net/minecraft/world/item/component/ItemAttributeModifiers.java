// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** The attribute modifiers an item applies while worn or held in some slots. */
public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) { }

    public static Builder builder() { return new Builder(); }

    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry entry : modifiers) if (entry.slot.test(slot)) action.accept(entry.attribute, entry.modifier);
    }

    /** The value an attribute with this base gets from these modifiers in that slot. */
    public double compute(double base, EquipmentSlot slot) {
        double value = base;
        for (Entry e : modifiers) if (e.slot.test(slot) && e.modifier.operation() == AttributeModifier.Operation.ADD_VALUE) value += e.modifier.amount();
        double result = value;
        for (Entry e : modifiers) if (e.slot.test(slot) && e.modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * e.modifier.amount();
        for (Entry e : modifiers) if (e.slot.test(slot) && e.modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1 + e.modifier.amount();
        return result;
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        /**
         * The game's builder takes a ready AttributeModifier; this stub builds one from an id in
         * the default namespace and always uses ADD_VALUE.
         */
        public Builder add(Holder<Attribute> attribute, String id, double amount, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, new AttributeModifier(ResourceLocation.withDefaultNamespace(id), amount, AttributeModifier.Operation.ADD_VALUE), slot));
            return this;
        }

        public ItemAttributeModifiers build() { return new ItemAttributeModifiers(List.copyOf(entries), true); }
    }
}
