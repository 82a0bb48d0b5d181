// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.monster;

import java.util.Comparator;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A hostile mob (zombie, skeleton, spider, wither... are plain instances of it): it targets the nearest player within 16 blocks. */
public abstract class Monster extends Mob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override
    public void tick() {
        super.tick();
        if (isNoAi() || !isAlive()) return;
        setTarget(level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(16),
                        player -> player.isAlive() && !player.isCreative() && !player.isSpectator() && !player.isInvisible())
                .stream().min(Comparator.comparingDouble(player -> distanceToSqr(player))).orElse(null));
    }
}
