// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Which chunks of a level are loaded: those around players (ChunkMap) and around tickets, recomputed each tick;
 * a chunk asked for by getChunkFuture stays loaded until the next tick. Terrain itself lives in the level.
 */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<Ticket, Integer> tickets = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>(), stored = new HashSet<>();

    private record Ticket(TicketType<?> type, long pos, int radius, Object value, boolean forced) {}

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    static long key(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }

    boolean stored(int x, int z) { return stored.contains(key(x, z)); }

    /** Makes the blocks of every chunk once loaded, so that the level's save writes them all. */
    void generateStored() { for (long key : stored) level.getChunk((int) key, (int) (key >> 32)); }

    public LevelChunk getChunkNow(int x, int z) {
        return loaded.contains(key(x, z)) ? level.getChunk(x, z) : null;
    }

    public CompletableFuture<LevelChunk> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        if (load) loaded.add(key(x, z));
        return CompletableFuture.completedFuture(getChunkNow(x, z));
    }

    public ChunkGenerator getGenerator() { return level.generator(); }

    /** Keeps the chunks within radius of pos loaded; adding the same ticket again renews its timeout. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { addRegionTicket(type, pos, radius, value, false); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, boolean forced) {
        tickets.put(new Ticket(type, pos.toLong(), radius, value, forced), level.getServer().getTickCount());
        load(pos.x, pos.z, radius, loaded);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { removeRegionTicket(type, pos, radius, value, false); }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, boolean forced) {
        tickets.remove(new Ticket(type, pos.toLong(), radius, value, forced));
    }

    void tick() {
        int now = level.getServer().getTickCount();
        tickets.entrySet().removeIf(entry -> entry.getKey().type().timeout() > 0 && now - entry.getValue() >= entry.getKey().type().timeout());
        Set<Long> needed = new HashSet<>();
        for (Ticket ticket : tickets.keySet()) load((int) ticket.pos(), (int) (ticket.pos() >> 32), ticket.radius(), needed);
        chunkMap.tick(needed);
        // A chunk once loaded is stored as full terrain; the level makes its blocks when they are first read.
        stored.addAll(needed);
        loaded.clear();
        loaded.addAll(needed);
    }

    private static void load(int cx, int cz, int radius, Set<Long> into) {
        for (int x = cx - radius; x <= cx + radius; x++) for (int z = cz - radius; z <= cz + radius; z++) into.add(key(x, z));
    }
}
