// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Blocks;

public class SwordItem extends Item {
    public SwordItem(Tiers tier, Properties properties) {
        super(properties.durability(tier.getUses()).attributes(Tiers.attributes(3 + tier.getAttackDamageBonus(), -2.4))
                .component(DataComponents.TOOL, new Tool(List.of(Tool.Rule.minesAndDrops(Blocks.COBWEB, 15F), Tool.Rule.overrideSpeed(BlockTags.LEAVES, 1.5F)), 1F, 2)));
    }
}
