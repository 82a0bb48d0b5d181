// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** A level run by a server: its players, loaded chunks, saved data (in <world>/data, or the dimension's folder) and ticking. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private int emptyTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path folder = dimension == Level.OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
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

    /** Writes the level's changed saved data. */
    public void save() { dataStorage.save(); }
}
