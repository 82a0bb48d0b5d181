// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid(false));
    public static final Fluid FLOWING_WATER = Registry.register(BuiltInRegistries.FLUID, "flowing_water", new Fluid(false));
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new Fluid(true));
    public static final Fluid FLOWING_LAVA = Registry.register(BuiltInRegistries.FLUID, "flowing_lava", new Fluid(false));
    public static final Fluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava", new Fluid(true));

    static {
        // Binds only the water tag; the game loads fluid tags from data, where both lava fluids
        // are tagged as well.
        BuiltInRegistries.FLUID.bind(FluidTags.WATER, WATER, FLOWING_WATER);
    }
}
