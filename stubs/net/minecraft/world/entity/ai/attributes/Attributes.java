// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = create("armor", 0, 0, 30);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = create("armor_toughness", 0, 0, 20);
    public static final Holder<Attribute> ATTACK_DAMAGE = create("attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> ATTACK_SPEED = create("attack_speed", 4, 0, 1024);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = create("block_interaction_range", 4.5, 0, 64);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = create("entity_interaction_range", 3, 0, 64);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = create("knockback_resistance", 0, 0, 1);
    public static final Holder<Attribute> MAX_HEALTH = create("max_health", 20, 1, 1024);

    /**
     * These holders are direct, so the attributes are not in the attribute registry, unlike
     * Minecraft's registered ones.
     */
    private static Holder<Attribute> create(String name, double defaultValue, double min, double max) {
        return Holder.direct(new Attribute("attribute.name.generic." + name, defaultValue, min, max));
    }
}
