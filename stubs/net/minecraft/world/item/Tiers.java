// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;

/** Tool materials: level (0 wood/gold .. 4 netherite), durability, mining speed and attack bonus. */
public enum Tiers {
    WOOD(0, 59, 2F, 0F), STONE(1, 131, 4F, 1F), IRON(2, 250, 6F, 2F), DIAMOND(3, 1561, 8F, 3F), GOLD(0, 32, 12F, 0F), NETHERITE(4, 2031, 9F, 4F);

    private final int level, uses;
    private final float speed, attackDamageBonus;

    Tiers(int level, int uses, float speed, float attackDamageBonus) { this.level = level; this.uses = uses; this.speed = speed; this.attackDamageBonus = attackDamageBonus; }

    public int getUses() { return uses; }
    public float getAttackDamageBonus() { return attackDamageBonus; }

    /** Mines blocks of the tag at this tier's speed; drops need the tier the block's needs_*_tool tag asks for. */
    public Tool createToolProperties(TagKey<Block> blocks) {
        List<Tool.Rule> rules = new ArrayList<>();
        if (level < 3) rules.add(Tool.Rule.deniesDrops(BlockTags.NEEDS_DIAMOND_TOOL));
        if (level < 2) rules.add(Tool.Rule.deniesDrops(BlockTags.NEEDS_IRON_TOOL));
        if (level < 1) rules.add(Tool.Rule.deniesDrops(BlockTags.NEEDS_STONE_TOOL));
        rules.add(Tool.Rule.minesAndDrops(blocks, speed));
        return new Tool(List.copyOf(rules), 1F, 1);
    }

    /** Attack damage and speed modifiers over the player's base (1 damage, 4 attacks per second). */
    static ItemAttributeModifiers attributes(double damage, double speed) {
        return ItemAttributeModifiers.builder().add(Attributes.ATTACK_DAMAGE, "base_attack_damage", damage, EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, "base_attack_speed", speed, EquipmentSlotGroup.MAINHAND).build();
    }
}
