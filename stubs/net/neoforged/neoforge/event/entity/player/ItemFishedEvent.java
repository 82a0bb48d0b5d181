// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

/** Posted when a hook is reeled in with a catch. */
public class ItemFishedEvent extends PlayerEvent {
    private final List<ItemStack> drops;
    private final FishingHook hook;

    public ItemFishedEvent(List<ItemStack> drops, FishingHook hook) {
        super(hook.getPlayerOwner());
        this.drops = drops;
        this.hook = hook;
    }

    public List<ItemStack> getDrops() { return drops; }

    public FishingHook getHookEntity() { return hook; }
}
