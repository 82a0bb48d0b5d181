// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/** Filled by Blocks, Items, EntityType and Fluids in their static init (loaded on the first read). */
public class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, "minecraft:air", "net.minecraft.world.level.block.Blocks");
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, "minecraft:air", "net.minecraft.world.item.Items");
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, "minecraft:pig", "net.minecraft.world.entity.EntityType");
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, "minecraft:empty", "net.minecraft.world.level.material.Fluids");
}
