/*
 * Runs "raj actor" commands through host.run, compares the message lines they return and reads the
 * actor's state back with KnowledgeSlotsTest.holds. The first test turns debug on and off, puts a
 * lesson with five demonstrations into the model and asks for a recurring plan of it. The second
 * checks the refusal messages for an unknown setting, an uppercase boolean, an unverified method
 * and too many methods, and checks that no strategy was stored.
 */
package com.telmevan.raj;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorCommandsTest {
  @TempDir Path game;

  @Test
  void debugIsToggledAndAPlanIsMadeFromVerifiedMethods() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    host.run("tick sprint 1");
    assertEquals(List.of("Raj debug on"), host.run("raj actor debug"));
    assertTrue(KnowledgeSlotsTest.holds(host, actor -> actor.debug));
    assertEquals(List.of("Raj debug off"), host.run("raj actor debug"));
    assertFalse(KnowledgeSlotsTest.holds(host, actor -> actor.debug));
    // A method shown five times is verified.
    ActorWorksTest.actor(host, actor -> {
      ActorModel.Lesson lesson = new ActorModel.Lesson();
      lesson.id = "planks";
      ActorModel.Evidence evidence = new ActorModel.Evidence();
      // Five demonstrations under one effect key are what the lesson needs to count as a verified
      // method for the plan command.
      evidence.demonstrations.addAll(List.of("1", "2", "3", "4", "5"));
      lesson.evidence.put("inventory:minecraft:oak_planks", evidence);
      return actor.lessons.put(lesson.id, lesson);
    });
    // The first argument becomes the plan's recurring flag, and the remaining words name the
    // methods.
    List<String> made = host.run("raj actor plan true planks");
    assertEquals(1, made.size());
    assertTrue(made.getFirst().matches("Plan plan:\\w+ with 1 stages"), made.toString());
    // A reply such as "Plan plan:abc with 1 stages" splits on spaces into four words; word 1,
    // "plan:abc", is the key under which the strategy is stored.
    String id = made.getFirst().split(" ")[1];
    assertTrue(KnowledgeSlotsTest.holds(host, actor -> actor.strategies.get(id).source.equals("command") && actor.strategies.get(id).recurring));
    host.stop();
  }

  @Test
  void wrongSettingsAndUnverifiedPlansAreRefusedWithTheirMessages() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    host.run("tick sprint 1");
    assertEquals(List.of("Unknown Raj setting"), host.run("raj actor config 1 bogus true"));
    // Only lowercase true or false is accepted, so "TRUE" is refused and pranks for slot 1 keeps
    // its value of false.
    assertEquals(List.of("Use true or false"), host.run("raj actor config 1 pranks TRUE"));
    assertFalse(ActorKnowledge.preferences(1).pranks);
    assertEquals(List.of("Method needs verification: dig"), host.run("raj actor plan false dig"));
    // Nine names are one more than the limit of eight, so the whole plan is refused.
    assertEquals(List.of("Choose between one and eight verified methods"), host.run("raj actor plan false a b c d e f g h i"));
    // None of the refused plans stores a strategy.
    assertTrue(KnowledgeSlotsTest.holds(host, actor -> actor.strategies.isEmpty()));
    host.stop();
  }
}
