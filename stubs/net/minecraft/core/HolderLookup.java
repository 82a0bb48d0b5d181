// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.core;

public interface HolderLookup {
    /** Access to the registries while reading or writing data; the stand-in registries are all built in (BuiltInRegistries). */
    interface Provider {
    }
}
