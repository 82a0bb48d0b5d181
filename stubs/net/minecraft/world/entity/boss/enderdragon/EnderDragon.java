// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The dragon with a head, neck and body part that follow it (the head 6 blocks ahead along its yaw). */
public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart head, neck, body;
    private final EnderDragonPart[] parts;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        head = new EnderDragonPart(this, "head", 1, 1);
        neck = new EnderDragonPart(this, "neck", 3, 3);
        body = new EnderDragonPart(this, "body", 5, 3);
        parts = new EnderDragonPart[] {head, neck, body};
    }

    public EnderDragonPart[] getSubEntities() { return parts; }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        if (parts == null) return;
        double yaw = Math.toRadians(-getYRot());
        for (int i = 0; i < parts.length; i++) {
            double ahead = 6 - 3 * i;
            parts[i].setPos(x + Math.sin(yaw) * ahead, y + (i == 2 ? 0 : 1), z + Math.cos(yaw) * ahead);
        }
    }
}
