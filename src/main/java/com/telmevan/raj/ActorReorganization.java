/*
 * Picks one piece of equipment that stands in the base aisle and queues a move of it to a free
 * equipment spot. work runs only when the actor is idle and due. It scans up to 256 remembered
 * base blocks and filters each by location, ownership, policy and container contents. It then
 * tries destinations until ActorEngine.queue accepts a two-step excavate-and-place plan. point
 * decodes the base block keys that work iterates over.
 */
package com.telmevan.raj;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.items.IItemHandler;

public final class ActorReorganization {
    private ActorReorganization() {
    }

    /**
     * Parses a key of the form dimension|x,y,z, splitting at the first bar and then on commas. For
     * example, "minecraft:overworld|10,64,-3" gives dimension "minecraft:overworld" at (10, 64,
     * -3). A missing bar, too few coordinates or a non-numeric one throws, and the catch turns
     * that into null, which the caller skips.
     */
    private static TrackingModel.Point point(String key) {
        try {
            int split = key.indexOf('|');
            String[] coordinates = key.substring(split + 1).split(",");
            return new TrackingModel.Point(
                    key.substring(0, split),
                    Integer.parseInt(coordinates[0]),
                    Integer.parseInt(coordinates[1]),
                    Integer.parseInt(coordinates[2])
            );
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns true only when a move was queued in this call; at most one move is queued per call,
     * because the method returns at the first accepted plan.
     */
    public static boolean work(ServerLevel level, TrackingData data, ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        ActorModel.Base base = actor.base();
        // Reorganizing runs only for a base that is not shared, while the actor has no manual
        // goal, activity or jobs, the clock has reached the scheduled time, and the organization
        // preference is nonzero.
        if (base == null
                || base.shared
                || actor.manualGoal
                || !actor.activity.isEmpty()
                || !actor.jobs.isEmpty()
                || data.model.clock < actor.nextReorganization
                || actor.preferences.organization == 0) {
            return false;
        }
        // The next attempt is scheduled before scanning, so a scan that finds nothing still waits
        // 400 clock units before trying again.
        actor.nextReorganization = data.model.clock + 400L;
        // The entries are copied into a list of at most 256 before iterating, which bounds the
        // work per call; which entries fall in that window depends on the map's iteration order.
        for (Map.Entry<String, String> entry : base.blocks.entrySet().stream().limit(256L).toList()) {
            TrackingModel.Point point = point(entry.getKey());
            BlockPos source;
            // Only positions in this level's dimension, in loaded chunks and inside the aisle are
            // candidates; blocks recorded in learnedBlocks are left in place.
            if (point == null
                    || !point.dimension().equals(level.dimension().location().toString())
                    || !Visibility.loaded(level, source = ActorWorld.pos(point))
                    || !ActorWorksite.aisle(actor, source)
                    || base.learnedBlocks.contains(entry.getKey())) {
                continue;
            }
            BlockState sourceState = level.getBlockState(source);
            // The block must be one the actor owns, must be modifiable under policy, and
            // ActorWorld.safe must report nothing for it.
            if (!ActorWorld.owned(data, point, sourceState)
                    || !ActorPolicy.canModify(level, data, source)
                    || !ActorWorld.safe(level, data, source).isEmpty()
            ) {
                continue;
            }
            BlockEntity sourceEntity = level.getBlockEntity(source);
            if (sourceEntity != null) {
                // Only idle, empty containers and unlit furnaces are moved
                if (!(sourceEntity instanceof ChestBlockEntity
                        || sourceEntity instanceof BarrelBlockEntity
                        || sourceEntity instanceof AbstractFurnaceBlockEntity)
                        || sourceState.hasProperty(AbstractFurnaceBlock.LIT) && sourceState.getValue(AbstractFurnaceBlock.LIT)) {
                    continue;
                }
                // The item handler is used only to check the contents; a block entity that has
                // none is not moved.
                IItemHandler handler = ActorEngine.handler(level, source);
                if (handler == null) {
                    continue;
                }
                boolean empty = true;
                // Any non-empty slot rules the block out.
                for (int slot = 0; slot < handler.getSlots(); slot++) {
                    if (!handler.getStackInSlot(slot).isEmpty()) {
                        empty = false;
                    }
                }
                if (!empty) {
                    continue;
                }
                // The saved tag shows state the handler does not. A custom name, a lock or a
                // pending loot table keeps the block in place, as does a furnace with burn time,
                // cook time or recorded used recipes, or any half of a double chest.
                CompoundTag state = sourceEntity.saveWithoutMetadata(level.registryAccess());
                if (state.contains("CustomName")
                        || state.contains("Lock")
                        || state.contains("LootTable")
                        || sourceEntity instanceof AbstractFurnaceBlockEntity
                        && (state.getShort("BurnTime") > 0 || state.getShort("CookTime") > 0 || !state.getCompound("RecipesUsed").isEmpty())
                        || sourceState.hasProperty(ChestBlock.TYPE) && sourceState.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                    continue;
                }
            }
            // A move is planned only if the block has a non-empty pick item and the inventory has
            // at least one empty slot.
            ItemStack expected = sourceState.getBlock().getCloneItemStack(level, source, sourceState);
            if (expected.isEmpty() || inventory.slots.stream().noneMatch(ItemStack::isEmpty)) {
                continue;
            }
            // Blocks listed as storage get the storage equipment spots. Everything else gets the
            // workstation set.
            boolean storage = base.storage.contains(point);
            // Destinations are tried in the order ActorWorksite.equipment returns them. A spot
            // must be outside the aisle, loaded, air, resting on a block with a sturdy top face,
            // and modifiable.
            for (BlockPos destination : ActorWorksite.equipment(actor, storage)) {
                if (ActorWorksite.aisle(actor, destination)
                        || !Visibility.loaded(level, destination)
                        || !level.getBlockState(destination).isAir()
                        || !level.getBlockState(destination.below()).isFaceSturdy(level, destination.below(), Direction.UP)
                        || !ActorPolicy.canModify(level, data, destination)) {
                    continue;
                }
                // The plan first expects the source state and leaves air there. It then expects
                // the destination's current air state and places the same source state there.
                List<ExtrapolationModel.Step> plan = List.of(
                        new ExtrapolationModel.Step(point, BlockValues.of(sourceState), BlockValues.of(Blocks.AIR.defaultBlockState()), "excavate"),
                        new ExtrapolationModel.Step(BehaviorTracker.point(level, destination), BlockValues.of(level.getBlockState(destination)), BlockValues.of(sourceState), "place")
                );
                // If queue refuses the plan, the next destination is tried; once it is accepted,
                // layoutRevision is reset to zero and the status text is set.
                if (ActorEngine.queue(data, "actor:reorganize", actor.patternPlayer, plan, false)) {
                    base.layoutRevision = 0;
                    actor.status = "Moving unused equipment out of the base aisle";
                    return true;
                }
            }
        }
        return false;
    }
}
