package com.telmevan.raj;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tests of natural terrain by tag, so other namespaces' stone, soil and ore tags count as well.
 */
public final class Terrain {
    private Terrain() {
    }

    /**
     * Rock and soil as the world generates them: base stone, dirt-like and sand blocks, and ores.
     */
    public static boolean natural(BlockState state) {
        return !state.isAir() && (state.is(BlockTags.DIRT) || ore(state) || state.getTags().anyMatch(tag ->
                tag.location().getPath().startsWith("base_stone_") || tag.location().getPath().equals("sand")));
    }

    /**
     * Ore blocks carry an "ores" tag or a tag ending in "_ores", such as minecraft:iron_ores; an
     * untagged block counts when its id ends in "_ore".
     */
    public static boolean ore(BlockState state) {
        return BlockEvidence.id(state).endsWith("_ore") || state.getTags().anyMatch(tag -> orePath(tag.location().getPath()));
    }

    /**
     * Ore block items and raw ore items, the latter tagged raw_materials in any namespace.
     */
    public static boolean ore(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof BlockItem item && ore(item.getBlock().defaultBlockState())) return true;
        return stack.getTags().anyMatch(tag -> {
            String path = tag.location().getPath();
            return orePath(path) || path.equals("raw_materials") || path.startsWith("raw_materials/");
        });
    }

    private static boolean orePath(String path) {
        return path.equals("ores") || path.startsWith("ores/") || path.endsWith("_ores");
    }
}
