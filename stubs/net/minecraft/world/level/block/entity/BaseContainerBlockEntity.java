// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity with a fixed number of item slots, saved under "Items". */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    protected NonNullList<ItemStack> items;
    private final String name;
    private Component customName;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size, String name) { super(pos, state); items = NonNullList.withSize(size, ItemStack.EMPTY); this.name = name; }

    @Override public int getContainerSize() { return items.size(); }
    /**
     * Out-of-range slots give EMPTY here, but the game throws.
     */
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); stack.limitSize(getMaxStackSize(stack)); setChanged(); }
    @Override public boolean stillValid(Player player) { return !isRemoved() && player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + .5, worldPosition.getZ() + .5) <= 64; }

    /** Slot counts that fill whole rows get a chest-style menu; others have no screen in the stand-in. */
    @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Here, slot counts that are not a multiple of nine give null. In the game, each container
        // kind builds its own menu.
        return getContainerSize() % 9 == 0 ? new ChestMenu(containerId, inventory, this, getContainerSize() / 9) : null;
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).isEmpty()) continue;
            CompoundTag entry = (CompoundTag) items.get(slot).save(registries);
            entry.putByte("Slot", (byte) slot);
            list.add(entry);
        }
        tag.put("Items", list);
        // Here the name is stored as plain text and read back as a literal, so any styling is
        // lost. The game stores it as JSON text.
        if (customName != null) tag.putString("CustomName", customName.getString());
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        items.clear();
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.parseOptional(registries, entry));
        }
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
    }
}
