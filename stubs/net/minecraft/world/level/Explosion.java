// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An explosion at a point with a radius, and the entity that set it off (may be null). */
public class Explosion {
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public Explosion(Entity source, Vec3 center, float radius) { this.source = source; this.center = center; this.radius = radius; }

    public Entity getDirectSourceEntity() { return source; }
    public Vec3 center() { return center; }
    public float radius() { return radius; }
}
