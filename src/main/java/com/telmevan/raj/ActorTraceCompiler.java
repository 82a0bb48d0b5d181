package com.telmevan.raj;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/** Reduces a recorded action trace to the steps that had an effect. */
public final class ActorTraceCompiler {
    private ActorTraceCompiler() {}

    /**
     * Whether the action at {@code index} is followed, within the next 23 steps
     * and in the same area, by a right click, menu action, wait, pickup or an
     * action with a positive effect.
     */
    static boolean causalInteraction(List<ActorModel.ObservedAction> actions, int index) {
        var action = actions.get(index);
        // The window covers at most the 23 actions after index.
        for (int next = index + 1; next < Math.min(actions.size(), index + 24); next++) {
            var after = actions.get(next);
            // The first action outside 8 blocks ends the search, even if a later one would match.
            if (!ActorModel.sameArea(action.point(), after.point(), 8)) return false;
            if (after.action().equals("right_click") || after.action().startsWith("menu:")
                    || after.action().equals("wait") || after.action().equals("pickup")
                    || after.effects().entrySet().stream().anyMatch(effect -> effect.getValue() > 0)) {
                return true;
            }
        }
        return false;
    }

    public static List<ActorModel.ObservedAction> compile(List<ActorModel.ObservedAction> actions) {
        var result = new ArrayList<>(actions);
        // Entries are marked by index rather than deleted, so indices stay valid until the final
        // pass.
        Set<Integer> remove = new HashSet<>();
        outer:
        for (int i = 0; i < result.size(); i++) {
            ActorModel.ObservedAction place = result.get(i);
            if (!place.action().equals("place")) continue;
            // Drop placements that changed nothing or left air; a placement that
            // is mined again shortly afterwards cancels out with that break.
            if (place.before().equals(place.after()) || place.after().id().equals("minecraft:air")) {
                remove.add(i);
                continue;
            }
            // Only the next 11 actions are searched for an undoing break.
            for (int j = i + 1; j < Math.min(result.size(), i + 12); j++) {
                ActorModel.ObservedAction mine = result.get(j);
                if (mine.action().equals("break") && place.point().equals(mine.point())
                        && place.before().equals(mine.after()) && place.after().equals(mine.before())) {
                    remove.add(i);
                    remove.add(j);
                    // Also drop the pickup of the placed item recovered by that break.
                    for (int k = j + 1; k < Math.min(result.size(), j + 4); k++) {
                        ActorModel.ObservedAction pickup = result.get(k);
                        if (pickup.action().equals("pickup") && pickup.target().equals(place.item())
                                && ActorModel.sameArea(place.point(), pickup.point(), 2)) remove.add(k);
                    }
                    continue outer;
                }
                // Any other action ends the search, and the placement is kept.
                if (!Set.of("move", "left_click", "right_click", "pickup").contains(mine.action())) continue outer;
            }
        }
        // Fold each pickup into the nearby break, craft or smelt step that
        // produced it, so the inventory gain is credited to that step.
        for (int i = 0; i < result.size(); i++) {
            ActorModel.ObservedAction pickup = result.get(i);
            if (remove.contains(i) || !pickup.action().equals("pickup")) continue;
            int producer = -1;
            // The nearest earlier producer within 8 actions wins; only if none exists are the next
            // 4 actions searched.
            for (int j = i - 1; j >= Math.max(0, i - 8); j--) {
                ActorModel.ObservedAction candidate = result.get(j);
                if (remove.contains(j) || !Set.of("break", "craft", "smelt").contains(candidate.action())
                        || candidate.action().equals("break") && candidate.before().equals(candidate.after())
                        || !ActorModel.sameArea(candidate.point(), pickup.point(), 3)) continue;
                producer = j;
                break;
            }
            if (producer < 0) {
                for (int j = i + 1; j < Math.min(result.size(), i + 5); j++) {
                    ActorModel.ObservedAction candidate = result.get(j);
                    if (remove.contains(j) || !Set.of("break", "craft", "smelt").contains(candidate.action())
                            || candidate.action().equals("break") && candidate.before().equals(candidate.after())
                            || !ActorModel.sameArea(candidate.point(), pickup.point(), 3)) continue;
                    producer = j;
                    break;
                }
            }
            if (producer < 0) continue;
            ActorModel.ObservedAction source = result.get(producer);
            var effects = new LinkedHashMap<>(source.effects());
            // Only positive inventory gains are folded in, and max keeps a gain already on the
            // producer from being counted twice.
            pickup.effects().forEach((key, value) -> { if (key.startsWith("inventory:") && value > 0) effects.merge(key, value, Math::max); });
            result.set(producer, new ActorModel.ObservedAction(source.point(), source.action(), source.item(), source.target(),
                    source.before(), source.after(), source.outcome(), source.face(), source.hand(), source.secondary(),
                    source.yaw(), source.pitch(), effects));
            remove.add(i);
        }
        // In traces that contain menu actions, unchanged clicks and uses are kept.
        boolean menuTrace = actions.stream().anyMatch(action -> action.action().startsWith("menu:"));
        var compiled = new ArrayList<ActorModel.ObservedAction>();
        for (int i = 0; i < result.size(); i++) if (!remove.contains(i)) {
            ActorModel.ObservedAction current = result.get(i);
            if (current.action().equals("move")) {
                // Keep a move only if it follows a recent break that cleared the
                // block at or just above the moved-to position.
                boolean verticalIntent = false;
                // At most 6 earlier actions are checked, skipping removed ones.
                for (int j = i - 1; j >= Math.max(0, i - 6); j--) {
                    var prior = result.get(j);
                    if (remove.contains(j) || !prior.action().equals("break")
                            || !prior.after().id().equals("minecraft:air")
                            || prior.before().equals(prior.after())) continue;
                    var a = prior.point();
                    var b = current.point();
                    if (a.dimension().equals(b.dimension()) && a.x() == b.x()
                            && a.z() == b.z() && a.y() >= b.y() && a.y() <= b.y() + 1) {
                        verticalIntent = true;
                        break;
                    }
                }
                if (!verticalIntent) continue;
            }
            // Drop clicks and uses that changed nothing, had no effects and are
            // not followed by a nearby interaction.
            if (!current.action().equals("break") && (current.action().equals("left_click")
                    || current.action().equals("right_click") || current.action().equals("use_item"))
                    && current.before().equals(current.after()) && current.effects().isEmpty()
                    && !menuTrace && !causalInteraction(result, i)) continue;
            // Drop breaks that changed nothing.
            if (current.action().equals("break") && current.before().equals(current.after())) continue;
            compiled.add(current);
        }
        return compiled;
    }
}
