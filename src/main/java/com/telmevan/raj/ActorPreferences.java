/*
 * Holds the actor's tunable settings as public fields with defaults. They can be copied through a
 * JSON round trip and changed one key at a time from text. set parses the value for the named key
 * and then calls normalize. normalize forces preset to one of four known names and clamps every
 * numeric setting into its range.
 */
package com.telmevan.raj;

public final class ActorPreferences {
    public String preset = "custom";
    /**
     * Off by default. ActorPranks starts new pranks only while this is on, and while it is off,
     * restores every recorded edit without waiting for restoreAt.
     */
    public boolean pranks;
    public boolean materialPranks = true;
    public boolean tunnelPranks = true;
    public boolean doorPranks = true;
    public boolean learnedPranks = true;
    public boolean imitateLocations;
    public boolean copyMeaningless;
    public boolean cooperate;
    public int progression = 1;
    public int baseCount = 1;
    public int imitationInterval = 1200;
    /**
     * Ticks between prank attempts, kept between 1200 and 24000 by normalize.
     */
    public int prankInterval = 6000;
    /**
     * Maximum number of blocks in one prank and of steps in a replayed lesson, clamped to 1..8.
     */
    public int prankBlocks = 4;
    public int organization = 1;
    public boolean preferFlat = true;
    public boolean physicalWalking;
    public boolean preparePlatforms = true;
    public boolean leaveWhenOccupied = true;
    public boolean protectBuilds = true;
    public boolean protectItems = true;
    public boolean shareBase;
    public boolean shareItems;
    public boolean presetShelter;
    public boolean presetAdjacent;
    public boolean presetVertical;
    public boolean presetWheat;
    public boolean presetCaves;
    public boolean presetStripMining;
    public boolean seekShelter = true;
    public int copyDelay = 200;
    public int copyExamples = 1;
    public int copyTrials = 3;
    public int copyPriority = 1;
    public boolean headspace = true;
    public boolean distillKnowledge = true;

    public void normalize() {
        // A null or unrecognised preset falls back to custom rather than failing.
        if (preset == null || !java.util.Set.of("custom", "horror", "competitor", "player2").contains(preset)) {
            preset = "custom";
        }
        progression = Math.clamp(progression, 0, 3);
        baseCount = Math.clamp(baseCount, 1, 4);
        imitationInterval = Math.clamp(imitationInterval, 200, 12000);
        prankInterval = Math.clamp(prankInterval, 1200, 24000);
        prankBlocks = Math.clamp(prankBlocks, 1, 8);
        organization = Math.clamp(organization, 0, 2);
        copyDelay = Math.clamp(copyDelay, 0, 12000);
        copyExamples = Math.clamp(copyExamples, 1, 8);
        copyTrials = Math.clamp(copyTrials, 1, 10);
        copyPriority = Math.clamp(copyPriority, 0, 2);
    }

    /**
     * Serialising to JSON and back gives a separate object with the same field values, so changing
     * the copy leaves this one as it is.
     */
    public ActorPreferences copy() {
        return TrackingData.GSON.fromJson(TrackingData.GSON.toJson(this), ActorPreferences.class);
    }

    /**
     * Numeric values go through Integer.parseInt, so non-numeric text throws
     * NumberFormatException. Range checks are left to normalize, so prankInterval set to 100 ends
     * up as 1200. Unknown keys throw IllegalArgumentException.
     */
    public void set(String key, String value) {
        switch (key) {
            case "preset" -> ActorPlayStyle.apply(this, value);
            case "pranks" -> pranks = flag(value);
            case "materialPranks" -> materialPranks = flag(value);
            case "tunnelPranks" -> tunnelPranks = flag(value);
            case "doorPranks" -> doorPranks = flag(value);
            case "learnedPranks" -> learnedPranks = flag(value);
            case "imitateLocations" -> imitateLocations = flag(value);
            case "copyMeaningless" -> copyMeaningless = flag(value);
            case "cooperate" -> cooperate = flag(value);
            case "progression" -> progression = Integer.parseInt(value);
            case "baseCount" -> baseCount = Integer.parseInt(value);
            case "imitationInterval" -> imitationInterval = Integer.parseInt(value);
            case "prankInterval" -> prankInterval = Integer.parseInt(value);
            case "prankBlocks" -> prankBlocks = Integer.parseInt(value);
            case "organization" -> organization = Integer.parseInt(value);
            case "physicalWalking" -> physicalWalking = flag(value);
            case "preferFlat" -> preferFlat = flag(value);
            case "preparePlatforms" -> preparePlatforms = flag(value);
            case "leaveWhenOccupied" -> leaveWhenOccupied = flag(value);
            case "protectBuilds" -> protectBuilds = flag(value);
            case "protectItems" -> protectItems = flag(value);
            case "shareBase" -> shareBase = flag(value);
            case "shareItems" -> shareItems = flag(value);
            case "presetShelter" -> presetShelter = flag(value);
            case "presetAdjacent" -> presetAdjacent = flag(value);
            case "presetVertical" -> presetVertical = flag(value);
            case "presetWheat" -> presetWheat = flag(value);
            case "presetCaves" -> presetCaves = flag(value);
            case "presetStripMining" -> presetStripMining = flag(value);
            case "seekShelter" -> seekShelter = flag(value);
            case "copyDelay" -> copyDelay = Integer.parseInt(value);
            case "copyExamples" -> copyExamples = Integer.parseInt(value);
            case "copyTrials" -> copyTrials = Integer.parseInt(value);
            case "copyPriority" -> copyPriority = Integer.parseInt(value);
            case "headspace" -> headspace = flag(value);
            case "distillKnowledge" -> distillKnowledge = flag(value);
            default -> throw new IllegalArgumentException("Unknown Raj setting");
        }
        // Runs after every successful assignment, including a preset change, so values a preset
        // leaves out of range are still clamped.
        normalize();
    }

    /**
     * Only the exact lowercase words true and false are accepted. Anything else, such as TRUE or
     * yes, throws rather than silently becoming false.
     */
    private static boolean flag(String value) {
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException("Use true or false");
        }
        return Boolean.parseBoolean(value);
    }
}
