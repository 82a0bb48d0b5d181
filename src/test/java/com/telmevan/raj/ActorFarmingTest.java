package com.telmevan.raj;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.function.Predicate;

import static com.telmevan.raj.ActorWorksTest.actor;
import static com.telmevan.raj.ActorWorksTest.sprintUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorFarmingTest {
  @TempDir Path game;

  static int crops(Main.Host host, ActorModel actor, String item) { return new ActorInventory(actor, host.server().registryAccess()).count(item); }

  @Test
  void withTheWheatPresetRajLaysOutAFieldPlantsItHarvestsRipeWheatAndReplants() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    try {
      ServerLevel level = host.server().overworld();
      assertTrue(host.run("raj actor config 1 presetWheat true").get(0).contains("updated"));
      assertTrue(sprintUntil(host, 8000, actor -> actor.base() != null && !actor.base().storage.isEmpty()));
      // Level ground where the preset lays its field (14 south of the base) and what a field takes: a hoe, irrigation water, seeds, a slab.
      actor(host, actor -> {
        var center = ActorWorld.pos(actor.base().center);
        for (int x = -7; x <= 7; x++) for (int z = 9; z <= 24; z++) for (int y = -6; y <= 8; y++)
          level.setBlock(center.offset(x, y, z), (y < -1 ? Blocks.DIRT : y == -1 ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState(), 2);
        var inventory = new ActorInventory(actor, host.server().registryAccess());
        for (var stack : new ItemStack[]{new ItemStack(Items.WOODEN_HOE), new ItemStack(Items.WATER_BUCKET), new ItemStack(Items.WHEAT_SEEDS, 40), new ItemStack(Blocks.OAK_SLAB)})
          assertTrue(inventory.add(stack));
        inventory.save(actor, host.server().registryAccess());
        return null;
      });
      // The field job: dirt bed, farmland, a water source under a slab, and 28 wheat plots the base keeps.
      assertTrue(sprintUntil(host, 16000, actor -> actor.base().farms.size() >= 28), () -> actor(host, actor -> actor.status + " " + actor.jobs.size()));
      actor(host, actor -> {
        var water = ActorWorld.pos(actor.base().center).offset(0, -1, 14);
        assertTrue(level.getFluidState(water).isSource() && level.getBlockState(water.above()).is(Blocks.OAK_SLAB));
        assertTrue(level.getBlockState(water.east()).is(Blocks.FARMLAND) && level.getBlockState(water.east().above()).is(Blocks.WHEAT));
        // The wheat ripens.
        for (var plot : actor.base().farms) level.setBlock(ActorWorld.pos(plot.point()), ((CropBlock) Blocks.WHEAT).getStateForAge(7), 2);
        return null;
      });
      int before = actor(host, actor -> crops(host, actor, "minecraft:wheat") + 3 * crops(host, actor, "minecraft:bread"));
      // Ripe plots are harvested and sown again (a young crop where only ripe ones stood), the wheat kept or baked into bread.
      Predicate<ActorModel> tended = actor -> crops(host, actor, "minecraft:wheat") + 3 * crops(host, actor, "minecraft:bread") >= before + 12
          && actor.base().farms.stream().map(plot -> level.getBlockState(ActorWorld.pos(plot.point())))
          .filter(state -> state.is(Blocks.WHEAT) && !((CropBlock) Blocks.WHEAT).isMaxAge(state)).count() >= 3;
      assertTrue(sprintUntil(host, 6000, tended), () -> actor(host, actor -> actor.status));
    } finally {
      host.stop();
    }
  }
}
