/*
 * Decides when a player's current straight mining run should be extended with learned branches,
 * and queues them through the Extrapolator under the "mining" category. Automatic runs need a
 * sustained run that has not been mirrored yet and that passes through a narrow tunnel, judged
 * from MiningAttention and the blocks around its last position. Manual runs skip all of those
 * checks. After a successful queue, the run's start marker is stored in the player's Habits so the
 * same run is never mirrored twice.
 */
package com.telmevan.raj.anomalies;

import com.telmevan.raj.Anomaly;
import com.telmevan.raj.ExtrapolationModel;
import com.telmevan.raj.Extrapolator;
import com.telmevan.raj.MiningAttention;
import com.telmevan.raj.Terrain;
import com.telmevan.raj.TrackingModel;
import com.telmevan.raj.Visibility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class MirrorMinesAnomaly extends Anomaly {
    private final Extrapolator extrapolator;

    public MirrorMinesAnomaly(Extrapolator extrapolator) {
        super(new Definition(
                "mirror_mines",
                "Additional learned mine branches",
                Trigger.PERIODIC,
                1.0D,
                6000,
                3,
                96,
                true
        ));
        this.extrapolator = extrapolator;
    }

    @Override
    protected Result apply(Context context) {
        TrackingModel.Player profile = context.data().model.players.get(context.player().getUUID().toString());
        if (profile == null) {
            return Result.skip("No mining observations are available");
        }

        MiningAttention mining = profile.miningAttention;
        // computeIfAbsent stores a new Habits entry for the player even when this call later
        // returns a skip.
        ExtrapolationModel.Habits habits = context.data().model.extrapolation.habits
                .computeIfAbsent(context.player().getUUID().toString(), ignored -> new ExtrapolationModel.Habits());
        if (!context.manual()) {
            // If mirroredRun equals started, this run has already been mirrored. If straightBlocks
            // is below 8, the run is too short.
            if (mining.start == null
                    || mining.straightBlocks < 8
                    || habits.mirroredRun == mining.started
                    || mining.last == null) {
                return Result.skip("No new sustained mine excavation is active");
            }
            BlockPos center = new BlockPos(mining.last.x(), mining.last.y(), mining.last.z());
            // fromDelta returns null unless the horizontal step is a single unit along one axis,
            // so a diagonal delta such as (1, 0, 1) ends in a skip.
            Direction direction = Direction.fromDelta(mining.dx, 0, mining.dz);
            if (direction == null) {
                return Result.skip("Mining direction is not established");
            }

            int walls = 0;
            // Samples both sides of the last mined position and the block two above it. Unloaded
            // positions are skipped and count as open, so at least two of the three must be loaded
            // natural blocks.
            for (BlockPos wall : new BlockPos[]{
                    center.relative(direction.getClockWise()),
                    center.relative(direction.getCounterClockWise()),
                    center.above(2)
            }) {
                if (!Visibility.loaded(context.player().serverLevel(), wall)) {
                    continue;
                }
                if (Terrain.natural(context.player().serverLevel().getBlockState(wall))) {
                    walls++;
                }
            }
            if (walls < 2) {
                return Result.skip("The player is excavating an open cave rather than a narrow mine");
            }
        }

        // nextInt(3) yields 0 to 2, so between 1 and 3 branches are requested.
        int branches = 1 + context.player().getRandom().nextInt(3);
        int queued = extrapolator.queue(context.player(), context.data(), "mining", branches, definition().id());
        if (queued > 0) {
            // Records which run was mirrored, so later automatic calls skip until a new run
            // starts.
            habits.mirroredRun = mining.started;
            return Result.changed(queued, "Queued " + queued + " learned branches; execution waits for unseen, distant work");
        }

        // The Extrapolator's last result text is reused as the skip reason.
        return Result.skip(context.data().model.extrapolation.lastResult);
    }
}
