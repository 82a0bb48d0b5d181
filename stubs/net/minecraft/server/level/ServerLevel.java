// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** A level run by a server: its players, loaded chunks, saved data and chunks (in <world>/data and region/, or the dimension's folder) and ticking. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final Path regions;
    private int emptyTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path folder = dimension == Level.OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
        this.regions = folder.resolve("region");
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** The players in this level, in the order they came. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** The entity with that UUID in this level, or null. */
    public Entity getEntity(UUID id) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    /** A player enters this level (log-in, or a player object made to stand in it). */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
    }

    /** Keeps entities ticking although no player is here (they stop 300 ticks after the last player left). */
    public void resetEmptyTime() { emptyTime = 0; }

    public void tick(BooleanSupplier hasTimeLeft) {
        chunkSource.tick();
        emptyTime = players().isEmpty() ? emptyTime + 1 : 0;
        tickTime();
        if (emptyTime < 300) for (Entity entity : List.copyOf(getAllEntities())) if (!entity.isRemoved()) entity.tick();
        tickBlockEntities();
    }

    /** The file of a chunk's saved blocks. */
    Path chunkFile(int x, int z) { return regions.resolve("c." + x + "." + z + ".dat"); }

    @Override protected boolean readChunk(LevelChunk chunk) {
        Path file = chunkFile(chunk.getPos().x, chunk.getPos().z);
        if (!Files.isRegularFile(file)) return false;
        try {
            chunk.load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return true;
    }

    /** Writes the level's changed saved data and every chunk (once loaded) changed since it was made, read or last saved. */
    public void save() {
        dataStorage.save();
        chunkSource.generateStored();
        for (LevelChunk chunk : chunks()) {
            if (!chunk.isUnsaved()) continue;
            try {
                NbtIo.writeCompressed(chunk.save(), chunkFile(chunk.getPos().x, chunk.getPos().z));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }
}
