// Stand-in for Mojang's DataFixerUpper library: only what the raj mod calls, with plain behaviour.
package com.mojang.datafixers;

/** Upgrades old saved data; the stand-in game writes only the current format, so there is nothing to upgrade. */
public interface DataFixer {
}
