// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something in a level: a type, a position, rotations, a box from its dimensions, flags and a removal state. */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    /** The shared flag byte (bit 1 crouching, 3 sprinting, 4 swimming, 5 invisible, 6 glowing, 7 fall flying). */
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0);

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private byte sharedFlags;
    private boolean noGravity, invulnerable, onGround;
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    public int invulnerableTime;
    public float fallDistance;
    public boolean horizontalCollision;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
    }

    /**
     * Only counts ticks in this stub; the game's Entity.tick runs its base tick, which also
     * handles fire, fluids, portals and the like.
     */
    public void tick() { tickCount++; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public RandomSource getRandom() { return random; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    // Position and rotation
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public double getEyeY() { return y + dimensions.eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /** Moves within this level, or into another one (the entity leaves the old level's list and joins the new one). */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? this.x + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? this.y + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? this.z + z : z;
        moveTo(nx, ny, nz, relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot,
                relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot);
        // This stub moves this same object into the new level and always returns true; the game
        // changes dimension, which for non-player entities makes a copy there and removes this
        // one.
        if (level != this.level) {
            this.level.removeEntity(this);
            this.level = level;
            level.addFreshEntity(this);
        }
        return true;
    }

    public float getYRot() { return yRot; }
    /**
     * A non-finite angle becomes 0 in this stub; the game logs it and keeps the old rotation. The
     * same holds for setXRot.
     */
    public void setYRot(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : 0; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = Float.isFinite(xRot) ? xRot : 0; }
    public void setYHeadRot(float yHeadRot) { }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    /** Unit vector along the look direction (pitch down positive, yaw 0 facing south). */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here; the game blends the previous and current rotation when it
        // is below 1.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90F);
        setYHeadRot(getYRot());
    }

    /** Moves by the vector, each axis (y, x, then z) stopping at blocks that have a collision shape. */
    public void move(Vec3 motion) {
        double[] min = {bb.minX, bb.minY, bb.minZ}, max = {bb.maxX, bb.maxY, bb.maxZ}, want = {motion.x, motion.y, motion.z}, got = new double[3];
        for (int axis : new int[] {1, 0, 2}) {
            got[axis] = clip(min, max, axis, want[axis]);
            min[axis] += got[axis];
            max[axis] += got[axis];
        }
        horizontalCollision = got[0] != want[0] || got[2] != want[2];
        onGround = want[1] < 0 && got[1] != want[1];
        if (got[1] != want[1]) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        fallDistance = onGround ? 0 : got[1] < 0 ? fallDistance - (float) got[1] : fallDistance;
        setPos(x + got[0], y + got[1], z + got[2]);
    }

    /**
     * Any block whose collision shape is not empty blocks as a full cube in this stub, and there
     * is no stepping up or colliding with other entities; the game clips against the real shapes.
     */
    private double clip(double[] min, double[] max, int axis, double d) {
        if (d == 0) return 0;
        double[] lo = min.clone(), hi = max.clone();
        if (d > 0) hi[axis] += d; else lo[axis] += d;
        for (int bx = (int) Math.floor(lo[0]); bx < Math.ceil(hi[0]); bx++)
            for (int by = (int) Math.floor(lo[1]); by < Math.ceil(hi[1]); by++)
                for (int bz = (int) Math.floor(lo[2]); bz < Math.ceil(hi[2]); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) continue;
                    int[] block = {bx, by, bz};
                    if (d > 0 && block[axis] >= max[axis] - 1.0E-7) d = Math.min(d, block[axis] - max[axis]);
                    else if (d < 0 && block[axis] + 1 <= min[axis] + 1.0E-7) d = Math.max(d, block[axis] + 1 - min[axis]);
                }
        return d;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public boolean onGround() { return onGround; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    // Size
    public AABB getBoundingBox() { return bb; }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void setPose(Pose pose) { this.pose = pose; refreshDimensions(); }

    public void refreshDimensions() {
        dimensions = getDimensions(pose);
        bb = dimensions.makeBoundingBox(x, y, z);
    }

    // Flags (the shared byte is "synced": each change reports onSyncedDataUpdated)
    protected boolean getSharedFlag(int flag) { return (sharedFlags & 1 << flag) != 0; }

    protected void setSharedFlag(int flag, boolean set) {
        byte flags = (byte) (set ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag));
        if (flags == sharedFlags) return;
        sharedFlags = flags;
        onSyncedDataUpdated(DATA_SHARED_FLAGS_ID);
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) { }

    public boolean isShiftKeyDown() { return getSharedFlag(1); }
    public void setShiftKeyDown(boolean down) { setSharedFlag(1, down); }
    /**
     * The shift key counts as crouching in this stub; in the game isCrouching looks only at the
     * CROUCHING pose.
     */
    public boolean isCrouching() { return pose == Pose.CROUCHING || isShiftKeyDown(); }
    public boolean isSprinting() { return getSharedFlag(3); }
    public boolean isSwimming() { return getSharedFlag(4); }
    public boolean isInvisible() { return getSharedFlag(5); }
    public void setInvisible(boolean invisible) { setSharedFlag(5, invisible); }
    public boolean isInvisibleTo(Player player) { return isInvisible() && !player.isSpectator(); }
    public void setGlowingTag(boolean glowing) { setSharedFlag(6, glowing); }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * The source is ignored here; in the game some sources, such as the kill command's, still hurt
     * an invulnerable entity.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable; }
    /**
     * Always false in this stub; in the game it follows the entity's remaining fire ticks.
     */
    public boolean isOnFire() { return false; }
    public boolean isInWater() { return level.getFluidState(blockPosition()).is(FluidTags.WATER); }
    /** Nothing rides anything in the stand-in. */
    public boolean isPassenger() { return false; }
    public boolean isVehicle() { return false; }

    public boolean hurt(DamageSource source, float amount) { return false; }

    /** A player's use of this entity (right click); PASS when nothing happens. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // Names
    public Component getName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    /** Nothing is named in the stand-in. */
    public boolean hasCustomName() { return false; }

    /** NeoForge's per-entity tag for mods. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // Removal
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    /** Marks the entity removed; its level drops it from the entity list. */
    public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; }

    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + x + ", " + y + ", " + z + "]"; }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
}
