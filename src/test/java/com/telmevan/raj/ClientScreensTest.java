/*
 * Drives a client through its screens by pressing buttons by their labels and reading the screen
 * text. Each test gets a temporary game directory, so it starts with no saved choice. The tests
 * cover the first-launch play-style choice and the slot settings, an incubation run on a copy of
 * the last world, and the player list of a singleplayer world. await polls a condition between
 * short client waits and fails with the screen text if the condition never holds.
 */
package com.telmevan.raj;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientScreensTest {
  @TempDir Path game;

  @Test
  void firstLaunchPicksAPlayStyleAndTheSettingsScreensStoreTheSlotPreferences() {
    var client = Main.start(game);
    try {
      assertTrue(client.screenText().startsWith("== Choose Raj's play style for slot"), client.screenText());
      // Choosing a style writes the selection file and sets the selected slot's preset to
      // "player2".
      assertTrue(client.press("Player 2"));
      assertTrue(Files.exists(game.resolve("config/raj/preset-selected.json")));
      assertEquals("player2", ActorKnowledge.preferences(ActorKnowledge.selected()).preset);
      // The mod list's Config button and the Options screen's "Raj..." button open the same screen.
      client.press("Mods");
      client.press("Config: raj");
      assertTrue(client.screenText().startsWith("== Raj knowledge =="), client.screenText());
      client.press("Done");
      client.press("Done");
      client.press("Options...");
      client.press("Raj...");
      String slots = client.screenText();
      // Exactly three lines must be a two-space indent followed by a size such as "  1.5 KB".
      assertTrue(slots.contains("[Use slot 3]") && slots.lines().filter(line -> line.matches("  \\d+\\.\\d (KB|MB)")).count() == 3, slots);
      client.press("Settings");
      String before = client.button("Prefer flat base sites").getMessage().getString();
      client.press("Prefer flat base sites");
      String after = client.button("Prefer flat base sites").getMessage().getString();
      // Pressing the toggle must change its label. After Save, reopening Settings must show the
      // same changed label.
      assertFalse(after.equals(before));
      client.press("Save");
      client.press("Settings");
      assertEquals(after, client.button("Prefer flat base sites").getMessage().getString());
      client.press("Cancel");
      // Reset asks for confirmation first, and "No" returns to the knowledge screen.
      client.press("Reset");
      assertTrue(client.screenText().startsWith("== Reset Raj slot 1? =="), client.screenText());
      client.press("No");
      assertTrue(client.screenText().startsWith("== Raj knowledge =="));
    } finally {
      client.stop();
    }
  }

  @Test
  void anIncubationRunCopiesTheLastWorldRunsItWithoutALoginAndKeepsOrDeletesTheCopy() throws Exception {
    var client = Main.start(game);
    try {
      client.press("Player 2");
      client.press("Singleplayer");
      client.press("Create New World");
      client.press("back");
      client.press("Options...");
      client.press("Raj...");
      // Incubation is inactive while the newly created world is open; it is tried only after Save
      // and Quit.
      assertFalse(client.button("Incubation").active, "no incubation with a world open");
      client.press("Done");
      client.press("Done");
      client.press("Save and Quit to Title");
      Path saves = game.resolve("saves");
      // The first pass discards the copy and the second keeps it, so the saves folder holds one
      // world and then two.
      for (boolean keep : new boolean[] {false, true}) {
        client.press("Options...");
        client.press("Raj...");
        client.press("Incubation");
        await(client, () -> ActorIncubation.running);
        var server = client.minecraft().getSingleplayerServer();
        assertTrue(server.getWorldPath(LevelResource.ROOT).getFileName().toString().startsWith("raj-incubation-1-"));
        // The incubation world runs with no player named Player logged in.
        assertTrue(server.getPlayerList().getPlayerByName("Player") == null, "an incubation runs without a login");
        if (keep) client.press("Keep world");
        client.press("Stop");
        await(client, () -> client.screenText().startsWith("== Raj knowledge =="));
        client.press("Done");
        client.press("Done");
        try (Stream<Path> worlds = Files.list(saves)) {
          // Names are sorted, and the kept copy is expected second, starting with "Raj Slot 1
          // Incubation ".
          List<String> names = worlds.map(path -> path.getFileName().toString()).sorted().toList();
          assertEquals(keep ? 2 : 1, names.size(), names.toString());
          if (keep) assertTrue(names.get(1).startsWith("Raj Slot 1 Incubation "), names.toString());
        }
      }
    } finally {
      client.stop();
    }
  }

  @Test
  void inASingleplayerWorldRajIsNotAmongThePlayersDrawn() {
    var client = Main.start(game);
    try {
      client.press("Player 2");
      client.press("Singleplayer");
      client.press("Create New World");
      // The (?s) flag lets the dot cross line breaks. This waits until Raj is listed among the
      // level's players; then the drawn list must hold Player alone.
      await(client, () -> client.screenText().matches("(?s).*Players in the level: .*Raj.*"));
      assertTrue(client.screenText().contains("Players drawn: Player\n"), client.screenText());
    } finally {
      client.stop();
    }
  }

  private static void await(Main.Client client, BooleanSupplier done) {
    // Polls at most 120 times, each after client.await(0.25). The final assert shows the screen
    // text if the condition never held.
    for (int i = 0; i < 120 && !done.getAsBoolean(); i++) client.await(0.25);
    assertTrue(done.getAsBoolean(), client.screenText());
  }
}
