/*
 * Looks after the furnaces at an actor's base: it pulls wrong or finished items out, loads
 * smeltable ore from the actor's inventory or base storage, and adds just enough fuel. tidy does
 * at most one such step per call and returns true while the actor is busy with furnaces, including
 * while it is still walking toward one. Furnaces left smelting ore are recorded per tracked actor
 * and kept loaded with region tickets. keepRunning re-checks those furnaces and releases each
 * ticket once its furnace neither burns ore nor holds output, and clear drops every ticket and
 * record at once.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;

public final class ActorMachines {
    /**
     * Region ticket type for furnace chunks, compared by packed chunk position and created with a
     * lifespan of 240 ticks.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("raj_furnace", Comparator.comparingLong(ChunkPos::toLong), 240);
    private record Running(ServerLevel level, BlockPos pos) {}
    /**
     * Each actor holds at most eight records. Weak keys let an actor's entry vanish once its
     * TrackingData is no longer strongly reachable.
     */
    private static final Map<TrackingData, List<Running>> RUNNING = new WeakHashMap<>();
    private ActorMachines() {}

    /**
     * Each kept record renews its ticket on every call. A record that fails the test has its
     * ticket removed and leaves the list, so the furnace must be tracked again to regain a ticket.
     */
    public static void keepRunning(TrackingData data) {
        List<Running> list = RUNNING.get(data);
        if (list == null) return;
        // Keep chunks loaded while a furnace is smelting or still holds output
        list.removeIf(record -> {
            ChunkPos chunk = new ChunkPos(record.pos());
            boolean burning = burningOre(record.level(), record.pos());
            boolean keep = burning;
            // Output is only inspected in loaded chunks, and burningOre is false when unloaded, so
            // an unloaded furnace is always dropped.
            if (!burning && Visibility.loaded(record.level(), record.pos())) {
                var entity = record.level().getBlockEntity(record.pos());
                if (entity instanceof AbstractFurnaceBlockEntity furnace && !furnace.getItem(2).isEmpty()) keep = true;
            }
            if (keep) record.level().getChunkSource().addRegionTicket(TICKET, chunk, 1, chunk, true);
            else record.level().getChunkSource().removeRegionTicket(TICKET, chunk, 1, chunk, true);
            return !keep;
        });
    }

    /**
     * True for a loaded furnace whose input slot holds ore and which either has something in its
     * fuel slot or shows a lit block state.
     */
    private static boolean burningOre(ServerLevel level, BlockPos pos) {
        return Visibility.loaded(level, pos) && level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace && ore(furnace.getItem(0)) && (!furnace.getItem(1).isEmpty() || level.getBlockState(pos).hasProperty(AbstractFurnaceBlock.LIT) && level.getBlockState(pos).getValue(AbstractFurnaceBlock.LIT));
    }

    private static void track(ServerLevel level, TrackingData data, BlockPos pos) {
        List<Running> list = RUNNING.computeIfAbsent(data, ignored -> new ArrayList<>());
        // The cap of eight and the duplicate check on level instance and position bound how many
        // chunks one actor keeps loaded. The immutable copy stops a mutable position from changing
        // the stored record. keepRunning then applies the tickets at once.
        if (list.size() < 8 && list.stream().noneMatch(record -> record.level() == level && record.pos().equals(pos))) list.add(new Running(level, pos.immutable()));
        keepRunning(data);
    }

    /**
     * Removes the ticket of every record of every actor, then forgets all lists.
     */
    public static void clear() {
        RUNNING.values().forEach(list -> list.forEach(record -> {
            ChunkPos chunk = new ChunkPos(record.pos());
            record.level().getChunkSource().removeRegionTicket(TICKET, chunk, 1, chunk, true);
        }));
        RUNNING.clear();
    }

    public static boolean tidy(ServerLevel level, TrackingData data, ActorInventory inventory) {
        return tidy(level, data, inventory, null);
    }

    /**
     * Returns false when throttled, when there is no base, or when no furnace needed work. changes
     * may be null, in which case a fuel need is still recorded but no supply run is started.
     */
    public static boolean tidy(ServerLevel level, TrackingData data, ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        ActorModel.Base base = actor.base();
        if (base == null || data.model.clock < actor.nextMachineCheck) return false;
        // The next check is set before any work, so even a call that acts waits another 100 clock
        // units before scanning again.
        actor.nextMachineCheck = data.model.clock + 100L;
        // Only the first 32 workstations are scanned, in list order.
        for (TrackingModel.Point point : base.workstations.stream().limit(32).toList()) {
            BlockPos pos = ActorWorld.pos(point);
            // A furnace in an unloaded chunk of this dimension cannot be inspected. An actor
            // carrying ore therefore heads there, judging the block by the base's recorded id
            // rather than the world.
            if (point.dimension().equals(level.dimension().location().toString()) && !Visibility.loaded(level, pos) && inventory.slots.stream().anyMatch(ActorMachines::ore) && base.blocks.getOrDefault(TrackingModel.blockKey(point), "").equals("minecraft:furnace")) {
                ActorEngine.approach(level, data, point);
                actor.status = "Returning to the furnace with ore";
                return true;
            }
            // Skips workstations in another dimension, unloaded, not owned by the actor, reported
            // by ActorWorld.safe, or not holding a furnace-type block entity.
            if (!point.dimension().equals(level.dimension().location().toString()) || !Visibility.loaded(level, pos) || !ActorWorld.owned(data, point, level.getBlockState(pos)) || !ActorWorld.safe(level, data, pos).isEmpty() || !(level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace)) continue;
            // A furnace already smelting ore is tracked here too, so its chunk keeps a ticket.
            if (burningOre(level, pos)) track(level, data, pos);
            RecipeType<? extends AbstractCookingRecipe> type = furnace instanceof SmokerBlockEntity ? RecipeType.SMOKING : furnace instanceof BlastFurnaceBlockEntity ? RecipeType.BLASTING : RecipeType.SMELTING;
            // Slots: 0 input, 1 fuel, 2 output
            for (int slot = 0; slot < 3; slot++) {
                ItemStack stack = furnace.getItem(slot);
                if (stack.isEmpty()) continue;
                // The output slot is never correct, so finished output is always collected. Input
                // is correct when this furnace type has a recipe for it, and fuel is correct when
                // it burns in this furnace type.
                boolean correct = slot == 0 ? level.getRecipeManager().getRecipeFor(type, new SingleRecipeInput(stack), level).isPresent() : slot == 1 && stack.getBurnTime(type) > 0;
                // When actor.food is below 14 and at least 34 inventory slots are filled, only
                // food items are pulled out.
                if (correct || actor.food < 14 && inventory.slots.stream().filter(item -> !item.isEmpty()).count() >= 34 && !stack.has(DataComponents.FOOD)) continue;
                // The insert is first tried on a copy, so nothing leaves the furnace that the
                // inventory could not take.
                ActorInventory copy = inventory.copy();
                if (!copy.add(stack)) continue;
                // When approach returns false, the call ends without touching the furnace but
                // still reports the actor busy.
                if (!ActorEngine.approach(level, data, point)) return true;
                ItemStack taken = furnace.removeItem(slot, stack.getCount());
                inventory.add(taken);
                furnace.setChanged();
                actor.actions++;
                actor.status = slot == 2 ? "Collected finished furnace output" : "Removed misplaced items from my furnace";
                ActorDebug.event(data, "machine.cleanup", ActorInventory.id(taken) + " x" + taken.getCount());
                return true;
            }
            // Smokers are cleaned out but never loaded or fueled.
            if (type == RecipeType.SMOKING) continue;
            ItemStack ingredient = furnace.getItem(0);
            if (ingredient.isEmpty()) {
                ItemStack ore = inventory.slots.stream().filter(stack -> ore(stack) && level.getRecipeManager().getRecipeFor(type, new SingleRecipeInput(stack), level).isPresent()).findFirst().orElse(null);
                if (ore != null) {
                    if (!ActorEngine.approach(level, data, point)) return true;
                    // Loads one stack at most; 40 raw iron with a stack limit of 64 and a furnace
                    // limit of 64 all goes in and empties the inventory stack.
                    int loadCount = Math.min(ore.getCount(), Math.min(ore.getMaxStackSize(), furnace.getMaxStackSize()));
                    furnace.setItem(0, ore.copyWithCount(loadCount));
                    ore.shrink(loadCount);
                    furnace.setChanged();
                    actor.actions++;
                    actor.status = "Loaded ore into the furnace";
                    return true;
                }
                // With no suitable ore on hand, up to 16 storage points in this dimension that
                // policy allows taking from are searched, 64 slots each at most.
                for (TrackingModel.Point storage : base.storage.stream().limit(16).toList()) {
                    if (!storage.dimension().equals(level.dimension().location().toString()) || !Visibility.loaded(level, ActorWorld.pos(storage)) || !ActorPolicy.canTake(level, data, ActorWorld.pos(storage))) continue;
                    var handler = ActorEngine.handler(level, ActorWorld.pos(storage));
                    if (handler == null) continue;
                    for (int slot = 0; slot < Math.min(64, handler.getSlots()); slot++) {
                        ItemStack stack = handler.getStackInSlot(slot);
                        if (!ore(stack) || level.getRecipeManager().getRecipeFor(type, new SingleRecipeInput(stack), level).isEmpty()) continue;
                        // A simulated extraction checks how much is available and that it fits
                        // before the actor walks there. The real extraction then asks for that
                        // exact count.
                        ItemStack test = handler.extractItem(slot, Math.min(64, stack.getCount()), true);
                        if (test.isEmpty() || !inventory.copy().add(test)) continue;
                        if (!ActorEngine.approach(level, data, storage)) return true;
                        test = handler.extractItem(slot, test.getCount(), false);
                        if (!test.isEmpty()) {
                            inventory.add(test);
                            actor.actions++;
                            actor.status = "Retrieved stored ore for smelting";
                            return true;
                        }
                    }
                }
                // This furnace stays empty for now, and the scan moves on to the next workstation.
                continue;
            }
            // Fuel is added only to an empty fuel slot, and only when the input is smeltable ore.
            if (ore(ingredient) && furnace.getItem(1).isEmpty() && level.getRecipeManager().getRecipeFor(type, new SingleRecipeInput(ingredient), level).isPresent()) {
                // Picks the inventory item with the longest burn time, skipping damageable items
                // and items that recipes() reports as stations.
                ItemStack fuel = inventory.slots.stream().filter(stack -> !stack.isEmpty() && !stack.isDamageableItem() && stack.getBurnTime(type) > 0 && !ActorEngine.get(level.getServer(), data).recipes().isStation(ActorInventory.id(stack))).max(Comparator.comparingInt(stack -> stack.getBurnTime(type))).orElse(null);
                if (fuel != null) {
                    if (!ActorEngine.approach(level, data, point)) return true;
                    var recipe = level.getRecipeManager().getRecipeFor(type, new SingleRecipeInput(ingredient), level).orElseThrow();
                    // Just enough fuel to cook the whole input stack, rounded up
                    int burn = Math.max(1, ActorFuel.burnTime(fuel, type));
                    // For 9 ore with cooking time 200 and a burn of 1600, (1800 + 1599) / 1600 = 2
                    // fuel items. The max(1, ...) on burn keeps the divisor above zero.
                    int needed = Math.max(1, (ingredient.getCount() * recipe.value().getCookingTime() + burn - 1) / burn);
                    int fuelCount = Math.min(fuel.getCount(), needed);
                    furnace.setItem(1, fuel.copyWithCount(fuelCount));
                    fuel.shrink(fuelCount);
                    furnace.setChanged();
                    actor.actions++;
                    // Tracking right after fueling keeps the chunk loaded while the furnace
                    // smelts.
                    track(level, data, pos);
                    actor.status = "Fueled the ore furnace";
                    return true;
                }
                // No usable fuel was found, so a need for one coal is recorded. Returning true
                // stops later workstations from being scanned on this call.
                actor.need = "minecraft:coal";
                actor.needCount = 1;
                actor.needReason = "Fuel for smelting stored ore";
                if (changes != null) ActorEngine.get(level.getServer(), data).supply(level, data, inventory, changes);
                return true;
            }
        }
        return false;
    }

    /**
     * Matches any tag, in any namespace, whose path is raw_materials or ores or lies under either,
     * or starts with storage_blocks/raw_. An empty stack is never ore.
     */
    private static boolean ore(ItemStack stack) {
        return !stack.isEmpty() && stack.getTags().anyMatch(tag -> {
            String path = tag.location().getPath();
            return path.equals("raw_materials") || path.startsWith("raw_materials/") || path.equals("ores") || path.startsWith("ores/") || path.startsWith("storage_blocks/raw_");
        });
    }
}
