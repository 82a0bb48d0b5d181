// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

/** An item stack lying in the world: it can be picked up once its delay is over and vanishes after 6000 ticks. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay, age;
    private boolean unlimited;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (!unlimited && ++age >= 6000 || item.isEmpty()) discard();
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    /** It never despawns. */
    public void setUnlimitedLifetime() { unlimited = true; }
    public void setNoPickUpDelay() { pickupDelay = 0; }

    /** The player takes as much of the stack as fits its inventory; an emptied item entity is removed. */
    public void playerTouch(Player player) {
        if (hasPickUpDelay() || isRemoved() || item.isEmpty()) return;
        ItemStack before = item.copy();
        if (!player.getInventory().add(item)) return;
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, before));
        if (item.isEmpty()) discard();
    }
}
