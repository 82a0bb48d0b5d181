/*
 * Starts a host on a fresh world and checks that the mod's mixins and commands are in place. It
 * then runs 40 ticks, stops, and restarts on the same world to check that the tracking clock saved
 * in data/raj_tracking.dat is carried over.
 */
package com.telmevan.raj;

import com.telmevan.raj.mixin.PlayerListAccessor;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerStartTest {
  @TempDir Path game;

  @Test
  void theHostLoadsTheModAndTheWorldCarriesTheClockAcrossARestart() throws Exception {
    Path world = game.resolve("world");
    var host = Main.start(world, "Steve");
    // The mixins are woven into the stand-in classes and the mod's commands are registered.
    assertTrue(host.server().getPlayerList() instanceof PlayerListAccessor);
    // Seven lines from raj anomaly list show the command is registered and answers.
    assertEquals(7, host.run("raj anomaly list").size());
    host.run("tick sprint 40");
    long clock = TrackingData.get(host.server()).model.clock;
    assertTrue(clock >= 40, "the tracker ticks with the server: " + clock);
    host.stop();
    assertTrue(Files.exists(world.resolve("data/raj_tracking.dat")));

    host = Main.start(world, "Steve");
    // The check uses at least rather than equality, which leaves room for ticks that run after the
    // restart before this read.
    assertTrue(TrackingData.get(host.server()).model.clock >= clock);
    host.stop();
  }
}
