// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.biome;

/** A biome: here only the features its terrain is decorated with. */
public class Biome {
    private final BiomeGenerationSettings settings;

    public Biome(BiomeGenerationSettings settings) { this.settings = settings; }

    public BiomeGenerationSettings getGenerationSettings() { return settings; }
}
