// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.level;

import java.nio.file.Files;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Player chunk tracking of one level, and reads of stored chunk data (the mixin ActorChunkViewMixin targets it). */
public class ChunkMap {
    static final int VIEW_DISTANCE = 4;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /** Updates each player's view and adds the chunks of players that keep chunks loaded. */
    void tick(Set<Long> needed) {
        for (ServerPlayer player : level.players()) {
            updateChunkTracking(player);
            if (skipPlayer(player)) continue;
            ChunkTrackingView view = player.getChunkTrackingView();
            for (int x = view.x() - view.radius(); x <= view.x() + view.radius(); x++)
                for (int z = view.z() - view.radius(); z <= view.z() + view.radius(); z++) needed.add(ServerChunkCache.key(x, z));
        }
    }

    /** Whether the player is left out of chunk loading; every player loads chunks here. */
    private boolean skipPlayer(ServerPlayer player) {
        return false;
    }

    private void updateChunkTracking(ServerPlayer player) {
        player.setChunkTrackingView(ChunkTrackingView.of(player.chunkPosition(), Math.min(player.requestedViewDistance(), VIEW_DISTANCE)));
    }

    /** The stored data of a chunk: a fully generated (or once loaded) chunk of the level or one with a saved file, else empty. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        if (!level.isChunkGenerated(pos.x, pos.z) && !level.getChunkSource().stored(pos.x, pos.z) && !Files.isRegularFile(level.chunkFile(pos.x, pos.z))) return CompletableFuture.completedFuture(Optional.empty());
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x);
        tag.putInt("zPos", pos.z);
        tag.putString("Status", ChunkStatus.FULL.getName());
        return CompletableFuture.completedFuture(Optional.of(tag));
    }
}
