/*
 * Places one torch at a tracked exploration trail point the player left unlit for a while. Trails
 * are skipped if unloaded, inside a generated structure or near a planned actor torch, and retired
 * once a light source is found around them. Otherwise the point gets a torch when it is empty,
 * dry, unobserved and can hold one, and a successful placement also retires the trail.
 */
package com.telmevan.raj.anomalies;

import com.telmevan.raj.ActionGenerator;
import com.telmevan.raj.Anomaly;
import com.telmevan.raj.ExtrapolationModel;
import com.telmevan.raj.GeneratedStructures;
import com.telmevan.raj.Visibility;
import com.telmevan.raj.WorldChanges;
import com.telmevan.raj.WorldGuard;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TorchTrailAnomaly extends Anomaly {
    public TorchTrailAnomaly() {
        super(new Definition("torch_trail", "Torches on explored paths", Trigger.PERIODIC,
            1D, 200, 1, 48, true));
    }

    @Override
    protected Result apply(Context context) {
        ServerLevel level = context.player().serverLevel();
        // Trails qualify when they belong to this player, are not retired, lie in this dimension
        // and were last seen at least 1200 clock units ago; the 16 oldest are tried first.
        List<ExtrapolationModel.Trail> trails = context.data().model.extrapolation.trails.values().stream()
            .filter(trail -> trail.player.equals(context.player().getUUID().toString())
                && !trail.retired
                && trail.point.dimension().equals(level.dimension().location().toString())
                && context.data().model.clock - trail.lastSeen >= 1200L)
            .sorted(Comparator.comparingLong(trail -> trail.lastSeen))
            .limit(16).toList();
        for (ExtrapolationModel.Trail trail : trails) {
            BlockPos pos = new BlockPos(trail.point.x(), trail.point.y(), trail.point.z());
            if (!Visibility.loaded(level, pos) || GeneratedStructures.excluded(level, pos)) continue;
            boolean lit = false;
            // Skip paths where a planned actor job already places a torch nearby.
            boolean planned = context.data().model.actor.jobs.stream()
                .flatMap(job -> job.steps.stream())
                .anyMatch(step -> step.after().id().contains("torch")
                    && step.point().dimension().equals(trail.point.dimension())
                    && Math.abs(step.point().x() - pos.getX()) <= 6
                    && Math.abs(step.point().z() - pos.getZ()) <= 6
                    && Math.abs(step.point().y() - pos.getY()) <= 2);
            if (planned) continue;
            // Scans a 13 by 5 by 13 box, six blocks out horizontally and two vertically, for
            // torches or lanterns of either kind, ignoring unloaded positions.
            for (BlockPos nearby : BlockPos.betweenClosed(pos.offset(-6, -2, -6), pos.offset(6, 2, 6))) {
                if (!Visibility.loaded(level, nearby)) continue;
                BlockState state = level.getBlockState(nearby);
                if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH) || state.is(Blocks.SOUL_TORCH)
                    || state.is(Blocks.SOUL_WALL_TORCH) || state.is(Blocks.LANTERN) || state.is(Blocks.SOUL_LANTERN)) {
                    lit = true;
                    break;
                }
            }
            if (lit) {
                // Someone already lit this path, so it is retired.
                trail.retired = true;
                // Marking the saved data dirty persists the retirement.
                context.data().setDirty();
                continue;
            }
            // The torch goes at the trail point itself, which must be air, away from fluid, with
            // WorldGuard.observers returning none for range 48, and able to support a standing
            // torch.
            if (!level.getBlockState(pos).isAir() || ActionGenerator.fluidNearby(level, pos)
                || !WorldGuard.observers(level, java.util.List.of(pos), 48).isEmpty()
                || !Blocks.TORCH.defaultBlockState().canSurvive(level, pos)) continue;
            // One change replaces the current state with a default torch; if apply refuses it, the
            // next trail is tried.
            if (context.changes().apply(context.player(), context.data(), definition().id(), java.util.List.of(
                new WorldChanges.Change(pos, level.getBlockState(pos), Blocks.TORCH.defaultBlockState())), definition().maximumChanges())) {
                trail.retired = true;
                return Result.changed(1, "Added one torch to an unlit explored path");
            }
        }
        return Result.skip("No old, unlit explored path is loaded, unseen, and away from players");
    }
}
