/*
 * Exercises the extrapolation console commands: queuing proposals from recorded mining, cancelling
 * them by id, the automatic interval, and the refusals when extrapolation is off or given an
 * unknown name or id. The config written before the first start turns on anomalies and
 * extrapolation with a 200-tick proposal interval. Model reads run on the server thread through
 * onServer.
 */
package com.telmevan.raj;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtrapolationCommandsTest {
  @TempDir Path game;

  static <T> T onServer(Main.Host host, Function<ExtrapolationModel, T> read) {
    return CompletableFuture.supplyAsync(() -> read.apply(TrackingData.get(host.server()).model.extrapolation), host.server()::execute).join();
  }

  static boolean holds(Main.Host host, Predicate<ExtrapolationModel> check) { return onServer(host, check::test); }

  @Test
  void proposalsAreQueuedFromMinedTunnelsOnCommandAndOnTheirIntervalValidatedAndCancelled() throws Exception {
    Path world = game.resolve("world");
    Files.createDirectories(world.resolve("serverconfig"));
    Files.writeString(world.resolve("serverconfig/raj-server.toml"),
        "[anomalies]\nenabled = true\n[extrapolation]\nenabled = true\nautomatic = true\nproposalIntervalTicks = 200\n");
    var host = Main.start(world, "Steve");
    assertEquals(List.of("No proposal queued: Not enough recorded mining actions"), host.run("raj extrapolation queue Steve mining"));
    // Twelve blocks of stone mined underground, far from Raj's spawn.
    List<String> mine = new ArrayList<>(List.of("player tp 400 40 0"));
    // Six columns of two blocks each give the twelve stone breaks, at z 0 around x 400.
    for (int x : new int[] {401, 402, 403, 399, 398, 397}) for (int y : new int[] {40, 41}) mine.add("player break " + x + " " + y + " 0");
    // The first reply line of each command must be the teleport or a stone break; the failing
    // command is the assertion message.
    for (String line : mine) assertTrue(host.run(line).getFirst().matches("Steve is at .*|Broke minecraft:stone at .*"), line);
    host.run("tick sprint 2");
    assertEquals(List.of("Queued 2 proposal(s)"), host.run("raj extrapolation queue Steve mining 2"));
    // The ids are copied on the server thread. The first is cancelled and the second is left to be
    // processed.
    List<String> ids = onServer(host, model -> List.copyOf(model.requests.keySet()));
    assertEquals(List.of("Cancelled proposal " + ids.getFirst()), host.run("raj extrapolation cancel " + ids.getFirst()));
    // Cancelling the same id again finds nothing queued.
    assertEquals(List.of("No queued proposal " + ids.getFirst()), host.run("raj extrapolation cancel " + ids.getFirst()));
    // With every player away, the other is built, reviewed and validated, then refused by the actor's queue.
    host.run("player tp 0 70 0");
    // 300 ticks with the player back near 0 70 0 cover one 200-tick interval. The remaining
    // proposal should be tried and an automatic one queued.
    host.run("tick sprint 300");
    assertTrue(holds(host, model -> model.requests.get(ids.get(1)).attempts > 0 && model.rejected > 0
        && model.requests.get(ids.get(1)).reason.equals("The simulated actor cannot accept another job")));
    assertTrue(holds(host, model -> model.requests.values().stream().anyMatch(request -> request.source.equals("extrapolation"))),
        "the automatic proposal of its interval");
    host.stop();
  }

  @Test
  void proposalsAreRefusedWhileExtrapolationIsOffAndForUnknownPlayersOrIds() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    assertEquals(List.of("No proposal queued: Extrapolation is disabled"), host.run("raj extrapolation queue Steve mining"));
    assertEquals(List.of("No player named Alex"), host.run("raj extrapolation queue Alex mining"));
    // Id 7 is looked up in a fresh world where nothing was queued.
    assertEquals(List.of("No queued proposal 7"), host.run("raj extrapolation cancel 7"));
    host.stop();
  }
}
