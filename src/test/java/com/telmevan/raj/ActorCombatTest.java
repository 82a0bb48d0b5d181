package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Main;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static com.telmevan.raj.ActorWorksTest.actor;
import static com.telmevan.raj.ActorWorksTest.sprintUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorCombatTest {
  @TempDir Path game;

  /** Summons the mobs with the game's command, east of the actor, and returns them. */
  static List<Mob> summon(Main.Host host, EntityType<?> type, int count) {
    BlockPos at = actor(host, actor -> ActorWorld.pos(actor.position)).east(2);
    for (int i = 0; i < count; i++) assertTrue(host.run("summon " + BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath() + " " + at.getX() + " " + at.getY() + " " + (at.getZ() + i)).get(0).startsWith("Summoned"));
    return CompletableFuture.supplyAsync(() -> host.server().overworld().getEntitiesOfClass(Mob.class, new AABB(at).inflate(1, 1, count),
        mob -> mob.getType() == type), host.server()::execute).join();
  }

  @Test
  void rajFightsOffAZombieAndHuntsCowsWhenHungry() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    try {
      assertTrue(sprintUntil(host, 8000, actor -> actor.base() != null));
      // Armed: bare-handed it would give up (flee) before a zombie dies.
      actor(host, actor -> {
        var inventory = new ActorInventory(actor, host.server().registryAccess());
        assertTrue(inventory.add(new ItemStack(Items.STONE_SWORD)));
        inventory.save(actor, host.server().registryAccess());
        return null;
      });
      // A zombie that keeps close to the actor (the stand-in's mobs do not walk): it strikes back until the zombie is dead.
      Mob zombie = summon(host, EntityType.ZOMBIE, 1).getFirst();
      for (int run = 0; run < 2000 && zombie.isAlive(); run += 20) {
        actor(host, actor -> { zombie.moveTo(actor.position.x() + 2.5, actor.position.y(), actor.position.z() + 0.5, 0, 0); return null; });
        host.run("tick sprint 20");
      }
      assertTrue(!zombie.isAlive(), () -> actor(host, actor -> actor.status));
      assertTrue(actor(host, actor -> actor.dislikes.getOrDefault("minecraft:zombie", 0L)) > 0);
      // Hungry, with cows nearby: it chooses their beef, kills one, takes the drops and eats.
      List<Mob> cows = summon(host, EntityType.COW, 3);
      assertEquals(3, cows.size());
      actor(host, actor -> actor.food = 6);
      assertTrue(sprintUntil(host, 3000, actor -> cows.stream().anyMatch(cow -> !cow.isAlive()) && actor.lastKillType.equals("minecraft:cow") && actor.food > 6),
          () -> actor(host, actor -> actor.status + ", food " + actor.food));
    } finally {
      host.stop();
    }
  }

  @Test
  void creepersThatExplodeBesideThePlayerAreSampledAsEnvironmentalEvidence() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    try {
      // Two creepers, a minute apart at two places, swell beside the player and blow up the ground.
      for (int x : new int[] {0, 12}) {
        BlockPos at = CompletableFuture.supplyAsync(() -> TrialCleanupTest.ground(host.server().overworld(),
            host.server().overworld().getSharedSpawnPos().offset(x, 0, 2)), host.server()::execute).join();
        host.run("player tp " + TrialCleanupTest.at(at));
        host.run("summon creeper " + TrialCleanupTest.at(at.east(2)));
        host.run("tick sprint 1300");
      }
      assertTrue(KnowledgeSlotsTest.holds(host, actor -> actor.environmentalEvidence.get("minecraft:creeper").demonstrations.size() == 2
          && actor.environmentalRanges.get("minecraft:creeper") > 0));
    } finally {
      host.stop();
    }
  }
}
