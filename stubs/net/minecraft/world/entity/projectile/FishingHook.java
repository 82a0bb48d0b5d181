// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.projectile;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

/**
 * A cast line. It lands on the first water block along the owner's view within 16 blocks (else on
 * the first solid block). In water a fish bites after 100-600 ticks (less with lure) and stays on
 * for 20-40 ticks; reeling in while it bites lands a cod or salmon at the owner.
 */
public class FishingHook extends Entity {
    private Player owner;
    private boolean biting;
    private int wait, lure;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }

    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityType.FISHING_BOBBER, level);
        owner = player;
        lure = lureSpeed;
        player.fishing = this;
        Vec3 eye = player.getEyePosition(), view = player.getViewVector(1);
        BlockPos landing = null;
        for (int d = 1; d <= 16 && landing == null; d++) {
            BlockPos pos = BlockPos.containing(eye.add(view.scale(d)));
            if (!level.getFluidState(pos).isEmpty() || !level.getBlockState(pos).isAir()) landing = pos;
        }
        if (landing == null) landing = BlockPos.containing(eye.add(view.scale(16)));
        setPos(landing.getX() + 0.5, landing.getY() + 0.9, landing.getZ() + 0.5);
        resetWait();
    }

    private void resetWait() { wait = Math.max(20, 100 + random.nextInt(501) - lure * 100); }

    @Override
    public void tick() {
        super.tick();
        if (owner == null || owner.isRemoved() || !owner.isAlive() || owner.fishing != this || distanceToSqr(owner) > 1024
                || !(owner.getMainHandItem().getItem() instanceof FishingRodItem || owner.getOffhandItem().getItem() instanceof FishingRodItem)) {
            discard();
            return;
        }
        if (!isInWater() || --wait > 0) return;
        if (biting) resetWait();
        else wait = 20 + random.nextInt(21);
        biting = !biting;
    }

    public Player getPlayerOwner() { return owner; }
    /** The entity on the hook; the stand-in's line never hooks entities. */
    public Entity getHookedIn() { return null; }

    /** Reels in: a biting fish lands at the owner. Returns the rod damage (1 for a catch, else 0). */
    public int retrieve(ItemStack rod) {
        int damage = 0;
        if (biting && owner != null) {
            ItemStack fish = new ItemStack(random.nextFloat() < 0.7F ? Items.COD : Items.SALMON);
            NeoForge.EVENT_BUS.post(new ItemFishedEvent(List.of(fish), this));
            level().addFreshEntity(new ItemEntity(level(), owner.getX(), owner.getY(), owner.getZ(), fish.copy()));
            damage = 1;
        }
        discard();
        return damage;
    }

    @Override
    public void remove(RemovalReason reason) {
        if (owner != null && owner.fishing == this) owner.fishing = null;
        super.remove(reason);
    }
}
