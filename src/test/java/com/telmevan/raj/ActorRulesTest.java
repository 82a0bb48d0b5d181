/*
 * Checks the rules behind gathering, crafting and smelting against one server that the whole class
 * shares. Each test does its work on the server thread through onServer. Tests that need a base
 * build their own TrackingData with atStation, which places a station at a column not used by any
 * other test. Together the tests cover recipe pursuit step by step, how furnaces are fueled and
 * emptied, outcome scoring, tool choice and drops, the inventory's take, add, select and save, the
 * player's machine access, which input a plan makes first, and the tag-based tests in Terrain.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the actor's gathering, crafting and smelting rest on, through its inventory, terrain and recipe classes on a started server. */
class ActorRulesTest {
  /**
   * The directory is static so that it lasts for the whole class, like the one server that start
   * launches.
   */
  @TempDir static Path game;
  static Main.Host host;

  @BeforeAll
  static void start() throws Exception {
    host = Main.start(game.resolve("world"), "Steve");
  }

  @AfterAll
  static void stop() {
    host.stop();
  }

  /** Runs on the server thread, between ticks. */
  static void onServer(Runnable work) {
    // join blocks the test thread until the work has run on the server. A failed assertion inside
    // surfaces as a CompletionException from join, so the test still fails.
    CompletableFuture.runAsync(work, host.server()::execute).join();
  }

  /**
   * The map's keys are slot indices. Slots not in the map keep whatever the model's saved
   * inventory held.
   */
  static ActorInventory carrying(ActorModel actor, Map<Integer, ItemStack> stacks) {
    var inventory = new ActorInventory(actor, host.server().registryAccess());
    stacks.forEach(inventory.slots::set);
    return inventory;
  }

  /** A model of its own (the running actor is left alone) whose base has the station at the surface of column (x, z). */
  static TrackingData atStation(ServerLevel level, int x, int z, BlockState station) {
    // This height is the first free block above the column's top solid block, leaves ignored, so
    // the station sits on the surface.
    BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    // Flag 3 places the block with neighbour updates and notifies clients. The tests later read
    // the block entity at this position.
    level.setBlock(pos, station, 3);
    var data = new TrackingData();
    var point = BehaviorTracker.point(level, pos);
    var base = new ActorModel.Base();
    base.id = "test";
    base.center = point;
    base.workstations.add(point);
    // The base maps the station's key to its block id, so the base knows which workstation stands
    // at its center.
    base.blocks.put(TrackingModel.blockKey(point), BlockEvidence.id(station));
    data.model.actor.bases.add(base);
    data.model.actor.activeBase = base.id;
    // The actor stands one block above the station.
    data.model.actor.position = BehaviorTracker.point(level, pos.above());
    // Recipes are indexed for this data before any test calls pursue or work.
    ActorEngine.get(host.server(), data).recipes().index(level, Integer.MAX_VALUE);
    return data;
  }

  @Test
  void withLogsAndACraftingTableAtItsBaseTheActorCraftsPlanksSticksAndThenAPickaxe() {
    onServer(() -> {
      ServerLevel level = host.server().overworld();
      TrackingData data = atStation(level, -12, 9, Blocks.CRAFTING_TABLE.defaultBlockState());
      var inventory = carrying(data.model.actor, Map.of(0, new ItemStack(Items.OAK_LOG, 3)));
      var recipes = ActorEngine.get(host.server(), data).recipes();
      // Each pursue call takes one crafting step. This first step turns one of the 3 logs into 4
      // planks and leaves 2 logs.
      assertTrue(recipes.pursue(level, data, inventory, "minecraft:wooden_pickaxe", 1));
      assertEquals(2, inventory.count("minecraft:oak_log"));
      assertEquals(4, inventory.count("minecraft:oak_planks"));
      // At most eight more steps, and the loop stops as soon as a pickaxe exists.
      for (int step = 0; step < 8 && inventory.count("minecraft:wooden_pickaxe") == 0; step++)
        assertTrue(recipes.pursue(level, data, inventory, "minecraft:wooden_pickaxe", 1), data.model.actor.status);
      assertEquals(1, inventory.count("minecraft:wooden_pickaxe"));
      // Trace: 2 logs give 8 planks. 2 planks give 4 sticks. The pickaxe takes 3 planks and 2
      // sticks. That leaves 1 log, 3 planks and 2 sticks.
      assertEquals(1, inventory.count("minecraft:oak_log"));
      assertEquals(3, inventory.count("minecraft:oak_planks"));
      assertEquals(2, inventory.count("minecraft:stick"));
      assertEquals("Crafted 1 minecraft:wooden_pickaxe", data.model.actor.status);
    });
  }

  @Test
  void rawIronIsSmeltedAtTheBaseFurnaceOnceItsCookingTimeHasPassed() {
    onServer(() -> {
      ServerLevel level = host.server().overworld();
      TrackingData data = atStation(level, 12, -9, Blocks.FURNACE.defaultBlockState());
      var inventory = carrying(data.model.actor, Map.of(0, new ItemStack(Items.RAW_IRON, 2), 1, new ItemStack(Items.COAL)));
      var recipes = ActorEngine.get(host.server(), data).recipes();
      assertTrue(recipes.pursue(level, data, inventory, "minecraft:iron_ingot", 1));
      assertEquals("Processing minecraft:iron_ingot", data.model.actor.status);
      // The coal is gone while no ingot exists yet.
      assertEquals(0, inventory.count("minecraft:coal"), "the fuel is used when cooking starts");
      assertFalse(recipes.pursue(level, data, inventory, "minecraft:iron_ingot", 1), "still cooking");
      assertEquals(0, inventory.count("minecraft:iron_ingot"));
      // Setting the clock to readyAt skips the cooking time without running any ticks.
      data.model.clock = data.model.actor.readyAt;
      assertTrue(recipes.pursue(level, data, inventory, "minecraft:iron_ingot", 1));
      assertEquals(1, inventory.count("minecraft:iron_ingot"));
      // Only the one ingot asked for is smelted, so 1 of the 2 raw iron remains.
      assertEquals(1, inventory.count("minecraft:raw_iron"));
    });
  }

  @Test
  void aFurnaceIsFueledForItsWholeInputAndAnInputWithoutARecipeIsLeftInIt() {
    onServer(() -> {
      ServerLevel level = host.server().overworld();
      TrackingData blasting = atStation(level, 16, -14, Blocks.BLAST_FURNACE.defaultBlockState());
      Container blastFurnace = (Container) level.getBlockEntity(ActorWorld.pos(blasting.model.actor.base().center));
      blastFurnace.setItem(0, new ItemStack(Items.RAW_IRON, 16));
      // Fuel is sized to the whole input: at 800 ticks per coal and 8 raw iron per coal, 16 raw
      // iron need 2 coal in fuel slot 1.
      assertTrue(ActorMachines.tidy(level, blasting, carrying(blasting.model.actor, Map.of(0, new ItemStack(Items.COAL, 8)))));
      assertEquals(2, blastFurnace.getItem(1).getCount(), "a blast furnace burns coal for 800 ticks, 8 raw iron");
      // Raw iron blocks have no smelting recipe, and an inventory full of coal cannot take them back.
      TrackingData smelting = atStation(level, 16, -18, Blocks.FURNACE.defaultBlockState());
      Container furnace = (Container) level.getBlockEntity(ActorWorld.pos(smelting.model.actor.base().center));
      furnace.setItem(0, new ItemStack(Blocks.RAW_IRON_BLOCK.asItem(), 2));
      var full = carrying(smelting.model.actor, Map.of());
      // Every slot holds a full stack of coal, so nothing taken out of the furnace would fit.
      full.slots.replaceAll(ignored -> new ItemStack(Items.COAL, 64));
      // tidy returns false here, the two raw iron blocks stay in input slot 0, and no fuel is
      // added.
      assertFalse(ActorMachines.tidy(level, smelting, full));
      assertEquals(2, furnace.getItem(0).getCount());
      assertTrue(furnace.getItem(1).isEmpty());
    });
  }

  @Test
  void aShelterWithNothingBuiltAndNoBaseScoresNoEnclosedSpace() {
    onServer(() -> {
      var data = new TrackingData();
      data.model.actor.activity = "shelter";
      // With no base and nothing built, evaluate still returns true and scores enclosed_space as
      // 0.0.
      assertTrue(new ActorOutcomes().evaluate(host.server().overworld(), data));
      assertEquals(0.0, data.model.actor.activityEffects.get("enclosed_space"));
    });
  }

  @Test
  void theFastestCorrectToolIsChosenAndOnlyItYieldsTheBlocksDrops() {
    onServer(() -> {
      ServerLevel level = host.server().overworld();
      BlockState stone = Blocks.STONE.defaultBlockState(), ore = Blocks.IRON_ORE.defaultBlockState(), log = Blocks.OAK_LOG.defaultBlockState();
      var inventory = carrying(new ActorModel(), Map.of(0, new ItemStack(Items.DIRT, 5), 3, new ItemStack(Items.WOODEN_PICKAXE),
          5, new ItemStack(Items.STONE_PICKAXE), 7, new ItemStack(Items.WOODEN_AXE)));
      // Of the two pickaxes, the stone one in slot 5 is preferred for stone over the wooden one in
      // slot 3, and the dirt in slot 0 is never chosen.
      assertEquals(5, inventory.tool(stone));
      assertEquals(5, inventory.tool(ore));
      // For a log, the axe in slot 7 is chosen over both pickaxes.
      assertEquals(7, ActorAcquisition.tool(inventory, log, "minecraft:oak_log"));
      inventory.slots.set(5, ItemStack.EMPTY);
      assertEquals(3, inventory.tool(stone));
      // Once the stone pickaxe is gone, the wooden one is still chosen for stone, but for iron ore
      // the result is -1, meaning no slot.
      assertEquals(-1, inventory.tool(ore), "a wooden pickaxe cannot harvest iron ore");

      BlockPos pos = BlockPos.ZERO;
      // A wooden pickaxe on stone yields 1.0 cobblestone, compared within 1e-9.
      assertEquals(1.0, ActorAcquisition.attainable(level, pos, stone, new ItemStack(Items.WOODEN_PICKAXE)).get("minecraft:cobblestone"), 1e-9);
      assertTrue(ActorAcquisition.attainable(level, pos, ore, new ItemStack(Items.STONE_PICKAXE)).containsKey("minecraft:raw_iron"));
      assertEquals(Map.of("minecraft:raw_iron", 1.0), ActorAcquisition.drops(level, ore), "the drops list what the required tool yields");
      // supplies holds only when the inventory has a tool that yields the item: the wooden pickaxe
      // in slot 3 yields cobblestone but not raw iron, and dirt alone yields neither.
      assertTrue(ActorAcquisition.supplies(level, pos, stone, "minecraft:cobblestone", inventory));
      assertFalse(ActorAcquisition.supplies(level, pos, ore, "minecraft:raw_iron", inventory));
      assertFalse(ActorAcquisition.supplies(level, pos, stone, "minecraft:cobblestone", carrying(new ActorModel(), Map.of(0, new ItemStack(Items.DIRT)))));
    });
  }

  @Test
  void takeRemovesAllOrNothingAndAddOnlyWhatFits() {
    onServer(() -> {
      ItemStack worn = new ItemStack(Items.WOODEN_PICKAXE);
      worn.setDamageValue(7);
      var inventory = carrying(new ActorModel(), Map.of(2, new ItemStack(Items.OAK_LOG, 4), 20, new ItemStack(Items.OAK_LOG, 2), 8, worn));
      // Seven logs are asked for but only six are held, so nothing is taken and both stacks keep
      // their counts.
      assertFalse(inventory.take("minecraft:oak_log", 7));
      assertEquals(4, inventory.slots.get(2).getCount());
      assertEquals(2, inventory.slots.get(20).getCount());
      var copy = inventory.copy();
      assertTrue(copy.take("minecraft:oak_log", 5));
      assertEquals(1, copy.count("minecraft:oak_log"));
      // A copy can take from its own stacks while the original keeps its count of 6.
      assertEquals(6, inventory.count("minecraft:oak_log"), "a copy's changes never reach the original");
      // Taking by stack matches the damage value too: a fresh pickaxe with damage 0 does not match
      // one with damage 7.
      assertFalse(inventory.take(new ItemStack(Items.WOODEN_PICKAXE), 1), "a fresh pickaxe is not the worn one");
      assertTrue(inventory.take(worn.copy(), 1));
      assertTrue(inventory.slots.get(8).isEmpty());

      // All 36 slots are full, and slot 30 is the only one with room, 4 items of it.
      for (int slot = 0; slot < 36; slot++) inventory.slots.set(slot, new ItemStack(Items.COBBLESTONE, slot == 30 ? 60 : 64));
      ItemStack five = new ItemStack(Items.COBBLESTONE, 5);
      // Five items do not fit into a room of four, so add adds nothing and slot 30 stays at 60.
      assertFalse(inventory.add(five));
      assertEquals(60, inventory.slots.get(30).getCount());
      assertEquals(-1, inventory.emptySlot());
      assertTrue(inventory.add(new ItemStack(Items.COBBLESTONE, 4)));
      assertEquals(64, inventory.slots.get(30).getCount());
      assertEquals(5, five.getCount(), "add never changes its argument");
    });
  }

  @Test
  void selectBringsASlotIntoTheHotbarAndTheInventoryRoundTripsThroughTheModel() {
    onServer(() -> {
      var registries = host.server().registryAccess();
      ActorModel actor = new ActorModel();
      ItemStack worn = new ItemStack(Items.STONE_PICKAXE);
      worn.setDamageValue(3);
      var inventory = carrying(actor, Map.of(2, new ItemStack(Items.DIRT, 9), 20, worn, 4, new ItemStack(Items.OAK_PLANKS, 3)));
      actor.selected = 2;
      // Slot 20 is outside the hotbar, so its pickaxe is swapped into the selected slot 2, the
      // dirt moves to 20, and the selection stays 2.
      inventory.select(actor, 20);
      assertEquals(2, actor.selected);
      assertTrue(ItemStack.matches(worn, inventory.slots.get(2)));
      assertEquals(9, inventory.slots.get(20).getCount());
      // Slot 4 is already in the hotbar, so it is simply selected. A slot of -1 leaves the
      // selection unchanged.
      inventory.select(actor, 4);
      assertEquals(4, actor.selected);
      inventory.select(actor, -1);
      assertEquals(4, actor.selected);
      inventory.selectEmptyHand(actor);
      assertTrue(inventory.slots.get(actor.selected).isEmpty());
      // Emptying the hand moves the planks instead of dropping them, so the count stays 3.
      assertEquals(3, inventory.count("minecraft:oak_planks"));

      inventory.armor.set(2, new ItemStack(Items.IRON_CHESTPLATE));
      // save writes the slots and armor into the model, and a new ActorInventory reads them back.
      // The round trip keeps all 36 slots, the chestplate and the damage value of 3.
      inventory.save(actor, registries);
      var loaded = new ActorInventory(actor, registries);
      for (int slot = 0; slot < 36; slot++) assertTrue(ItemStack.matches(inventory.slots.get(slot), loaded.slots.get(slot)), "slot " + slot);
      assertTrue(loaded.armor.get(2).is(Items.IRON_CHESTPLATE));
      assertEquals(3, loaded.slots.get(2).getDamageValue());
      actor.inventory.set(5, "{id:");
      // A slot string that cannot be parsed makes the constructor throw, so no partial inventory
      // is built.
      assertThrows(IllegalStateException.class, () -> new ActorInventory(actor, registries), "an unreadable slot stops the load");
    });
  }

  @Test
  void aMachineTakesTheHeldStackOnItsInputSideAndGivesOnlyWhatThePlayerHasRoomFor() {
    onServer(() -> {
      ServerLevel level = host.server().overworld();
      ServerPlayer player = host.player();
      BlockPos pos = new BlockPos(-20, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, -20, -20), -20);
      level.setBlock(pos, Blocks.FURNACE.defaultBlockState(), 3);
      Container furnace = (Container) level.getBlockEntity(pos);
      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RAW_IRON, 3));
      // Inserting from above moves the whole held stack into input slot 0 and empties the hand.
      assertTrue(ActorMachineAccess.insert(player, pos, Direction.UP, InteractionHand.MAIN_HAND));
      assertTrue(player.getMainHandItem().isEmpty());
      assertEquals(3, furnace.getItem(0).getCount());
      assertFalse(ActorMachineAccess.insert(player, pos, Direction.UP, InteractionHand.MAIN_HAND), "nothing held, nothing moved");

      furnace.setItem(2, new ItemStack(Items.IRON_INGOT, 2));
      for (int slot = 0; slot < 36; slot++) player.getInventory().items.set(slot, new ItemStack(Items.COBBLESTONE, 64));
      // With no free slot, take moves nothing and the furnace keeps both ingots.
      assertFalse(ActorMachineAccess.take(player, pos, Direction.DOWN, ""), "a full inventory takes nothing");
      assertEquals(2, furnace.getItem(2).getCount());
      player.getInventory().items.set(7, ItemStack.EMPTY);
      // Once slot 7 is free, an item id that differs from the output keeps the ingots in place,
      // and the matching id moves both into slot 7.
      assertFalse(ActorMachineAccess.take(player, pos, Direction.DOWN, "minecraft:gold_ingot"));
      assertTrue(ActorMachineAccess.take(player, pos, Direction.DOWN, "minecraft:iron_ingot"));
      assertTrue(furnace.getItem(2).isEmpty());
      assertEquals(2, player.getInventory().items.get(7).getCount());
      // The shared player's inventory is cleared so the cobblestone does not carry over into other
      // tests.
      player.getInventory().items.replaceAll(stack -> ItemStack.EMPTY);
    });
  }

  /** A verified method that places each input once and yields one output. */
  static void method(ActorModel actor, String id, List<String> inputs, String output) {
    // Each input becomes one "place" step with air before and after. The output gets an effect of
    // 1.0 and five demonstrations, so the method counts as verified.
    var lesson = new ActorModel.Lesson();
    lesson.id = id;
    var air = ExtrapolationModel.BlockValue.of("minecraft:air");
    for (String input : inputs)
      lesson.steps.add(new ActorModel.ObservedAction(actor.position, "place", input, input, air, air, "", "UP", "MAIN_HAND", false, 0, 0));
    lesson.effects.put("inventory:" + output, 1.0);
    var evidence = new ActorModel.Evidence();
    evidence.demonstrations.addAll(List.of("1", "2", "3", "4", "5"));
    lesson.evidence.put("inventory:" + output, evidence);
    actor.lessons.put(id, lesson);
  }

  @Test
  void aPlanMakesItsFirstMissingInputEvenWhenALaterInputIsInStock() {
    onServer(() -> {
      ServerLevel level = host.server().overworld();
      TrackingData data = atStation(level, 20, -22, Blocks.CRAFTING_TABLE.defaultBlockState());
      ActorModel actor = data.model.actor;
      method(actor, "make_glass", List.of(), "minecraft:glass");
      method(actor, "make_planks", List.of(), "minecraft:oak_planks");
      method(actor, "final", List.of("minecraft:glass", "minecraft:oak_planks"), "minecraft:stone_button");
      // The plan for "final" is asserted to have five stages.
      var plan = ActorStrategies.define(actor, List.of("final"), false, data.model.clock);
      assertEquals(5, plan.stages.size());
      var inventory = carrying(actor, Map.of(0, new ItemStack(Items.OAK_PLANKS)));
      // The inventory holds planks but no glass, so the first step of work runs make_glass and
      // skips the planks' method.
      assertTrue(ActorStrategies.work(level, data, inventory, ActorEngine.get(host.server(), data).learning(), null));
      assertEquals("Executing make_glass", plan.status, "the planks' method is skipped, the glass is still to be made");
    });
  }

  @Test
  void naturalTerrainAndOresAreToldFromPlacedBlocksAndProducts() {
    // Stone passes through its base_stone tag, dirt and grass through BlockTags.DIRT, and the ores
    // through Terrain.ore.
    for (var block : List.of(Blocks.STONE, Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.IRON_ORE, Blocks.COAL_ORE))
      assertTrue(Terrain.natural(block.defaultBlockState()), block.toString());
    // Air is excluded outright, and planks, cobblestone, the crafting table and logs carry none of
    // these tags.
    for (var block : List.of(Blocks.AIR, Blocks.OAK_PLANKS, Blocks.COBBLESTONE, Blocks.CRAFTING_TABLE, Blocks.OAK_LOG))
      assertFalse(Terrain.natural(block.defaultBlockState()), block.toString());
    assertTrue(Terrain.ore(Blocks.DIAMOND_ORE.defaultBlockState()));
    // A raw iron block is not an ore: its id does not end in "_ore" and it carries no ore tag.
    assertFalse(Terrain.ore(Blocks.RAW_IRON_BLOCK.defaultBlockState()));
    // Raw iron passes through its raw_materials tag, and the ore's item passes because its block
    // is an ore. An ingot and an empty stack pass neither test.
    assertTrue(Terrain.ore(new ItemStack(Items.RAW_IRON)));
    assertTrue(Terrain.ore(new ItemStack(Blocks.IRON_ORE.asItem())));
    assertFalse(Terrain.ore(new ItemStack(Items.IRON_INGOT)));
    assertFalse(Terrain.ore(ItemStack.EMPTY));
    // Of stone and gold ore, only gold ore counts, so exactly one passes.
    assertEquals(1, Stream.of(Blocks.STONE.defaultBlockState(), Blocks.GOLD_ORE.defaultBlockState()).filter(Terrain::ore).count());
  }
}
