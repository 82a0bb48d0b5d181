package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LearningJobTest {
  static final String PLANKS = "inventory:minecraft:oak_planks";

  @TempDir Path game;

  /** Where the player stands to act: the free space on the ground x blocks east of spawn. */
  static String spot(Main.Host host, int x) {
    return CompletableFuture.supplyAsync(() -> TrialCleanupTest.at(TrialCleanupTest.ground(host.server().overworld(),
        host.server().overworld().getSharedSpawnPos().offset(x, 0, 2))), host.server()::execute).join();
  }

  /** The player, a stick in hand, crafts planks from a log standing at x. */
  static void craftPlanks(Main.Host host, int x) {
    host.run("player tp " + spot(host, x));
    host.run("player give oak_log");
    assertTrue(String.join("", host.run("player craft oak_planks")).startsWith("Crafted 4"));
  }

  /** The sequences the player's actions became: lessons named after their steps that show the planks gained. */
  static List<ActorModel.Lesson> planksLessons(Main.Host host) {
    return CompletableFuture.supplyAsync(() -> TrackingData.get(host.server()).model.actor.lessons.values().stream()
        .filter(lesson -> lesson.id.startsWith("sequence_") && lesson.evidence.containsKey(PLANKS)).toList(), host.server()::execute).join();
  }

  @Test
  void aRepeatedSequenceOfThePlayersActionsBecomesALessonTheActorActsOut() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    try {
      // Practice in the world rather than in the headspace, so the actor acts the lesson out itself.
      host.run("raj actor config 1 headspace false");
      // An operator asking for three examples holds the lesson back until set back to one.
      host.run("raj actor config 1 copyExamples 3");
      host.run("player give stick");
      for (int x : new int[] {0, 8}) {
        craftPlanks(host, x);
        host.run("tick sprint 110");
      }
      List<ActorModel.Lesson> lessons = planksLessons(host);
      assertEquals(1, lessons.size(), "one sequence, seen twice");
      ActorModel.Lesson lesson = lessons.getFirst();
      assertEquals(2, lesson.observations);
      assertEquals(2, lesson.evidence.get(PLANKS).demonstrations.size());
      assertFalse(KnowledgeSlotsTest.holds(host, actor -> ActorSkills.canPractice(actor, lesson)));
      host.run("raj actor config 1 copyExamples 1");
      assertTrue(KnowledgeSlotsTest.holds(host, actor -> ActorSkills.canPractice(actor, lesson)));
      // The actor takes up a lesson the player demonstrated, crafts as it was shown and measures the result.
      Predicate<ActorModel> practised = actor -> actor.lessons.values().stream()
          .anyMatch(learned -> learned.evidence.containsKey(PLANKS) && learned.completedTrials > 0);
      for (int i = 0; i < 15 && !KnowledgeSlotsTest.holds(host, practised); i++) host.run("tick sprint 200");
      assertTrue(KnowledgeSlotsTest.holds(host, practised), TrackingData.get(host.server()).model.actor.status);
    } finally {
      host.stop();
    }
  }
}
