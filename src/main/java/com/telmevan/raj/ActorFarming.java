/*
 * Tends crop plots recorded on the actor's current base, acting on at most one plot per call. It
 * rotates a start cursor and, checking up to 32 plots per pass, first looks for empty owned plots
 * whose recorded state is a crop to replant, and only then for fully grown crops to harvest. A
 * missing seed becomes a supply need, and the block change itself goes through the shared
 * world-change path.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class ActorFarming {
    private ActorFarming() {}

    public static boolean work(ServerLevel level, TrackingData data, ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        ActorModel.Base base = actor.base();
        if (base == null || base.farms.isEmpty()) return false;
        // Indexes wrap around the list, e.g. 40 farms with start 38 visit 38 and 39, then 0 to 29.
        int start = Math.floorMod(actor.farmCursor++, base.farms.size());
        // First pass replants empty plots, second pass harvests mature crops
        for (int pass = 0; pass < 2; pass++) for (int offset = 0; offset < Math.min(32, base.farms.size()); offset++) {
            ActorModel.Resource observation = base.farms.get((start + offset) % base.farms.size());
            TrackingModel.Point point = observation.point();
            if (!point.dimension().equals(level.dimension().location().toString())) continue;
            BlockPos position = ActorWorld.pos(point);
            if (!Visibility.loaded(level, position) || !ActorWorld.owned(data, point, level.getBlockState(position))) continue;
            BlockState before = level.getBlockState(position); BlockState after; String source;
            if (pass == 1 && before.getBlock() instanceof CropBlock crop && crop.isMaxAge(before)) {
                after = Blocks.AIR.defaultBlockState(); source = "actor:harvest";
            } else if (pass == 0 && before.isAir() && BlockValues.state(observation.state()).orElse(Blocks.AIR.defaultBlockState()).getBlock() instanceof CropBlock) {
                after = BlockValues.state(observation.state()).orElse(Blocks.AIR.defaultBlockState()); source = "actor:replant";
            } else continue;
            // A crop that cannot survive on the current ground is skipped.
            if (!after.isAir() && !after.canSurvive(level, position)) continue;
            if (source.equals("actor:replant")) {
                ItemStack seed = after.getBlock().getCloneItemStack(level, position, after);
                // Without a seed the actor records a need for one and starts supplying it, which
                // counts as using the turn.
                if (!seed.isEmpty() && inventory.count(ActorInventory.id(seed)) == 0) {
                    actor.need = ActorInventory.id(seed); actor.needCount = 1;
                    actor.needReason = "Replanting an owned crop plot";
                    ActorEngine.get(level.getServer(), data).supply(level, data, inventory, changes); return true;
                }
            }
            // Returns true while still walking to the plot, so the same work continues on the next
            // call.
            if (!ActorEngine.approach(level, data, point)) return true;
            ExtrapolationModel.Step step = new ExtrapolationModel.Step(point,
                    BlockValues.of(before), BlockValues.of(after), after.isAir() ? "harvest" : "plant");
            String failure = ActorWorld.change(level, data, inventory, step, source, false, changes);
            actor.status = failure.isEmpty() ? "Tended an owned crop plot" : failure;
            // Returns false when the change failed, keeping the failure text as the status.
            return failure.isEmpty();
        }
        return false;
    }
}
