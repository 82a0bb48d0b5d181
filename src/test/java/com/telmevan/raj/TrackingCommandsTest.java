/*
 * Runs the raj tracking commands on a live host. The report command writes JSON into the world
 * folder with the clock and the player keyed by UUID, and the scans command prints a pending
 * count. A report that cannot be written comes back as a message line rather than an exception.
 */
package com.telmevan.raj;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrackingCommandsTest {
  @TempDir Path game;

  @Test
  void theReportIsWrittenIntoTheWorldFolderAndTheScanQueueIsShown() throws Exception {
    Path world = game.resolve("world"), report = world.resolve("raj_tracking_report.json");
    var host = Main.start(world, "Steve");
    host.run("tick sprint 20");
    assertEquals(List.of("Tracking report written to " + report), host.run("raj tracking report"));
    JsonObject json = JsonParser.parseString(Files.readString(report)).getAsJsonObject();
    assertTrue(json.get("clock").getAsLong() >= 20);
    assertTrue(json.getAsJsonObject("players").has(host.player().getUUID().toString()));
    // The pending count is matched only as digits, since its value depends on what the host has
    // queued.
    assertTrue(host.run("raj tracking scans").getFirst().matches("Pending build scans: \\d+"));
    // A folder in the report's place: the failure is told, not thrown.
    Files.delete(report);
    // A directory now stands at the report path, so writing the file fails, and the host still has
    // to stop normally afterwards.
    Files.createDirectories(report.resolve("held"));
    List<String> failed = host.run("raj tracking report");
    assertTrue(failed.getFirst().startsWith("Could not write " + report), failed.toString());
    host.stop();
  }
}
