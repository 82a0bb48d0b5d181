/*
 * Keeps a square of chunks around a target loaded for as long as a caller needs them, and reports
 * whether they are ready. In saved mode it first reads each unloaded chunk from disk and requires
 * every one to be fully generated saved terrain; only then does it add a ticket per chunk. In
 * living mode it adds tickets at once and asks the server to load or generate any missing chunk.
 * Callers poll ready with the current clock until it returns true or failure is set, can show
 * progress meanwhile, and call close to drop the tickets.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Holds chunk tickets around a target while saved chunks are read or terrain is generated. */
public final class SavedChunkLease implements AutoCloseable {
  /**
   * Tickets of this type are created with a 240-tick lifetime, and living mode adds its tickets
   * again every 80 ticks.
   */
  private static final TicketType<ChunkPos> TICKET = TicketType.create(
      "raj_extrapolation", Comparator.comparingLong(ChunkPos::toLong), 240);
  private final ServerLevel level;
  /**
   * Holds one entry per chunk of the square, kept in insertion order. The value is a pending disk
   * read, or null when the chunk was already loaded or is being loaded in living mode.
   */
  private final Map<ChunkPos, CompletableFuture<Optional<CompoundTag>>> reads = new LinkedHashMap<>();
  private final long started;
  private boolean tickets;
  private long refreshed;
  private final ChunkPos center;
  private final boolean living;
  public String failure = "";

  public String progress() {
    if (!failure.isEmpty()) return failure;
    if (!tickets) {
      // Before tickets are placed, null entries count as finished reads. So in saved mode a square
      // that is already loaded shows 9/9 at once.
      long done = reads.values().stream().filter(future -> future == null || future.isDone()).count();
      return "Reading saved chunks (" + done + "/" + reads.size() + ")";
    }
    long loaded = reads.keySet().stream()
        .filter(pos -> level.getChunkSource().getChunkNow(pos.x, pos.z) != null).count();
    return (living ? "Loading or generating terrain (" : "Loading saved chunks (") + loaded + "/" + reads.size() + ")";
  }

  public SavedChunkLease(ServerLevel level, ChunkPos center, long clock) {
    this(level, center, clock, false);
  }

  public SavedChunkLease(ServerLevel level, ChunkPos center, long clock, boolean living) {
    this.level = level;
    this.center = center;
    this.living = living;
    started = clock;
    refreshed = clock;
    // Margin 1 covers a 3 by 3 square of 9 chunks; living mode uses margin 2, a 5 by 5 square of
    // 25.
    int margin = living ? 2 : 1;
    if (living) {
      livingTickets(true);
      tickets = true;
    }
    for (int x = center.x - margin; x <= center.x + margin; x++) {
      for (int z = center.z - margin; z <= center.z + margin; z++) {
      var pos = new ChunkPos(x, z);
      if (level.getChunkSource().getChunkNow(x, z) == null) {
        if (living) {
          reads.put(pos, null);
          level.getChunkSource().getChunkFuture(x, z, ChunkStatus.FULL, true);
        } else {
          if (!TrackingConfig.EXTRAPOLATION_LOAD_SAVED.get()) failure = "Saved-chunk loading is disabled";
          reads.put(pos, level.getChunkSource().chunkMap.read(pos));
        }
      } else reads.put(pos, null);
      }
    }
  }

  public boolean ready(long clock) {
    if (!failure.isEmpty()) return false;
    // Adds the living tickets again every 80 ticks: with refreshed at 1000, a poll at 1080 adds
    // them again.
    if (living && clock - refreshed >= 80) {
      livingTickets(true);
      refreshed = clock;
    }
    // Gives up after 200 ticks in saved mode or 1200 in living mode, counted from construction.
    // With started at 1000, a saved lease polled at clock 1201 fails.
    if (clock - started > (living ? 1200 : 200)) {
      failure = "Saved chunk loading timed out";
      return false;
    }
    try {
      for (var entry : reads.entrySet()) {
        var future = entry.getValue();
      if (future != null) {
        // Any read still in flight keeps the lease unready, and the loop stops at the first
        // pending one.
        if (!future.isDone()) return false;
        var saved = future.join();
        // A chunk that was never saved reads as empty, and one saved mid-generation carries a
        // status other than FULL. Either case rejects the whole lease.
        if (saved.isEmpty() || ChunkStatus.byName(saved.get().getString("Status")) != ChunkStatus.FULL) {
          failure = "Target or safety-margin chunks are not fully generated saved terrain";
          return false;
        }
      }
      }
      // Tickets are added once, and only after every read has passed, so nothing is held for
      // terrain that would be rejected.
      if (!tickets) {
        if (living) livingTickets(true);
        else for (var pos : reads.keySet()) level.getChunkSource().addRegionTicket(TICKET, pos, 0, pos);
        tickets = true;
      }
      return reads.keySet().stream()
          .allMatch(pos -> level.getChunkSource().getChunkNow(pos.x, pos.z) != null);
    } catch (RuntimeException exception) {
      failure = "Could not read saved chunks: " + exception.getMessage();
      return false;
    }
  }

  private void livingTickets(boolean add) {
    // The center gets a level-2 ticket and its 3 by 3 neighbourhood level 1. Removal passes the
    // same level and position so it matches the tickets that were added.
    if (add) level.getChunkSource().addRegionTicket(TICKET, center, 2, center, true);
    else level.getChunkSource().removeRegionTicket(TICKET, center, 2, center, true);
    for (int x = -1; x <= 1; x++) {
      for (int z = -1; z <= 1; z++) {
        var pos = new ChunkPos(center.x + x, center.z + z);
        if (add) level.getChunkSource().addRegionTicket(TICKET, pos, 1, pos, true);
        else level.getChunkSource().removeRegionTicket(TICKET, pos, 1, pos, true);
      }
    }
  }

  @Override
  public void close() {
    // A second close finds the flag false and removes nothing.
    if (tickets) {
      if (living) livingTickets(false);
      else for (var pos : reads.keySet()) level.getChunkSource().removeRegionTicket(TICKET, pos, 0, pos);
    }
    tickets = false;
  }
}
