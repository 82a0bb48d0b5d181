// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** Which point of an entity a look target is measured from. */
    public enum Anchor { FEET, EYES }
}
