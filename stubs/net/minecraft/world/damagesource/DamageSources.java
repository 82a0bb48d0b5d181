// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Makers of the usual damage sources (a level hands one out). */
public class DamageSources {
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player); }
    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource("explosion", causing); }
    /** The kill command's: nothing caused it. */
    public DamageSource genericKill() { return new DamageSource("genericKill", null); }
}
