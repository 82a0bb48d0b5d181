// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;

/** An amount (in millibuckets) of one fluid. */
public class FluidStack {
    private final Fluid fluid;
    private final int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return fluid; }

    public int getAmount() { return amount; }

    public boolean isEmpty() { return fluid == null || amount <= 0; }
}
