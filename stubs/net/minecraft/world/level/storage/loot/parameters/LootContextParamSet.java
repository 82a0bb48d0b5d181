// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.storage.loot.parameters;

/** Which context values a loot roll is given; the stand-in tables read none. */
public class LootContextParamSet {
}
