// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/** A fluid kind; source and flowing forms are separate fluids, as in the game. */
public class Fluid {
    private final boolean source;
    private final FluidState sourceState, flowingState;

    public Fluid(boolean source) { this.source = source; sourceState = new FluidState(this, true); flowingState = new FluidState(this, false); }

    public FluidState defaultFluidState() { return source ? sourceState : flowingState; }
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag); }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.FLUID.getKey(this)); }
}
