// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The blocks the mod names and those the plain world is made of; block tags are bound at the end. */
public class Blocks {
    public static final Block AIR = register("air", new Block(p().air()));
    /**
     * The game's loot table gives stone itself when mined with Silk Touch; Block.drops here never
     * looks at enchantments, so stone always yields cobblestone.
     */
    public static final Block STONE = register("stone", new Block(p().strength(1.5F, 6F).requiresCorrectToolForDrops().drops("minecraft:cobblestone")));
    public static final Block COBBLESTONE = register("cobblestone", new Block(p().strength(2F, 6F).requiresCorrectToolForDrops()));
    public static final Block BEDROCK = register("bedrock", new Block(p().strength(-1F, 3600000F).noLootTable()));
    public static final Block OBSIDIAN = register("obsidian", new Block(p().strength(50F, 1200F).requiresCorrectToolForDrops()));
    /**
     * A plain Block without randomTicks, unlike the game's GrassBlock, which spreads onto dirt on
     * random ticks; Silk Touch does not keep it here either.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(p().strength(.6F).drops("minecraft:dirt")));
    public static final Block DIRT = register("dirt", new Block(p().strength(.5F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(p().strength(.5F)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(p().strength(.5F)));
    public static final Block FARMLAND = register("farmland", new FarmBlock(p().strength(.6F).partial().randomTicks().drops("minecraft:dirt")));
    public static final Block SAND = register("sand", new FallingBlock(p().strength(.5F)));
    public static final Block GRAVEL = register("gravel", new FallingBlock(p().strength(.6F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Fluids.FLOWING_WATER, "minecraft:water_bucket", p().strength(100F)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Fluids.FLOWING_LAVA, "minecraft:lava_bucket", p().strength(100F).lightLevel(15)));
    public static final Block COAL_ORE = ore("coal_ore", "minecraft:coal", 1, 1);
    public static final Block IRON_ORE = ore("iron_ore", "minecraft:raw_iron", 1, 1);
    public static final Block COPPER_ORE = ore("copper_ore", "minecraft:raw_copper", 2, 5);
    public static final Block GOLD_ORE = ore("gold_ore", "minecraft:raw_gold", 1, 1);
    public static final Block REDSTONE_ORE = ore("redstone_ore", "minecraft:redstone", 4, 5);
    public static final Block DIAMOND_ORE = ore("diamond_ore", "minecraft:diamond", 1, 1);
    public static final Block COAL_BLOCK = register("coal_block", new Block(p().strength(5F, 6F).requiresCorrectToolForDrops()));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(p().strength(5F, 6F).requiresCorrectToolForDrops()));
    public static final Block RAW_COPPER_BLOCK = register("raw_copper_block", new Block(p().strength(5F, 6F).requiresCorrectToolForDrops()));
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", new Block(p().strength(5F, 6F).requiresCorrectToolForDrops()));
    public static final Block OAK_LOG = register("oak_log", new Block(p().strength(2F)));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(p().strength(2F)));
    public static final Block BIRCH_LOG = register("birch_log", new Block(p().strength(2F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(p().strength(2F, 3F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(p().strength(2F, 3F)));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(p().strength(2F, 3F)));
    /**
     * The game's leaves are built with randomTicks so they can decay away from logs; these are
     * not.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(p().strength(.2F)));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(p().strength(.2F)));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(p().strength(.2F)));
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(plant().randomTicks()));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(p().strength(2F, 3F)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(p().strength(2F, 3F).partial()));
    public static final Block OAK_FENCE = register("oak_fence", new Block(p().strength(2F, 3F).partial()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(p().strength(3F).partial()));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new Block(p().strength(3F).partial()));
    public static final Block OAK_BUTTON = register("oak_button", new Block(p().strength(.5F).noCollission().signal()));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new SlabBlock(p().strength(2F, 6F).requiresCorrectToolForDrops()));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", new StairBlock(p().strength(2F, 6F).partial().requiresCorrectToolForDrops()));
    /**
     * Both tables are plain Blocks here, where the game has CraftingTableBlock and
     * SmithingTableBlock, whose use opens their menus.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(p().strength(2.5F)));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(p().strength(2.5F)));
    public static final Block CHEST = register("chest", new ChestBlock(p().strength(2.5F).partial()));
    public static final Block BARREL = register("barrel", new BarrelBlock(p().strength(2.5F)));
    public static final Block FURNACE = register("furnace", new AbstractFurnaceBlock(p().strength(3.5F).requiresCorrectToolForDrops(), FurnaceBlockEntity::new) { });
    public static final Block BLAST_FURNACE = register("blast_furnace", new AbstractFurnaceBlock(p().strength(3.5F).requiresCorrectToolForDrops(), BlastFurnaceBlockEntity::new) { });
    public static final Block SMOKER = register("smoker", new AbstractFurnaceBlock(p().strength(3.5F).requiresCorrectToolForDrops(), SmokerBlockEntity::new) { });
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(p().strength(.5F).partial().requiresCorrectToolForDrops().lightLevel(1)));
    public static final Block CRAFTER = register("crafter", new CrafterBlock(p().strength(1.5F, 3.5F).requiresCorrectToolForDrops()));
    public static final Block LADDER = register("ladder", new LadderBlock(p().strength(.4F).partial()));
    public static final Block TORCH = register("torch", new Block(plant().lightLevel(14)));
    public static final Block WALL_TORCH = register("wall_torch", new LadderBlock(plant().lightLevel(14).drops("minecraft:torch")));
    public static final Block SOUL_TORCH = register("soul_torch", new Block(plant().lightLevel(10)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new LadderBlock(plant().lightLevel(10).drops("minecraft:soul_torch")));
    public static final Block LANTERN = register("lantern", new Block(p().strength(3.5F).partial().requiresCorrectToolForDrops().lightLevel(15)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(p().strength(3.5F).partial().requiresCorrectToolForDrops().lightLevel(10)));
    public static final Block FIRE = register("fire", new BaseFireBlock(p().instabreak().lightLevel(15)));
    public static final Block SOUL_FIRE = register("soul_fire", new BaseFireBlock(p().instabreak().lightLevel(10)));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(p().strength(-1F).noCollission().noLootTable().lightLevel(11)));
    public static final Block END_PORTAL = register("end_portal", new Block(p().strength(-1F, 3600000F).noCollission().noLootTable().lightLevel(15)));
    public static final Block END_GATEWAY = register("end_gateway", new Block(p().strength(-1F, 3600000F).noCollission().noLootTable().lightLevel(15)));
    /**
     * The game's cobweb drops itself with shears or Silk Touch and string otherwise; this stub
     * always names string.
     */
    public static final Block COBWEB = register("cobweb", new Block(p().strength(4F).noCollission().requiresCorrectToolForDrops().drops("minecraft:string")));
    // Grass and ferns drop a wheat seed one time in eight (a rolled count of -6..0 drops nothing).
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(plant().replaceable().drops("minecraft:wheat_seeds", -6, 1)) { });
    public static final Block FERN = register("fern", new BushBlock(plant().replaceable().drops("minecraft:wheat_seeds", -6, 1)) { });
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(plant().replaceable().noLootTable()));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(plant().replaceable().noLootTable()));
    public static final Block DANDELION = register("dandelion", new FlowerBlock(plant()));
    public static final Block POPPY = register("poppy", new FlowerBlock(plant()));
    public static final Block SUNFLOWER = register("sunflower", new TallFlowerBlock(plant()));
    public static final Block WHEAT = register("wheat", new CropBlock(plant().randomTicks(), "minecraft:wheat"));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(plant().randomTicks()));
    public static final Block CACTUS = register("cactus", new CactusBlock(p().strength(.4F).partial().randomTicks()));
    public static final Block HAY_BLOCK = register("hay_block", new Block(p().strength(.5F)));
    public static final Block WHITE_BED = register("white_bed", new BedBlock(p().strength(.2F).partial()));
    public static final Block RED_BED = register("red_bed", new BedBlock(p().strength(.2F).partial()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(p().strength(.8F)));
    public static final Block WHITE_CARPET = register("white_carpet", new Block(p().strength(.1F).partial()));
    public static final Block SNOW = register("snow", new SnowLayerBlock(p().strength(.1F).partial().replaceable().requiresCorrectToolForDrops().drops("minecraft:snowball")));
    public static final Block GLASS = register("glass", new Block(p().strength(.3F).noOcclusion().noLootTable()));
    public static final Block TNT = register("tnt", new TntBlock(p().instabreak()));
    public static final Block RAIL = register("rail", new BaseRailBlock(p().strength(.7F).noCollission()) { });

    static {
        var tags = BuiltInRegistries.BLOCK;
        tags.bind(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG);
        tags.bind(BlockTags.PLANKS, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS);
        tags.bind(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES);
        tags.bind(BlockTags.SAPLINGS, OAK_SAPLING);
        tags.bind(BlockTags.DIRT, DIRT, COARSE_DIRT, ROOTED_DIRT, GRASS_BLOCK);
        tags.bind(BlockTags.BASE_STONE_OVERWORLD, STONE);
        tags.bind(BlockTags.COAL_ORES, COAL_ORE);
        tags.bind(BlockTags.IRON_ORES, IRON_ORE);
        tags.bind(BlockTags.COPPER_ORES, COPPER_ORE);
        tags.bind(BlockTags.GOLD_ORES, GOLD_ORE);
        tags.bind(BlockTags.SLABS, OAK_SLAB, COBBLESTONE_SLAB);
        tags.bind(BlockTags.STAIRS, OAK_STAIRS, COBBLESTONE_STAIRS);
        tags.bind(BlockTags.WOODEN_DOORS, OAK_DOOR);
        tags.bind(BlockTags.FENCES, OAK_FENCE);
        tags.bind(BlockTags.TRAPDOORS, OAK_TRAPDOOR);
        tags.bind(BlockTags.BUTTONS, OAK_BUTTON);
        tags.bind(BlockTags.RAILS, RAIL);
        tags.bind(BlockTags.WOOL, WHITE_WOOL);
        tags.bind(BlockTags.WOOL_CARPETS, WHITE_CARPET);
        // The game's tags list many more blocks; these name only what this stub registers.
        tags.bind(BlockTags.MINEABLE_WITH_PICKAXE, STONE, COBBLESTONE, OBSIDIAN, COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, REDSTONE_ORE, DIAMOND_ORE,
                COAL_BLOCK, RAW_IRON_BLOCK, RAW_COPPER_BLOCK, RAW_GOLD_BLOCK, COBBLESTONE_SLAB, COBBLESTONE_STAIRS, FURNACE, BLAST_FURNACE, SMOKER,
                BREWING_STAND, CRAFTER, LANTERN, SOUL_LANTERN, RAIL);
        tags.bind(BlockTags.MINEABLE_WITH_AXE, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, OAK_SLAB, OAK_STAIRS, OAK_FENCE,
                OAK_DOOR, OAK_TRAPDOOR, OAK_BUTTON, CRAFTING_TABLE, SMITHING_TABLE, CHEST, BARREL, LADDER);
        tags.bind(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, COARSE_DIRT, ROOTED_DIRT, GRASS_BLOCK, FARMLAND, SAND, GRAVEL, SNOW);
        tags.bind(BlockTags.MINEABLE_WITH_HOE, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, HAY_BLOCK);
        tags.bind(BlockTags.NEEDS_STONE_TOOL, IRON_ORE, COPPER_ORE, RAW_IRON_BLOCK, RAW_COPPER_BLOCK);
        tags.bind(BlockTags.NEEDS_IRON_TOOL, GOLD_ORE, REDSTONE_ORE, DIAMOND_ORE, RAW_GOLD_BLOCK);
        tags.bind(BlockTags.NEEDS_DIAMOND_TOOL, OBSIDIAN);
    }

    private static Properties p() { return Properties.of(); }
    private static Properties plant() { return Properties.of().instabreak().noCollission(); }
    private static Block ore(String id, String drop, int min, int max) { return register(id, new Block(p().strength(3F).requiresCorrectToolForDrops().drops(drop, min, max))); }
    private static <T extends Block> T register(String id, T block) { return Registry.register(BuiltInRegistries.BLOCK, id, block); }
}
