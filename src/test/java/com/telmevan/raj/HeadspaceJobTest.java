package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeadspaceJobTest {
  @TempDir Path game;

  /** The player lays a 2x2 floor of planks on the ground x blocks east of spawn. */
  static void layFloor(Main.Host host, int x) {
    BlockPos corner = CompletableFuture.supplyAsync(() -> TrialCleanupTest.ground(host.server().overworld(),
        host.server().overworld().getSharedSpawnPos().offset(x, 0, 2)), host.server()::execute).join();
    host.run("player tp " + TrialCleanupTest.at(corner.north(2)));
    host.run("player give oak_planks 4");
    for (BlockPos pos : new BlockPos[] {corner, corner.south(), corner.east(), corner.south().east()})
      assertTrue(String.join("", host.run("player place " + TrialCleanupTest.at(pos) + " oak_planks")).startsWith("Placed"));
  }

  /** Non-air blocks of the headspace's 32x32x32 cube. */
  static long cubeBlocks(Main.Host host) {
    return CompletableFuture.supplyAsync(() -> {
      ServerLevel headspace = host.server().getLevel(ActorHeadspace.DIMENSION);
      long blocks = 0;
      for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(0, 64, 0), new BlockPos(31, 95, 31)))
        if (!headspace.getBlockState(pos).isAir()) blocks++;
      return blocks;
    }, host.server()::execute).join();
  }

  @Test
  void aLearnedFloorIsPractisedInTheHeadspaceAndItsBlocksAreRemovedAfterwards() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    try {
      for (int x : new int[] {0, 8}) {
        layFloor(host, x);
        // Placements are measured 10 ticks on; the sequence closes 100 ticks after its last step.
        host.run("tick sprint 150");
      }
      // The floor, demonstrated twice, is a practicable lesson that makes a surface.
      ActorModel.Lesson floor = CompletableFuture.supplyAsync(() -> TrackingData.get(host.server()).model.actor.lessons.values()
          .stream().filter(lesson -> lesson.id.startsWith("function_") && lesson.evidence.containsKey("surface")).findFirst().orElseThrow(), host.server()::execute).join();
      assertEquals(2, floor.evidence.get("surface").demonstrations.size());
      // The actor practises it in the headspace; raj actor status shows the trial while it runs.
      boolean seen = false;
      for (int i = 0; i < 200 && !KnowledgeSlotsTest.holds(host, actor -> floor.completedTrials > 0 && !ActorHeadspace.busy(host.server())); i++) {
        host.run("tick sprint 10");
        seen |= String.join("\n", host.run("raj actor status")).contains("Lesson: " + floor.id + ", stage");
      }
      assertTrue(seen);
      assertTrue(KnowledgeSlotsTest.holds(host, actor -> floor.successfulTrials > 0 && actor.headspaceHistory.stream().anyMatch(trial ->
          trial.startsWith("Confirmed: " + floor.id) && trial.contains("solid_blocks=4.0"))), "the floor made a surface in the headspace");
      // Once the trial is over its blocks, and the terrain copied for it, are gone from the cube.
      assertEquals(0, cubeBlocks(host));
    } finally {
      host.stop();
    }
  }

  @Test
  void aLessonOfAttacksIsPractisedOnAMobThatJoinsTheHeadspace() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    try {
      host.run("player give stone_sword");
      // Twice, at two places, the player kills a pig beside it with two blows and picks up its porkchops.
      for (int x : new int[] {0, 8}) {
        BlockPos at = CompletableFuture.supplyAsync(() -> TrialCleanupTest.ground(host.server().overworld(),
            host.server().overworld().getSharedSpawnPos().offset(x, 0, 2)), host.server()::execute).join();
        host.run("player tp " + TrialCleanupTest.at(at));
        host.run("summon pig " + TrialCleanupTest.at(at.east()));
        host.run("tick sprint 25");
        host.run("player attack pig");
        host.run("tick sprint 25");
        assertTrue(String.join("", host.run("player attack pig")).endsWith("which died"));
        host.run("tick sprint 150");
      }
      // The headspace provides a pig for the attacks and measures what they did to it.
      for (int i = 0; i < 40 && !KnowledgeSlotsTest.holds(host, actor -> actor.headspaceHistory.stream().anyMatch(trial -> trial.contains("minecraft:pig"))); i++)
        host.run("tick sprint 100");
      assertTrue(KnowledgeSlotsTest.holds(host, actor -> actor.headspaceHistory.stream().anyMatch(trial ->
          !trial.startsWith("Skipped") && trial.contains("mob_damage=") && trial.contains("effect:entity_health/minecraft:pig="))));
    } finally {
      host.stop();
    }
  }
}
