package com.telmevan.raj;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorAppearsTest {
  @TempDir Path game;

  static <T> T onServer(Main.Host host, Supplier<T> work) {
    return CompletableFuture.supplyAsync(work, host.server()::execute).join();
  }

  @Test
  void withAPlayerOnlineRajJoinsThePlayerListCarryingItsModelsItemsAndKeepsItsAdvancements() throws Exception {
    Path world = game.resolve("world");
    var host = Main.start(world, "Steve");
    // Something the actor has no use for, put into the model's last slot before Raj is shown.
    String id = onServer(host, () -> {
      ActorModel actor = TrackingData.get(host.server()).model.actor;
      var inventory = new ActorInventory(actor, host.server().registryAccess());
      inventory.slots.set(35, new ItemStack(Items.LAPIS_LAZULI, 7));
      inventory.save(actor, host.server().registryAccess());
      return actor.id;
    });
    host.run("tick sprint 1500");
    ServerPlayer raj = onServer(host, () -> host.server().getPlayerList().getPlayers().stream()
        .filter(player -> ActorIdentity.isRaj(player.getGameProfile())).findFirst().orElseThrow());
    assertEquals(id, raj.getUUID().toString());
    assertEquals(2, host.server().getPlayerList().getPlayers().size());
    assertTrue(onServer(host, () -> ItemStack.matches(new ItemStack(Items.LAPIS_LAZULI, 7), raj.getInventory().getItem(35))));
    // Crafting its first table earns Raj the story's root advancement, kept in the model and in its file.
    assertTrue(onServer(host, () -> TrackingData.get(host.server()).model.actor.advancements.containsKey("minecraft:story/root")));
    host.stop();
    assertTrue(Files.readString(world.resolve("advancements/" + id + ".json")).contains("\"minecraft:story/root\""));
  }
}
