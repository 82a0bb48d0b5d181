/*
 * Runs an embedded server with a player named Steve and lets the actor work unaided, then checks
 * the actor's own records and the world it changed. Every read or change of the actor goes through
 * actor(), which runs the given function on the server thread and blocks the test until it
 * returns. sprintUntil alternates these checks with 250-tick sprints. The first test waits for six
 * recorded actions, then checks the base, a real crafting table and a completed goal. The second
 * test makes the actor hungry and overloaded, then waits for surplus items to turn up in a base
 * chest.
 */
package com.telmevan.raj;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorWorksTest {
  @TempDir Path game;

  /** Reads or changes the actor on the server thread, which keeps ticking between console lines. */
  static <T> T actor(Main.Host host, Function<ActorModel, T> work) {
    // The server's own execute is the executor, so the function runs between ticks. join waits for
    // it, and a failed assertion inside comes back wrapped in a CompletionException, which still
    // fails the test.
    return CompletableFuture.supplyAsync(() -> work.apply(TrackingData.get(host.server()).model.actor), host.server()::execute).join();
  }

  /** Sprints 250 ticks at a time until the actor meets the check or the ticks run out; a slow machine decides less often. */
  static boolean sprintUntil(Main.Host host, int ticks, Predicate<ActorModel> check) {
    // The check runs before each sprint, so an actor that is already done costs no ticks. With
    // 8000 ticks the loop sprints at most 32 times (run 0, 250, ..., 7750), and the last check
    // follows the last sprint.
    for (int run = 0; run < ticks && !actor(host, check::test); run += 250) host.run("tick sprint 250");
    return actor(host, check::test);
  }

  /**
   * Each entry is a key prefix. The test appends "|" before matching, so
   * "raj|craft|minecraft:oak_planks" matches a key that continues after a bar but not one for a
   * longer item id.
   */
  static final List<String> WORK = List.of("raj|break|minecraft:oak_log", "raj|break|minecraft:stone", "raj|craft|minecraft:oak_planks",
      "raj|craft|minecraft:crafting_table", "raj|place|minecraft:crafting_table", "raj|craft|minecraft:wooden_pickaxe");

  @Test
  void onItsOwnRajSetsUpABaseGathersLogsAndStoneAndCraftsByRecipe() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    ServerLevel level = host.server().overworld();
    // Its own records of what it did: broken blocks, recipes crafted, blocks placed.
    assertTrue(sprintUntil(host, 8000, actor -> WORK.stream().allMatch(action -> actor.actionResults.keySet().stream().anyMatch(key -> key.startsWith(action + "|")))),
        () -> actor(host, actor -> actor.actionResults.keySet().toString()));
    actor(host, actor -> {
      assertTrue(actor.base() != null, actor.status);
      // Workstation points are turned into block positions and looked up in the live level, so
      // only a crafting table actually standing there counts.
      assertTrue(actor.base().workstations.stream().anyMatch(point -> level.getBlockState(ActorWorld.pos(point)).is(Blocks.CRAFTING_TABLE)));
      assertTrue(actor.completedGoals.contains("minecraft:wooden_pickaxe"));
      return null;
    });
    List<String> status = host.run("raj actor status");
    // The status command's first line must name the goal and its third line the decisions; the
    // second line is not checked.
    assertTrue(status.get(0).startsWith("Goal: ") && status.get(2).startsWith("Decisions: "), status.toString());
    host.stop();
  }

  @Test
  void rajEatsWhenHungryAndStoresSurplusInItsBaseChest() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    ServerLevel level = host.server().overworld();
    assertTrue(sprintUntil(host, 8000, actor -> actor.base() != null && !actor.base().storage.isEmpty()));
    // Hungry, with bread, and carrying so many kinds of things that its inventory is nearly full.
    List<ItemStack> surplus = Stream.of(Items.FLINT, Items.BONE, Items.STRING, Items.FEATHER, Items.EGG, Items.INK_SAC, Items.LAPIS_LAZULI,
        Items.ARROW, Items.PAPER, Items.LEATHER, Items.GUNPOWDER, Items.SLIME_BALL, Items.BRICK, Items.CLAY_BALL, Items.QUARTZ, Items.EMERALD,
        Items.BOWL, Items.BLAZE_ROD, Items.SNOWBALL, Items.BONE_MEAL, Items.GOLD_NUGGET, Items.IRON_NUGGET, Items.ENDER_PEARL,
        Items.NETHERITE_SCRAP, Items.REDSTONE, Items.FLINT_AND_STEEL, Items.SHEARS, Items.BUCKET, Items.FISHING_ROD, Items.BOW)
        .map(ItemStack::new).toList();
    long hungry = actor(host, actor -> {
      var inventory = new ActorInventory(actor, host.server().registryAccess());
      assertTrue(inventory.add(new ItemStack(Items.BREAD, 3)));
      // Occupied slots are counted before each add, and adding stops once 32 slots hold something.
      for (ItemStack stack : surplus) if (inventory.slots.stream().filter(held -> !held.isEmpty()).count() < 32) inventory.add(stack.copy());
      inventory.save(actor, host.server().registryAccess());
      actor.food = 8;
      // The model clock at the moment of hunger is returned so that a later meal can be told from
      // an earlier one.
      return TrackingData.get(host.server()).model.clock;
    });
    // Looks through every slot of every storage point whose block entity is a Container and
    // compares by item only, so a surplus item in any stack size counts.
    Predicate<ActorModel> stored = actor -> actor.base().storage.stream().map(point -> level.getBlockEntity(ActorWorld.pos(point)))
        .filter(Container.class::isInstance).map(Container.class::cast)
        .flatMap(chest -> IntStream.range(0, chest.getContainerSize()).mapToObj(chest::getItem))
        .anyMatch(held -> surplus.stream().anyMatch(stack -> ItemStack.isSameItem(stack, held)));
    assertTrue(sprintUntil(host, 3000, stored), () -> actor(host, actor -> actor.status));
    actor(host, actor -> {
      // Food must rise from 8 to at least 13, and the last meal must come no earlier than the
      // clock taken when hunger was set.
      assertTrue(actor.food >= 13 && actor.lastMeal >= hungry, "food " + actor.food);
      assertTrue(new ActorInventory(actor, host.server().registryAccess()).count("minecraft:bread") < 3);
      return null;
    });
    host.stop();
  }
}
