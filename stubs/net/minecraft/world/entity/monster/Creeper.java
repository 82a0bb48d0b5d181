// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A creeper: once its target (the nearest player) is within 3 blocks it swells, and after 30 ticks of swelling it
 * explodes (radius 3) and is gone; while the target is gone or more than 7 blocks away it shrinks back.
 */
public class Creeper extends Monster {
    private int swell, swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    @Override
    public void tick() {
        super.tick();
        if (isNoAi() || !isAlive()) return;
        LivingEntity target = getTarget();
        if (swellDir > 0 || target != null && distanceToSqr(target) < 9) swellDir = target == null || distanceToSqr(target) > 49 ? -1 : 1;
        swell = Math.max(0, swell + swellDir);
        if (swell < 30) return;
        level().explode(this, getX(), getY(), getZ(), 3);
        discard();
    }
}
