/*
 * Frees memory by removing at most one lesson from an actor, sparing protected ids and the current
 * activity task. A first pass removes the weakest expendable lesson, and a fallback thins out
 * crowded domains.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public final class ActorMemory {
    private ActorMemory() {}

    /**
     * Groups a lesson by its alphabetically first purposeful evidence key starting with
     * inventory:. Without one, arrangement lessons fall under configuration and the rest under
     * other.
     */
    private static String domain(ActorModel.Lesson lesson) {
        return lesson.evidence.keySet().stream().filter(ActorSkills::purposeful).filter(key -> key.startsWith("inventory:")).sorted().findFirst().orElse(lesson.arrangement ? "configuration" : "other");
    }

    /**
     * The score is confidence times 100, plus 10 for function, procedure or arrangement lessons. A
     * plain lesson at 0.3 scores 30 and goes before a procedure at 0.25, which scores 35. Shelter
     * and production lessons qualify only after 3 or more trials with no success, and ready,
     * trial-eligible lessons are spared.
     */
    public static boolean retire(ActorModel actor, Set<String> protectedLessons) {
        ActorModel.Lesson victim = actor.lessons.values().stream()
                .filter(lesson -> !protectedLessons.contains(lesson.id) && !lesson.id.equals(actor.activityTask))
                .filter(lesson -> !lesson.category.equals("shelter") && !lesson.category.startsWith("production:") || lesson.completedTrials >= 3 && lesson.successfulTrials == 0)
                .filter(lesson -> !ActorSkills.ready(lesson) || !ActorSkills.trialEligible(lesson))
                .min(Comparator.comparingDouble(lesson -> ActorSkills.confidence(lesson) * 100 + (lesson.function || lesson.procedure || lesson.arrangement ? 10 : 0)))
                .orElse(null);
        if (victim == null) {
            // Fall back to thinning out domains that hold many lessons
            HashMap<String, Integer> domains = new HashMap<>();
            // Counts include protected lessons, so they push a domain past the limit of 8 even
            // though they are never removed.
            actor.lessons.values().forEach(lesson -> domains.merge(domain(lesson), 1, Integer::sum));
            victim = actor.lessons.values().stream()
                    .filter(lesson -> !protectedLessons.contains(lesson.id) && !lesson.id.equals(actor.activityTask))
                    .filter(lesson -> !lesson.category.equals("shelter") && !lesson.category.startsWith("production:") && !domain(lesson).equals("other") && domains.getOrDefault(domain(lesson), 0) > 8)
                    .min(Comparator.comparingDouble(lesson -> ActorSkills.confidence(lesson) * 100 + lesson.successfulTrials))
                    .orElse(null);
        }
        // Neither pass found a candidate, so the map is left unchanged.
        if (victim == null) return false;
        actor.lessons.remove(victim.id);
        return true;
    }
}
