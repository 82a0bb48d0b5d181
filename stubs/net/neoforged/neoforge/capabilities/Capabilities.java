// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/** Block capabilities: container block entities expose their items; no stand-in block has fluids or energy. */
public class Capabilities {
    private Capabilities() {}

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>();

        static {
            // A furnace seen from a side shows one slot: top the input (0), bottom the result (2), the rest the fuel (1).
            BLOCK.register((level, pos, state, blockEntity, side) -> blockEntity instanceof AbstractFurnaceBlockEntity furnace && side != null
                    ? new InvWrapper(furnace, new int[] {side == Direction.UP ? 0 : side == Direction.DOWN ? 2 : 1})
                    : blockEntity instanceof Container container ? new InvWrapper(container) : null);
        }

        private ItemHandler() {}
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK = new BlockCapability<>();

        private FluidHandler() {}
    }

    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK = new BlockCapability<>();

        private EnergyStorage() {}
    }
}
