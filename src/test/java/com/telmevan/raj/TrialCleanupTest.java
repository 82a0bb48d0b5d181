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

  /** The first free space above the ground of that column. */
  static BlockPos ground(ServerLevel level, BlockPos pos) {
    while (!level.getBlockState(pos).isAir()) pos = pos.above();
    while (level.getBlockState(pos.below()).isAir()) pos = pos.below();
    return pos;
  }

  @Test
  void blocksTheActorPlacedInATrialAreRemovedAgainUnlessAPlayerEditedThem() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    // Without build protection only the record of the player's edit keeps its block.
    host.run("raj actor config 1 protectBuilds false");
    host.run("tick sprint 600");
    ServerLevel level = host.server().overworld();
    // Trials run beside the actor's base: two columns 8 blocks out, one of them two blocks high.
    List<BlockPos> placed = CompletableFuture.supplyAsync(() -> {
      BlockPos center = ActorWorld.pos(TrackingData.get(host.server()).model.actor.base().center);
      BlockPos first = ground(level, center.offset(8, 0, -1)), second = ground(level, center.offset(8, 0, 0));
      return List.of(first, second, second.above());
    }, host.server()::execute).join();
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
    // The player rebuilds one of them, with the same block, before the cleanup comes: it is the player's now.
    host.run("player tp " + at(placed.get(0).offset(-2, 0, 0)));
    host.run("player give oak_planks 1");
    host.run("player break " + at(placed.get(0)));
    host.run("player place " + at(placed.get(0)) + " oak_planks");
    host.run("tick sprint 600");
    assertTrue(KnowledgeSlotsTest.holds(host, actor -> !actor.cleanupPending && actor.trialBlocks.isEmpty()
        && actor.trialPlayerEdits.isEmpty()), TrackingData.get(host.server()).model.actor.status);
    onServer(host, () -> {
      assertTrue(level.getBlockState(placed.get(0)).is(Blocks.OAK_PLANKS));
      assertTrue(level.getBlockState(placed.get(1)).isAir());
      assertTrue(level.getBlockState(placed.get(2)).isAir());
    });
    host.stop();
  }
}
