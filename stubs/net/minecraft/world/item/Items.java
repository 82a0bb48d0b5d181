// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.food.FoodProperties.PossibleEffect;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Every item: a block item for each registered block (same id; crops, wires and wall variants are placed by
 * their seed/wire/standing items), then tools, materials, food and armour. Item tags are bound at the end.
 */
public class Items {
    private static final Map<Item, Integer> FUEL = new IdentityHashMap<>();
    private static final Map<Fluid, Item> BUCKETS = new HashMap<>();
    public static final Item AIR = register("air", new Item(new Item.Properties()));

    static {
        Item.BY_BLOCK.put(Blocks.AIR, AIR);
        Map<String, String> placedBy = Map.of("wheat", "wheat_seeds", "carrots", "carrot", "potatoes", "potato", "beetroots", "beetroot_seeds",
                "redstone_wire", "redstone", "tripwire", "string", "sweet_berry_bush", "sweet_berries", "melon_stem", "melon_seeds", "pumpkin_stem", "pumpkin_seeds");
        for (Block block : BuiltInRegistries.BLOCK.stream().toList()) {
            String id = BuiltInRegistries.BLOCK.getKey(block).getPath();
            if (id.endsWith("air") || List.of("water", "lava", "fire", "soul_fire", "nether_portal", "end_portal", "end_gateway", "moving_piston", "piston_head", "bubble_column", "frosted_ice").contains(id)
                    || id.startsWith("potted_") || id.startsWith("attached_") || id.contains("wall_") && BuiltInRegistries.BLOCK.containsKey(ResourceLocation.withDefaultNamespace(id.replace("wall_", "")))) continue;
            String itemId = placedBy.getOrDefault(id, id);
            // Every block item except beds stacks to 64 here, while in the game some blocks stack
            // lower, such as signs to 16 and cake to 1.
            var properties = new Item.Properties().stacksTo(id.endsWith("_bed") ? 1 : 64);
            if (List.of("carrot", "potato", "sweet_berries").contains(itemId)) properties.food(itemId.equals("carrot") ? FoodProperties.of(3, 0.6F) : FoodProperties.of(itemId.equals("potato") ? 1 : 2, itemId.equals("potato") ? 0.3F : 0.1F));
            ResourceLocation wall = ResourceLocation.withDefaultNamespace(id.replace("torch", "wall_torch").replace("_sign", "_wall_sign"));
            register(itemId, !wall.getPath().equals(id) && BuiltInRegistries.BLOCK.containsKey(wall)
                    ? new StandingAndWallBlockItem(block, BuiltInRegistries.BLOCK.get(wall), properties) : new BlockItem(block, properties));
        }
    }

    // Block items the stand-ins name (AIR when that block is not registered).
    public static final Item STONE = block("stone"), COBBLESTONE = block("cobblestone"), DIRT = block("dirt"), GRASS_BLOCK = block("grass_block");
    public static final Item OAK_LOG = block("oak_log"), OAK_PLANKS = block("oak_planks"), CRAFTING_TABLE = block("crafting_table"), FURNACE = block("furnace");
    public static final Item CHEST = block("chest"), TORCH = block("torch"), COBWEB = block("cobweb"), HAY_BLOCK = block("hay_block");
    public static final Item WHEAT_SEEDS = placer("wheat_seeds", null), CARROT = placer("carrot", FoodProperties.of(3, 0.6F)), POTATO = placer("potato", FoodProperties.of(1, 0.3F));
    public static final Item SWEET_BERRIES = placer("sweet_berries", FoodProperties.of(2, 0.1F)), REDSTONE = placer("redstone", null), STRING = placer("string", null);

    // Tools
    public static final Item WOODEN_SWORD = sword("wooden", Tiers.WOOD), WOODEN_SHOVEL = shovel("wooden", Tiers.WOOD), WOODEN_PICKAXE = pickaxe("wooden", Tiers.WOOD);
    public static final Item WOODEN_AXE = axe("wooden", Tiers.WOOD, 6, -3.2), WOODEN_HOE = hoe("wooden", Tiers.WOOD, 0, -3);
    public static final Item STONE_SWORD = sword("stone", Tiers.STONE), STONE_SHOVEL = shovel("stone", Tiers.STONE), STONE_PICKAXE = pickaxe("stone", Tiers.STONE);
    public static final Item STONE_AXE = axe("stone", Tiers.STONE, 7, -3.2), STONE_HOE = hoe("stone", Tiers.STONE, -1, -2);
    public static final Item GOLDEN_SWORD = sword("golden", Tiers.GOLD), GOLDEN_SHOVEL = shovel("golden", Tiers.GOLD), GOLDEN_PICKAXE = pickaxe("golden", Tiers.GOLD);
    public static final Item GOLDEN_AXE = axe("golden", Tiers.GOLD, 6, -3), GOLDEN_HOE = hoe("golden", Tiers.GOLD, 0, -3);
    public static final Item IRON_SWORD = sword("iron", Tiers.IRON), IRON_SHOVEL = shovel("iron", Tiers.IRON), IRON_PICKAXE = pickaxe("iron", Tiers.IRON);
    public static final Item IRON_AXE = axe("iron", Tiers.IRON, 6, -3.1), IRON_HOE = hoe("iron", Tiers.IRON, -2, -1);
    public static final Item DIAMOND_SWORD = sword("diamond", Tiers.DIAMOND), DIAMOND_SHOVEL = shovel("diamond", Tiers.DIAMOND), DIAMOND_PICKAXE = pickaxe("diamond", Tiers.DIAMOND);
    public static final Item DIAMOND_AXE = axe("diamond", Tiers.DIAMOND, 5, -3), DIAMOND_HOE = hoe("diamond", Tiers.DIAMOND, -3, 0);
    public static final Item NETHERITE_SWORD = sword("netherite", Tiers.NETHERITE), NETHERITE_SHOVEL = shovel("netherite", Tiers.NETHERITE), NETHERITE_PICKAXE = pickaxe("netherite", Tiers.NETHERITE);
    public static final Item NETHERITE_AXE = axe("netherite", Tiers.NETHERITE, 5, -3), NETHERITE_HOE = hoe("netherite", Tiers.NETHERITE, -4, 0);
    /**
     * The game's shears have one more rule, mining vines and glow lichen at speed 2, which is
     * absent here.
     */
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238).component(net.minecraft.core.component.DataComponents.TOOL,
            new net.minecraft.world.item.component.Tool(List.of(net.minecraft.world.item.component.Tool.Rule.minesAndDrops(Blocks.COBWEB, 15F),
                    net.minecraft.world.item.component.Tool.Rule.overrideSpeed(BlockTags.LEAVES, 15F), net.minecraft.world.item.component.Tool.Rule.overrideSpeed(BlockTags.WOOL, 5F)), 1F, 1))));
    public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem(new Item.Properties().durability(64)));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    /**
     * A plain item here, so using it lights nothing, unlike the game's flint and steel.
     */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    /**
     * A plain item here, so it cannot be drawn or shot, unlike the game's bow.
     */
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));

    // Materials
    public static final Item STICK = item("stick"), COAL = item("coal"), CHARCOAL = item("charcoal"), DIAMOND = item("diamond"), EMERALD = item("emerald");
    public static final Item RAW_IRON = item("raw_iron"), RAW_GOLD = item("raw_gold"), RAW_COPPER = item("raw_copper");
    public static final Item IRON_INGOT = item("iron_ingot"), GOLD_INGOT = item("gold_ingot"), COPPER_INGOT = item("copper_ingot"), NETHERITE_INGOT = item("netherite_ingot");
    public static final Item NETHERITE_SCRAP = item("netherite_scrap"), IRON_NUGGET = item("iron_nugget"), GOLD_NUGGET = item("gold_nugget");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli"), QUARTZ = item("quartz"), FLINT = item("flint"), FEATHER = item("feather"), LEATHER = item("leather");
    /**
     * The ender pearl is a plain item here and is not thrown on use, unlike in the game.
     */
    public static final Item BONE = item("bone"), BONE_MEAL = item("bone_meal"), GUNPOWDER = item("gunpowder"), ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ARROW = item("arrow"), WHEAT = item("wheat"), PAPER = item("paper"), CLAY_BALL = item("clay_ball"), BRICK = item("brick"), BOWL = item("bowl");
    /**
     * Eggs and snowballs are plain items here and are not thrown on use, unlike in the game.
     */
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16))), SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item INK_SAC = item("ink_sac"), SLIME_BALL = item("slime_ball"), BLAZE_ROD = item("blaze_rod");
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = item("netherite_upgrade_smithing_template");

    // Food
    public static final Item APPLE = food("apple", 4, 0.3F), BREAD = food("bread", 5, 0.6F), BEEF = food("beef", 3, 0.3F), COOKED_BEEF = food("cooked_beef", 8, 0.8F);
    public static final Item PORKCHOP = food("porkchop", 3, 0.3F), COOKED_PORKCHOP = food("cooked_porkchop", 8, 0.8F);
    public static final Item CHICKEN = food("chicken", 2, 0.3F, new PossibleEffect("minecraft:hunger", 0.3F)), COOKED_CHICKEN = food("cooked_chicken", 6, 0.6F);
    public static final Item MUTTON = food("mutton", 2, 0.3F), COOKED_MUTTON = food("cooked_mutton", 6, 0.8F), RABBIT = food("rabbit", 3, 0.3F), COOKED_RABBIT = food("cooked_rabbit", 5, 0.6F);
    public static final Item COD = food("cod", 2, 0.1F), COOKED_COD = food("cooked_cod", 5, 0.6F), SALMON = food("salmon", 2, 0.1F), COOKED_SALMON = food("cooked_salmon", 6, 0.8F);
    /**
     * The game's pufferfish also gives hunger and nausea, while this stub lists only poison.
     */
    public static final Item TROPICAL_FISH = food("tropical_fish", 1, 0.1F), PUFFERFISH = food("pufferfish", 1, 0.1F, new PossibleEffect("minecraft:poison", 1F));
    public static final Item BAKED_POTATO = food("baked_potato", 5, 0.6F), BEETROOT = food("beetroot", 1, 0.6F), MELON_SLICE = food("melon_slice", 2, 0.3F), COOKIE = food("cookie", 2, 0.1F);
    /**
     * The game's dried kelp is eaten faster than other food, and this stub gives it no such speed.
     */
    public static final Item DRIED_KELP = food("dried_kelp", 1, 0.3F), PUMPKIN_PIE = food("pumpkin_pie", 8, 0.3F);
    public static final Item ROTTEN_FLESH = food("rotten_flesh", 4, 0.1F, new PossibleEffect("minecraft:hunger", 0.8F)), SPIDER_EYE = food("spider_eye", 2, 0.8F, new PossibleEffect("minecraft:poison", 1F));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(new FoodProperties(4, 9.6F, true, 1.6F,
            List.of(new PossibleEffect("minecraft:regeneration", 1F), new PossibleEffect("minecraft:absorption", 1F))))));
    /**
     * In the game the bowl is what eating the stew leaves, not a crafting remainder as set here.
     */
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties().stacksTo(1).food(FoodProperties.of(6, 0.6F)).craftRemainder(BOWL)));

    // Armour: defense per piece (helmet, chestplate, leggings, boots), toughness, durability factor
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorItem.Type.HELMET, 1, 0, 5), LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorItem.Type.CHESTPLATE, 3, 0, 5);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorItem.Type.LEGGINGS, 2, 0, 5), LEATHER_BOOTS = armor("leather_boots", ArmorItem.Type.BOOTS, 1, 0, 5);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", ArmorItem.Type.HELMET, 2, 0, 15), CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", ArmorItem.Type.CHESTPLATE, 5, 0, 15);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", ArmorItem.Type.LEGGINGS, 4, 0, 15), CHAINMAIL_BOOTS = armor("chainmail_boots", ArmorItem.Type.BOOTS, 1, 0, 15);
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorItem.Type.HELMET, 2, 0, 15), IRON_CHESTPLATE = armor("iron_chestplate", ArmorItem.Type.CHESTPLATE, 6, 0, 15);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorItem.Type.LEGGINGS, 5, 0, 15), IRON_BOOTS = armor("iron_boots", ArmorItem.Type.BOOTS, 2, 0, 15);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", ArmorItem.Type.HELMET, 2, 0, 7), GOLDEN_CHESTPLATE = armor("golden_chestplate", ArmorItem.Type.CHESTPLATE, 5, 0, 7);
    public static final Item GOLDEN_LEGGINGS = armor("golden_leggings", ArmorItem.Type.LEGGINGS, 3, 0, 7), GOLDEN_BOOTS = armor("golden_boots", ArmorItem.Type.BOOTS, 1, 0, 7);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", ArmorItem.Type.HELMET, 3, 2, 33), DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorItem.Type.CHESTPLATE, 8, 2, 33);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", ArmorItem.Type.LEGGINGS, 6, 2, 33), DIAMOND_BOOTS = armor("diamond_boots", ArmorItem.Type.BOOTS, 3, 2, 33);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", ArmorItem.Type.HELMET, 3, 3, 37), NETHERITE_CHESTPLATE = armor("netherite_chestplate", ArmorItem.Type.CHESTPLATE, 8, 3, 37);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", ArmorItem.Type.LEGGINGS, 6, 3, 37), NETHERITE_BOOTS = armor("netherite_boots", ArmorItem.Type.BOOTS, 3, 3, 37);

    static {
        var items = BuiltInRegistries.ITEM;
        // Item tags copied from the block tags of the same id (logs, planks, wool, *_ores, ...).
        for (TagKey<Block> tag : BuiltInRegistries.BLOCK.getTagNames().toList()) {
            String path = tag.location().getPath();
            // Every other block tag that has items becomes an item tag of the same id here. As a
            // result, tags the game has only for blocks, such as climbable, also exist for items,
            // whereas the game's item tags come from its data files.
            if (path.startsWith("mineable/") || path.startsWith("needs_") || path.startsWith("incorrect_for_")) continue;
            for (var holder : BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) {
                Item item = Item.byBlock(holder.value());
                if (item == AIR) continue;
                items.bind(tag(tag.location().toString()), item);
                if (path.endsWith("_ores")) {
                    items.bind(tag("c:ores"), item);
                    items.bind(tag("c:ores/" + path.substring(0, path.length() - 5)), item);
                }
            }
        }
        for (Item item : items.stream().toList()) {
            if (item instanceof SwordItem) items.bind(ItemTags.SWORDS, item);
            if (item instanceof HoeItem) items.bind(ItemTags.HOES, item);
            else if (item instanceof DiggerItem) items.bind(items.getKey(item).getPath().endsWith("_pickaxe") ? ItemTags.PICKAXES
                    : items.getKey(item).getPath().endsWith("_axe") ? ItemTags.AXES : ItemTags.SHOVELS, item);
        }
        for (String metal : List.of("iron", "gold", "copper")) {
            Item raw = block("raw_" + metal), ingot = block(metal + "_ingot"), storage = block("raw_" + metal + "_block");
            items.bind(tag("c:raw_materials"), raw);
            items.bind(tag("c:raw_materials/" + metal), raw);
            items.bind(tag("c:ingots"), ingot);
            items.bind(tag("c:ingots/" + metal), ingot);
            if (storage != AIR) items.bind(tag("c:storage_blocks/raw_" + metal), storage);
        }
        items.bind(tag("coals"), COAL, CHARCOAL);
        for (String stone : List.of("cobblestone", "cobbled_deepslate", "blackstone"))
            if (block(stone) != AIR) { items.bind(tag("stone_tool_materials"), block(stone)); items.bind(tag("stone_crafting_materials"), block(stone)); }
        items.bind(tag("fishes"), COD, COOKED_COD, SALMON, COOKED_SALMON, TROPICAL_FISH, PUFFERFISH);
        items.bind(tag("meat"), BEEF, COOKED_BEEF, PORKCHOP, COOKED_PORKCHOP, CHICKEN, COOKED_CHICKEN, MUTTON, COOKED_MUTTON, RABBIT, COOKED_RABBIT, ROTTEN_FLESH);
        items.bind(tag("c:rods/wooden"), STICK);

        // Furnace fuel, in ticks.
        fuel(tag("logs"), 300); fuel(tag("planks"), 300); fuel(tag("wooden_stairs"), 300); fuel(tag("wooden_slabs"), 150);
        // Only the items and tags listed here burn. The game also accepts other fuels, such as a
        // dried kelp block.
        fuel(tag("wooden_doors"), 200); fuel(tag("saplings"), 100); fuel(tag("wool"), 100); fuel(tag("wool_carpets"), 67);
        for (Item item : List.of(COAL, CHARCOAL)) FUEL.put(item, 1600);
        for (Item item : List.of(WOODEN_SWORD, WOODEN_SHOVEL, WOODEN_PICKAXE, WOODEN_AXE, WOODEN_HOE)) FUEL.put(item, 200);
        for (Item item : List.of(CRAFTING_TABLE, CHEST, block("barrel"), block("ladder"), FISHING_ROD, BOW)) if (item != AIR) FUEL.put(item, 300);
        for (Item item : List.of(STICK, BOWL)) FUEL.put(item, 100);
        FUEL.put(LAVA_BUCKET, 20000);
        FUEL.put(BLAZE_ROD, 2400);
        if (block("coal_block") != AIR) FUEL.put(block("coal_block"), 16000);
        BUCKETS.put(Fluids.WATER, WATER_BUCKET);
        BUCKETS.put(Fluids.LAVA, LAVA_BUCKET);
    }

    static int burnTime(Item item) { return FUEL.getOrDefault(item, 0); }

    /** The full bucket of a fluid (null if none). */
    static Item bucketOf(Fluid fluid) { return BUCKETS.get(fluid); }

    private static void fuel(TagKey<Item> tag, int ticks) { for (var holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) FUEL.put(holder.value(), ticks); }

    private static TagKey<Item> tag(String id) { return TagKey.create(Registries.ITEM, ResourceLocation.parse(id)); }

    /** Registers item under id; an id a block item already took keeps that block item. */
    private static Item register(String id, Item item) {
        var key = ResourceLocation.withDefaultNamespace(id);
        return BuiltInRegistries.ITEM.containsKey(key) ? BuiltInRegistries.ITEM.get(key) : Registry.register(BuiltInRegistries.ITEM, id, item);
    }

    private static Item item(String id) { return register(id, new Item(new Item.Properties())); }

    /** An item registered earlier (block items), AIR if there is none. */
    private static Item block(String id) { return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id)); }

    /** The item that places a crop or wire block; a plain item when that block is not registered. */
    private static Item placer(String id, FoodProperties food) {
        if (block(id) != AIR) return block(id);
        var properties = new Item.Properties();
        return register(id, new Item(food == null ? properties : properties.food(food)));
    }

    private static Item food(String id, int nutrition, float saturation, PossibleEffect... effects) {
        return register(id, new Item(new Item.Properties().food(FoodProperties.of(nutrition, saturation, effects))));
    }

    private static Item sword(String material, Tiers tier) { return register(material + "_sword", new SwordItem(tier, new Item.Properties())); }
    private static Item pickaxe(String material, Tiers tier) { return register(material + "_pickaxe", new DiggerItem(tier, BlockTags.MINEABLE_WITH_PICKAXE, 1, -2.8, new Item.Properties())); }
    private static Item shovel(String material, Tiers tier) { return register(material + "_shovel", new DiggerItem(tier, BlockTags.MINEABLE_WITH_SHOVEL, 1.5, -3, new Item.Properties())); }
    private static Item axe(String material, Tiers tier, double damage, double speed) { return register(material + "_axe", new DiggerItem(tier, BlockTags.MINEABLE_WITH_AXE, damage, speed, new Item.Properties())); }
    private static Item hoe(String material, Tiers tier, double damage, double speed) { return register(material + "_hoe", new HoeItem(tier, damage, speed, new Item.Properties())); }

    private static Item armor(String id, ArmorItem.Type type, int defense, float toughness, int factor) {
        return register(id, new ArmorItem(type, defense, toughness, factor, new Item.Properties()));
    }
}
