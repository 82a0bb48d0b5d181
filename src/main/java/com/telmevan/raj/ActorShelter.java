/*
 * Turns seen and recorded enclosures into shelter lessons for the actor, and picks which one to
 * try next. observed stores a seen enclosure boundary as a lesson whose id comes from its relative
 * shape, adding each new episode as a demonstration. recover builds up to two proposal lessons per
 * call from recorded enclosed_space examples, rebuilding each wall shell from the placement steps
 * of linked lessons. candidate and usable grade lessons by demonstration, structure and trial
 * counts set in the actor's preferences, and choose ranks them. Both recording paths set
 * shelterObservedAt, which choose uses to hold off copying until copyDelay has passed.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class ActorShelter {
  private ActorShelter() {
  }

  /**
   * A lesson qualifies only in the shelter category, with enclosed_space evidence and at least one
   * step. Its support is the larger of two counts: its demonstrations, and its enclosure: parents
   * that still resolve to an enclosed_space example (the 10-character prefix is stripped to get
   * the example id). That support must reach copyExamples. A proposal from recover has no
   * demonstrations but one such parent, so it passes only when copyExamples is 1 or less.
   */
  public static boolean candidate(final ActorModel actor, final ActorModel.Lesson lesson) {
    final var evidence = lesson.evidence.get("enclosed_space");
    final var structures = lesson.parents.stream().filter(parent -> parent.startsWith("enclosure:"))
        .map(parent -> actor.spatialExamples.get(parent.substring(10))).filter(Objects::nonNull)
        .filter(example -> example.kind.equals("enclosed_space")).count();
    return lesson.category.equals("shelter") && evidence != null && !lesson.steps.isEmpty()
        && Math.max(evidence.demonstrations.size(), structures) >= actor.preferences.copyExamples;
  }

  /**
   * Adds trial results to candidate: successes must reach copyTrials and outnumber failures, so 3
   * successes against 3 failures is not usable. The evidence is non-null when read here, because
   * candidate has already returned true.
   */
  public static boolean usable(final ActorModel actor, final ActorModel.Lesson lesson) {
    final var evidence = lesson.evidence.get("enclosed_space");
    return candidate(actor, lesson) && evidence.successes >= actor.preferences.copyTrials
        && evidence.successes > evidence.failures;
  }

  /**
   * Returns null when seeking is off, a shelter is already verified, or there is no base. It also
   * returns null when the retry time has not come, or fewer than copyDelay ticks have passed since
   * a shelter was last recorded.
   */
  public static ActorModel.Lesson choose(final ActorModel actor, final long clock) {
    if (!actor.preferences.seekShelter || actor.shelterVerified || actor.base() == null) return null;
    if (clock < actor.nextShelterAttempt
        || clock - actor.shelterObservedAt < actor.preferences.copyDelay) return null;
    // A lesson deferred under lesson:<id> is skipped until 2400 ticks after that time; the -24000
    // default lets never-deferred lessons pass. The score puts any usable lesson first (1000
    // points), then adds 2 per successful trial and takes off 0.05 per step: a usable lesson with
    // 3 successful trials and 100 steps scores 1000 + 6 - 5 = 1001.
    return actor.lessons.values().stream().filter(lesson -> candidate(actor, lesson))
        .filter(lesson -> clock
            - actor.deferredGoals.getOrDefault("lesson:" + lesson.id, -24000L)
            >= 2400L)
        .max(Comparator.comparingDouble(lesson -> (usable(actor, lesson) ? 1000 : 0)
            + lesson.successfulTrials * 2L - lesson.steps.size() * 0.05D))
        .orElse(null);
  }

  /**
   * Examples with the most recorded storage plus workstations are tried first, and at most two new
   * proposals are added per call. Each example id must hold four |-separated parts: the dimension
   * in the second, and the interior minimum and maximum corners as x,y,z in the third and fourth.
   * A malformed or non-numeric id is skipped.
   */
  public static void recover(final ServerLevel level, final TrackingData data) {
    final var actor = data.model.actor;
    var recovered = 0;
    final var candidates = actor.spatialExamples.values().stream()
        .filter(example -> example.kind.equals("enclosed_space"))
        .sorted(Comparator.<ActorModel.SpatialExample>comparingDouble(
            example -> example.contents.getOrDefault("storage", 0D)
                + example.contents.getOrDefault("workstations", 0D))
            .reversed())
        .toList();
    for (final var example : candidates) {
      if (recovered >= 2) break;
      final var parts = example.id.split("\\|");
      if (parts.length != 4) continue;
      final var minimum = parts[2].split(",");
      final var maximum = parts[3].split(",");
      if (minimum.length != 3 || maximum.length != 3) continue;
      try {
        // The recorded interior bounds are widened by one block to cover the walls
        final var x0 = Integer.parseInt(minimum[0]) - 1;
        final var y0 = Integer.parseInt(minimum[1]) - 1;
        final var z0 = Integer.parseInt(minimum[2]) - 1;
        final var x1 = Integer.parseInt(maximum[0]) + 1;
        final var y1 = Integer.parseInt(maximum[1]) + 1;
        final var z1 = Integer.parseInt(maximum[2]) + 1;
        // Sizes include the walls. For an interior from 0,64,0 to 2,66,2 the box runs -1..3 on x,
        // so width, height and depth are 5, the interior is 27 blocks and the shell is 125 - 27 =
        // 98.
        final var width = x1 - x0 + 1;
        final var height = y1 - y0 + 1;
        final var depth = z1 - z0 + 1;
        final var interior = (width - 2) * (height - 2) * (depth - 2);
        // Rejects boxes narrower than 4 or wider than 14, lower than 4 or higher than 10, and
        // shells over 256 blocks. Also rejects examples whose recorded volume fills less than 65%
        // of the box interior; for a 27-block interior the volume must be at least 17.55.
        if (width < 4 || height < 4 || depth < 4 || width > 14 || height > 10 || depth > 14
            || interior <= 0
            || example.dimensions.getOrDefault("volume", 0D) / interior < 0.65D
            || width * height * depth - interior > 256) continue;
        // Collects placements from the example's source lessons that lie on the shell, meaning
        // inside the box with at least one coordinate on a face. A later step at the same position
        // replaces an earlier one.
        final var material = new LinkedHashMap<BlockPos, ActorModel.ObservedAction>();
        for (final var source : example.methods) {
          final var lesson = actor.lessons.get(source);
          if (lesson == null) continue;
          for (final var step : lesson.steps) {
            final var p = step.point();
            if (!step.action().equals("place") || !p.dimension().equals(parts[1])
                || p.x() < x0 || p.x() > x1 || p.y() < y0 || p.y() > y1 || p.z() < z0
                || p.z() > z1
                || p.x() != x0 && p.x() != x1 && p.y() != y0 && p.y() != y1 && p.z() != z0
                && p.z() != z1) continue;
            // Keeps only solid full-block states with no block entity and no fluid, with doors
            // allowed as openings; the shape is tested at the actor's position.
            final var state = BlockValues.state(step.after());
            if (state.isEmpty() || state.get().hasBlockEntity()
                || !state.get().getFluidState().isEmpty()
                || !state.get().isCollisionShapeFullBlock(level, ActorWorld.pos(actor.position))
                    && !(state.get().getBlock() instanceof DoorBlock)) continue;
            material.put(new BlockPos(p.x(), p.y(), p.z()), step);
          }
        }
        // At least 12 shell blocks must be known and at least one must lie in the top layer, so
        // the proposal includes part of a roof.
        if (material.size() < 12
            || material.keySet().stream().noneMatch(pos -> pos.getY() == y1)) continue;
        // The most often placed non-door block fills every shell position that has no recorded
        // placement.
        final var fallback = material.values().stream()
            .filter(step -> BlockValues.state(step.after())
                .map(stateValue -> !(stateValue.getBlock() instanceof DoorBlock)).orElse(false))
            .collect(Collectors.groupingBy(ActorModel.ObservedAction::after,
                Collectors.counting()))
            .entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
            .orElse(null);
        if (fallback == null) continue;
        final var steps = new ArrayList<ActorModel.ObservedAction>();
        // Walks the whole shell bottom layer first, then by z and x, so lower blocks are queued
        // before what rests on them. Gaps get the fallback block with an UP face and zero yaw and
        // pitch.
        for (var y = y0; y <= y1; y++) {
          for (var z = z0; z <= z1; z++) {
            for (var x = x0; x <= x1; x++) {
              if (x != x0 && x != x1 && y != y0 && y != y1 && z != z0 && z != z1) continue;
              final var pos = new BlockPos(x, y, z);
              final var sample = material.get(pos);
              final var value = sample == null ? fallback : sample.after();
              final var state = BlockValues.state(value).orElseThrow();
              // Upper door halves are dropped, since placing the lower half sets the whole door.
              if (state.getBlock() instanceof DoorBlock
                  && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) continue;
              steps.add(new ActorModel.ObservedAction(
                  new TrackingModel.Point(parts[1], x, y, z), "place",
                  ActorInventory.id(state.getBlock().asItem().getDefaultInstance()),
                  value.id(), BlockValues.of(Blocks.AIR.defaultBlockState()), value,
                  "", sample == null ? "UP" : sample.face(), "MAIN_HAND", true,
                  sample == null ? 0F : sample.yaw(), sample == null ? 0F : sample.pitch(),
                  Map.of()));
            }
          }
        }
        // The id is derived from the example id, so repeated calls do not add a second proposal
        // for the same enclosure.
        final var id = "shelter_proposal_"
            + Integer.toUnsignedString(example.id.hashCode(), 36);
        if (actor.lessons.containsKey(id)) continue;
        final var lesson = new ActorModel.Lesson();
        lesson.id = id;
        lesson.category = "shelter";
        lesson.arrangement = true;
        lesson.steps = steps;
        // The enclosure parent is what lets candidate count this untested proposal. The fresh
        // Evidence has no successes, so the proposal stays unusable until trials succeed.
        lesson.parents.add("enclosure:" + example.id);
        lesson.effects.put("enclosed_space", 1D);
        lesson.evidence.put("enclosed_space", new ActorModel.Evidence());
        lesson.methods.put("enclosed_space", new ArrayList<>(steps));
        actor.lessons.put(id, lesson);
        recovered++;
      } catch (final NumberFormatException ignored) {
      }
    }
    // Setting shelterObservedAt makes choose wait copyDelay ticks before trying the new proposals.
    if (recovered > 0) {
      actor.shelterObservedAt = data.model.clock;
      actor.headspaceStatus = "Prepared shelter proposals from recorded enclosure dimensions"
          + " and building fragments";
      data.setDirty();
    }
  }

  /**
   * Boundaries over 256 blocks, the same limit recover puts on shells, are ignored. Any fluid or
   * itemless block aborts the whole recording rather than leaving a gap.
   */
  static void observed(final ServerLevel level, final TrackingData data,
      final Set<BlockPos> boundary, final String episode) {
    if (boundary.size() > 256) return;
    // Ordering by y, then x, then z gives bottom-up steps and a lowest-corner origin.
    final var ordered = boundary.stream().sorted(Comparator.comparingInt(BlockPos::getY)
        .thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ)).toList();
    if (ordered.isEmpty()) return;
    final var origin = ordered.getFirst();
    final var steps = new ArrayList<ActorModel.ObservedAction>();
    for (final var pos : ordered) {
      final var after = level.getBlockState(pos);
      if (!after.getFluidState().isEmpty() || after.getBlock().asItem() == Items.AIR)
        return;
      // Upper halves of two-block-tall blocks are skipped because the lower half's step covers
      // them.
      if (after.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
          && after.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
        continue;
      steps.add(new ActorModel.ObservedAction(BehaviorTracker.point(level, pos),
          "place", ActorInventory.id(after.getBlock().asItem().getDefaultInstance()),
          BlockEvidence.id(after), BlockValues.of(Blocks.AIR.defaultBlockState()),
          BlockValues.of(after), "", "UP", "MAIN_HAND", true, 0F, 0F, Map.of()));
    }
    // The signature uses coordinates relative to the origin plus each block value, so the same
    // structure seen elsewhere maps to the same lesson id. The reused lesson's steps are replaced
    // with this latest sighting's positions.
    final var signature = steps.stream()
        .map(step -> (step.point().x() - origin.getX()) + ","
            + (step.point().y() - origin.getY()) + ","
            + (step.point().z() - origin.getZ()) + ":" + step.after())
        .collect(Collectors.joining(";"));
    final var id = "shelter_" + Integer.toUnsignedString(signature.hashCode(), 36);
    final var actor = data.model.actor;
    final var lesson = actor.lessons.computeIfAbsent(id, ignored -> new ActorModel.Lesson());
    lesson.id = id;
    lesson.category = "shelter";
    lesson.arrangement = true;
    lesson.steps = steps;
    lesson.effects.put("enclosed_space", 1D);
    lesson.methods.put("enclosed_space", new ArrayList<>(steps));
    final var evidence = lesson.evidence.computeIfAbsent("enclosed_space",
        ignored -> new ActorModel.Evidence());
    // Demonstrations are keyed by the episode text before its last |, so repeat reports from one
    // episode count once. The set stops growing at 64 entries, after which observations and
    // shelterObservedAt no longer change.
    if (evidence.demonstrations.size() < 64
        && evidence.demonstrations.add(episode.substring(0, episode.lastIndexOf("|")))) {
      lesson.observations++;
      actor.shelterObservedAt = data.model.clock;
      ActorDebug.event(data, "shelter",
          "Recorded a complete enclosure to test, " + steps.size()
              + " boundary blocks. This is an observed result, not a mastered building skill");
    }
  }
}
