/*
 * Builds, per dimension and a little at a time, an index of which items world generation features
 * can yield and at which heights and biomes. index walks each biome of the generator's biome
 * source and that biome's placed features under a caller-given budget. ingest encodes each
 * feature's configuration as JSON to collect block names, turns those blocks into item ids, and
 * reads the placement modifiers into a Habitat. sources, habitats and searchHeight answer queries
 * against the index for the level's dimension.
 */
package com.telmevan.raj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

public final class ActorResourceKnowledge {
    /**
     * The vertical range and biome in which a feature places blocks. surface marks a range that
     * could not be narrowed or that follows the heightmap, and searchHeight gives no height for
     * such a habitat.
     */
    public record Habitat(int minimum, int maximum, boolean surface, String biome) {
    }

    /**
     * Holds one dimension's cursor and results: the biome iterator and the current biome's feature
     * iterator let indexing resume across calls.
     */
    private static final class Index {
        private final Iterator<Holder<Biome>> biomes;
        private Iterator<Holder<PlacedFeature>> features = List.<Holder<PlacedFeature>>of().iterator();
        private String biome = "";
        /**
         * Items produced per placed feature, so a feature shared by several biomes is decoded once
         * and only its habitat is recorded again.
         */
        private final Map<PlacedFeature, List<String>> decoded = new HashMap<>();
        private final Map<String, List<Habitat>> resources = new HashMap<>();
        /**
         * Maps an item id to the ids of blocks whose drops include that item.
         */
        private final Map<String, Set<String>> sourceBlocks = new HashMap<>();

        private Index(ServerLevel level) {
            biomes = level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes().iterator();
        }
    }

    private final Map<String, Index> dimensions = new HashMap<>();

    /**
     * Each budget unit ingests one feature, and moving past a biome with no features also uses up
     * a unit. Once every biome is exhausted, the call returns at once, and later calls do no work
     * for that dimension.
     */
    public void index(ServerLevel level, int budget) {
        Index current = dimensions.computeIfAbsent(
                level.dimension().location().toString(), key -> new Index(level));
        while (budget-- > 0) {
            if (!current.features.hasNext()) {
                if (!current.biomes.hasNext()) {
                    return;
                }
                Holder<Biome> biome = current.biomes.next();
                // Biomes without a registry key are indexed under an empty biome id.
                current.biome = biome.unwrapKey().map(key -> key.location().toString()).orElse("");
                // All feature steps of the biome's generation settings are flattened into a single
                // iterator.
                current.features = level.getChunkSource().getGenerator()
                        .getBiomeGenerationSettings(biome).features().stream()
                        .flatMap(HolderSet::stream).iterator();
                if (!current.features.hasNext()) {
                    continue;
                }
            }
            PlacedFeature feature = current.features.next().value();
            ingest(level, current, feature, current.biome);
        }
    }

    /**
     * Ingests one feature for a biome the caller supplies, creating the dimension's index if
     * needed.
     */
    void ingest(ServerLevel level, PlacedFeature feature, String biome) {
        Index current = dimensions.computeIfAbsent(
                level.dimension().location().toString(), key -> new Index(level));
        ingest(level, current, feature, biome);
    }

    private void ingest(ServerLevel level, Index current, PlacedFeature feature, String biome) {
        try {
            // Decoding runs once per feature; later calls reuse the cached item list and only
            // recompute the habitat for the new biome.
            List<String> producedItems = current.decoded.get(feature);
            if (producedItems == null) {
                Set<String> placedBlocks = new LinkedHashSet<>();
                // Up to 8 configured features are encoded with registry-aware ops so block states
                // appear as JSON, and blocks scans each encoding with its own budget of 1024
                // nodes.
                for (ConfiguredFeature<?, ?> configured : feature.getFeatures().limit(8L).toList()) {
                    Optional<JsonElement> encoded = ConfiguredFeature.DIRECT_CODEC.encodeStart(
                            RegistryOps.create(JsonOps.INSTANCE, level.registryAccess()),
                            configured).result();
                    encoded.ifPresent(value -> blocks(value, placedBlocks, new int[]{1024}));
                }
                Set<String> dropped = new LinkedHashSet<>();
                // At most 32 block names are turned into items, and names that are not registered
                // blocks are skipped.
                for (String blockId : placedBlocks.stream().limit(32L).toList()) {
                    Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(blockId)).orElse(null);
                    if (block == null) {
                        continue;
                    }
                    // The block's own item counts as produced but is not recorded as a source,
                    // unlike the drops gathered next.
                    ItemStack item = new ItemStack(block.asItem());
                    if (!item.isEmpty()) {
                        dropped.add(ActorInventory.id(item));
                    }
                    LinkedHashSet<String> sourceDrops = new LinkedHashSet<>(
                            ActorAcquisition.drops(level, block.defaultBlockState()).keySet());
                    // Drops are computed as if mined with a netherite pickaxe at the world spawn
                    // position, with no block entity and no breaking entity. They are merged with
                    // the declared drops before being recorded in sourceBlocks.
                    Block.getDrops(block.defaultBlockState(), level,
                                    level.getSharedSpawnPos(), null, null,
                                    new ItemStack(Items.NETHERITE_PICKAXE)).stream()
                            .filter(value -> !value.isEmpty())
                            .map(ActorInventory::id)
                            .forEach(sourceDrops::add);
                    sourceDrops.forEach(output -> current.sourceBlocks.computeIfAbsent(
                            output, key -> new LinkedHashSet<>()).add(blockId));
                    dropped.addAll(sourceDrops);
                    Block.getDrops(block.defaultBlockState(), level,
                                    level.getSharedSpawnPos(), null, null,
                                    new ItemStack(Items.NETHERITE_PICKAXE)).stream()
                            .filter(value -> !value.isEmpty())
                            .map(ActorInventory::id)
                            .forEach(dropped::add);
                }
                producedItems = new ArrayList<>(dropped);
                current.decoded.put(feature, producedItems);
            }
            // Without a narrower placement rule, a feature is taken to span the full build height
            // as a surface habitat; the top is getMaxBuildHeight minus one because that bound is
            // exclusive.
            Habitat habitat = new Habitat(level.getMinBuildHeight(), level.getMaxBuildHeight() - 1, true, biome);
            // Modifiers are read in order, and a later one replaces the habitat set by an earlier
            // one; a heightmap placement resets it to the full surface range.
            for (PlacementModifier modifier : feature.placement()) {
                Optional<JsonElement> encoded = PlacementModifier.CODEC.encodeStart(JsonOps.INSTANCE, modifier).result();
                if (encoded.isEmpty() || !encoded.get().isJsonObject()) {
                    continue;
                }
                JsonObject json = encoded.get().getAsJsonObject();
                if (json.has("height")) {
                    habitat = height(json.get("height"), level.getMinBuildHeight(),
                            level.getMaxBuildHeight() - 1, biome);
                }
                String type = json.has("type") ? json.get("type").getAsString() : "";
                if (type.equals("minecraft:heightmap") || type.equals("minecraft:heightmap_spread_double")) {
                    habitat = new Habitat(level.getMinBuildHeight(), level.getMaxBuildHeight() - 1, true, biome);
                }
            }
            for (String item : producedItems) {
                List<Habitat> habitats = current.resources.computeIfAbsent(item, key -> new ArrayList<>());
                // Each item keeps at most 128 distinct habitats.
                if (habitats.size() < 128 && !habitats.contains(habitat)) {
                    habitats.add(habitat);
                }
            }
        } catch (RuntimeException ignored) {
            // Any failure while decoding or reading placement caches an empty item list for the
            // feature so it is not decoded again; putIfAbsent keeps a list that was already
            // stored.
            current.decoded.putIfAbsent(feature, List.of());
        }
    }

    /**
     * Reads a height provider encoded as JSON. A min_inclusive and max_inclusive pair gives a
     * range, a value wrapper is unwrapped, and a single anchor gives a one-block range. With a
     * build range of -64 to 319, min_inclusive {above_bottom: 8} and max_inclusive {absolute: 30}
     * give Habitat(-56, 30, false). Any other shape falls back to the full range marked as
     * surface.
     */
    static Habitat height(JsonElement value, int minimum, int maximum, String biome) {
        if (value.isJsonObject()) {
            JsonObject height = value.getAsJsonObject();
            if (height.has("min_inclusive") && height.has("max_inclusive")) {
                int low = Math.clamp(anchor(height.get("min_inclusive"), minimum, maximum), minimum, maximum);
                // The high end is clamped to no lower than the low end, so an inverted pair
                // collapses to a single height.
                int high = Math.clamp(anchor(height.get("max_inclusive"), minimum, maximum), low, maximum);
                return new Habitat(low, high, false, biome);
            }
            if (height.has("value")) {
                return height(height.get("value"), minimum, maximum, biome);
            }
            if (height.has("absolute") || height.has("above_bottom") || height.has("below_top")) {
                int anchored = Math.clamp(anchor(height, minimum, maximum), minimum, maximum);
                return new Habitat(anchored, anchored, false, biome);
            }
        }
        return new Habitat(minimum, maximum, true, biome);
    }

    /**
     * Converts one vertical anchor to an absolute y: below_top 10 with a maximum of 319 gives 309,
     * and above_bottom 8 with a minimum of -64 gives -56. A value that is not a JSON object
     * throws.
     */
    private static int anchor(JsonElement value, int minimum, int maximum) {
        JsonObject object = value.getAsJsonObject();
        if (object.has("absolute")) {
            return object.get("absolute").getAsInt();
        }
        if (object.has("above_bottom")) {
            return minimum + object.get("above_bottom").getAsInt();
        }
        if (object.has("below_top")) {
            return maximum - object.get("below_top").getAsInt();
        }
        // An object with none of the three keys counts as the bottom.
        return minimum;
    }

    /**
     * Walks the JSON depth-first and collects every string Name value. The budget is shared
     * through the array and decremented at each node, so the walk visits at most 1024 nodes.
     */
    private static void blocks(JsonElement value, Set<String> result, int[] budget) {
        if (budget[0]-- <= 0) {
            return;
        }
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            if (object.has("Name") && object.get("Name").isJsonPrimitive()) {
                result.add(object.get("Name").getAsString());
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                blocks(entry.getValue(), result, budget);
            }
        } else if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) {
                blocks(child, result, budget);
            }
        }
    }

    /**
     * Returns the default states of at most 32 blocks known to drop the item in this level's
     * dimension, or an empty list if the dimension has not been indexed.
     */
    public List<BlockState> sources(ServerLevel level, String item) {
        Index current = dimensions.get(level.dimension().location().toString());
        if (current == null) {
            return List.of();
        }
        return current.sourceBlocks.getOrDefault(item, Set.of()).stream()
                .limit(32L)
                .map(id -> BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState())
                .toList();
    }

    /**
     * Returns an unmodifiable copy; the list is empty for dimensions that have not been indexed
     * and for unknown items.
     */
    public List<Habitat> habitats(ServerLevel level, String item) {
        Index current = dimensions.get(level.dimension().location().toString());
        return current == null ? List.of() : List.copyOf(current.resources.getOrDefault(item, List.of()));
    }

    /**
     * Turns a caller's sequence number into a search height. The habitat is chosen by sequence
     * modulo the habitat count, and the offset by sequence times 37 modulo the range size. For
     * habitat (-56, 30) and sequence 3, the offset is 111 mod 87 = 24, giving y = -32. Surface
     * habitats and items without habitats yield no height.
     */
    public OptionalInt searchHeight(ServerLevel level, String item, long sequence) {
        List<Habitat> habitats = habitats(level, item);
        if (habitats.isEmpty()) {
            return OptionalInt.empty();
        }
        Habitat selected = habitats.get(Math.floorMod(sequence, habitats.size()));
        if (selected.surface()) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(selected.minimum()
                + Math.floorMod(sequence * 37L, selected.maximum() - selected.minimum() + 1));
    }
}
