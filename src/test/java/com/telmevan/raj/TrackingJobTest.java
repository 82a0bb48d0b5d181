/*
 * Drives a player through console commands and checks what the behaviour tracker records in the
 * model's entry for that player, keyed by UUID. This covers action and subject counts, sampled
 * time and inventory, and the material confirmed at a block. A second start on the same world
 * shows these records persist. The second test runs several commands in one server task so a
 * change and its undoing happen in the same tick, and checks that only changes still in the world
 * on the next tick are counted.
 */
package com.telmevan.raj;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrackingJobTest {
  @TempDir Path game;

  private static String at(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

  private static String say(Main.Host host, String line) { return String.join("\n", host.run(line)); }

  private static TrackingModel.Player steve(Main.Host host) {
    // Map lookup by the player's UUID string, so it yields null if the tracker has no entry for
    // the player.
    return TrackingData.get(host.server()).model.players.get(host.player().getUUID().toString());
  }

  private static String confirmed(Main.Host host, BlockPos pos) {
    // The position is turned into a tracking point for the overworld; an empty string means no
    // material is confirmed there, as the undone placement below shows.
    return TrackingData.get(host.server()).model.confirmedMaterial(BehaviorTracker.point(host.server().overworld(), pos));
  }

  @Test
  void thePlayersActionsAndSamplesAreRecordedAndCarriedAcrossARestart() throws Exception {
    Path world = game.resolve("world");
    var host = Main.start(world, "Steve");
    // Planks go east of the feet, the furnace west, and the broken ground block is one below and
    // one south.
    BlockPos feet = host.player().blockPosition(), planks = feet.east(), furnace = feet.west(), ground = feet.below().south();
    try {
      // Hotbar: raw iron 0 and coal 1 (furnace menu slots 30 and 31), then planks and the furnace.
      for (String item : new String[] {"raw_iron", "coal", "oak_planks 8", "furnace"}) host.run("player give " + item);
      assertTrue(say(host, "player place " + at(planks) + " oak_planks").startsWith("Placed"));
      assertTrue(say(host, "player break " + at(ground)).startsWith("Broke"));
      assertTrue(say(host, "player craft stick").startsWith("Crafted 4"));
      assertTrue(say(host, "player place " + at(furnace) + " furnace").startsWith("Placed"));
      assertTrue(say(host, "player use " + at(furnace)).endsWith("open menu FurnaceMenu"));
      // QUICK_MOVE from menu slots 30 and 31 moves the raw iron and the coal from the hotbar into
      // the furnace.
      host.run("player click 30 0 QUICK_MOVE");
      host.run("player click 31 0 QUICK_MOVE");
      // The 220 ticks give the furnace time to smelt one ingot before its output slot 2 is picked
      // up.
      host.run("tick sprint 220");
      assertTrue(say(host, "player click 2 0 PICKUP").endsWith("1 iron_ingot"));
      host.run("player close");
      host.run("tick sprint 40");

      Map<String, Long> actions = steve(host).actions;
      for (String action : new String[] {"place", "break", "pickup", "interact_attempt", "craft", "smelt", "container_open", "container_close"})
        assertTrue(actions.containsKey(action), action + " recorded: " + actions);
      // Two placements: the planks and the furnace.
      assertEquals(2L, actions.get("place"));
      // Subject keys join the action with the resulting item and its count.
      assertEquals(1L, steve(host).subjects.get("smelt|minecraft:iron_ingot:count=1"));
      assertEquals("minecraft:oak_planks", confirmed(host, planks));
      // Samples every 20 ticks: the player's time and inventory are observed.
      assertTrue(steve(host).observedTicks >= 220, "observed " + steve(host).observedTicks);
      assertTrue(steve(host).inventory.containsKey("minecraft:stick"), "inventory " + steve(host).inventory);
    } finally {
      host.stop();
    }

    host = Main.start(world, "Steve");
    try {
      assertEquals(2L, steve(host).actions.get("place"));
      assertEquals(1L, steve(host).actions.get("smelt"));
      assertEquals("minecraft:oak_planks", confirmed(host, planks));
    } finally {
      host.stop();
    }
  }

  /** Runs the console lines in one task on the server thread, so they happen within the same tick. */
  private static void sameTick(Main.Host host, String... lines) {
    // A console source at permission level 4 whose message sink discards replies.
    var console = new CommandSourceStack(host.server(), 4, message -> {});
    CompletableFuture.runAsync(() -> {
      for (String line : lines) {
        try {
          // CommandSyntaxException is checked, so it is wrapped to leave the lambda; join then
          // rethrows it inside a CompletionException.
          host.dispatcher().execute(line, console);
        } catch (CommandSyntaxException e) {
          throw new IllegalStateException(e);
        }
      }
    }, host.server()::execute).join();
  }

  @Test
  void aBlockChangeCountsOnlyIfTheWorldStillShowsItOnTheNextTick() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    BlockPos feet = host.player().blockPosition(), kept = feet.east(), undone = feet.west(),
        broken = feet.below().north(), restored = feet.below().south();
    try {
      // The ground block's registry path is read before the break so that the setblock can put
      // back exactly that block.
      String ground = BuiltInRegistries.BLOCK.getKey(host.server().overworld().getBlockState(restored).getBlock()).getPath();
      host.run("player give oak_planks 2");
      // A placement and a break that stay, and one of each that the world undoes before the tick ends.
      sameTick(host, "player place " + at(kept) + " oak_planks", "player place " + at(undone) + " oak_planks", "setblock " + at(undone) + " air",
          "player break " + at(broken), "player break " + at(restored), "setblock " + at(restored) + " " + ground);
      // Two ticks let the next-tick check run on all four changes.
      host.run("tick sprint 2");
      // Only the kept placement counts; the placement turned back to air adds no material.
      assertEquals(Map.of("minecraft:oak_planks", 1L), steve(host).materialsPlaced);
      assertEquals(1L, steve(host).actions.get("break"));
      assertEquals("minecraft:oak_planks", confirmed(host, kept));
      // The undone spot has no confirmed material.
      assertEquals("", confirmed(host, undone));
    } finally {
      host.stop();
    }
  }
}
