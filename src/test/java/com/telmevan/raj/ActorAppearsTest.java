/*
 * Starts a server with the player "Steve" and puts seven lapis into slot 35 of the actor model's
 * saved inventory. It then sprints until the model records the story root advancement. Next it
 * finds the online player that ActorIdentity marks as Raj and checks that its UUID is the model's
 * id, that it is one of two players, and that it holds the same lapis stack. After the host stops,
 * it reads the advancement from the file named by that id.
 */
package com.telmevan.raj;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorAppearsTest {
  @TempDir Path game;

  @Test
  void withAPlayerOnlineRajJoinsThePlayerListCarryingItsModelsItemsAndKeepsItsAdvancements() throws Exception {
    Path world = game.resolve("world");
    var host = Main.start(world, "Steve");
    // Something the actor has no use for, put into the model's last slot before Raj is shown.
    String id = ActorWorksTest.actor(host, actor -> {
      var inventory = new ActorInventory(actor, host.server().registryAccess());
      // The stack goes into a fresh ActorInventory, and only save writes it back into the model;
      // without save the lapis would never reach the player.
      inventory.slots.set(35, new ItemStack(Items.LAPIS_LAZULI, 7));
      inventory.save(actor, host.server().registryAccess());
      return actor.id;
    });
    // Crafting its first table earns Raj the story's root advancement.
    assertTrue(ActorWorksTest.sprintUntil(host, 6000, actor -> actor.advancements.containsKey("minecraft:story/root")));
    ServerPlayer raj = ActorWorksTest.actor(host, actor -> host.server().getPlayerList().getPlayers().stream()
        .filter(player -> ActorIdentity.isRaj(player.getGameProfile())).findFirst().orElseThrow());
    assertEquals(id, raj.getUUID().toString());
    // There are two players: the started "Steve" and Raj.
    assertEquals(2, host.server().getPlayerList().getPlayers().size());
    // ItemStack.matches compares both item and count, so a stack of 6 lapis or a different item in
    // slot 35 fails the check.
    boolean synced = ActorWorksTest.actor(host, actor -> ItemStack.matches(new ItemStack(Items.LAPIS_LAZULI, 7), raj.getInventory().getItem(35)));
    assertTrue(synced, "the player carries what the model holds");
    host.stop();
    // The advancement file is named by the actor's id and is read only after stop.
    assertTrue(Files.readString(world.resolve("advancements/" + id + ".json")).contains("\"minecraft:story/root\""));
  }
}
