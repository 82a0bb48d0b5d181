/*
 * Detects chunks that hold, or are referenced by, world-generated structures and records them so
 * the tracking model sets their regions apart and drops what it recorded there.
 */
package com.telmevan.raj;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class GeneratedStructures {
  private GeneratedStructures() {}

  /**
   * True when any structure reference set is non-empty or any valid structure start sits in the
   * chunk.
   */
  public static boolean excluded(LevelChunk chunk) {
    return chunk.getAllReferences().values().stream().anyMatch(refs -> !refs.isEmpty())
        || chunk.getAllStarts().values().stream().anyMatch(StructureStart::isValid);
  }

  public static boolean excluded(ServerLevel level, BlockPos pos) {
    LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    // A chunk that is not loaded counts as excluded.
    return chunk == null || excluded(chunk);
  }

  public static void mark(ServerLevel level, LevelChunk chunk, TrackingModel model) {
    String key = ExistingBuildScanner.key(level, chunk.getPos().x, chunk.getPos().z);
    model.excludedStructureChunks.add(key);
    // Caps the set at 65,536 keys by removing whichever key its iterator yields first.
    while (model.excludedStructureChunks.size() > 65_536) {
      model.excludedStructureChunks.remove(model.excludedStructureChunks.iterator().next());
    }
    // Each vertical section maps to the region at its minimum corner. Existing regions are flagged
    // and lose their recorded materials and features.
    for (int section = 0; section < chunk.getSectionsCount(); section++) {
      TrackingModel.Point origin = new TrackingModel.Point(level.dimension().location().toString(),
          chunk.getPos().getMinBlockX(), level.getSectionYFromSectionIndex(section) * 16,
          chunk.getPos().getMinBlockZ());
      TrackingModel.Region region = model.regions.get(origin.regionKey());
      if (region == null) continue;
      region.generatedStructure = true;
      region.currentMaterials.clear();
      region.currentFeatures.clear();
    }
  }
}
