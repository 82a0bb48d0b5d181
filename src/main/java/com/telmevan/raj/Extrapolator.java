/*
 * Turns a player's recorded action traces into queued proposal requests, then carries them out one
 * at a time on the server tick. queue builds requests with seeded anchors. tick may queue new
 * ones, claims one request and holds a SavedChunkLease around its anchor. It then drives
 * generation, critic review, validation and execution. The fields lease and active are shared by
 * tick, clear and cancel, and at most one request is active at once. Each attempt ends in finish,
 * which drops the request, or reject, which queues it again after a delay.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class Extrapolator {
  private final WorldChanges changes;
  /**
   * Open only while a request is active; clear closes it.
   */
  private SavedChunkLease lease;
  /**
   * Id of the request being worked on; null lets tick claim another.
   */
  private String active;

  public Extrapolator(WorldChanges changes) {
    this.changes = changes;
  }

  /**
   * Releases the lease and forgets the active id without touching model.requests, so a cleared
   * request stays queued and can be claimed again.
   */
  public void clear() {
    if (lease != null) lease.close();
    lease = null;
    active = null;
  }

  /**
   * Returns how many requests were added. Candidate traces must belong to the player, match kind,
   * be trained and share the player's dimension. For mirror_mines with a known mining start they
   * must also lie within 48 blocks of it. At most 8 are kept.
   */
  public int queue(ServerPlayer player, TrackingData data, String kind, int requested, String source) {
    if (!TrackingConfig.EXTRAPOLATION_ENABLED.get()) return 0;
    ExtrapolationModel model = data.model.extrapolation;
    TrackingModel.Player playerModel = data.model.players.get(player.getUUID().toString());
    TrackingModel.Point miningStart = playerModel == null ? null : playerModel.miningAttention.start;
    // Traces in unloaded chunks come first, then the most recently active ones.
    var candidates = model.traces.values().stream()
        .filter(trace -> trace.player.equals(player.getUUID().toString())
            && trace.kind.equals(kind)
            && ActionCritic.trained(trace)
            && trace.origin.dimension().equals(player.serverLevel().dimension().location().toString())
            && (!source.equals("mirror_mines") || miningStart == null || trace.origin.distance(miningStart) <= 48))
        .sorted(Comparator.comparingInt((ExtrapolationModel.Trace trace) -> level(player, trace.origin).getChunkSource()
            .getChunkNow(Math.floorDiv(trace.origin.x(), 16), Math.floorDiv(trace.origin.z(), 16)) == null
            ? 0 : 1).thenComparing(Comparator.comparingLong((ExtrapolationModel.Trace trace) -> trace.lastTick).reversed()))
        .limit(8).toList();
    if (candidates.isEmpty()) {
      model.lastResult = "Not enough recorded " + kind + " actions";
      return 0;
    }
    long pending = model.requests.values().stream()
        .filter(request -> request.player.equals(player.getUUID().toString()) && request.kind.equals(kind)).count();
    int added = 0;
    // Caps are 3 pending per player and kind, and 32 in total. Example: requested 5, two
    // candidates, one pending: traces A then B are queued, then 1+2 reaches 3 and the loop stops
    // with 2 added. index % size reuses traces when requested exceeds the candidates.
    for (int index = 0; index < requested && pending + added < 3 && model.requests.size() < 32; index++) {
      ExtrapolationModel.Trace trace = candidates.get(index % candidates.size());
      ExtrapolationModel.Request request = new ExtrapolationModel.Request();
      request.id = Long.toString(++model.sequence);
      request.player = player.getUUID().toString();
      request.kind = kind;
      request.trace = trace.id;
      request.source = source;
      // The seed feeds the Random below, so the same seed always gives the same anchor.
      request.seed = model.sequence * 987_643L + data.model.clock;
      request.created = data.model.clock;
      Random random = new Random(request.seed);
      if (kind.equals("mining")) {
        // Mining anchors take x and z from a random excavate sample but y from the lowest excavate
        // sample. At least one excavate sample is needed, since nextInt rejects a zero bound.
        var candidatesForAnchor = trace.samples.stream().filter(sample -> sample.action().equals("excavate")).toList();
        var selected = candidatesForAnchor.get(random.nextInt(candidatesForAnchor.size())).point();
        int floor = candidatesForAnchor.stream().mapToInt(sample -> sample.point().y()).min().orElse(selected.y());
        request.anchor = new TrackingModel.Point(selected.dimension(), selected.x(), floor, selected.z());
      } else {
        // Other kinds offset x in a random direction, by 3 to 6 blocks for farming or 6 to 24
        // otherwise, and z by -4 to 4. Example: sign -1 and farming nextInt(4) of 2 give distance
        // 5, so x is origin.x - 5.
        int sign = random.nextBoolean() ? 1 : -1;
        int distance = kind.equals("farming") ? 3 + random.nextInt(4) : 6 + random.nextInt(19);
        request.anchor = new TrackingModel.Point(trace.origin.dimension(),
          trace.origin.x() + sign * distance, trace.origin.y(), trace.origin.z() + random.nextInt(9) - 4);
      }
      model.requests.put(request.id, request);
      added++;
    }
    model.lastResult = added > 0 ? "Queued " + added + " " + kind + " proposal(s)"
        : "The pending plan limit was reached";
    // Marked dirty even when nothing was added, since lastResult changed.
    data.setDirty();
    return added;
  }

  /**
   * Falls back to the player's own level when the server has no level for the point's dimension.
   */
  private ServerLevel level(ServerPlayer player, TrackingModel.Point point) {
    var dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(point.dimension()));
    ServerLevel level = player.serverLevel().getServer().getLevel(dimension);
    return level == null ? player.serverLevel() : level;
  }

  public void tick(MinecraftServer server, TrackingData data) {
    if (!TrackingConfig.EXTRAPOLATION_ENABLED.get()) {
      clear();
      return;
    }
    // Automatic queueing runs once every configured interval of clock ticks, adding at most one
    // request per online player.
    if (data.model.clock % TrackingConfig.EXTRAPOLATION_INTERVAL.get() == 0
        && TrackingConfig.EXTRAPOLATION_AUTOMATIC.get()) {
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
        var traces = data.model.extrapolation.traces.values().stream()
            .filter(trace -> trace.player.equals(player.getUUID().toString()) && ActionCritic.trained(trace)).toList();
        if (traces.isEmpty()) continue;
        // Pick a trace with probability proportional to its sample count.
        int total = traces.stream().mapToInt(trace -> trace.samples.size()).sum();
        // Example: traces with 3 and 7 samples give a total of 10. Selector 5 drops to 2, then to
        // -5, so the second trace is chosen.
        int selector = player.getRandom().nextInt(total);
        for (var trace : traces) {
          selector -= trace.samples.size();
          if (selector < 0) {
            queue(player, data, trace.kind, 1, "extrapolation");
            break;
          }
        }
      }
    }
    // Without a lease, scheduling happens only on clock ticks divisible by 20; with one, every
    // tick follows the lease.
    if (lease == null && data.model.clock % 20 != 0) return;
    ExtrapolationModel model = data.model.extrapolation;
    if (active == null) {
      // Requests whose owner is online and whose anchor chunk is not loaded sort first. The sort
      // is stable, so ties keep map order.
      var requests = model.requests.values().stream().sorted(Comparator.comparingInt(request -> {
        ServerPlayer owner = server.getPlayerList().getPlayer(java.util.UUID.fromString(request.player));
        return owner != null && level(owner, request.anchor).getChunkSource().getChunkNow(
          Math.floorDiv(request.anchor.x(), 16), Math.floorDiv(request.anchor.z(), 16)) == null ? 0 : 1;
      })).toList();
      for (ExtrapolationModel.Request request : requests) {
        ServerPlayer owner = server.getPlayerList().getPlayer(java.util.UUID.fromString(request.player));
        // Skipped requests stay queued for later ticks.
        if (owner == null || owner.isSpectator() || !owner.isAlive() || data.model.clock < request.nextTry) continue;
        if (!request.source.equals("extrapolation") && !TrackingConfig.ANOMALIES_ENABLED.get()) continue;
        if (!owner.serverLevel().dimension().location().toString().equals(request.anchor.dimension())) continue;
        BlockPos center = new BlockPos(request.anchor.x(), request.anchor.y(), request.anchor.z());
        // Work waits while any player in the owner's level is within the configured radius plus 40
        // blocks of the anchor centre.
        boolean crowded = owner.serverLevel().players().stream().anyMatch(player -> player.position()
            .distanceToSqr(Vec3.atCenterOf(center)) < Math.pow(TrackingConfig.EXTRAPOLATION_RADIUS.get() + 40.0, 2));
        if (crowded) {
          request.reason = "Waiting for all players to leave the work area";
          continue;
        }
        active = request.id;
        // The lease starts at the anchor's chunk; later ticks poll it until it is ready.
        lease = new SavedChunkLease(owner.serverLevel(), new ChunkPos(center), data.model.clock);
        break;
      }
    }
    if (active == null) return;
    ExtrapolationModel.Request request = model.requests.get(active);
    if (request == null) { clear(); return; }
    ServerPlayer player = server.getPlayerList().getPlayer(java.util.UUID.fromString(request.player));
    // An owner who left or changed dimension defers the request by 200 ticks without counting an
    // attempt.
    if (player == null || !player.serverLevel().dimension().location().toString().equals(request.anchor.dimension())) {
      request.nextTry = data.model.clock + 200;
      clear();
      return;
    }
    // Not ready with no failure means keep waiting; a failure counts an attempt and rejects.
    if (!lease.ready(data.model.clock)) {
      if (!lease.failure.isEmpty()) {
        request.attempts++;
        reject(data, request, lease.failure);
      }
      return;
    }
    var trace = model.traces.get(request.trace);
    if (trace == null) {
      finish(data, request, false, "The source trace is no longer available");
      return;
    }
    // Steps are generated once per attempt; reject clears them so the next attempt regenerates.
    if (request.steps.isEmpty()) {
      request.attempts++;
      ActionGenerator.generate(player, data, trace, request);
    }
    ActionCritic.Decision decision = ActionCritic.review(model, trace, request);
    request.score = decision.score();
    if (!decision.accepted()) { reject(data, request, decision.reason()); return; }
    request.status = "accepted";
    String conflict = PlanValidator.validate(player, data, request);
    // Conflicts with a player or an entity count as temporary: the request waits 200 ticks, and no
    // attempt or rejection is counted.
    if (conflict.startsWith("A player") || conflict.startsWith("An entity")) {
      request.reason = conflict;
      request.nextTry = data.model.clock + 200;
      data.setDirty();
      clear();
      return;
    }
    if (!conflict.isEmpty()) { reject(data, request, conflict); return; }
    // An empty failure string means the plan was applied.
    String failure = PlanExecutor.execute(player, data, trace, request, changes);
    if (failure.isEmpty()) finish(data, request, true, "Added " + request.steps.size() + " validated world changes");
    else reject(data, request, failure);
  }

  /**
   * Puts the request back as queued with its steps cleared. It waits 1,200 ticks when the reason
   * mentions saved terrain and 200 otherwise. Once attempts reach 12 it is finished as failed
   * instead, and attempts grow only where callers increment them.
   */
  private void reject(TrackingData data, ExtrapolationModel.Request request, String reason) {
    data.model.extrapolation.rejected++;
    request.reason = reason;
    request.steps.clear();
    request.nextTry = data.model.clock + (reason.contains("saved terrain") ? 1_200 : 200);
    request.status = "queued";
    if (request.attempts >= 12) finish(data, request, false, reason);
    else {
      data.model.extrapolation.lastResult = reason;
      data.setDirty();
      clear();
    }
  }

  /**
   * Records a receipt that counts steps only on success and keeps the newest 64 receipts. It then
   * removes the request and releases the lease.
   */
  private void finish(TrackingData data, ExtrapolationModel.Request request, boolean completed, String reason) {
    ExtrapolationModel model = data.model.extrapolation;
    if (completed) model.completed++;
    model.lastResult = reason;
    model.history.add(new ExtrapolationModel.Receipt(request.id, request.player, request.kind,
        data.model.clock, completed ? request.steps.size() : 0, request.score, reason));
    while (model.history.size() > 64) model.history.removeFirst();
    model.requests.remove(request.id);
    data.setDirty();
    clear();
  }

  /**
   * Releases the lease first when the active request is cancelled. Returns whether a request with
   * that id existed.
   */
  public boolean cancel(TrackingData data, String id) {
    if (id.equals(active)) clear();
    boolean removed = data.model.extrapolation.requests.remove(id) != null;
    if (removed) data.setDirty();
    return removed;
  }
}
