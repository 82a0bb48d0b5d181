// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Pickaxes, axes, shovels and hoes: a tier's tool component over the blocks of one mineable tag. */
public class DiggerItem extends Item {
    public DiggerItem(Tiers tier, TagKey<Block> blocks, double attackDamage, double attackSpeed, Properties properties) {
        super(properties.durability(tier.getUses()).component(DataComponents.TOOL, tier.createToolProperties(blocks))
                .attributes(Tiers.attributes(attackDamage + tier.getAttackDamageBonus(), attackSpeed)));
    }
}
