// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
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
    private boolean unsaved;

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
    /**
     * Always empty in this stub; in the game a chunk keeps the structure references recorded while
     * it generates.
     */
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
        if (old != state) unsaved = true;
        return old;
    }

    /** Whether the chunk needs writing: blocks changed since it was made, read or saved, or block entities whose contents may have. */
    public boolean isUnsaved() { return unsaved || !blockEntities.isEmpty(); }

    /** The chunk as saved data: each section that is not all air as a palette of states and one palette index per block, and the block entities. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag saved = new ListTag(), entities = new ListTag();
        for (int index = 0; index < sections.length; index++) {
            if (sections[index].hasOnlyAir()) continue;
            List<BlockState> palette = new ArrayList<>();
            Map<BlockState, Integer> ids = new HashMap<>();
            int[] states = new int[4096];
            for (int i = 0; i < states.length; i++)
                states[i] = ids.computeIfAbsent(sections[index].getBlockState(i & 15, i >> 8, i >> 4 & 15), state -> { palette.add(state); return palette.size() - 1; });
            ListTag names = new ListTag();
            for (BlockState state : palette) {
                CompoundTag name = new CompoundTag(), properties = new CompoundTag();
                name.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                state.getValues().forEach((property, value) -> properties.putString(property.getName(), valueName(property, value)));
                // The game writes Properties only when the state has any; this stub always adds
                // the compound, even when it is empty.
                name.put("Properties", properties);
                names.add(name);
            }
            CompoundTag section = new CompoundTag();
            section.putInt("Y", level.getSectionYFromSectionIndex(index));
            section.put("palette", names);
            // The game keeps a section's states in a block_states compound whose data is a long
            // array of packed palette indices; this stub writes the palette and one int per block
            // straight into the section, so its layout does not match the game's chunk format.
            section.put("data", new IntArrayTag(states));
            saved.add(section);
        }
        tag.put("sections", saved);
        blockEntities.forEach((at, entity) -> {
            CompoundTag data = entity.saveWithoutMetadata(level.registryAccess());
            data.putInt("x", at.getX());
            data.putInt("y", at.getY());
            data.putInt("z", at.getZ());
            entities.add(data);
        });
        tag.put("block_entities", entities);
        unsaved = false;
        return tag;
    }

    /** Fills a new chunk from its saved data (no block updates), making its block entities and loading their contents. */
    public void load(CompoundTag tag) {
        for (Tag entry : tag.getList("sections", Tag.TAG_COMPOUND)) {
            CompoundTag section = (CompoundTag) entry;
            List<BlockState> palette = new ArrayList<>();
            for (Tag name : section.getList("palette", Tag.TAG_COMPOUND)) palette.add(state((CompoundTag) name));
            int[] states = ((IntArrayTag) section.get("data")).getAsIntArray();
            int baseY = section.getInt("Y") * 16;
            for (int i = 0; i < states.length; i++) setBlockState(i & 15, baseY + (i >> 8), i >> 4 & 15, palette.get(states[i]));
        }
        for (Tag entry : tag.getList("block_entities", Tag.TAG_COMPOUND)) {
            CompoundTag data = (CompoundTag) entry;
            BlockPos at = new BlockPos(data.getInt("x"), data.getInt("y"), data.getInt("z"));
            if (!(getBlockState(at).getBlock() instanceof EntityBlock block)) continue;
            BlockEntity entity = block.newBlockEntity(at, getBlockState(at));
            entity.setLevel(level);
            entity.loadWithComponents(data, level.registryAccess());
            blockEntities.put(at, entity);
        }
        unsaved = false;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String valueName(Property property, Comparable value) { return property.getName(value); }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState state(CompoundTag name) {
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name.getString("Name"))).defaultBlockState();
        CompoundTag properties = name.getCompound("Properties");
        for (String key : properties.getAllKeys()) {
            Property property = state.getBlock().getStateDefinition().getProperty(key);
            // An unknown property name or value throws here, whereas the game's
            // NbtUtils.readBlockState skips it and keeps the state built so far.
            state = state.setValue(property, (Comparable) property.getValue(properties.getString(key)).orElseThrow());
        }
        return state;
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
