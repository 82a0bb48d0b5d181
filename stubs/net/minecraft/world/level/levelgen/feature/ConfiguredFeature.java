// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.levelgen.feature;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/** A generator step of a type ("minecraft:ore", "minecraft:tree") placing the given blocks; size is an ore vein's block count. */
public record ConfiguredFeature<FC, F>(String type, List<Block> blocks, int size) {
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = feature -> {
        JsonArray states = new JsonArray();
        for (Block block : feature.blocks()) {
            JsonObject state = new JsonObject();
            state.addProperty("Name", BuiltInRegistries.BLOCK.getKey(block).toString());
            states.add(state);
        }
        JsonObject config = new JsonObject();
        config.addProperty("size", feature.size());
        config.add("states", states);
        JsonObject json = new JsonObject();
        json.addProperty("type", feature.type());
        json.add("config", config);
        return json;
    };
}
