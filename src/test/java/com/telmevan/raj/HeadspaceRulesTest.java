/*
 * Checks that the headspace accepts block writes only inside its cube and only while a trial is
 * ticking, and that such writes do not reach the overworld. A listener on the NeoForge event bus
 * reacts to the first placement made in the headspace. It tries one write in the overworld, one in
 * the headspace outside the cube and one inside, and records each result. A hand-built floor
 * lesson of four plank placements is submitted once the headspace is idle, and the test waits for
 * the trial to end before comparing results.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static com.telmevan.raj.TrialCleanupTest.onServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeadspaceRulesTest {
  @TempDir Path game;

  @Test
  void duringATrialTickBlockWritesAreHeldInTheCube() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    ServerLevel overworld = host.server().overworld(), headspace = host.server().getLevel(ActorHeadspace.DIMENSION);
    BlockState stone = Blocks.STONE.defaultBlockState();
    BlockPos spawn = overworld.getSharedSpawnPos(), beside = spawn.above(3), outside = new BlockPos(40, 70, 40), inside = new BlockPos(1, 94, 1);
    // What another mod reacting to the trial's placements would get from its own writes.
    List<Boolean> written = new ArrayList<>();
    Consumer<BlockEvent.EntityPlaceEvent> writer = event -> {
      // Only the first placement in the headspace triggers writes, so exactly three results are
      // recorded.
      if (event.getLevel() != headspace || !written.isEmpty()) return;
      // Flag 3 combines the standard neighbour-update and send-to-clients flags of a setBlock
      // call.
      written.add(overworld.setBlock(beside, stone, 3));
      written.add(headspace.setBlock(outside, stone, 3));
      written.add(headspace.setBlock(inside, stone, 3));
    };
    NeoForge.EVENT_BUS.addListener(writer);
    try {
      ActorModel.Lesson floor = new ActorModel.Lesson();
      floor.id = floor.category = "floor";
      BlockPos corner = TrialCleanupTest.ground(overworld, spawn.offset(4, 0, 4));
      for (BlockPos pos : new BlockPos[] {corner, corner.south(), corner.east(), corner.south().east()})
        floor.steps.add(new ActorModel.ObservedAction(BehaviorTracker.point(overworld, pos), "place", "minecraft:oak_planks",
            "minecraft:oak_planks", BlockValues.of(Blocks.AIR.defaultBlockState()), BlockValues.of(Blocks.OAK_PLANKS.defaultBlockState()),
            "", "UP", "MAIN_HAND", false, 0F, 0F));
      // Once the actor is about, wait for its own trials to end, then start one of the floor.
      host.run("tick sprint 100");
      // Runs on the server thread, and && stops at the first false part, so the lesson is added
      // and submitted only while the headspace is idle.
      for (int i = 0; i < 100 && !KnowledgeSlotsTest.holds(host, actor -> !ActorHeadspace.busy(host.server())
          && actor.lessons.putIfAbsent(floor.id, floor) == null
          && ActorHeadspace.submit(overworld, TrackingData.get(host.server()), floor, floor.steps, Map.of("surface", 1.0), "test", "control:floor")); i++)
        host.run("tick sprint 10");
      onServer(host, () -> {
        // Outside the trial's ticks, play goes on as usual, but the headspace takes nothing beyond its cube.
        assertTrue(overworld.setBlock(spawn.above(4), stone, 3));
        // Between trial ticks the overworld write succeeds, but the headspace refuses a write
        // outside its cube.
        assertFalse(headspace.setBlock(outside, stone, 3));
      });
      for (int i = 0; i < 100 && ActorHeadspace.busy(host.server()); i++) host.run("tick sprint 10");
      assertFalse(ActorHeadspace.busy(host.server()));
      // The order follows the listener's writes: only the write inside the cube, during the
      // trial's tick, succeeded.
      assertEquals(List.of(false, false, true), written, "overworld, outside the cube, inside it");
      assertEquals(1, floor.successfulTrials, "the floor was built in the cube");
      onServer(host, () -> {
        assertTrue(overworld.getBlockState(beside).isAir());
        assertTrue(headspace.getBlockState(outside).isAir());
        // Without a trial the cube takes no blocks either.
        assertFalse(headspace.setBlock(inside, stone, 3));
      });
    } finally {
      // NeoForge.EVENT_BUS is a static, shared bus, so the listener is removed here even when an
      // assertion has failed.
      NeoForge.EVENT_BUS.unregister(writer);
      host.stop();
    }
  }
}
