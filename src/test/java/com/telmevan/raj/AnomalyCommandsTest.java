/*
 * Exercises the anomaly console commands on an embedded server, writing the server config into the
 * world folder before a start so that anomalies are on. The first test checks the refusal while
 * anomalies are off, the list, an instant smelt triggered on a loaded furnace, and the error
 * replies. The second places hidden cobblestone while holding planks, then watches the delayed
 * conversion wait, be attempted and stay pending. Model reads go through onServer, which runs on
 * the server thread and blocks until done.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnomalyCommandsTest {
  @TempDir Path game;

  static <T> T onServer(Main.Host host, Function<TrackingModel, T> read) {
    return CompletableFuture.supplyAsync(() -> read.apply(TrackingData.get(host.server()).model), host.server()::execute).join();
  }

  static boolean holds(Main.Host host, Predicate<TrackingModel> check) { return onServer(host, check::test); }

  /**
   * Formats a position as "x y z" for console command arguments.
   */
  static String at(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

  static void enableAnomalies(Path world) throws Exception {
    Files.createDirectories(world.resolve("serverconfig"));
    // A 20-tick cobblestone delay keeps the second test short: 5 ticks are too early and 35 are
    // enough.
    Files.writeString(world.resolve("serverconfig/raj-server.toml"), "[anomalies]\nenabled = true\nautomatic = true\ncobblestoneDelayTicks = 20\n");
  }

  @Test
  void anAnomalyIsTriggeredForAPlayerOnceAnomaliesAreEnabled() throws Exception {
    Path world = game.resolve("world");
    var host = Main.start(world, "Steve");
    // Without the config file the trigger is refused. The world is stopped, the file is written,
    // and the world is started again with anomalies on.
    assertEquals(List.of("Anomalies are disabled"), host.run("raj anomaly trigger instant_smelt Steve"));
    host.stop();
    enableAnomalies(world);
    host = Main.start(world, "Steve");
    List<String> anomalies = host.run("raj anomaly list");
    assertEquals(7, anomalies.size());
    // The fourth of the seven entries shows the id, its label and its kind.
    assertEquals("instant_smelt (Furnace assistance): PERIODIC", anomalies.get(3));
    // A furnace beside the player holding sixteen raw iron.
    BlockPos furnace = host.player().blockPosition().east(2);
    for (String line : List.of("player give furnace 1", "player give raw_iron 16", "player place " + at(furnace) + " furnace",
        "player use " + at(furnace), "player click 31 0 pickup", "player click 0 0 pickup", "player close"))
      host.run(line);
    assertEquals(List.of("Queued for the simulated actor: instant_smelt (1 changed)"), host.run("raj anomaly trigger instant_smelt Steve"));
    // Anomaly statistics are keyed by the player's UUID and the anomaly id joined by a bar.
    String key = host.player().getUUID() + "|instant_smelt";
    // One activation that affected one thing, matching the "(1 changed)" reply.
    assertTrue(holds(host, model -> model.anomalyStats.get(key).activations == 1 && model.anomalyStats.get(key).affected == 1));
    // The cobblestone anomaly converts only cobblestone, here aimed at the furnace.
    assertEquals(List.of("The target is not a cobblestone placement"), host.run("raj anomaly trigger cobble_to_planks Steve " + at(furnace)));
    assertEquals(List.of("Unknown anomaly: nope"), host.run("raj anomaly trigger nope Steve"));
    host.stop();
  }

  @Test
  void cobblestonePlacedByAPlayerCarryingPlanksIsOfferedForConversionOnceAgedAndUnseen() throws Exception {
    Path world = game.resolve("world");
    enableAnomalies(world);
    var host = Main.start(world, "Steve");
    // Cobblestone a block under the surface beside the player, covered again with dirt.
    BlockPos cobble = host.player().blockPosition().below(2).east(2), cover = cobble.above();
    // The dirt above is broken first to reach the spot and is put back after the cobblestone, so
    // the placement ends covered.
    for (String line : List.of("player give oak_planks 16", "player give cobblestone 1", "player give dirt 1", "player break " + at(cover),
        "player break " + at(cobble), "player place " + at(cobble) + " cobblestone", "player place " + at(cover) + " dirt"))
      host.run(line);
    host.run("tick sprint 5");
    // Delayed placements are keyed by dimension id and "x,y,z" joined by a bar.
    String point = "minecraft:overworld|" + cobble.getX() + "," + cobble.getY() + "," + cobble.getZ();
    assertEquals("minecraft:oak_planks", onServer(host, model -> model.delayedPlacements.get(point).planks));
    String key = host.player().getUUID() + "|cobble_to_planks";
    // After 5 ticks the 20-tick delay has not passed, so no statistics entry exists yet.
    assertTrue(holds(host, model -> !model.anomalyStats.containsKey(key)), "not before its delay");
    host.run("tick sprint 30");
    // Aged and unseen, the conversion is handed to the actor, whose queue refuses anomaly jobs; it is tried again.
    assertTrue(holds(host, model -> model.anomalyStats.get(key).attempts > 0 && model.anomalyStats.get(key).activations == 0
        && model.anomalyStats.get(key).lastResult.equals("The block changed before conversion") && model.delayedPlacements.containsKey(point)));
    host.stop();
  }
}
