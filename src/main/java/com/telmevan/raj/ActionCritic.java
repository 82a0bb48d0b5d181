/*
 * Judges whether a proposed list of block steps fits one recorded trace from the same player and
 * kind, and returns an accept flag, a score and a reason. review first rejects structurally
 * invalid plans. It then scores each step against the trace, letting helper steps pass only under
 * learned habits. Last, it compares stride, vertical span, mining turns, ore share and plan size
 * between the two paths.
 */
package com.telmevan.raj;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActionCritic {
    public record Decision(boolean accepted, double score, String reason) {}

    private ActionCritic() {}

    /**
     * Required count of core samples per kind, also halved in review to set the shortest plan it
     * will score; any kind other than mining or farming gets 12.
     */
    public static int minimum(String kind) {
        return switch (kind) {
            case "mining" -> 8;
            case "farming" -> 6;
            default -> 12;
        };
    }

    public static Decision review(ExtrapolationModel model, ExtrapolationModel.Trace trace, ExtrapolationModel.Request plan) {
        // An untrained trace, a trace from another player or kind, and an empty plan or one over
        // 256 steps are rejected before any scoring.
        if (trace == null || !trained(trace) || !trace.player.equals(plan.player) || !trace.kind.equals(plan.kind) || plan.steps.isEmpty() || plan.steps.size() > 256) {
            return new Decision(false, 0, "Insufficient matching player observations");
        }
        // Palette and actions are separate sets, so a non-mining step matches when its result
        // block and its action each occur somewhere in the trace, not necessarily in one sample.
        Set<String> palette = new HashSet<>();
        Set<String> actions = new HashSet<>();
        trace.samples.forEach(sample -> {
            palette.add(sample.after().id());
            actions.add(sample.action());
        });
        ExtrapolationModel.Habits habits = model.habits.getOrDefault(plan.player, new ExtrapolationModel.Habits());
        int matched = 0;
        int considered = 0;
        Set<String> occupied = new HashSet<>();
        for (ExtrapolationModel.Step step : plan.steps) {
            // A second step on the same block key rejects the whole plan.
            if (!occupied.add(TrackingModel.blockKey(step.point()))) {
                return new Decision(false, 0, "Conflicting actions occupy one position");
            }
            // Support, utility and barrier steps never count toward the score; each is allowed
            // only where the matching habit or farming case applies.
            if (step.action().equals("support")) {
                if (plan.kind.equals("farming") && step.after().id().equals("minecraft:farmland")) {
                    continue;
                }
                return new Decision(false, 0, "Unlearned support action");
            }
            if (step.action().equals("utility")) {
                if (habits.utilities.getOrDefault(step.after().id(), 0L) == 0) {
                    return new Decision(false, 0, "Utility placement has not been observed");
                }
                continue;
            }
            if (step.action().equals("barrier")) {
                if (habits.fluidSeals == 0 || !step.after().id().equals("minecraft:cobblestone")) {
                    return new Decision(false, 0, "Fluid barrier behavior has not been observed");
                }
                continue;
            }
            // In mining every counted step that survives the checks below is matched, so a mining
            // plan reaching the final decision scores 1.
            considered++;
            if (plan.kind.equals("mining")) {
                if (!step.action().equals("excavate") || !step.after().id().equals("minecraft:air")) {
                    return new Decision(false, 0, "Mining contains an unrelated action");
                }
                if (step.before().id().contains("ore") && !model.oreWanted(plan.player, step.before().id())) {
                    return new Decision(false, 0, "Ore choice disagrees with the player's history");
                }
                matched++;
                continue;
            }
            if (palette.contains(step.after().id()) && actions.contains(step.action())) {
                matched++;
            }
        }
        double score = considered == 0 ? 0 : matched / (double) considered;
        // Half the kind's minimum with a floor of 4: mining and farming need 4 counted steps,
        // other kinds 6.
        if (considered < Math.max(4, minimum(plan.kind) / 2)) {
            return new Decision(false, score, "The proposed sequence is too short to match a meaningful episode");
        }
        List<TrackingModel.Point> sourcePoints = trace.samples.stream()
                .filter(sample -> sample.action().equals(plan.kind.equals("mining") ? "excavate" : plan.kind.equals("farming") ? "plant" : "place"))
                .map(ExtrapolationModel.Sample::point).toList();
        List<TrackingModel.Point> plannedPoints = plan.steps.stream()
                .filter(step -> !step.action().equals("utility") && !step.action().equals("support") && !step.action().equals("barrier"))
                .map(ExtrapolationModel.Step::point).toList();
        double sourceStride = stride(sourcePoints);
        double plannedStride = stride(plannedPoints);
        // Planned mean spacing must lie within 0.35 to 2.5 times the trace's; a source stride of
        // 2.0 allows 0.7 to 5.0. A zero source stride skips the test.
        if (sourceStride > 0 && (plannedStride > sourceStride * 2.5 || plannedStride < sourceStride * 0.35)) {
            return new Decision(false, score, "Spatial action rhythm does not match the player");
        }
        int sourceHeight = height(sourcePoints);
        int plannedHeight = height(plannedPoints);
        // A flat trace with span 0 still permits a planned span of 2.
        if (plannedHeight > Math.max(2, sourceHeight + 1)) {
            return new Decision(false, score, "Vertical excavation or building pattern differs from observations");
        }
        if (plan.kind.equals("mining")) {
            double sourceTurnRate = turnRate(sourcePoints);
            double plannedTurnRate = turnRate(plannedPoints);
            if (Math.abs(sourceTurnRate - plannedTurnRate) > 0.35) {
                return new Decision(false, score, "Mining turns differ from the recorded pattern");
            }
            double sourceOre = trace.samples.stream().filter(sample -> sample.before().id().contains("ore")).count();
            double plannedOre = plan.steps.stream().filter(step -> step.before().id().contains("ore")).count();
            // Planned ore per counted step may reach twice the trace's ore share plus 0.1, never
            // below 0.2: 2 ore samples over 10 excavations cap it at 0.5.
            if (plannedOre / Math.max(1, considered) > Math.max(0.2, sourceOre / Math.max(1, sourcePoints.size()) * 2 + 0.1)) {
                return new Decision(false, score, "Ore pursuit is disproportionate to the source episode");
            }
        }
        // Three times the sample count, kept within 24 to 240: 10 samples allow 30 steps.
        int scale = Math.min(240, Math.max(trace.samples.size() * 3, 24));
        if (plan.steps.size() > scale) {
            return new Decision(false, score, "Plan is larger than its observed example supports");
        }
        return new Decision(score >= 0.9, score, score >= 0.9 ? "Actions and palette match recorded behavior" : "Actions differ from recorded behavior");
    }

    /**
     * Core action is excavate for mining, plant for farming and place otherwise.
     */
    public static boolean trained(ExtrapolationModel.Trace trace) {
        String expected = trace.kind.equals("mining") ? "excavate" : trace.kind.equals("farming") ? "plant" : "place";
        long count = trace.samples.stream().filter(sample -> sample.action().equals(expected)).count();
        return count >= minimum(trace.kind);
    }

    /**
     * Mean distance between consecutive points; 0 for fewer than two points.
     */
    private static double stride(List<TrackingModel.Point> path) {
        double sum = 0;
        for (int index = 1; index < path.size(); index++) {
            sum += path.get(index).distance(path.get(index - 1));
        }
        return path.size() < 2 ? 0 : sum / (path.size() - 1);
    }

    private static int height(List<TrackingModel.Point> path) {
        return path.stream().mapToInt(TrackingModel.Point::y).max().orElse(0) - path.stream().mapToInt(TrackingModel.Point::y).min().orElse(0);
    }

    /**
     * Reduces each move to the signs of its x and z change, ignores moves with no horizontal
     * change, and counts a turn when the sign pair changes. East, east, north gives 3 moves and 1
     * turn, so 0.5.
     */
    private static double turnRate(List<TrackingModel.Point> path) {
        int previousX = 0;
        int previousZ = 0;
        int moves = 0;
        int turns = 0;
        for (int index = 1; index < path.size(); index++) {
            int x = Integer.compare(path.get(index).x(), path.get(index - 1).x());
            int z = Integer.compare(path.get(index).z(), path.get(index - 1).z());
            if (x != 0 || z != 0) {
                if (moves > 0 && (x != previousX || z != previousZ)) {
                    turns++;
                }
                moves++;
                previousX = x;
                previousZ = z;
            }
        }
        return moves < 2 ? 0 : turns / (double) (moves - 1);
    }
}
