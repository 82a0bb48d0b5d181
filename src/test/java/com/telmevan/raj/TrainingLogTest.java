/*
 * Checks the actor's training log. Recorded player actions, trials and simulations go into
 * recentTraining, which is capped at 128 entries. Results are averaged per key of source, action,
 * item and target. flush appends lines to the slot's training-slot-N.jsonl archive: unforced, 31
 * waiting entries are not written but 32 are, and forced, everything is written. A forced flush
 * that cannot write throws and keeps the count of unarchived entries.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrainingLogTest {
  @TempDir Path game;

  @Test
  void aPlayersActionsFillTheBoundedTrainingLogAndFlushWritesItsArchive() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    BlockPos feet = host.player().blockPosition();
    String player = host.player().getUUID().toString();
    host.run("player give dirt 64");
    // Each round breaks and replaces 14 ground blocks (columns dx −2, 0 and 2 times dz −2 to 2,
    // skipping under the feet), so three rounds give 84 actions.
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
    // The reference is kept across stop, so the checks after stop read the same object that stop
    // flushed.
    ActorModel actor = TrackingData.get(host.server()).model.actor;
    assertTrue(KnowledgeSlotsTest.holds(host, model -> model.recentTraining.size() == 128
        && model.unarchivedObservations < 128), "the log is full and bounded: " + actor.recentTraining.size());
    assertTrue(KnowledgeSlotsTest.holds(host, model -> model.trainingResults.entrySet().stream().anyMatch(entry ->
        entry.getKey().startsWith("player|break|") && entry.getValue().observations >= 3 && !entry.getValue().contexts.isEmpty())));
    host.stop();
    assertEquals(0, actor.unarchivedObservations);
    List<String> archive = Files.readAllLines(game.resolve("config/raj/training-slot-1.jsonl"));
    // More than 128 lines shows that entries dropped from the bounded log had been archived first.
    assertTrue(archive.size() > 128, "every entry was archived: " + archive.size());
    assertTrue(archive.containsAll(actor.recentTraining));
    assertTrue(archive.stream().anyMatch(line -> line.contains("\"kind\":\"event\"") && line.contains(player)
        && line.contains("\"action\":\"break\"")));
    assertTrue(archive.stream().anyMatch(line -> line.contains("\"kind\":\"observation\"") && line.contains("\"source\":\"player\"")));
  }

  @Test
  void measuredActionsAreAveragedPerKeyAndOnlyAChangedOneReachesTheEconomy() {
    var data = new TrackingData();
    var stone = ExtrapolationModel.BlockValue.of("minecraft:stone");
    var mined = new ActorModel.ObservedAction(new TrackingModel.Point("minecraft:overworld", 0, 60, 0), "break",
        "minecraft:wooden_pickaxe", "minecraft:stone", stone, ExtrapolationModel.BlockValue.of("minecraft:air"), "",
        "UP", "MAIN_HAND", false, 0, 0, Map.of("cleared_space", 1.0, "inventory:minecraft:cobblestone", 1.0));
    // With the clock at 30, the first record starting at tick 10 adds 20 ticks and the second
    // starting at 30 adds 0, giving the totalTicks of 20.
    data.model.clock = 30;
    ActorTraining.record(data, null, mined, "player", 10, Map.of("minecraft:wooden_pickaxe", 1),
        Map.of("minecraft:wooden_pickaxe", 1, "minecraft:cobblestone", 1), Map.of("conditions", "plains/survival"), true);
    var missed = new ActorModel.ObservedAction(mined.point(), "break", mined.item(), mined.target(), stone, stone, "",
        "UP", "MAIN_HAND", false, 0, 0);
    // The missed break leaves stone as stone and counts as unchanged with no effects, so each
    // effect of 1.0 averages to 0.5 over two observations.
    ActorTraining.record(data, null, missed, "player", 30, Map.of(), Map.of(), Map.of("conditions", "plains/survival"), false);
    var result = data.model.actor.trainingResults.get("player|break|minecraft:wooden_pickaxe|minecraft:stone");
    assertEquals(List.of(2L, 1L, 1L, 20L), List.of(result.observations, result.changes, result.unchanged, result.totalTicks));
    assertEquals(Map.of("cleared_space", 0.5, "inventory:minecraft:cobblestone", 0.5), result.effects);
    assertEquals(Map.of("plains/survival", 2L), result.contexts);
    // Cobblestone is the only item present after the break but not before, and it is the only
    // headspace material.
    assertEquals(Set.of("minecraft:cobblestone"), data.model.actor.headspaceMaterials.keySet());
    assertEquals(2, data.model.actor.recentTraining.size());
  }

  @Test
  void flushArchivesWholeBatchesOrEverythingWhenForcedAndAForcedFlushThatCannotWriteThrows() throws Exception {
    System.setProperty("raj.gameDir", game.toString());
    Path archive = game.resolve("config/raj/training-slot-2.jsonl");
    var data = new TrackingData();
    data.model.actor.knowledgeSlot = 2;
    var lesson = new ActorModel.Lesson();
    // 31 trials are one short of the 32 entries that the unforced flush writes.
    for (int i = 0; i < 31; i++) ActorTraining.trial(data, lesson, Map.of(), true, false);
    ActorTraining.flush(data, false);
    assertFalse(Files.exists(archive), "less than a batch waits");
    // The simulation is the 32nd entry, so the next unforced flush writes all 32 lines.
    ActorTraining.simulation(data, "x", Map.of(), true, Map.of(), 1, false, true);
    ActorTraining.flush(data, false);
    assertEquals(32, Files.readAllLines(archive).size());
    // A burst beyond the log's bound is archived before the oldest entries are dropped.
    for (int i = 0; i < 200; i++) ActorTraining.trial(data, lesson, Map.of("i", (double) i), true, true);
    assertEquals(128, data.model.actor.recentTraining.size());
    ActorTraining.flush(data, true);
    List<String> lines = Files.readAllLines(archive);
    assertEquals(232, lines.size());
    assertEquals(data.model.actor.recentTraining, lines.subList(104, 232));
    data.model.actor.knowledgeSlot = 3;
    // A directory at slot 3's archive path makes the forced flush fail.
    Files.createDirectories(game.resolve("config/raj/training-slot-3.jsonl"));
    ActorTraining.trial(data, lesson, Map.of(), true, false);
    assertThrows(UncheckedIOException.class, () -> ActorTraining.flush(data, true));
    // After the failure, the one trial is still counted as unarchived.
    assertEquals(1, data.model.actor.unarchivedObservations);
  }
}
