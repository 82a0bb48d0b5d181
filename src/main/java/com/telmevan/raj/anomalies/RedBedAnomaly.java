/*
 * On a sleep trigger, recolors a complete white bed at the anchor to red by replacing both halves
 * in one WorldChanges call. The second half is located from the first half's part and facing. Both
 * halves must agree before any change is made, and each keeps its own properties.
 */
package com.telmevan.raj.anomalies;

import com.telmevan.raj.Anomaly;
import com.telmevan.raj.Visibility;
import com.telmevan.raj.WorldChanges;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class RedBedAnomaly extends Anomaly {
    public RedBedAnomaly() {
        super(new Definition(
                "red_bed",
                "Red bed",
                Anomaly.Trigger.SLEEP,
                1.0D,
                0,
                2,
                8,
                false
        ));
    }

    @Override
    protected Result apply(Context context) {
        ServerLevel level = context.player().serverLevel();
        BlockPos pos = context.anchor();
        if (!Visibility.loaded(level, pos) || !level.getBlockState(pos).is(Blocks.WHITE_BED)) {
            return Result.skip("The target is not a white bed");
        }

        BlockState first = level.getBlockState(pos);
        // The head lies one step along FACING from the foot, so from a foot the search steps
        // forward and from a head it steps backward.
        BlockPos other = pos.relative(first.getValue(BedBlock.PART) == BedPart.FOOT
                ? first.getValue(BedBlock.FACING)
                : first.getValue(BedBlock.FACING).getOpposite());
        if (!Visibility.loaded(level, other)) {
            return Result.skip("The other bed half is not loaded");
        }

        BlockState second = level.getBlockState(other);
        // Both halves must be white beds with opposite parts and the same facing. A mismatch means
        // the bed is broken or mixed, and nothing is changed.
        if (!second.is(Blocks.WHITE_BED)
                || first.getValue(BedBlock.PART) == second.getValue(BedBlock.PART)
                || first.getValue(BedBlock.FACING) != second.getValue(BedBlock.FACING)) {
            return Result.skip("The white bed is incomplete");
        }

        // Both halves are submitted together in one list whose size equals the limit of 2.
        boolean changed = context.changes().apply(
                context.player(),
                context.data(),
                definition().id(),
                List.of(
                        new WorldChanges.Change(pos, first, Blocks.RED_BED.withPropertiesOf(first)),
                        new WorldChanges.Change(other, second, Blocks.RED_BED.withPropertiesOf(second))
                ),
                definition().maximumChanges()
        );
        return changed
                ? Result.changed(2, "White bed changed to red")
                : Result.skip("The bed changed before the anomaly could apply");
    }
}
