/*
 * Maps preset keys to display names and overwrites a preferences object with one of three fixed
 * profiles. A "custom" style changes only the preset field.
 */
package com.telmevan.raj;

import java.util.Set;

public final class ActorPlayStyle {
    private ActorPlayStyle() {
    }

    /**
     * Any unrecognized key, including "custom", displays as "Custom".
     */
    public static String name(String preset) {
        return switch (preset) {
            case "horror" -> "Horror Ambiance";
            case "competitor" -> "Competitor";
            case "player2" -> "Player 2";
            default -> "Custom";
        };
    }

    public static void apply(ActorPreferences preferences, String style) {
        // An unknown style throws before any field is changed.
        if (!Set.of("custom", "horror", "competitor", "player2").contains(style)) {
            throw new IllegalArgumentException(
                    "Use horror, competitor, player2, or custom");
        }
        // The preset is recorded even for custom, which then keeps every other current value and
        // skips normalize.
        preferences.preset = style;
        if (style.equals("custom")) {
            return;
        }
        // Only horror turns pranks on, but all three profiles enable the individual prank kinds
        // and share the same interval and block count.
        preferences.pranks = style.equals("horror");
        preferences.materialPranks = true;
        preferences.tunnelPranks = true;
        preferences.doorPranks = true;
        preferences.learnedPranks = true;
        preferences.prankInterval = 6000;
        preferences.prankBlocks = 4;
        preferences.imitateLocations = style.equals("horror");
        preferences.copyMeaningless = style.equals("horror");
        preferences.cooperate = style.equals("player2");
        preferences.protectBuilds = !style.equals("horror");
        preferences.protectItems = !style.equals("horror");
        preferences.shareBase = style.equals("player2");
        preferences.shareItems = style.equals("player2");
        preferences.leaveWhenOccupied = !style.equals("player2");
        // For example, horror gets 3 bases, progression 0 and an imitation interval of 400, while
        // competitor gets progression 3 and player2 gets progression 1.
        preferences.baseCount = style.equals("horror") ? 3 : 1;
        preferences.progression = style.equals("competitor") ? 3
                : style.equals("horror") ? 0 : 1;
        preferences.imitationInterval = style.equals("horror") ? 400 : 1200;
        preferences.copyPriority = style.equals("horror") ? 2 : 1;
        preferences.copyDelay = style.equals("horror") ? 0 : 200;
        preferences.copyExamples = 1;
        preferences.copyTrials = style.equals("horror") ? 1 : 3;
        preferences.organization = style.equals("horror") ? 0 : 2;
        preferences.seekShelter = true;
        preferences.headspace = true;
        preferences.physicalWalking = false;
        // Only competitor enables the six preset flags below.
        boolean complete = style.equals("competitor");
        preferences.presetShelter = complete;
        preferences.presetAdjacent = complete;
        preferences.presetVertical = complete;
        preferences.presetWheat = complete;
        preferences.presetCaves = complete;
        preferences.presetStripMining = complete;
        // normalize runs after every field is assigned.
        preferences.normalize();
    }
}
