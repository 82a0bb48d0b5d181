package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildScanJobTest {
  @TempDir Path game;

  private static String at(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

  private static TrackingModel.Region region(Main.Host host, BlockPos pos) {
    return TrackingData.get(host.server()).model.regions.get(BehaviorTracker.point(host.server().overworld(), pos).regionKey());
  }

  private static Map<String, Long> materials(Main.Host host, BlockPos pos) {
    TrackingModel.Region region = region(host, pos);
    return region == null ? Map.of() : region.currentMaterials;
  }

  private static String confirmed(Main.Host host, BlockPos pos) {
    return TrackingData.get(host.server()).model.confirmedMaterial(BehaviorTracker.point(host.server().overworld(), pos));
  }

  /** Sprints in steps of 50 ticks until the condition holds (at most 1000 ticks). */
  private static boolean sprintUntil(Main.Host host, BooleanSupplier condition) {
    for (int step = 0; step < 20 && !condition.getAsBoolean(); step++) host.run("tick sprint 50");
    return condition.getAsBoolean();
  }

  @Test
  void blocksTheModNeverSawPlacedAreScannedIntoTheirRegion() throws Exception {
    var host = Main.start(game.resolve("world"), "Steve");
    try {
      BlockPos base = host.player().blockPosition().offset(2, 0, 2);
      // Written by the level itself: no player event tells the mod about these blocks.
      for (BlockPos pos : new BlockPos[] {base, base.above(), base.east(), base.east().above()}) host.run("setblock " + at(pos) + " oak_planks");
      host.run("setblock " + at(base.south()) + " chest");
      host.run("setblock " + at(base.south().east()) + " crafting_table");
      assertTrue(sprintUntil(host, () -> !materials(host, base).isEmpty()), "the region was scanned");
      TrackingModel.Region region = region(host, base);
      assertEquals(Map.of("minecraft:oak_planks", 4L, "minecraft:chest", 1L, "minecraft:crafting_table", 1L), region.currentMaterials);
      assertEquals(Map.of("storage", 1L, "workstation", 1L), region.currentFeatures);
      assertEquals(0L, region.placements);
    } finally {
      host.stop();
    }
  }

  @Test
  void aScannedChunkIsScannedAgainOnlyAfterATrackedChange() throws Exception {
    Path world = game.resolve("world");
    // Only the player's chunk is scanned, so a due rescan comes at the next scheduling.
    Files.createDirectories(world.resolve("serverconfig"));
    Files.writeString(world.resolve("serverconfig/raj-server.toml"), "scanRadiusChunks = 0\n");
    int radius = TrackingConfig.SCAN_RADIUS.get();
    var host = Main.start(world, "Steve");
    try {
      // The spawn is at the chunk's west edge: these lie in its chunk and region.
      BlockPos feet = host.player().blockPosition(), replaced = feet.east(), quiet = feet.east(2), placed = feet.offset(1, 0, 1);
      host.run("player give oak_planks 2");
      host.run("player place " + at(replaced) + " oak_planks");
      String chunk = ExistingBuildScanner.key(host.server().overworld(), feet.getX() >> 4, feet.getZ() >> 4);
      assertTrue(sprintUntil(host, () -> TrackingData.get(host.server()).model.scannedChunks.containsKey(chunk)));
      assertEquals(Map.of("minecraft:oak_planks", 1L), materials(host, feet));
      // Changes the mod does not see wait for the rescan interval.
      host.run("setblock " + at(quiet) + " glass");
      host.run("setblock " + at(replaced) + " stone");
      host.run("tick sprint 300");
      assertEquals(Map.of("minecraft:oak_planks", 1L), materials(host, feet));
      assertEquals("minecraft:oak_planks", confirmed(host, replaced));
      // A tracked placement makes the chunk due: the rescan sees the glass and drops the stale confirmation.
      host.run("player place " + at(placed) + " oak_planks");
      assertTrue(sprintUntil(host, () -> materials(host, feet).containsKey("minecraft:glass")), "rescanned: " + materials(host, feet));
      assertEquals(Map.of("minecraft:oak_planks", 1L, "minecraft:glass", 1L), materials(host, feet));
      assertEquals("", confirmed(host, replaced));
    } finally {
      host.stop();
      TrackingConfig.SCAN_RADIUS.set(radius);
    }
  }
}
