/*
 * Checks how the player's crafting becomes a lesson. A sequence closes only after 100 ticks pass
 * without a step. A repeat at the same spot in the same minute of the model clock adds an
 * observation but not another demonstration, and one demonstration is not enough for the actor to
 * practise. The helpers read the single planks lesson and whether it can be practised.
 */
package com.telmevan.raj;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.telmevan.raj.LearningJobTest.PLANKS;
import static com.telmevan.raj.LearningJobTest.craftPlanks;
import static com.telmevan.raj.LearningJobTest.planksLessons;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LearningRulesTest {
  @TempDir Path game;

  private static long demonstrations(Main.Host host) {
    List<ActorModel.Lesson> lessons = planksLessons(host);
    // Exactly one planks lesson is expected; a second would mean the repeat opened a separate
    // sequence.
    assertEquals(1, lessons.size());
    return lessons.getFirst().evidence.get(PLANKS).demonstrations.size();
  }

  private static boolean practicable(Main.Host host) {
    ActorModel.Lesson lesson = planksLessons(host).getFirst();
    return KnowledgeSlotsTest.holds(host, actor -> ActorSkills.canPractice(actor, lesson));
  }

  @Test
  void aSequenceIsLearnedAfterARestAndARepeatInTheSameEpisodeCountsOnce() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    try {
      host.run("player give stick");
      // All three demonstrations fall within one minute of the model's clock.
      long clock = TrackingData.get(host.server()).model.clock;
      // Moves the clock to 5 ticks past the next whole minute; for example, at clock 1,234 the
      // remainder is 34, and sprinting 1,171 ticks lands on 2,405, which leaves the rest of that
      // minute for the demonstrations.
      host.run("tick sprint " + (1_205 - clock % 1_200));
      craftPlanks(host, 0);
      host.run("tick sprint 90");
      assertTrue(planksLessons(host).isEmpty(), "the sequence stays open until 100 ticks pass without a step");
      // 90 + 15 = 105 ticks have now passed since the craft, just over the 100-tick gap that
      // closes the sequence.
      host.run("tick sprint 15");
      assertEquals(1, demonstrations(host));
      assertFalse(practicable(host), "one demonstration is not enough to practise");
      // Repeated on the same spot in the same minute: the same episode, so still one demonstration.
      craftPlanks(host, 0);
      host.run("tick sprint 110");
      // The second craft counts as a second observation of the same lesson.
      assertEquals(2, planksLessons(host).getFirst().observations);
      assertEquals(1, demonstrations(host));
      assertFalse(practicable(host));
    } finally {
      host.stop();
    }
  }
}
