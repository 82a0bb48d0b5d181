// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

/** The plain generator uses a single biome per dimension. */
public record BiomeSource(Holder<Biome> biome) {
    public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome); }
}
