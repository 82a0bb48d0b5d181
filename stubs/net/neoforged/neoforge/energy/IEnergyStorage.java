// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    int getEnergyStored();

    int getMaxEnergyStored();
}
