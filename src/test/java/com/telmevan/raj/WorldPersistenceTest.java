package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldPersistenceTest {
  @TempDir Path game;

  @Test
  void aBlockThePlayerPlacedIsStillThereAfterARestartSoItsBreakIsTrackedAsThatBlock() throws Exception {
    Path world = game.resolve("world");
    var host = Main.start(world, "Steve");
    BlockPos planks = host.player().blockPosition().east();
    String at = planks.getX() + " " + planks.getY() + " " + planks.getZ();
    try {
      host.run("player give oak_planks");
      assertTrue(String.join("", host.run("player place " + at + " oak_planks")).startsWith("Placed"));
      host.run("tick sprint 20");
    } finally {
      host.stop();
    }

    host = Main.start(world, "Steve");
    try {
      var point = BehaviorTracker.point(host.server().overworld(), planks);
      assertEquals("minecraft:oak_planks", TrackingData.get(host.server()).model.confirmedMaterial(point));
      host.run("player break " + at);
      host.run("tick sprint 20");
      var steve = TrackingData.get(host.server()).model.players.get(host.player().getUUID().toString());
      assertTrue(steve.subjects.containsKey("break|minecraft:oak_planks"), steve.subjects.toString());
      assertEquals("", TrackingData.get(host.server()).model.confirmedMaterial(point));
    } finally {
      host.stop();
    }
  }
}
