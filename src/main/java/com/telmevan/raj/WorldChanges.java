/*
 * Keeps the tracking model in step with block edits. recordApplied and recordActor feed each
 * change into the model as a material and feature change, a confirmed block id and an anomaly
 * entry, and then pass the position to the invalidator. The two differ only in the id stored with
 * the anomaly: the player's UUID or the actor's id. apply does not edit the world; it checks the
 * batch and hands steps to ActorEngine.queue. Both record methods mark the data dirty once, after
 * the loop.
 */
package com.telmevan.raj;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Records world block changes and queues requested edits. */
public final class WorldChanges {
    private final BlockEvidence evidence;
    /**
     * Called with the level and position after each recorded change.
     */
    private final BiConsumer<ServerLevel, BlockPos> invalidator;

    public record Change(BlockPos pos, BlockState before, BlockState after) {
        /**
         * The stored position is the immutable form, so a mutable BlockPos passed in cannot shift
         * the record later.
         */
        public Change { pos = pos.immutable(); }
    }

    public WorldChanges(BlockEvidence evidence, BiConsumer<ServerLevel, BlockPos> invalidator) {
        this.evidence = evidence;
        this.invalidator = invalidator;
    }

    /**
     * Records changes applied on behalf of a player as anomalies and
     * invalidates the affected positions.
     */
    public void recordApplied(ServerPlayer player, TrackingData data, String event, List<Change> changes) {
        ServerLevel level = player.serverLevel();
        for (Change change : changes) {
            TrackingModel.Point point = BehaviorTracker.point(level, change.pos());
            BlockEvidence.Evidence before = evidence.of(change.before());
            BlockEvidence.Evidence after = evidence.of(change.after());
            String known = data.model.confirmedMaterial(point);
            // The old material is the confirmed one for the point if there is one, otherwise the
            // evidence from the before state; air after the change is recorded as an empty id.
            data.model.blockChanged(point, known.isEmpty() ? before.material() : known, before.feature(),
                    change.after().isAir() ? "" : BlockEvidence.id(change.after()), after.feature(),
                    TrackingConfig.MAX_REGIONS.get());
            data.model.confirmBlock(point, change.after().isAir() ? "" : BlockEvidence.id(change.after()),
                    TrackingConfig.MAX_REGIONS.get());
            data.model.anomalyChanges.add(new TrackingModel.AnomalyChange(data.model.clock, event,
                    player.getUUID().toString(), point, change.before().toString(), change.after().toString()));
            while (data.model.anomalyChanges.size() > 1024) data.model.anomalyChanges.removeFirst();
            invalidator.accept(level, change.pos());
        }
        data.setDirty();
    }

    /**
     * Queues the changes for the actor when every position is loaded and still
     * holds its expected state.
     */
    public boolean apply(ServerPlayer player, TrackingData data, String event, List<Change> changes, int maximum) {
        ServerLevel level = player.serverLevel();
        // An empty batch, or one larger than maximum, is rejected.
        if (changes.isEmpty() || changes.size() > maximum) return false;
        // BlockState instances are shared per block and property set, so != compares states. If
        // any position is unloaded or has changed, the whole batch is rejected before anything is
        // queued.
        for (Change change : changes) if (!Visibility.loaded(level, change.pos()) || level.getBlockState(change.pos()) != change.before()) return false;
        // Beds are stored with OCCUPIED false on both sides, so a step does not depend on whether
        // someone was lying in the bed; every step is labelled "place".
        List<ExtrapolationModel.Step> steps = changes.stream().map(change -> new ExtrapolationModel.Step(BehaviorTracker.point(level, change.pos()), BlockValues.of(change.before().getBlock() instanceof BedBlock ? change.before().setValue(BedBlock.OCCUPIED, false) : change.before()), BlockValues.of(change.after().getBlock() instanceof BedBlock ? change.after().setValue(BedBlock.OCCUPIED, false) : change.after()), "place")).toList();
        return ActorEngine.queue(data, event, player.getUUID().toString(), steps, true);
    }

    /** Records changes made by the actor itself. */
    public void recordActor(ServerLevel level, TrackingData data, String event, List<Change> changes) {
        // Same bookkeeping as recordApplied, but for a given level and with the actor's id.
        for (Change change : changes) {
            TrackingModel.Point point = BehaviorTracker.point(level, change.pos());
            BlockEvidence.Evidence before = evidence.of(change.before());
            BlockEvidence.Evidence after = evidence.of(change.after());
            String known = data.model.confirmedMaterial(point);
            data.model.blockChanged(point, known.isEmpty() ? before.material() : known, before.feature(),
                    change.after().isAir() ? "" : BlockEvidence.id(change.after()), after.feature(),
                    TrackingConfig.MAX_REGIONS.get());
            data.model.confirmBlock(point, change.after().isAir() ? "" : BlockEvidence.id(change.after()),
                    TrackingConfig.MAX_REGIONS.get());
            data.model.anomalyChanges.add(new TrackingModel.AnomalyChange(data.model.clock, event,
                    data.model.actor.id, point, change.before().toString(), change.after().toString()));
            while (data.model.anomalyChanges.size() > 1024) data.model.anomalyChanges.removeFirst();
            invalidator.accept(level, change.pos());
        }
        data.setDirty();
    }
}
