/*
 * Turns an aged cobblestone block into the plank type stored with its placement record, once no
 * player can see it. The position comes from the placement event, or from the anchor when there is
 * none. The DelayedPlacement kept in the tracking model supplies both the placement time and the
 * plank identifier, and a single change is then applied.
 */
package com.telmevan.raj.anomalies;

import com.telmevan.raj.Anomaly;
import com.telmevan.raj.BehaviorTracker;
import com.telmevan.raj.TrackingConfig;
import com.telmevan.raj.TrackingModel;
import com.telmevan.raj.Visibility;
import com.telmevan.raj.WorldChanges;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class PlankPlacementAnomaly extends Anomaly {
    public PlankPlacementAnomaly() {
        super(new Definition(
                "cobble_to_planks",
                "Cobblestone to inventory planks",
                Trigger.PLACEMENT,
                1.0D,
                0,
                1,
                6,
                true
        ));
    }

    @Override
    protected Result apply(Context context) {
        BlockPos pos = context.placement() == null ? context.anchor() : context.placement().pos();
        ServerLevel level = context.player().serverLevel();
        if (!Visibility.loaded(level, pos) || !level.getBlockState(pos).is(Blocks.COBBLESTONE)) {
            return Result.skip("The target is not a cobblestone placement");
        }

        TrackingModel.DelayedPlacement placement = context.data().model.delayedPlacements.get(
                TrackingModel.blockKey(BehaviorTracker.point(level, pos))
        );
        // Age is measured on the model's own clock. With placedAt 100 and clock 400, the block is
        // 300 units old and passes only when COBBLE_DELAY is 300 or less.
        if (placement == null
                || context.data().model.clock - placement.placedAt < TrackingConfig.COBBLE_DELAY.get()) {
            return Result.skip("Cobblestone has not aged long enough");
        }

        if (!Visibility.unseenByEveryone(level, List.of(pos))) {
            return Result.skip("A player can see the cobblestone, or visibility is uncertain");
        }

        // A null plank name is replaced before parsing. An identifier that does not parse, or that
        // names no registered block, falls back to air.
        ResourceLocation identifier = ResourceLocation.tryParse(placement.planks == null ? "" : placement.planks);
        Block planks = identifier == null
                ? Blocks.AIR
                : BuiltInRegistries.BLOCK.getOptional(identifier).orElse(Blocks.AIR);
        // Air and every non-plank block fail the tag test, so only a block tagged as planks is
        // ever placed.
        if (!planks.defaultBlockState().is(BlockTags.PLANKS)) {
            return Result.skip("No valid plank type was captured when this cobblestone was placed");
        }
        // The before state is read right here, and a false result is reported as the block having
        // changed.
        boolean changed = context.changes().apply(
                context.player(),
                context.data(),
                definition().id(),
                List.of(new WorldChanges.Change(pos, level.getBlockState(pos), planks.defaultBlockState())),
                definition().maximumChanges()
        );
        return changed
                ? Result.changed(1, "Cobblestone changed to " + placement.planks)
                : Result.skip("The block changed before conversion");
    }
}
