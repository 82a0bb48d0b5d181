// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The one registry access of the stand-in game: BuiltInRegistries. */
    RegistryAccess BUILTIN = new RegistryAccess() { };
}
