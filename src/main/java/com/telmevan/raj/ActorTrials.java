package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks the actor changes while it tries out an activity are undone once the trial ends, unless
 * a player edited them in the meantime.
 */
public final class ActorTrials {
    private static final int BLOCKS = 512;
    private static final int EDITS = 4096;
    /** Cleanup starts 2 seconds after the trial, so drops and measurements settle, and gives up after 5 minutes. */
    private static final long DELAY = 40L;
    private static final long LIMIT = 6000L;

    private ActorTrials() {
    }

    /** Player edits are only kept while a trial runs or its blocks wait for cleanup. */
    public static void touched(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        ActorModel actor = TrackingData.get(level.getServer()).model.actor;
        if ((actor.activityTrial || !actor.trialBlocks.isEmpty()) && actor.trialPlayerEdits.size() < EDITS) {
            // The point copies the coordinates, so a mutable position reused by the event is safe.
            actor.trialPlayerEdits.add(TrackingModel.blockKey(BehaviorTracker.point(level, pos)));
        }
    }

    /**
     * Keeps the first state the trial found at each position and the latest one it left there.
     * Only the trial's own steps count, not supplies gathered on the way.
     */
    public static void record(ServerLevel level, TrackingData data, BlockPos pos, BlockState before, BlockState after,
                              String source) {
        ActorModel actor = data.model.actor;
        if (!actor.activityTrial || before == after
                || !source.startsWith("actor:learned:") && !source.equals("actor:prepare_sequence")) return;
        TrackingModel.Point point = BehaviorTracker.point(level, pos);
        ExtrapolationModel.BlockValue now = BlockValues.of(after);
        for (int i = 0; i < actor.trialBlocks.size(); i++) {
            ActorModel.TrialBlock block = actor.trialBlocks.get(i);
            if (!block.point().equals(point)) continue;
            if (block.before().equals(now)) actor.trialBlocks.remove(i);
            else actor.trialBlocks.set(i, new ActorModel.TrialBlock(point, block.before(), now));
            return;
        }
        if (actor.trialBlocks.size() < BLOCKS) {
            actor.trialBlocks.add(new ActorModel.TrialBlock(point, BlockValues.of(before), now));
        }
    }

    public static void finish(TrackingData data) {
        ActorModel actor = data.model.actor;
        actor.activityTrial = false;
        if (actor.trialBlocks.isEmpty()) {
            actor.trialPlayerEdits.clear();
            actor.cleanupPending = false;
        } else if (!actor.cleanupPending) {
            actor.cleanupPending = true;
            actor.cleanupNotBefore = data.model.clock + DELAY;
            actor.cleanupDeadline = data.model.clock + LIMIT;
        }
    }

    /**
     * Restores one trial block per call, newest first, so later blocks that rest on earlier ones go
     * first. Blocks a player edited, or that changed since, are left alone. Returns true when a
     * block was restored this tick; otherwise actor.destination is the next block to walk to, or
     * null while waiting or once cleanup is over.
     */
    public static boolean cleanup(ServerLevel level, TrackingData data, ActorInventory inventory, WorldChanges changes) {
        ActorModel actor = data.model.actor;
        if (!actor.cleanupPending) return false;
        if (data.model.clock < actor.cleanupNotBefore) {
            actor.destination = null;
            actor.status = "Waiting for the trial to settle before cleaning up";
            return false;
        }
        while (!actor.trialBlocks.isEmpty() && data.model.clock <= actor.cleanupDeadline) {
            ActorModel.TrialBlock block = actor.trialBlocks.getLast();
            ServerLevel target = ActorEngine.level(level.getServer(), block.point().dimension());
            BlockPos pos = ActorWorld.pos(block.point());
            if (target == null || actor.trialPlayerEdits.contains(TrackingModel.blockKey(block.point()))) {
                actor.trialBlocks.removeLast();
                continue;
            }
            // Walking there also loads the block; the deadline ends a walk that never arrives.
            if (!ActorNavigation.inReach(actor.position, block.point()) || !Visibility.loaded(target, pos)) {
                actor.destination = block.point();
                actor.status = "Walking back to undo a trial block";
                return false;
            }
            if (!BlockValues.of(target.getBlockState(pos)).equals(block.after())) {
                actor.trialBlocks.removeLast();
                continue;
            }
            String failure = ActorWorld.change(target, data, inventory, new ExtrapolationModel.Step(block.point(),
                    block.after(), block.before(), BlockValues.state(block.before()).map(BlockState::isAir).orElse(true) ? "break" : "place"),
                    "actor:trial_cleanup", false, changes);
            actor.trialBlocks.removeLast();
            actor.destination = null;
            if (failure.isEmpty()) {
                actor.status = "Undid a trial block";
                data.setDirty();
                return true;
            }
            // A block that cannot be restored is left; the trial must not start a supply errand.
            actor.need = "";
            ActorDebug.event(data, "trial.cleanup", failure + " at " + TrackingModel.blockKey(block.point()));
        }
        actor.trialBlocks.clear();
        actor.trialPlayerEdits.clear();
        actor.cleanupPending = false;
        actor.destination = null;
        actor.status = "Cleaned up after the trial";
        data.setDirty();
        return false;
    }
}
