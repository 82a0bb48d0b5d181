package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrainingLogTest {
  @TempDir Path game;

  @Test
  void aPlayersActionsFillTheBoundedTrainingLogAndFlushWritesItsArchive() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    BlockPos feet = host.player().blockPosition();
    String player = host.player().getUUID().toString();
    host.run("player give dirt 64");
    for (int round = 0; round < 3; round++) {
      for (int dx = -2; dx <= 2; dx += 2) {
        for (int dz = -2; dz <= 2; dz++) {
          if (dx == 0 && dz == 0) continue;
          BlockPos ground = feet.offset(dx, -1, dz);
          String at = ground.getX() + " " + ground.getY() + " " + ground.getZ();
          host.run("player break " + at);
          host.run("player place " + at + " dirt");
        }
      }
      host.run("tick sprint 20");
    }
    ActorModel actor = TrackingData.get(host.server()).model.actor;
    assertTrue(KnowledgeSlotsTest.holds(host, model -> model.recentTraining.size() == 128
        && model.unarchivedObservations < 128), "the log is full and bounded: " + actor.recentTraining.size());
    assertTrue(KnowledgeSlotsTest.holds(host, model -> model.trainingResults.entrySet().stream().anyMatch(entry ->
        entry.getKey().startsWith("player|break|") && entry.getValue().observations >= 3 && !entry.getValue().contexts.isEmpty())));
    host.stop();
    assertEquals(0, actor.unarchivedObservations);
    List<String> archive = Files.readAllLines(game.resolve("config/raj/training-slot-1.jsonl"));
    assertTrue(archive.size() > 128, "every entry was archived: " + archive.size());
    assertTrue(archive.containsAll(actor.recentTraining));
    assertTrue(archive.stream().anyMatch(line -> line.contains("\"kind\":\"event\"") && line.contains(player)
        && line.contains("\"action\":\"break\"")));
    assertTrue(archive.stream().anyMatch(line -> line.contains("\"kind\":\"observation\"") && line.contains("\"source\":\"player\"")));
  }
}
