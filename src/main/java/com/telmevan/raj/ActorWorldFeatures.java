/*
 * Turns the blocks, entities and storage around a position into a flat map of named numbers, with
 * "effect:" keys for measured amounts and "context:" keys for one-valued indicator flags. Every
 * write goes through add, which drops non-finite values, sums repeated keys and, once the map is
 * full, records a truncation marker instead of new keys. The context method scans the center, its
 * neighbours, a surrounding box and nearby entities, then calls registered probes. The block
 * method samples one block state and passes block entity data to machine, which flattens it
 * recursively.
 */
package com.telmevan.raj;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Extractor for redstone, machines, effects, containers, tanks and context. */
public final class ActorWorldFeatures {
    /**
     * Cap on distinct keys per result map; keys already present keep accumulating after it is
     * reached.
     */
    private static final int LIMIT = 192;
    /**
     * Insertion order is kept, so context samples probes in registration order; re-registering an
     * identity replaces its probe but keeps its original position.
     */
    private static final Map<String, Probe> PROBES = new LinkedHashMap<>();

    /**
     * Each returned name is prefixed with "effect:adapter/" plus the probe's identity and then
     * passed through add, so non-finite values are dropped there.
     */
    public interface Probe { Map<String, Double> sample(ServerLevel level, BlockPos center); }

    public static void register(String identity, Probe probe) {
        PROBES.put(identity, probe);
    }

    public static void unregister(String identity) {
        PROBES.remove(identity);
    }

    /**
     * Repeated keys are summed, so two calls with "effect:devices" and 1 leave 2. With 192 keys
     * present, a new key only sets "sample:truncated" to 1 by put, so the marker never grows past
     * 1.
     */
    static void add(Map<String, Double> result, String key, double value) {
        if (!Double.isFinite(value)) return;
        if (result.size() >= LIMIT && !result.containsKey(key)) result.put("sample:truncated", 1D);
        else result.merge(key, value, Double::sum);
    }

    /**
     * The fluid check runs before the air check, so a waterlogged block reports both its fluid and
     * its solid features, while air reports its fluid, if any, and open_cells.
     */
    public static void block(Map<String, Double> result, ServerLevel level, BlockPos position, BlockState state) {
        if (!state.getFluidState().isEmpty()) {
            String fluid = BuiltInRegistries.FLUID.getKey(state.getFluidState().getType()).toString();
            // A source fluid counts 1 and a flowing one 0.25.
            add(result, "effect:fluid/" + fluid, state.getFluidState().isSource() ? 1D : .25D);
        }
        if (state.isAir()) { add(result, "effect:open_cells", 1D); return; }
        if (state.hasBlockEntity()) {
            add(result, "effect:devices", 1D);
            BlockEntity entity = level.getBlockEntity(position);
            // The single-element array is a budget shared by every recursion level, so at most 24
            // tag keys are visited for this block entity.
            if (entity != null) machine(result, entity.saveWithoutMetadata(level.registryAccess()), "", 0, new int[] { 24 });
        }
        if (state.getBlock() instanceof FallingBlock) add(result, "effect:falling_blocks", 1D);
        if (state.getBlock() instanceof CropBlock crop) {
            // Age 3 of maximum 7 gives about 0.43; Math.max keeps a maximum age of zero from
            // dividing by zero.
            add(result, "effect:crop_maturity", (double) crop.getAge(state) / Math.max(1, crop.getMaxAge()));
            if (crop.isMaxAge(state)) add(result, "effect:harvest_ready", 1D);
        }
        add(result, "effect:emitted_light", state.getLightEmission(level, position));
        if (state.isSignalSource()) add(result, "effect:signal_sources", 1D);
        // Only the first four tags the stream yields are recorded.
        state.getTags().limit(4).forEach(tag -> add(result, "effect:block_tag/" + tag.location(), 1D));
        // The post-decrement check lets exactly six properties through.
        int budget = 6;
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if (budget-- <= 0) break;
            String name = entry.getKey().getName();
            Comparable<?> value = entry.getValue();
            // Non-numeric, non-boolean values become one-hot keys, so facing=north yields
            // "effect:state/facing/north" with 1.
            if (value instanceof Number number) add(result, "effect:state/" + name, number.doubleValue());
            else if (value instanceof Boolean flag) add(result, "effect:state/" + name, flag ? 1D : 0D);
            else add(result, "effect:state/" + name + "/" + value.toString().toLowerCase(Locale.ROOT), 1D);
        }
    }

    /**
     * Flattens numeric tags into slash-joined keys such as "effect:machine/outer/inner". The depth
     * guard allows three compound levels, 0 through 2. The budget is spent on every key visited,
     * including strings, lists and compound keys that are skipped or descended into.
     */
    private static void machine(Map<String, Double> result, CompoundTag tag, String prefix, int depth, int[] budget) {
        if (depth > 2) return;
        for (String key : tag.getAllKeys()) {
            if (budget[0]-- <= 0) return;
            Tag value = tag.get(key);
            if (value instanceof NumericTag number) add(result, "effect:machine/" + prefix + key, number.getAsDouble());
            else if (value instanceof CompoundTag nested) machine(result, nested, prefix + key + "/", depth + 1, budget);
        }
    }

    /**
     * Returns an empty map when Visibility.loaded rejects the center, so callers never receive
     * partial features for that case.
     */
    public static Map<String, Double> context(ServerLevel level, BlockPos center) {
        LinkedHashMap<String, Double> result = new LinkedHashMap<>();
        if (!Visibility.loaded(level, center)) return result;
        add(result, "context:dimension/" + level.dimension().location(), 1D);
        level.getBiome(center).unwrapKey().ifPresent(key -> add(result, "context:biome/" + key.location(), 1D));
        add(result, level.canSeeSky(center) ? "context:exposed" : "context:covered", 1D);
        add(result, level.isNight() ? "context:night" : "context:day", 1D);
        if (level.dimensionType().ultraWarm()) add(result, "context:ultrawarm", 1D);
        if (level.dimensionType().hasCeiling()) add(result, "context:ceiling", 1D);
        add(result, "effect:sky_light", level.getBrightness(LightLayer.SKY, center));
        add(result, "effect:block_light", level.getBrightness(LightLayer.BLOCK, center));
        // Takes the strongest redstone signal reaching the center from any neighbour.
        add(result, "effect:redstone_signal", level.getBestNeighborSignal(center));

        // devices limits detailed inspection to four block entities, and slots limits item slots
        // read across all of them to 32.
        int devices = 0;
        int slots = 32;
        // The six face neighbours also fall inside the box below, so a fluid next to the center is
        // counted twice in its near_fluid key.
        for (Direction side : Direction.values()) {
            BlockPos position = center.relative(side);
            if (!Visibility.loaded(level, position)) continue;
            BlockState state = level.getBlockState(position);
            if (!state.getFluidState().isEmpty())
                add(result, "context:near_fluid/" + BuiltInRegistries.FLUID.getKey(state.getFluidState().getType()), 1D);
        }
        // Covers 5 by 3 by 5, that is 75 positions, centred on the center.
        for (BlockPos position : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 1, 2))) {
            if (!Visibility.loaded(level, position)) continue;
            BlockState state = level.getBlockState(position);
            // Counts cells with two open spaces stacked and an upward-sturdy block beneath, each
            // of the three positions having to pass Visibility.loaded.
            if (state.getCollisionShape(level, position).isEmpty() && Visibility.loaded(level, position.above()) && level.getBlockState(position.above()).getCollisionShape(level, position.above()).isEmpty() && Visibility.loaded(level, position.below()) && level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP)) add(result, "effect:accessible_cells", 1D);
            if (state.getBlock() instanceof BaseFireBlock) add(result, "effect:burning_blocks", 1D);
            // The band is chosen from the position's height relative to the center's height, not
            // from its distance.
            String band = position.getY() < center.getY() ? "below" : position.getY() > center.getY() ? "above" : "beside";
            state.getTags().limit(2).forEach(tag -> add(result, "context:" + band + "_tag/" + tag.location(), 1D));
            if (!state.getFluidState().isEmpty())
                add(result, "context:near_fluid/" + BuiltInRegistries.FLUID.getKey(state.getFluidState().getType()), 1D);
            // Short-circuiting means only block entities advance devices; the first four, counters
            // 0 to 3, are inspected and later ones are skipped.
            if (!state.hasBlockEntity() || devices++ >= 4) continue;
            add(result, "context:near_device/" + BuiltInRegistries.BLOCK.getKey(state.getBlock()), 1D);
            for (Direction side : Direction.values()) {
                BlockPos neighborPosition = position.relative(side);
                if (!Visibility.loaded(level, neighborPosition)) continue;
                BlockState neighbor = level.getBlockState(neighborPosition);
                // Each adjacent device or signal source adds 0.5, so two adjacent inspected
                // devices together contribute 1.0.
                if (neighbor.hasBlockEntity() || neighbor.isSignalSource())
                    add(result, "effect:device_connections", .5D);
            }

            IItemHandler items = ActorEngine.handler(level, position);
            // Reads up to 64 slots per handler while the shared slots budget lasts; once it
            // reaches zero, later handlers read nothing.
            if (items != null) for (int slot = 0; slot < Math.min(64, items.getSlots()) && slots-- > 0; slot++) {
                ItemStack stack = items.getStackInSlot(slot);
                if (!stack.isEmpty()) {
                    add(result, "effect:stored/" + ActorInventory.id(stack), stack.getCount());
                    stack.getTags().limit(4).forEach(tag -> {
                        add(result, "effect:stored_tag/" + tag.location(), stack.getCount());
                        add(result, "context:storage_tag/" + tag.location(), 1D);
                    });
                }
            }
            // A null side queries the capability without a face.
            IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, position, null);
            if (energy != null) {
                add(result, "effect:energy_stored", energy.getEnergyStored());
                add(result, "effect:energy_capacity", energy.getMaxEnergyStored());
            }
            IFluidHandler tanks = level.getCapability(Capabilities.FluidHandler.BLOCK, position, null);
            // Only the first four tanks are read, and capacity is summed even for empty tanks.
            if (tanks != null) for (int tank = 0; tank < Math.min(4, tanks.getTanks()); tank++) {
                FluidStack contents = tanks.getFluidInTank(tank);
                if (!contents.isEmpty()) add(result, "effect:tank/" + BuiltInRegistries.FLUID.getKey(contents.getFluid()), contents.getAmount());
                add(result, "effect:tank_capacity", tanks.getTankCapacity(tank));
            }
        }
        // Classifies against totals summed over all inspected devices: 500 stored of 1000 capacity
        // is partial, and zero stored is empty even when capacity is zero.
        if (result.containsKey("effect:energy_capacity"))
            add(result, result.getOrDefault("effect:energy_stored", 0D) <= 0D
                    ? "context:energy_empty"
                    : result.getOrDefault("effect:energy_stored", 0D) >= result.get("effect:energy_capacity")
                            ? "context:energy_full"
                            : "context:energy_partial", 1D);
        // Filled when any tank reported a non-empty fluid.
        if (result.containsKey("effect:tank_capacity")) add(result, result.keySet().stream().anyMatch(key -> key.startsWith("effect:tank/")) ? "context:tank_filled" : "context:tank_empty", 1D);

        // Inflating the unit box by 4 gives a 9-block cube. The 16-entity limit is applied before
        // players are skipped, so players still use up places.
        List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, new AABB(center).inflate(4));
        for (LivingEntity entity : entities.stream().limit(16).toList()) {
            if (entity instanceof Player) continue;
            String key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
            add(result, "effect:entities/" + key, 1D);
            add(result, "effect:entity_health/" + key, entity.getHealth());
            if (entity instanceof Enemy) add(result, "effect:hostiles", 1D);
            if (entity.isBaby()) add(result, "effect:young_entities", 1D);
            if (entity.isOnFire()) add(result, "effect:burning_entities", 1D);
        }
        // Derived from the summed hostile count above.
        if (result.getOrDefault("effect:hostiles", 0D) > 0D) add(result, "context:hostiles_present", 1D);
        // Up to 12 item entities, with counts summed per item id.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(4)).stream().limit(12).toList())
            add(result, "effect:loose/" + ActorInventory.id(item.getItem()), item.getItem().getCount());
        // Orb values are summed into one key.
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, new AABB(center).inflate(4)).stream().limit(12).toList())
            add(result, "effect:experience", orb.getValue());
        // Only the first four probes run. A RuntimeException is swallowed so the remaining probes
        // still run, but features added before the exception stay in the map.
        int budget = 4;
        for (Map.Entry<String, Probe> entry : PROBES.entrySet()) {
            if (budget-- <= 0) break;
            try { entry.getValue().sample(level, center).forEach((name, value) -> add(result, "effect:adapter/" + entry.getKey() + "/" + name, value)); }
            catch (RuntimeException ignored) {}
        }
        return result;
    }
}
