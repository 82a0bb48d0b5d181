/*
 * Classifies recorded player action sequences by their geometry and step roles, then folds those
 * descriptions into pattern families that also become learned lessons. describe reduces the
 * non-move, non-pickup steps to a bounding box, distinct cells, boundary counts and face-connected
 * components, and picks a kind label. features turns the same cells into numeric ratios. observe
 * joins these steps: it describes a lesson, keys a Family and a lesson by kind plus roles, and
 * merges statistics into both. vary later resizes a placement sequence along one axis within the
 * family's observed range, site picks a nearby spot matching frequent contexts, and trial tallies
 * geometry hypotheses.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no state of its own; every lasting effect goes into the actor model's patternFamilies,
 * lessons, goalTypes and activity fields.
 */
public final class ActorPatterns
{
   /**
    * x, y and z are inclusive bounding-box extents, count is the number of distinct cells, and
    * components is the number of face-connected groups of those cells.
    */
   public record Shape(String kind, String roles, int x, int y, int z, int count, int components)
   {
   }

   /**
    * The flood fill in describe splits these keys back on commas, so this format must stay in step
    * with that parsing.
    */
   private static String cell(int x, int y, int z)
   {
      return x + "," + y + "," + z;
   }

   /**
    * Checks the action in a fixed order. For placements, a block entity wins over saplings, crops
    * and occluding blocks, and anything else falls back to the block's alphabetically first tag.
    * Unrecognised actions fall through to an item-based role.
    */
   public static String role(ActorModel.ObservedAction step)
   {
      if (step.action().equals("move")) {
         return "move";
      }
      if (step.action().equals("break")) {
         return "excavate";
      }
      if (step.action().equals("place")) {
         // If the placed value does not resolve to a block state, the raw id is used below
         // instead.
         Optional<BlockState> state = BlockValues.state(step.after());
         if (state.isPresent()) {
            if (state.get().hasBlockEntity()) {
               return "device:" + step.after().id();
            }
            if (state.get().is(BlockTags.SAPLINGS)) {
               return "place:tag:minecraft:saplings";
            }
            if (state.get().getBlock() instanceof CropBlock) {
               return "place:growing_crop";
            }
            if (state.get().canOcclude()) {
               return "solid";
            }
            // Sorting makes the chosen tag independent of the order in which the state reports its
            // tags.
            String tag = state.get().getTags()
               .map(value -> value.location().toString())
               .sorted()
               .findFirst()
               .orElse(step.after().id());
            return "place:" + tag;
         }
         return "place:" + step.after().id();
      }
      if (step.action().startsWith("menu:")) {
         return "container interaction";
      }
      // For other actions the item's tags are filtered and ordered by how many items each tag
      // holds, with unresolvable tags counted as 10000, so the narrowest tag wins. An unparsable
      // or unknown item, or one with no remaining tags, keeps its raw string.
      ResourceLocation item = ResourceLocation.tryParse(step.item());
      String input = item == null
         ? step.item()
         : BuiltInRegistries.ITEM.getOptional(item)
            .map(value -> value.builtInRegistryHolder().tags()
               .filter(tag -> !tag.location().getPath().contains("enchant")
                  && !tag.location().getPath().contains("repair")
                  && !tag.location().getPath().contains("incorrect"))
               .sorted(Comparator.comparingInt(tag -> BuiltInRegistries.ITEM.getTag(tag).map(values -> values.size()).orElse(10000)))
               .map(tag -> "tag:" + tag.location())
               .findFirst()
               .orElse(step.item()))
            .orElse(step.item());
      return step.action() + ":" + input;
   }

   /**
    * Example: placements at (10,64,5), (11,64,5) and (12,64,5) give extents 3,1,1 and cells 0,0,0
    * to 2,0,0 in one component. That makes flat 2, and with y equal to 1 the kind is "line".
    */
   public static Shape describe(List<ActorModel.ObservedAction> source)
   {
      // Moves and pickups are dropped so walking does not stretch the bounding box.
      List<ActorModel.ObservedAction> steps = source.stream()
         .filter(step -> !step.action().equals("move") && !step.action().equals("pickup"))
         .toList();
      if (steps.isEmpty()) {
         return new Shape("travel", "move", 0, 0, 0, 0, 0);
      }
      int minX = steps.stream().mapToInt(step -> step.point().x()).min().orElse(0);
      int minY = steps.stream().mapToInt(step -> step.point().y()).min().orElse(0);
      int minZ = steps.stream().mapToInt(step -> step.point().z()).min().orElse(0);
      // Extents are inclusive, so a single point gives 1 on each axis.
      int x = steps.stream().mapToInt(step -> step.point().x()).max().orElse(0) - minX + 1;
      int y = steps.stream().mapToInt(step -> step.point().y()).max().orElse(0) - minY + 1;
      int z = steps.stream().mapToInt(step -> step.point().z()).max().orElse(0) - minZ + 1;
      LinkedHashSet<String> cells = new LinkedHashSet<>();
      int ring = 0;
      int shell = 0;
      for (ActorModel.ObservedAction step : steps) {
         int a = step.point().x() - minX;
         int b = step.point().y() - minY;
         int c = step.point().z() - minZ;
         // Repeated actions at one cell, such as a break followed by a place, count once, and ring
         // and shell are tallied only on the first visit.
         if (!cells.add(cell(a, b, c))) {
            continue;
         }
         // ring counts cells on the box's vertical sides; shell also includes the top and bottom
         // faces.
         if (a == 0 || a == x - 1 || c == 0 || c == z - 1) {
            ring++;
         }
         if (a == 0 || a == x - 1 || b == 0 || b == y - 1 || c == 0 || c == z - 1) {
            shell++;
         }
      }
      // Each outer pass seeds a breadth-first search from an unvisited cell and removes every
      // six-neighbour it reaches. Cells 0,0,0 and 2,0,0 give two components, which is classified
      // as "spaced line".
      LinkedHashSet<String> remaining = new LinkedHashSet<>(cells);
      int components = 0;
      while (!remaining.isEmpty()) {
         components++;
         ArrayDeque<String> queue = new ArrayDeque<>();
         queue.add(remaining.iterator().next());
         remaining.remove(queue.peek());
         while (!queue.isEmpty()) {
            String[] fields = queue.remove().split(",");
            int a = Integer.parseInt(fields[0]);
            int b = Integer.parseInt(fields[1]);
            int c = Integer.parseInt(fields[2]);
            for (int[] delta : new int[][]{{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}}) {
               String next = cell(a + delta[0], b + delta[1], c + delta[2]);
               if (remaining.remove(next)) {
                  queue.add(next);
               }
            }
         }
      }
      int count = cells.size();
      double volume = (double)x * y * z;
      String kind = "local sequence";
      int flat = (x == 1 ? 1 : 0) + (y == 1 ? 1 : 0) + (z == 1 ? 1 : 0);
      // The first matching test wins, so the order matters. A 5x1x5 outline of 16 cells has
      // density 0.64 and all 16 cells on the ring, so it is a "rectangle frame". A 4x3x1 wall with
      // 10 of 12 cells has density 0.83 and becomes "wall".
      if (count == 1) {
         kind = "single site";
      } else if (flat >= 2) {
         kind = components == 1 ? (y > 1 ? "column" : "line") : "spaced line";
      } else if (flat == 1 && count / volume >= 0.75) {
         kind = y == 1 ? "floor" : "wall";
      } else if (flat == 1 && ring >= count * 0.9 && y == 1) {
         kind = "rectangle frame";
      } else if (x > 1 && z > 1 && ring >= count * 0.9 && count >= (2L * x + 2L * z - 4L) * y * 0.65) {
         kind = "wall ring";
      } else if (flat == 0 && shell >= count * 0.9 && count >= (volume - (double)(x - 2) * (y - 2) * (z - 2)) * 0.7) {
         kind = "shell";
      } else if (count / volume >= 0.8) {
         kind = "solid prism";
      } else if (components > 1) {
         kind = "repeated sites";
      } else if (steps.stream().allMatch(step -> step.action().equals("break"))) {
         kind = "excavation";
      }
      // Distinct roles are sorted before joining, so the step order does not change the roles
      // string.
      String roles = steps.stream().map(ActorPatterns::role).distinct().sorted()
         .collect(Collectors.joining("|"));
      return new Shape(kind, roles, x, y, z, count, components);
   }

   /**
    * Returns an empty map when only moves or pickups remain. Each cell stores the item of the last
    * step at that offset.
    */
   public static Map<String, Double> features(List<ActorModel.ObservedAction> source)
   {
      List<ActorModel.ObservedAction> steps = source.stream()
         .filter(step -> !step.action().equals("move") && !step.action().equals("pickup")).toList();
      LinkedHashMap<String, Double> result = new LinkedHashMap<>();
      if (steps.isEmpty()) {
         return result;
      }
      // The shape extents are needed below to reflect each cell across the box.
      Shape shape = describe(steps);
      int minX = steps.stream().mapToInt(step -> step.point().x()).min().orElse(0);
      int minY = steps.stream().mapToInt(step -> step.point().y()).min().orElse(0);
      int minZ = steps.stream().mapToInt(step -> step.point().z()).min().orElse(0);
      LinkedHashMap<String, String> cells = new LinkedHashMap<>();
      for (ActorModel.ObservedAction step : steps) {
         cells.put(cell(step.point().x() - minX, step.point().y() - minY, step.point().z() - minZ), step.item());
      }
      double horizontal = 0;
      double vertical = 0;
      double mirrorX = 0;
      double mirrorZ = 0;
      double coloredX = 0;
      double coloredZ = 0;
      for (ActorModel.ObservedAction step : steps) {
         int x = step.point().x() - minX;
         int y = step.point().y() - minY;
         int z = step.point().z() - minZ;
         // Only the +x, +z and +y neighbours are checked, so each adjacent pair is counted once,
         // from its lower cell.
         if (cells.containsKey(cell(x + 1, y, z))) {
            horizontal++;
         }
         if (cells.containsKey(cell(x, y, z + 1))) {
            horizontal++;
         }
         if (cells.containsKey(cell(x, y + 1, z))) {
            vertical++;
         }
         // Reflection maps x to width-1-x; with a width of 5, x equal to 1 pairs with 3.
         String reflectedX = cells.get(cell(shape.x - 1 - x, y, z));
         String reflectedZ = cells.get(cell(x, y, shape.z - 1 - z));
         if (reflectedX != null) {
            mirrorX++;
         }
         if (reflectedZ != null) {
            mirrorZ++;
         }
         // Compares this step's item with the last item recorded at the mirrored cell.
         if (step.item().equals(reflectedX)) {
            coloredX++;
         }
         if (step.item().equals(reflectedZ)) {
            coloredZ++;
         }
      }
      result.put("density", cells.size() / Math.max(1.0, (double)shape.x * shape.y * shape.z));
      result.put("horizontal_adjacency", horizontal / Math.max(1, cells.size()));
      result.put("vertical_adjacency", vertical / Math.max(1, cells.size()));
      // Mirror ratios divide by the step count, while density and adjacency divide by the distinct
      // cell count.
      result.put("mirror_x", mirrorX / steps.size());
      result.put("mirror_z", mirrorZ / steps.size());
      result.put("material_mirror_x", coloredX / steps.size());
      result.put("material_mirror_z", coloredZ / steps.size());
      result.put("palette", (double)steps.stream().map(ActorModel.ObservedAction::item).distinct().count());
      // For each axis (0 is x, 1 is y, 2 is z) and period 1 to 4, this measures how often the cell
      // that many steps further along holds the same item. For example, material_period_1_2 covers
      // the y axis with period 2. A ratio is stored only when at least 4 such neighbours exist.
      for (int axis = 0; axis < 3; axis++) {
         for (int period = 1; period <= 4; period++) {
            int matches = 0;
            int comparisons = 0;
            for (ActorModel.ObservedAction step : steps) {
               int[] coordinate = {step.point().x() - minX, step.point().y() - minY, step.point().z() - minZ};
               coordinate[axis] += period;
               String neighbor = cells.get(cell(coordinate[0], coordinate[1], coordinate[2]));
               if (neighbor != null) {
                  comparisons++;
                  if (neighbor.equals(step.item())) {
                     matches++;
                  }
               }
            }
            if (comparisons >= 4) {
               result.put("material_period_" + axis + "_" + period, (double)matches / comparisons);
            }
         }
      }
      // Counts role-to-role transitions over the first 64 steps. New transition keys are added
      // only while the map has fewer than 48 entries, but existing keys keep counting.
      for (int index = 1; index < Math.min(64, steps.size()); index++) {
         String transition = "transition:" + role(steps.get(index - 1)) + ">" + role(steps.get(index));
         if (result.size() < 48 || result.containsKey(transition)) {
            result.merge(transition, 1.0, Double::sum);
         }
      }
      return result;
   }

   public static Family observe(TrackingData data, ActorModel.Lesson lesson, String player,
      Map<String, Double> context)
   {
      List<ActorModel.ObservedAction> steps = ActorReasoning.simplify(lesson.steps);
      // Sequences that are empty after simplification or longer than 128 steps are skipped, as are
      // lessons whose id uses the pattern_ prefix built below. Single-cell shapes are skipped as
      // well.
      if (steps.isEmpty() || steps.size() > 128 || lesson.id.startsWith("pattern_")) {
         return null;
      }
      Shape shape = describe(steps);
      if (shape.count < 2) {
         return null;
      }
      // The family id depends only on kind and roles, so every lesson with the same shape
      // description feeds the same family and the same learned lesson.
      String id = "pattern_" + Integer.toUnsignedString((shape.kind + "|" + shape.roles).hashCode(), 36);
      ActorModel actor = data.model.actor;
      Family family = actor.patternFamilies.computeIfAbsent(id, ignored -> new Family());
      family.id = id;
      family.kind = shape.kind;
      family.roles = shape.roles;
      TrackingModel.Point first = steps.getFirst().point();
      // The episode key combines world, player, dimension, the first step's position, and the
      // clock bucketed by 1200. Repeated live observations starting at the same spot within one
      // bucket therefore count once.
      String episode = data.model.worldId + "|" + player + "|" + first.dimension() + "|"
         + first.x() + "," + first.y() + "," + first.z() + "|" + data.model.clock / 1200L;
      boolean archived = player.equals("archive");
      // Archived lessons are deduplicated by lesson id; live ones are deduplicated by episode.
      if (archived && family.indexed.contains(lesson.id)) {
         return family;
      }
      if (archived) {
         family.indexed.add(lesson.id);
      }
      if (!archived && !family.episodes.add(episode)) {
         return family;
      }
      if (archived) {
         // Archived lessons copy their recorded demonstrations into episodes. The per-evidence
         // limit is computed from the size before that entry's copies, and the loop below trims
         // any excess.
         lesson.evidence.values().forEach(evidence -> evidence.demonstrations.stream()
            .limit(Math.max(0, 64 - family.episodes.size())).forEach(family.episodes::add));
      }
      // Removes the oldest insertion-ordered episodes until at most 64 remain.
      while (family.episodes.size() > 64) {
         family.episodes.remove(family.episodes.iterator().next());
      }
      family.methods.add(lesson.id);
      // Storing the smaller horizontal extent first makes a 3x5 footprint and a 5x3 footprint the
      // same geometry.
      family.geometries.add(Math.min(shape.x, shape.z) + "," + shape.y + "," + Math.max(shape.x, shape.z));
      Map<String, Double> parameters = Map.of(
         "width", (double)Math.min(shape.x, shape.z), "height", (double)shape.y,
         "length", (double)Math.max(shape.x, shape.z), "blocks", (double)shape.count,
         "components", (double)shape.components);
      // These running bounds define the range that vary may resize within.
      parameters.forEach((key, value) -> {
         family.minimum.merge(key, value, Math::min);
         family.maximum.merge(key, value, Math::max);
      });
      int lowX = steps.stream().mapToInt(step -> step.point().x()).min().orElse(0);
      int lowY = steps.stream().mapToInt(step -> step.point().y()).min().orElse(0);
      int lowZ = steps.stream().mapToInt(step -> step.point().z()).min().orElse(0);
      for (ActorModel.ObservedAction step : steps) {
         int x = step.point().x() - lowX;
         int y = step.point().y() - lowY;
         int z = step.point().z() - lowZ;
         // Cells on a vertical edge of the box count as corners even at the top or bottom.
         String position = (x == 0 || x == shape.x - 1) && (z == 0 || z == shape.z - 1) ? "corner"
            : y == 0 ? "bottom" : y == shape.y - 1 ? "top" : "middle";
         String materialRole = step.item() + "|" + position;
         family.materialRoles.merge(materialRole, 1L, Long::sum);
         // Only 32 distinct materials are tracked; materials already present keep counting past
         // that cap.
         if (family.materials.size() < 32 || family.materials.containsKey(step.item())) {
            family.materials.merge(step.item(), 1L, Long::sum);
         }
         ResourceLocation item = ResourceLocation.tryParse(step.item());
         if (item != null) {
            // Only the first six tags of each item are counted.
            BuiltInRegistries.ITEM.getOptional(item).ifPresent(value -> value.builtInRegistryHolder().tags()
               .limit(6).forEach(tag -> {
                  String key = tag.location().toString();
                  family.tags.merge(key, 1L, Long::sum);
               }));
         }
      }
      // Only positive context values count; site compares these counts against the episode total.
      context.forEach((key, value) -> {
         if (value > 0) {
            family.contexts.merge(key, 1L, Long::sum);
         }
      });
      // Blends new feature values as 0.8 old plus 0.2 new, so an old 1.0 and a new 0.5 give 0.9.
      // The first value is stored unchanged.
      features(steps).forEach((key, value) -> family.features.merge(key, value, (left, right) -> left * 0.8 + right * 0.2));
      Map<String, Double> effects = ActorReasoning.effects(steps);
      ActorSkills.outputs(effects).forEach(output -> family.outcomes.merge(output, 1L, Long::sum));
      // "configuration" is added after outputs were counted above, so family outcomes never
      // include it, but the methods loop below does.
      if (shape.components == 1 && shape.count >= 3
         && steps.stream().allMatch(step -> step.action().equals("place"))) {
         effects.put("configuration", 1.0);
      }
      // The learned lesson shares the family id. Its canonical steps and effects are replaced only
      // when it has none or the new sequence is shorter, so the shortest demonstration is kept.
      ActorModel.Lesson function = actor.lessons.computeIfAbsent(id, ignored -> new ActorModel.Lesson());
      function.id = id;
      function.category = "learned:" + id;
      function.function = true;
      if (function.steps.isEmpty() || steps.size() < function.steps.size()) {
         function.steps = new ArrayList<>(steps);
         function.effects = new LinkedHashMap<>(effects);
      }
      // Each output's method is overwritten with this demonstration, while putIfAbsent keeps the
      // first effect value recorded.
      for (String output : ActorSkills.outputs(effects)) {
         function.methods.put(output, new ArrayList<>(steps));
         function.effects.putIfAbsent(output, effects.getOrDefault(output, 1.0));
      }
      function.observations++;
      function.parents.add(lesson.id);
      function.parameters.putAll(parameters);
      if (archived) {
         ActorSkills.inherit(lesson, function);
      } else {
         ActorSkills.demonstrate(data, function, player, steps);
      }
      if (!archived && effects.containsKey("configuration")) {
         ActorModel.Evidence evidence = function.evidence.computeIfAbsent(
            "configuration", ignored -> new ActorModel.Evidence());
         evidence.demonstrations.add(episode);
      }
      if (ActorSkills.ready(function)) {
         actor.goalTypes.put(function.category, function.observations);
      }
      return family;
   }

   /**
    * Returns source unchanged unless every step is a placement, the family is generalized, the
    * kind is one of the resizable shapes, and the family's range allows a change on the chosen
    * axis.
    */
   public static List<ActorModel.ObservedAction> vary(ActorModel actor, ActorModel.Lesson lesson,
      List<ActorModel.ObservedAction> source, long sequence)
   {
      Family family = actor.patternFamilies.get(lesson.id);
      if (family == null || !family.generalized() || source.isEmpty()
         || source.stream().anyMatch(step -> !step.action().equals("place"))) {
         return source;
      }
      Shape shape = describe(source);
      if (!Set.of("column", "line", "floor", "wall", "wall ring", "rectangle frame", "shell", "solid prism")
         .contains(shape.kind)) {
         return source;
      }
      // floorMod keeps the axis between 0 and 2 even for a negative sequence.
      int axis = Math.floorMod(sequence, 3);
      // Axis 1 is height. Axis 0 is width when x is at most z, and axis 2 is width when z is
      // smaller; the other horizontal axis is length.
      String parameter = axis == 1 ? "height" : (shape.x <= shape.z ? 1 : 0) == (axis == 0 ? 1 : 0) ? "width" : "length";
      if (family.maximum.getOrDefault(parameter, 0.0) <= family.minimum.getOrDefault(parameter, 0.0)) {
         return source;
      }
   int[] size = {shape.x, shape.y, shape.z};
   int old = size[axis];
   if (old < 2) {
      return source;
   }
   // Grows by one unless the size already reaches the family maximum, then shrinks by one. Old 3
   // with maximum 5 gives 4; old 5 with maximum 5 gives 4.
   int next = old >= family.maximum.get(parameter) ? old - 1 : old + 1;
      if (next < family.minimum.get(parameter)) {
         return source;
      }
      int[] origin = {source.stream().mapToInt(step -> step.point().x()).min().orElse(0),
         source.stream().mapToInt(step -> step.point().y()).min().orElse(0),
         source.stream().mapToInt(step -> step.point().z()).min().orElse(0)};
      LinkedHashMap<String, ActorModel.ObservedAction> cells = new LinkedHashMap<>();
      for (ActorModel.ObservedAction step : source) {
         cells.put(cell(step.point().x() - origin[0], step.point().y() - origin[1], step.point().z() - origin[2]), step);
      }
      size[axis] = next;
      // Rejects variations whose box exceeds 4096 cells, and below, results of more than 64 steps.
      if ((long)size[0] * size[1] * size[2] > 4096) {
         return source;
      }
      ArrayList<ActorModel.ObservedAction> result = new ArrayList<>();
      for (int x = 0; x < size[0]; x++) {
         for (int y = 0; y < size[1]; y++) {
            for (int z = 0; z < size[2]; z++) {
               int[] coordinate = {x, y, z};
               // Nearest-neighbour resampling: with old 3 and next 4, new indices 0 to 3 read old
               // 0, 1, 1 and 2, so a middle slice is repeated.
               coordinate[axis] = (int)Math.round(coordinate[axis] * (double)(old - 1) / (next - 1));
               ActorModel.ObservedAction step = cells.get(cell(coordinate[0], coordinate[1], coordinate[2]));
               if (step != null) {
                  TrackingModel.Point point = new TrackingModel.Point(step.point().dimension(),
                     x + origin[0], y + origin[1], z + origin[2]);
                  result.add(new ActorModel.ObservedAction(point, step.action(), step.item(), step.target(),
                     step.before(), step.after(), step.outcome(), step.face(), step.hand(), step.secondary(),
                     step.yaw(), step.pitch(), step.effects()));
                  if (result.size() > 64) {
                     return source;
                  }
               }
            }
         }
      }
      // A resize that changes the classified kind, for example a ring that loses its density, is
      // discarded.
      if (!describe(result).kind.equals(shape.kind)) {
         return source;
      }
      // trial recognises this hypothesis later by its geometry: prefix.
      actor.activityHypothesis = "geometry:" + family.id + "|" + parameter + "=" + next;
      actor.activityModification = "change the whole " + shape.kind + " " + parameter + " to " + next;
      return result;
   }

   /**
    * Needs at least five episodes. Wanted contexts are near, below-tag or storage-tag keys seen in
    * at least 80 percent of episodes, up to eight of them.
    */
   public static BlockPos site(ServerLevel level, TrackingData data, ActorModel.Lesson lesson,
      BlockPos preferred)
   {
      Family family = data.model.actor.patternFamilies.get(lesson.id);
      if (family == null || family.episodes.size() < 5) {
         return preferred;
      }
      List<String> wanted = family.contexts.entrySet().stream()
         .filter(entry -> entry.getValue() >= family.episodes.size() * 0.8)
         .filter(entry -> entry.getKey().startsWith("context:near_")
            || entry.getKey().startsWith("context:below_tag/")
            || entry.getKey().startsWith("context:storage_tag/"))
         .limit(8).map(Map.Entry::getKey).toList();
      if (wanted.isEmpty()) {
         return preferred;
      }
      BlockPos best = preferred;
      double bestScore = -1;
      // Tries the preferred spot and four spots 4 blocks away along x or z, skipping unloaded or
      // unmodifiable ones.
      for (int[] offset : new int[][]{{0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4}}) {
         BlockPos pos = preferred.offset(offset[0], 0, offset[1]);
         if (!Visibility.loaded(level, pos) || !ActorPolicy.canModify(level, data, pos)) {
            continue;
         }
         Map<String, Double> seen = ActorWorldFeatures.context(level, pos);
         // Each distance unit costs 0.02, so on equal matches the preferred spot wins. Any
         // candidate beats the initial -1, and preferred is returned when none qualify.
         double score = wanted.stream().filter(seen::containsKey).count()
            - (Math.abs(offset[0]) + Math.abs(offset[1])) * 0.02;
         if (score > bestScore) {
            best = pos;
            bestScore = score;
         }
      }
      return best;
   }

   /**
    * Only geometry hypotheses count, and the lesson id doubles as the family id.
    */
   public static void trial(ActorModel actor, String lesson, String hypothesis, boolean success)
   {
      if (!hypothesis.startsWith("geometry:")) {
         return;
      }
      Family family = actor.patternFamilies.get(lesson);
      if (family == null) {
         return;
      }
      family.trials++;
      if (success) {
         family.successes++;
      }
   }

   public static final class Family
   {
      public String id = "";
      public String kind = "";
      public String roles = "";
      /**
       * Insertion-ordered and trimmed to 64 in observe, oldest first.
       */
      public Set<String> episodes = new LinkedHashSet<>();
      public Set<String> methods = new LinkedHashSet<>();
      /**
       * Ids of archived lessons already folded in, so re-archiving them is ignored.
       */
      public Set<String> indexed = new LinkedHashSet<>();
      public Set<String> geometries = new LinkedHashSet<>();
      public Map<String, Double> minimum = new LinkedHashMap<>();
      public Map<String, Double> maximum = new LinkedHashMap<>();
      /**
       * Capped at 32 distinct keys by observe.
       */
      public Map<String, Long> materials = new LinkedHashMap<>();
      public Map<String, Long> tags = new LinkedHashMap<>();
      public Map<String, Long> contexts = new LinkedHashMap<>();
      public Map<String, Long> outcomes = new LinkedHashMap<>();
      /**
       * Moving averages of the feature values, blended 0.8 old and 0.2 new.
       */
      public Map<String, Double> features = new LinkedHashMap<>();
      public Map<String, Long> materialRoles = new LinkedHashMap<>();
      public long trials;
      public long successes;

      /**
       * vary requires at least three episodes and two distinct normalised footprints.
       */
      public boolean generalized()
      {
         return episodes.size() >= 3 && geometries.size() >= 2;
      }
   }
}
