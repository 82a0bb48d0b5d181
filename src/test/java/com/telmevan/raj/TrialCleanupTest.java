package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrialCleanupTest {
  @TempDir Path game;

  static void onServer(Main.Host host, Runnable task) {
    CompletableFuture.runAsync(task, host.server()::execute).join();
  }

  static String at(BlockPos pos) {
    return pos.getX() + " " + pos.getY() + " " + pos.getZ();
  }

  @Test
  void blocksTheActorPlacedInATrialAreRemovedAgainUnlessAPlayerEditedThem() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    host.run("tick sprint 100");
    ServerLevel level = host.server().overworld();
    BlockPos feet = host.player().blockPosition();
    List<BlockPos> placed = List.of(feet.offset(2, 0, -1), feet.offset(2, 0, 0), feet.offset(2, 1, 0));
    // The actor tries out a learned step: its blocks are written and recorded as its learned actions do.
    onServer(host, () -> {
      TrackingData data = TrackingData.get(host.server());
      data.model.actor.activityTrial = true;
      var changes = new WorldChanges(new BlockEvidence(), (changed, pos) -> {});
      for (BlockPos pos : placed) {
        BlockState before = level.getBlockState(pos);
        assertTrue(before.isAir());
        level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        ActorWorld.record(level, data, pos, before, level.getBlockState(pos), "actor:learned:test", changes);
      }
      ActorTrials.finish(data);
      assertEquals(3, data.model.actor.trialBlocks.size());
    });
    // The player rebuilds one of them before the cleanup comes.
    host.run("player give dirt 1");
    host.run("player break " + at(placed.get(0)));
    host.run("player place " + at(placed.get(0)) + " dirt");
    host.run("tick sprint 600");
    assertTrue(KnowledgeSlotsTest.holds(host, actor -> !actor.cleanupPending && actor.trialBlocks.isEmpty()
        && actor.trialPlayerEdits.isEmpty()), TrackingData.get(host.server()).model.actor.status);
    onServer(host, () -> {
      assertTrue(level.getBlockState(placed.get(0)).is(Blocks.DIRT));
      assertTrue(level.getBlockState(placed.get(1)).isAir());
      assertTrue(level.getBlockState(placed.get(2)).isAir());
    });
    host.stop();
  }
}
