// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, PLAYERS
}
