// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * The plain world: rolling terrain of bedrock, stone, dirt and grass around sea level 63, water in the dips,
 * then the biome's features (ore veins, oak trees, grass and flowers). A generator without terrain leaves chunks empty.
 */
public class ChunkGenerator {
    /**
     * This is a fixed constant here. In the game, each generator reports its own sea level, which
     * is 63 for the usual overworld.
     */
    public static final int SEA_LEVEL = 63;
    private static final ResourceKey<Registry<Biome>> BIOMES = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome"));
    private final boolean terrain;
    private final BiomeSource biomeSource;

    public ChunkGenerator(boolean terrain) {
        this.terrain = terrain;
        List<HolderSet<PlacedFeature>> features = terrain ? List.of(HolderSet.direct(List.of(
                ore(Blocks.COAL_ORE, 12, 20, 0, 128), ore(Blocks.IRON_ORE, 8, 10, -24, 72), ore(Blocks.COPPER_ORE, 8, 6, 0, 96),
                ore(Blocks.GOLD_ORE, 6, 4, -64, 32), ore(Blocks.REDSTONE_ORE, 6, 4, -64, 16), ore(Blocks.DIAMOND_ORE, 5, 1, -64, 16),
                surface("minecraft:tree", 2, Blocks.OAK_LOG, Blocks.OAK_LEAVES), surface("minecraft:random_patch", 10, Blocks.SHORT_GRASS),
                surface("minecraft:flower", 2, Blocks.DANDELION, Blocks.POPPY)))) : List.of();
        Biome biome = new Biome(new BiomeGenerationSettings(features));
        // Here one biome covers the whole world, while the game's biome sources choose a biome for
        // each position.
        biomeSource = new BiomeSource(new Holder.Reference<>(null, ResourceKey.create(BIOMES, ResourceLocation.withDefaultNamespace(terrain ? "plains" : "the_void")), biome));
    }

    private static Holder<PlacedFeature> ore(Block ore, int size, int count, int minY, int maxY) {
        return Holder.direct(new PlacedFeature(Holder.direct(new ConfiguredFeature<>("minecraft:ore", List.of(ore), size)), List.of(PlacementModifier.count(count), PlacementModifier.heightRange(minY, maxY))));
    }

    private static Holder<PlacedFeature> surface(String type, int count, Block... blocks) {
        return Holder.direct(new PlacedFeature(Holder.direct(new ConfiguredFeature<>(type, List.of(blocks), 1)), List.of(PlacementModifier.count(count), PlacementModifier.heightmap())));
    }

    public BiomeSource getBiomeSource() { return biomeSource; }
    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) { return biome.value().getGenerationSettings(); }

    /** Fills a new chunk. Every write stays inside the chunk, so generating never reaches into a neighbour. */
    public void generate(LevelChunk chunk, long seed) {
        if (!terrain) return;
        Level level = chunk.getLevel();
        int minY = level.getMinBuildHeight(), baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        Random random = new Random(seed ^ chunk.getPos().toLong() * 0x9E3779B97F4A7C15L);
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                int top = surfaceHeight(seed, baseX + x, baseZ + z);
                for (int y = minY; y <= Math.max(top, SEA_LEVEL); y++) {
                    BlockState state = y == minY || y < minY + 4 && random.nextInt(y - minY + 1) == 0 ? Blocks.BEDROCK.defaultBlockState()
                            : y < top - 3 ? Blocks.STONE.defaultBlockState()
                            : y < top ? (top <= SEA_LEVEL ? Blocks.SAND : Blocks.DIRT).defaultBlockState()
                            : y == top ? (top < SEA_LEVEL - 2 ? Blocks.GRAVEL : top <= SEA_LEVEL ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState()
                            : Blocks.WATER.defaultBlockState();
                    chunk.setBlockState(x, y, z, state);
                }
            }
        Function<BlockPos, BlockState> get = chunk::getBlockState;
        BiConsumer<BlockPos, BlockState> set = (pos, state) -> chunk.setBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        for (HolderSet<PlacedFeature> step : biomeSource.biome().value().getGenerationSettings().features())
            for (Holder<PlacedFeature> holder : step) place(chunk, holder.value(), random, get, set);
    }

    private void place(LevelChunk chunk, PlacedFeature placed, Random random, Function<BlockPos, BlockState> get, BiConsumer<BlockPos, BlockState> set) {
        int count = 1, low = 0, high = 0;
        boolean onSurface = false;
        for (PlacementModifier modifier : placed.placement())
            switch (modifier.type()) {
                case "minecraft:count" -> count = modifier.count();
                case "minecraft:heightmap" -> onSurface = true;
                // Here any modifier other than count and heightmap is read as a height range. The
                // game runs every modifier in order as its own placement step.
                default -> { low = modifier.minY(); high = modifier.maxY(); }
            }
        ConfiguredFeature<?, ?> feature = placed.feature().value();
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        for (int i = 0; i < count; i++) {
            int x = 2 + random.nextInt(12), z = 2 + random.nextInt(12);
            int y = onSurface ? chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) : low + random.nextInt(high - low + 1);
            BlockPos pos = new BlockPos(baseX + x, y, baseZ + z);
            boolean grass = get.apply(pos.below()).is(Blocks.GRASS_BLOCK) && get.apply(pos).isAir();
            switch (feature.type()) {
                case "minecraft:ore" -> vein(pos, feature.blocks().get(0).defaultBlockState(), feature.size(), random, get, set, baseX, baseZ);
                case "minecraft:tree" -> { if (grass) tree(pos, random, get, set); }
                default -> { if (grass) set.accept(pos, feature.blocks().get(random.nextInt(feature.blocks().size())).defaultBlockState()); }
            }
        }
    }

    /** A random walk from pos turning stone into ore, kept inside the chunk. */
    private static void vein(BlockPos pos, BlockState ore, int size, Random random, Function<BlockPos, BlockState> get, BiConsumer<BlockPos, BlockState> set, int baseX, int baseZ) {
        for (int i = 0; i < size; i++) {
            if (pos.getX() >= baseX && pos.getX() < baseX + 16 && pos.getZ() >= baseZ && pos.getZ() < baseZ + 16 && get.apply(pos).is(Blocks.STONE)) set.accept(pos, ore);
            pos = pos.offset(random.nextInt(3) - 1, random.nextInt(3) - 1, random.nextInt(3) - 1);
        }
    }

    /** An oak: a trunk of 4-6 logs under a round crown of leaves (radius 2, then 1 at the top). */
    private static boolean tree(BlockPos base, Random random, Function<BlockPos, BlockState> get, BiConsumer<BlockPos, BlockState> set) {
        int height = 4 + random.nextInt(3);
        for (int y = 0; y <= height; y++) if (!get.apply(base.above(y)).canBeReplaced() && !get.apply(base.above(y)).is(Blocks.OAK_SAPLING)) return false;
        for (int dy = height - 3; dy <= height; dy++) {
            int radius = dy >= height - 1 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && (radius == 1 && dy == height || random.nextBoolean())) continue;
                    BlockPos leaf = base.offset(dx, dy, dz);
                    if (get.apply(leaf).canBeReplaced()) set.accept(leaf, Blocks.OAK_LEAVES.defaultBlockState());
                }
        }
        for (int y = 0; y < height; y++) set.accept(base.above(y), Blocks.OAK_LOG.defaultBlockState());
        set.accept(base.below(), Blocks.DIRT.defaultBlockState());
        return true;
    }

    /** Grows an oak at a sapling through the level's one write path. */
    public static boolean growTree(Level level, BlockPos pos, Random random) {
        // Here this always grows the same oak, while in the game a sapling grows from its own
        // configured tree features.
        return tree(pos, random, level::getBlockState, (at, state) -> level.setBlock(at, state, Block.UPDATE_ALL));
    }

    /** The terrain's top block height at (x, z): smooth value noise around 65. */
    public static int surfaceHeight(long seed, int x, int z) {
        // Two layers of value noise give only a height map here. The game's terrain comes from 3D
        // density noise, which also makes caves and overhangs.
        return 65 + (int) Math.round(9 * noise(seed, x / 64.0, z / 64.0) + 3 * noise(seed + 1, x / 20.0, z / 20.0));
    }

    private static double noise(long seed, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fz = smooth(z - z0);
        double a = lattice(seed, x0, z0) + (lattice(seed, x0 + 1, z0) - lattice(seed, x0, z0)) * fx;
        double b = lattice(seed, x0, z0 + 1) + (lattice(seed, x0 + 1, z0 + 1) - lattice(seed, x0, z0 + 1)) * fx;
        return a + (b - a) * fz;
    }

    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    private static double lattice(long seed, int x, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        return ((h ^ h >>> 33) >>> 11) * 0x1.0p-53 * 2 - 1;
    }
}
