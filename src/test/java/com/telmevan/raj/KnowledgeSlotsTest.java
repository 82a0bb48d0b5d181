/*
 * Checks that the actor's knowledge lives in per-slot JSON files under config/raj in the game
 * directory. The selected slot is attached on start, saved with its training archive on stop, and
 * attached again after a restart on the same world. Selecting another slot swaps lessons and
 * preferences. A reset raises the generation and empties what was learned but keeps preferences,
 * and queued snapshots from an older generation are skipped. A damaged file is refused with a
 * status message, leaving the model on its previous slot and the file unchanged.
 */
package com.telmevan.raj;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KnowledgeSlotsTest {
  /**
   * Each test gets a fresh game directory, so slot files, the selection file and the world all
   * start empty.
   */
  @TempDir Path game;

  /** Reads the actor on the server thread, which keeps ticking between console lines. */
  static boolean holds(Main.Host host, Predicate<ActorModel> check) {
    // The check is handed to the server's executor and join blocks until it has run, so the
    // predicate sees the model between ticks rather than during one; an exception in the check
    // comes out of join wrapped in a CompletionException.
    return CompletableFuture.supplyAsync(() -> check.test(TrackingData.get(host.server()).model.actor), host.server()::execute).join();
  }

  @Test
  void theSelectedSlotsKnowledgeIsAttachedSavedOnStopAndAttachedAgainAfterARestart() throws Exception {
    // The slot file is resolved under the game directory, not the world, so the second start on
    // the same world reads it from the same place.
    Path world = game.resolve("world"), slot1 = game.resolve("config/raj/knowledge-slot-1.json");
    var host = Main.start(world, "Steve");
    host.run("tick sprint 400");
    assertTrue(ActorKnowledge.attached(host.server()));
    assertTrue(holds(host, actor -> actor.knowledgeSlot == 1 && actor.actions > 0 && !actor.actionResults.isEmpty()),
        "the engine runs on slot 1 and learns from its own actions");
    // A lesson as taught by a player (learning itself is another job's test).
    holds(host, actor -> actor.lessons.put("taught", new ActorModel.Lesson()) == null);
    host.run("raj actor config 1 pranks true");
    // The live model is captured before stop so its lesson and result keys can be compared with
    // what stop wrote.
    ActorModel stopped = TrackingData.get(host.server()).model.actor;
    host.stop();
    JsonObject saved = ActorKnowledgeStore.read(slot1);
    Set<String> lessons = saved.getAsJsonObject("knowledge").getAsJsonObject("lessons").keySet();
    // Generation 0 shows slot 1 has not been reset yet.
    assertEquals(0, saved.get("generation").getAsLong());
    assertEquals(stopped.lessons.keySet(), lessons);
    assertEquals(stopped.actionResults.keySet(), saved.getAsJsonObject("knowledge").getAsJsonObject("actionResults").keySet());
    assertTrue(lessons.contains("taught"));
    assertTrue(saved.getAsJsonObject("preferences").get("pranks").getAsBoolean());
    // The reported storage for slot 1 is the sum of its knowledge file and its training archive,
    // so stop has written both.
    assertEquals(Files.size(slot1) + Files.size(game.resolve("config/raj/training-slot-1.jsonl")), ActorKnowledge.storageBytes(1));

    var again = Main.start(world, "Steve");
    again.run("tick sprint 1");
    // The generation is still 0 and the taught lesson and preference come back after the restart.
    assertTrue(holds(again, actor -> actor.knowledgeGeneration == 0 && actor.lessons.keySet().containsAll(lessons)
        && actor.preferences.pranks && actor.lessons.get("taught") != null));
    // Another slot brings its own (here empty) knowledge and preferences; slot 1's come back from its file.
    again.run("raj actor slot select 2");
    assertTrue(holds(again, actor -> actor.knowledgeSlot == 2 && !actor.lessons.containsKey("taught")
        && !actor.preferences.pranks));
    // preferences(2) reads slot 2's stored preferences directly rather than through the actor.
    assertFalse(ActorKnowledge.preferences(2).pranks);
    again.run("raj actor slot select 1");
    assertTrue(holds(again, actor -> actor.knowledgeSlot == 1 && actor.lessons.keySet().containsAll(lessons)
        && actor.preferences.pranks));
    // A reset forgets what the slot learned, keeps its preferences, and the world's actor stays.
    again.run("raj actor slot reset 1");
    // The generation moves from 0 to 1 on the reset, and a non-null position shows the actor was
    // not removed.
    assertTrue(holds(again, actor -> actor.knowledgeGeneration == 1 && !actor.lessons.containsKey("taught")
        && actor.preferences.pranks && actor.position != null));
    again.stop();
    saved = ActorKnowledgeStore.read(slot1);
    // The generation of 1 written on stop matches the reset, and the saved lessons no longer
    // include taught.
    assertEquals(1, saved.get("generation").getAsLong());
    assertFalse(saved.getAsJsonObject("knowledge").getAsJsonObject("lessons").has("taught"));
    // The selection file records slot 1, the slot chosen last before stop.
    assertEquals(1, JsonParser.parseString(Files.readString(game.resolve("config/raj/knowledge-selected.json")))
        .getAsJsonObject().get("slot").getAsInt());
  }

  @Test
  void aResetEmptiesTheSlotUnderANewGenerationThatOlderSnapshotsCannotWriteOver() throws Exception {
    // Setting the game directory as a system property lets the static knowledge and persistence
    // calls find config/raj without a running host; the property stays set for the rest of the
    // JVM.
    System.setProperty("raj.gameDir", game.toString());
    Path file = game.resolve("config/raj/knowledge-slot-3.json");
    // A slot file at generation 4 with preferences and one lesson; it is written as the starting
    // file and is later queued again as a stale snapshot.
    JsonObject old = JsonParser.parseString("{\"generation\":4,\"slot\":3,\"preferences\":{\"pranks\":true},"
        + "\"knowledge\":{\"lessons\":{\"break:stone\":{}}}}").getAsJsonObject();
    ActorKnowledgeStore.write(file, old);
    Files.writeString(game.resolve("config/raj/training-slot-3.jsonl"), "{}\n");
    // With no server and true as the last argument, selecting slot 3 resets it, as the checks
    // below show: generation 4 becomes 5, knowledge becomes an empty object and the training
    // archive is deleted.
    ActorKnowledge.select(null, 3, true);
    JsonObject reset = ActorKnowledgeStore.read(file);
    assertEquals(5, reset.get("generation").getAsLong());
    assertEquals(0, reset.getAsJsonObject("knowledge").size());
    assertTrue(ActorKnowledge.preferences(3).pranks, "a reset keeps the slot's preferences");
    assertFalse(Files.exists(game.resolve("config/raj/training-slot-3.jsonl")));
    // A slot file that holds preferences and no generation keeps them too.
    Path unnumbered = game.resolve("config/raj/knowledge-slot-2.json");
    Files.writeString(unnumbered, "{\"preferences\":{\"pranks\":true}}");
    ActorKnowledge.select(null, 2, true);
    assertTrue(ActorKnowledgeStore.read(unnumbered).getAsJsonObject("preferences").get("pranks").getAsBoolean());
    // A snapshot queued for the old generation is skipped; one of the current generation is written.
    ActorPersistence.submit(file, old, 4);
    ActorPersistence.drain();
    assertEquals(reset, ActorKnowledgeStore.read(file));
    // Raising the object's generation to 5 and tagging the submit with 5 makes it current, so it
    // replaces the reset file.
    old.addProperty("generation", 5);
    ActorPersistence.submit(file, old, 5);
    ActorPersistence.drain();
    assertEquals(old, ActorKnowledgeStore.read(file));
  }

  @Test
  void aDamagedSlotFileIsRefusedWithAMessageAndLeavesTheModelAsItWas() throws Exception {
    // The file parses as JSON but its content is refused on load, as the message checked below
    // shows.
    Path damaged = game.resolve("config/raj/knowledge-slot-2.json");
    var host = Main.start(game.resolve("world"), "Steve");
    host.run("tick sprint 20");
    Files.createDirectories(damaged.getParent());
    Files.writeString(damaged, "{\"generation\":0,\"knowledge\":{\"lessons\":{\"x\":{\"steps\":[1]}}}}");
    // A lesson named kept is added on the server thread and the lessons are captured as JSON, so
    // any change made by the failed load shows up as a string difference.
    String before = CompletableFuture.supplyAsync(() -> {
      ActorModel actor = TrackingData.get(host.server()).model.actor;
      actor.lessons.put("kept", new ActorModel.Lesson());
      return TrackingData.GSON.toJson(actor.lessons);
    }, host.server()::execute).join();
    assertTrue(String.join("", host.run("raj actor slot select 2")).startsWith("Knowledge slot 2 could not be loaded"));
    // After the refused selection, the knowledge counts as not attached, although the actor still
    // reports slot 1.
    assertFalse(ActorKnowledge.attached(host.server()));
    assertTrue(holds(host, actor -> actor.knowledgeSlot == 1 && TrackingData.GSON.toJson(actor.lessons).equals(before)
        && actor.status.startsWith("Knowledge slot 2 could not be loaded")));
    // The action count is taken before 100 more ticks; an unchanged count afterwards means the
    // actor did nothing.
    long actions = TrackingData.get(host.server()).model.actor.actions;
    host.run("tick sprint 100");
    assertTrue(holds(host, actor -> actor.actions == actions), "the actor stays idle");
    // Slot 3's file is cut off mid-object, so storing a preference for slot 3 fails and the
    // command answers with a message instead.
    Files.writeString(damaged.resolveSibling("knowledge-slot-3.json"), "{\"generation\"");
    assertEquals("Raj slot 3: pranks could not be stored", String.join("", host.run("raj actor config 3 pranks true")));
    host.stop();
    // The file still holds [1], so stop did not save over the refused slot 2.
    assertTrue(Files.readString(damaged).contains("[1]"), "the damaged file is not written over");
  }
}
