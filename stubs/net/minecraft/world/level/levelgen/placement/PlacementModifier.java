// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

/** Where and how often a feature is placed: a count per chunk, a height range, or on the surface. */
public class PlacementModifier {
    public static final Codec<PlacementModifier> CODEC = PlacementModifier::toJson;
    private final String type;
    private final int count, minY, maxY;

    private PlacementModifier(String type, int count, int minY, int maxY) { this.type = type; this.count = count; this.minY = minY; this.maxY = maxY; }

    public static PlacementModifier count(int count) { return new PlacementModifier("minecraft:count", count, 0, 0); }
    public static PlacementModifier heightRange(int minY, int maxY) { return new PlacementModifier("minecraft:height_range", 0, minY, maxY); }
    /**
     * Takes no heightmap type and always writes MOTION_BLOCKING, whereas the game's
     * HeightmapPlacement.onHeightmap takes the type to use.
     */
    public static PlacementModifier heightmap() { return new PlacementModifier("minecraft:heightmap", 0, 0, 0); }

    public String type() { return type; }
    public int count() { return count; }
    public int minY() { return minY; }
    public int maxY() { return maxY; }

    private JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        switch (type) {
            case "minecraft:count" -> json.addProperty("count", count);
            case "minecraft:heightmap" -> json.addProperty("heightmap", "MOTION_BLOCKING");
            default -> {
                JsonObject height = new JsonObject(), min = new JsonObject(), max = new JsonObject();
                min.addProperty("absolute", minY);
                max.addProperty("absolute", maxY);
                height.addProperty("type", "minecraft:uniform");
                height.add("min_inclusive", min);
                height.add("max_inclusive", max);
                json.add("height", height);
            }
        }
        return json;
    }
}
