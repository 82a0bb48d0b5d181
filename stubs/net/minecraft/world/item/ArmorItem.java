// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** A piece of armour: its slot, defense and toughness, given as ARMOR/ARMOR_TOUGHNESS modifiers in that slot. */
public class ArmorItem extends Item implements Equipable {
    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11), CHESTPLATE(EquipmentSlot.CHEST, 16), LEGGINGS(EquipmentSlot.LEGS, 15), BOOTS(EquipmentSlot.FEET, 13);

        private final EquipmentSlot slot;
        private final int durability;

        Type(EquipmentSlot slot, int durability) { this.slot = slot; this.durability = durability; }

        public EquipmentSlot getSlot() { return slot; }
        public int getDurability(int factor) { return durability * factor; }
    }

    private final Type type;
    private final int defense;

    /**
     * Takes the defense, toughness and durability factor directly, where Minecraft 1.21.1 takes an
     * armour material; this stub never adds a knockback resistance modifier.
     */
    public ArmorItem(Type type, int defense, float toughness, int durabilityFactor, Properties properties) {
        super(properties.durability(type.getDurability(durabilityFactor)).attributes(armor(type, defense, toughness)));
        this.type = type;
        this.defense = defense;
    }

    private static ItemAttributeModifiers armor(Type type, int defense, float toughness) {
        var group = EquipmentSlotGroup.bySlot(type.getSlot());
        var builder = ItemAttributeModifiers.builder().add(Attributes.ARMOR, "armor." + type.name().toLowerCase(), defense, group);
        if (toughness > 0) builder.add(Attributes.ARMOR_TOUGHNESS, "armor." + type.name().toLowerCase(), toughness, group);
        return builder.build();
    }

    public Type getType() { return type; }
    public int getDefense() { return defense; }
    @Override public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
}
