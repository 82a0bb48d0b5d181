// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** One 16-wide column of a level: its sections bottom to top and its block entities. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Set<BlockPos> lights = new HashSet<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public int getSectionsCount() { return sections.length; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    /** The plain generator places no structures. */
    public Map<Structure, StructureStart> getAllStarts() { return Map.of(); }
    public Map<Structure, Set<Long>> getAllReferences() { return Map.of(); }

    public BlockState getBlockState(BlockPos pos) {
        int index = level.getSectionIndex(pos.getY());
        return index < 0 || index >= sections.length ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : sections[index].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Sets a state at local x/z and world y, without block entities or any update; returns the old state. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = sections[level.getSectionIndex(y)].setBlockState(x, y, z, state);
        BlockPos pos = new BlockPos(this.pos.getMinBlockX() + x, y, this.pos.getMinBlockZ() + z);
        if (state.getLightEmission(level, pos) > 0) lights.add(pos); else if (old.getLightEmission(level, pos) > 0) lights.remove(pos);
        return old;
    }

    /** Positions of the light-emitting blocks in this chunk. */
    public Set<BlockPos> getLights() { return lights; }

    /** The y just above the highest block of the column that the heightmap type counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int index = sections.length - 1; index >= 0; index--) {
            if (sections[index].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--)
                if (type.isOpaque().test(sections[index].getBlockState(x, y, z))) return level.getSectionYFromSectionIndex(index) * 16 + y + 1;
        }
        return level.getMinBuildHeight();
    }
}
