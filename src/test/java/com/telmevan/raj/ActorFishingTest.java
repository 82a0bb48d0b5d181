package com.telmevan.raj;

import com.telmevan.raj.mixin.FishingHookAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import static com.telmevan.raj.ActorWorksTest.actor;
import static com.telmevan.raj.ActorWorksTest.sprintUntil;
import static com.telmevan.raj.TrialCleanupTest.at;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorFishingTest {
  @TempDir Path game;

  static <T> T onServer(Main.Host host, Supplier<T> work) {
    return CompletableFuture.supplyAsync(work, host.server()::execute).join();
  }

  static boolean fishing(ActorModel actor) {
    return actor.interactionCycles.values().stream().anyMatch(cycle -> cycle.adapter.equals("fishing") && cycle.ready());
  }

  @Test
  void afterWatchingThePlayerFishRajCastsItsOwnLineAtTheRememberedWater() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    try {
      host.run("raj actor config 1 headspace false");
      // A trench of open water, seven blocks long, in the ground near spawn; the player stands at its west end.
      BlockPos water = onServer(host, () -> TrialCleanupTest.ground(host.server().overworld(), host.server().overworld().getSharedSpawnPos().offset(-12, 0, 6)).below());
      for (int x = 0; x < 7; x++) {
        host.run("setblock " + at(water.east(x)) + " water");
        for (int y = 1; y <= 2; y++) host.run("setblock " + at(water.east(x).above(y)) + " air");
      }
      host.run("player tp " + at(water.above()));
      host.run("player give fishing_rod");
      // Three catches, as many as a method needs before the actor uses it: cast east, wait for a bite, reel in; the fish lands at the player's feet.
      String aim = "player useitem " + at(water.east(3)) + " fishing_rod";
      for (int cast = 0; cast < 3; cast++) {
        host.run(aim);
        for (int t = 0; t < 80 && !onServer(host, () -> host.player().fishing != null && ((FishingHookAccess) host.player().fishing).raj$biting()); t++)
          host.run("tick sprint 10");
        host.run(aim);
        host.run("tick sprint 20");
      }
      assertTrue(ActorWorksTest.<Boolean>actor(host, actor -> fishing(actor) && (ActorFishing.known(actor, "minecraft:cod") || ActorFishing.known(actor, "minecraft:salmon"))));
      actor(host, actor -> {
        var inventory = new ActorInventory(actor, host.server().registryAccess());
        assertTrue(inventory.add(new ItemStack(Items.FISHING_ROD)));
        inventory.save(actor, host.server().registryAccess());
        return null;
      });
      // It goes to the remembered water and casts its own line (a run of the method starts only once its hook is out), then
      // reels in on a bite and checks its inventory for the fish (a success), unless other work takes the rod out of its
      // hand first and the hook is lost (a failure).
      assertTrue(sprintUntil(host, 12000, actor -> actor.interactionCycles.values().stream().anyMatch(cycle -> cycle.adapter.equals("fishing") && cycle.successes + cycle.failures > 0)),
          () -> actor(host, actor -> actor.status + ", " + actor.interactionCycles.values().stream().map(cycle -> cycle.successes + "/" + cycle.failures).toList()));
    } finally {
      host.stop();
    }
  }
}
