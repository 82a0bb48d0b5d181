/*
 * Learns plant-and-harvest cycles from observed place, break and pickup actions, then replays them
 * as practice lessons and as real farming. observe opens a Site when a growing plant is placed,
 * ties a later nearby break to that site, and on a matching inventory pickup credits the site's
 * Method with a cycle, outputs, tool use, harvest input and growth time. ready trusts a Method
 * after enough observed cycles and renewals or simulated cycles; practice and practiced produce
 * those simulated cycles. work picks a ready method in turn, collects drops, replants empty plots,
 * harvests inside the learned footprint, or lays out new plots near the base through plant. All
 * state lives in model.productionSites, keyed "world|observer|blockKey", and
 * model.productionMethods, keyed "item|placedBlockId".
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Learns renewable plant-and-harvest cycles from observation and works them near the actor's base. */
public final class ActorProduction {
    /**
     * One tracked plot: planted, broken and harvested hold clock ticks, and verified turns true
     * once a pickup has been credited to the site's method.
     */
    public static final class Site {
        public TrackingModel.Point point;
        public String world;
        public String observer;
        public String source;
        /**
         * method is the productionMethods key "item|placedBlockId"; block and tool stay empty
         * until a break is matched to this site.
         */
        public String method, block = "", tool = "";
        public long planted;
        public long harvested;
        public long broken;
        public boolean secondary;
        public boolean verified;
        public Set<String> possibleDrops = new LinkedHashSet<>();
        public ActorModel.ObservedAction harvest;
        /**
         * Identifies one planting as "siteKey|plantedTick", so a replant at the same block starts
         * a new cycle id.
         */
        public String cycle = "";
    }

    /**
     * Evidence gathered for one "item|placedBlockId" pair; cycles and renewals are capped at 64
     * ids by observe, and simulatedCycles at 3 by practiced.
     */
    public static final class Method {
        public ActorModel.ObservedAction planting;
        public Map<String, Long> outputs = new LinkedHashMap<>();
        public Map<String, Long> tools = new LinkedHashMap<>();
        public Set<String> cycles = new LinkedHashSet<>();
        public Set<String> renewals = new LinkedHashSet<>();
        public long growthTicks;
        public Map<String, Long> harvestInputs = new LinkedHashMap<>();
        public Map<String, ActorModel.ObservedAction> harvesting = new LinkedHashMap<>();
        /**
         * Histogram of horizontal distance to a neighbouring planting, mapping distance to how
         * often it was seen.
         */
        public Map<Integer, Long> spacing = new LinkedHashMap<>();
        public ExtrapolationModel.BlockValue support;
        /**
         * height starts at 1 so the plot's own layer is in the footprint; radius 0 limits
         * harvesting to the plot column.
         */
        public int radius, height = 1, simulatedCycles;
    }

    /**
     * Checks that a broken block could be the grown form of what was planted: a sapling must yield
     * a log or leaves, and a crop must be the same crop block at a strictly higher age, so
     * planting at age 0 and breaking at age 7 passes while breaking at age 0 fails. Any other
     * planted block, or a state that cannot be resolved, passes.
     */
    static boolean validHarvest(ActorModel.ObservedAction planting, ExtrapolationModel.BlockValue before) {
        Optional<BlockState> placed = BlockValues.state(planting.after()), removed = BlockValues.state(before);
        // Unresolvable states are accepted, so the check only narrows cases it can decode.
        if (placed.isEmpty() || removed.isEmpty()) return true;
        if (placed.get().is(BlockTags.SAPLINGS)) return removed.get().is(BlockTags.LOGS) || removed.get().is(BlockTags.LEAVES);
        if (placed.get().getBlock() instanceof CropBlock crop)
            return removed.get().getBlock() == crop && crop.getAge(removed.get()) > crop.getAge(placed.get());
        return true;
    }

    /**
     * Drops stored harvest actions that fail validHarvest; when a method with credited cycles
     * loses all of them, valid break steps from lessons whose broken block is a known output are
     * brought back, keeping the first action per block id.
     */
    public static void repair(ServerLevel level, ActorModel model) {
        for (Method method : model.productionMethods.values()) {
            if (method.planting == null) continue;
            // removeIf on the values view deletes the entries from the map itself.
            method.harvesting.values().removeIf(action -> !validHarvest(method.planting, action.before()));
            if (method.harvesting.isEmpty() && !method.cycles.isEmpty()) {
                for (ActorModel.Lesson lesson : model.lessons.values())
                    for (ActorModel.ObservedAction action : lesson.steps)
                        if (action.action().equals("break") && method.outputs.containsKey(action.before().id()) && validHarvest(method.planting, action.before())) {
                            method.harvesting.putIfAbsent(action.before().id(), action);
                            if (method.harvesting.size() >= 8) break;
                        }
            }
        }
    }

    /**
     * Filters the method's outputs to items a valid harvest could drop, keeping their order and
     * counts. Candidates are the drops of each valid harvested state, plus any output that is
     * itself a block which passes validHarvest in its default state and drops itself.
     */
    static Map<String, Long> yields(ServerLevel level, Method method) {
        Set<String> possible = new LinkedHashSet<>();
        for (ActorModel.ObservedAction harvest : method.harvesting.values()) {
            if (!validHarvest(method.planting, harvest.before())) continue;
            BlockValues.state(harvest.before()).ifPresent(state -> possible.addAll(ActorAcquisition.drops(level, state).keySet()));
        }
        for (String item : method.outputs.keySet()) {
            ResourceLocation id = ResourceLocation.tryParse(item);
            Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            // Sapling planting with output "minecraft:oak_log", for instance, qualifies if the oak
            // log block is reported by drops as dropping oak_log.
            if (block != null && validHarvest(method.planting, BlockValues.of(block.defaultBlockState())) && ActorAcquisition.drops(level, block.defaultBlockState()).containsKey(item)) possible.add(item);
        }
        Map<String, Long> out = new LinkedHashMap<>();
        method.outputs.forEach((item, count) -> {
            if (possible.contains(item)) out.put(item, count);
        });
        return out;
    }

    /**
     * Trusted after three observed cycles with two renewals, or after three simulated cycles from
     * practice.
     */
    public static boolean ready(Method method) {
        return method != null && ((method.cycles.size() >= 3 && method.renewals.size() >= 2) || method.simulatedCycles >= 3);
    }

    public static void observe(ActorModel model, String world, String observer, String source, long now, ActorModel.ObservedAction action) {
        // Possible drops default to only the broken block's own id, and every site may take the
        // harvest.
        observe(model, world, observer, source, now, action, Set.of(action.before().id()));
    }

    public static void observe(ActorModel model, String world, String observer, String source, long now, ActorModel.ObservedAction action, Set<String> possibleDrops) {
        // No site is filtered out when matching a break.
        observe(model, world, observer, source, now, action, possibleDrops, site -> true);
    }

    /** Observes an action, matching a harvest only to sites whose planted block it can validly come from. */
    public static void observe(ServerLevel level, ActorModel model, String world, String observer, String source, long now, ActorModel.ObservedAction action, Set<String> possibleDrops) {
        // The filter tests the break against the planting recorded for each candidate site's
        // method.
        observe(model, world, observer, source, now, action, possibleDrops, site -> validHarvest(model.productionMethods.get(site.method).planting, action.before()));
    }

    /**
     * Handles only place, break and pickup; other actions change nothing, and the site table is
     * trimmed to 512 entries after each handled action by removing the first key the map iterates.
     */
    private static void observe(ActorModel model, String world, String observer, String source, long now, ActorModel.ObservedAction action, Set<String> possibleDrops, Predicate<Site> harvestAllowed) {
        if (!action.action().equals("place") && !action.action().equals("break") && !action.action().equals("pickup")) return;
        // Sites from source "raj" never expire here; others in this world are dropped 240000 ticks
        // after planting.
        model.productionSites.values().removeIf(site -> site.world.equals(world) && !site.source.equals("raj") && now - site.planted > 240000L);
        TrackingModel.Point point = action.point();
        String key = world + "|" + observer + "|" + TrackingModel.blockKey(point);
        if (action.action().equals("place")) {
            // An existing site at the same block is the first candidate for a replant.
            Site retry = model.productionSites.get(key);
            // A placement without a positive growing_plants effect, or one that changes nothing,
            // clears every site at this point in this world, whoever observed it.
            if (action.effects().getOrDefault("growing_plants", 0.0) <= 0 || action.before().equals(action.after())) {
                model.productionSites.values().removeIf(site -> site.world.equals(world) && site.point.equals(point));
                return;
            }
            // For example "minecraft:wheat_seeds|minecraft:wheat".
            String method = action.item() + "|" + action.after().id();
            // Replanting near a recently harvested, verified site of the same
            // method continues that site's cycle.
            if (retry == null || !retry.verified)
                retry = model.productionSites.values().stream().filter(site -> site.world.equals(world) && site.observer.equals(observer)
                        && site.source.equals(source) && site.method.equals(method) && site.verified && now - site.harvested <= 6000L
                        && ActorModel.sameArea(site.point, point, 8)
                        && !model.productionMethods.get(method).renewals.contains(site.cycle)).min(Comparator.comparingDouble(site -> site.point.distance(point))).orElse(null);
            // A renewal counts only when the replant continues a verified site of the same method.
            if (retry != null && retry.verified && retry.method.equals(method)) {
                // Each replanted cycle counts once as a renewal.
                Method existing = model.productionMethods.get(method);
                // renewals is a set, so one cycle id counts once, and no more ids are added after
                // 64.
                if (existing != null && existing.renewals.size() < 64) existing.renewals.add(retry.cycle);
            }
            Method learned = model.productionMethods.computeIfAbsent(method, unused -> new Method());
            // The latest planting replaces the stored template that plant and practice reuse.
            learned.planting = action;
            // The nearest recent planting of the same method reveals the row spacing.
            model.productionSites.values().stream().filter(peer -> peer.world.equals(world) && peer.method.equals(method) && now >= peer.planted && now - peer.planted <= 200
                            && ActorModel.sameArea(peer.point, point, 8) && !peer.point.equals(point))
                    .mapToInt(peer -> Math.max(Math.abs(peer.point.x() - point.x()), Math.abs(peer.point.z() - point.z()))).filter(distance -> distance > 0).min()
                    .ifPresent(distance -> learned.spacing.merge(distance, 1L, Long::sum));
            // The new site replaces whatever was stored at this key, including a verified site
            // just used for the renewal.
            Site planted = new Site(); planted.point = point; planted.world = world; planted.observer = observer; planted.source = source; planted.method = method; planted.planted = now; planted.cycle = key + "|" + now; model.productionSites.put(key, planted);
        } else if (action.action().equals("break") && !action.before().equals(action.after())) {
            // Matches the nearest site from the same observer and source, planted at least 100
            // ticks ago, within 4 blocks horizontally and 0 to 40 blocks above the plot; breaking
            // a block equal to the freshly placed state is not a harvest.
            Site site = model.productionSites.values().stream().filter(value -> value.world.equals(world) && value.observer.equals(observer)
                    && value.source.equals(source) && now - value.planted >= 100 && point.dimension().equals(value.point.dimension())
                    && Math.abs(point.x() - value.point.x()) <= 4 && Math.abs(point.z() - value.point.z()) <= 4
                    && point.y() >= value.point.y() && point.y() - value.point.y() <= 40 && harvestAllowed.test(value)
                    && !action.before().equals(model.productionMethods.get(value.method).planting.after())).min(Comparator.comparingDouble(value -> value.point.distance(point))).orElse(null);
            if (site != null) {
                // possibleDrops is copied and always includes the broken block id, so picking up
                // the block itself can complete the cycle.
                site.block = action.before().id(); site.broken = now; site.tool = action.item(); site.secondary = action.secondary(); site.possibleDrops = new LinkedHashSet<>(possibleDrops); site.possibleDrops.add(action.before().id()); site.harvest = action;
                Method method = model.productionMethods.get(site.method);
                // The harvested block's offset from the plot widens the method's footprint.
                method.radius = Math.max(method.radius, Math.max(Math.abs(point.x() - site.point.x()), Math.abs(point.z() - site.point.z())));
                // With the plot at y=64 and a log broken at y=70, height becomes 7.
                method.height = Math.max(method.height, point.y() - site.point.y() + 1);
            }
        } else if (action.action().equals("pickup")) {
            // Drops may be picked up shortly after the break; match them to the
            // most recently broken site nearby.
            Site site = model.productionSites.values().stream().filter(value -> value.world.equals(world) && value.observer.equals(observer)
                    && value.source.equals(source) && value.broken > 0 && now >= value.broken
                    && now - value.broken <= 200 && value.possibleDrops.contains(action.target())
                    && ActorModel.sameArea(value.point, point, 12)).max(Comparator.comparingLong(value -> value.broken)).orElse(null);
            // Credit needs a site broken within the last 200 ticks whose possible drops include
            // the item, plus a positive inventory gain for it.
            if (site != null && action.effects().getOrDefault("inventory:" + action.target(), 0.0) > 0) {
                Method method = model.productionMethods.get(site.method);
                if (method.cycles.size() < 64) method.cycles.add(site.cycle);
                // The gain is truncated to a whole number, so 2.0 adds 2.
                method.outputs.merge(action.target(), (long) (double) action.effects().get("inventory:" + action.target()), Long::sum);
                method.tools.merge(site.tool, 1L, Long::sum);
                // A later harvest of the same block id replaces the stored action.
                if (site.harvest != null) method.harvesting.put(site.block, site.harvest);
                // Keys look like "tool|crouch=false"; work repeats the most frequent one.
                method.harvestInputs.merge(site.tool + "|crouch=" + site.secondary, 1L, Long::sum);
                // Growth time is added only on a site's first credited pickup, so further pickups
                // from the same break do not double it.
                if (!site.verified) method.growthTicks += site.broken - site.planted;
                // Resetting broken keeps the 200-tick pickup window open, and harvested opens the
                // 6000-tick window in which a replant counts as a renewal.
                site.verified = true; site.harvested = now; site.broken = now;
            }
        }
        while (model.productionSites.size() > 512) model.productionSites.remove(model.productionSites.keySet().iterator().next());
    }

    public static void plantedOn(ActorModel model, TrackingModel.Point point, ExtrapolationModel.BlockValue support) {
        // Every method with a site exactly at point gets this support block; when several match,
        // the last one written wins.
        model.productionSites.values().stream().filter(site -> site.point.equals(point)).map(site -> model.productionMethods.get(site.method)).filter(Objects::nonNull).forEach(method -> method.support = support);
    }

    /** Feeds a player's item pickup into the renewable plot cycle. */
    public static void pickedUp(ServerLevel level, TrackingData data, ServerPlayer player, String item, int count, BlockPos pos) {
        // Non-positive pickup counts are ignored.
        if (count <= 0) return;
        // A pickup leaves the block as it was, so before and after are the same value.
        ExtrapolationModel.BlockValue value = BlockValues.of(level.getBlockState(pos));
        // Recorded with source "raj" and the player's UUID, so it can only complete sites stored
        // under that observer and source.
        observe(data.model.actor, data.model.worldId, player.getUUID().toString(), "raj", data.model.clock, new ActorModel.ObservedAction(BehaviorTracker.point(level, pos), "pickup", "minecraft:air", item, value, value, "", "UP", "MAIN_HAND", false, 0, 0, Map.of("inventory:" + item, (double) count)));
    }

    /** Builds a plant/harvest/replant practice lesson from a learned plot method. */
    public static ActorModel.Lesson practice(ServerLevel level, TrackingData data) {
        ActorModel model = data.model.actor;
        // Candidates have observed cycles, a planting, a harvest, and fewer than three simulated
        // cycles.
        List<Map.Entry<String, Method>> methods = model.productionMethods.entrySet().stream()
                .filter(entry -> !entry.getValue().cycles.isEmpty() && entry.getValue().simulatedCycles < 3 && entry.getValue().planting != null && !entry.getValue().harvesting.isEmpty()).toList();
        if (methods.isEmpty()) return null;
        // The trial and skip counters rotate through candidates; floorMod keeps the index
        // non-negative, so 5 trials and 2 skips over 3 methods pick index 1.
        int trial = Math.floorMod(model.headspaceTrials + model.headspaceSkipped, methods.size());
        Map.Entry<String, Method> chosen = methods.get(trial);
        Method method = chosen.getValue();
        // The id depends only on the method key, so repeated trials of one method reuse one
        // lesson.
        String id = "production_trial_" + Integer.toUnsignedString(chosen.getKey().hashCode(), 36);
        // Anchor the trial at the nearest loaded observed plot of this method,
        // otherwise at the surface below the actor.
        BlockPos anchor = ActorWorld.pos(model.position);
        // Practice is skipped whenever the actor's own position is not loaded, even if a plot is.
        if (!Visibility.loaded(level, anchor)) return null;
        // Without a loaded plot the anchor drops to the surface height, capped at five below the
        // build limit.
        BlockPos bottom = model.productionSites.values().stream().filter(site -> site.world.equals(data.model.worldId)
                        && site.method.equals(chosen.getKey()) && site.point.dimension().equals(level.dimension().location().toString())
                        && Visibility.loaded(level, ActorWorld.pos(site.point)))
                .min(Comparator.comparingDouble(site -> site.point.distance(model.position)))
                .map(site -> ActorWorld.pos(site.point))
                .orElseGet(() -> anchor.atY(Math.min(level.getMaxBuildHeight() - 5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, anchor.getX(), anchor.getZ()))));
        ActorModel.ObservedAction plant = method.planting; Optional<BlockState> planted = BlockValues.state(plant.after());
        // The planted block must be able to survive on the chosen spot, or there is no trial.
        if (planted.isEmpty() || !planted.get().canSurvive(level, bottom)) return null;
        // Uses the first harvest action the map iterates.
        ActorModel.ObservedAction cut = method.harvesting.values().iterator().next(); TrackingModel.Point base = BehaviorTracker.point(level, bottom);
        // The planting step is rebuilt at the anchor with air as its prior state and a
        // growing_plants effect.
        ActorModel.ObservedAction before = new ActorModel.ObservedAction(base, "place", plant.item(), plant.target(), BlockValues.of(Blocks.AIR.defaultBlockState()), plant.after(), "", plant.face(), plant.hand(), plant.secondary(), plant.yaw(), plant.pitch(), Map.of("growing_plants", 1.0));
        // The harvest step reuses the observed broken state, so the lesson expects the grown block
        // at the same spot.
        ActorModel.ObservedAction harvest = new ActorModel.ObservedAction(base, "break", cut.item(), cut.target(), cut.before(), cut.after(), "", cut.face(), cut.hand(), cut.secondary(), cut.yaw(), cut.pitch(), Map.of("inventory_gain", 1.0));
        // The third step repeats the placement as a replant.
        ActorModel.ObservedAction reset = before;
        ActorModel.Lesson lesson = model.lessons.get(id);
        // The lesson is created once and its steps are rewritten on each call.
        if (lesson == null) { lesson = new ActorModel.Lesson(); lesson.id = id; lesson.category = "production:" + chosen.getKey(); model.lessons.put(id, lesson); }
        lesson.steps = List.of(before, harvest, reset);
        return lesson;
    }

    /** Records a successful plant/harvest/replant practice run as a simulated cycle of the method. */
    public static void practiced(ActorModel model, ActorModel.Lesson lesson, List<ActorModel.ObservedAction> actual, Map<String, Double> effects) {
        // Only three-step production lessons are scored.
        if (!lesson.category.startsWith("production:") || actual.size() != 3) return;
        Method method = model.productionMethods.get(lesson.category.substring("production:".length()));
        // Requires place, break, place of the same item and placed block, a growing_plants total
        // of at least 2, and a positive gain of some item other than the planted one.
        if (method == null || !actual.getFirst().action().equals("place") || !actual.get(1).action().equals("break") || !actual.getLast().action().equals("place")
                || !actual.getFirst().item().equals(actual.getLast().item()) || !actual.getFirst().after().equals(actual.getLast().after())
                || effects.getOrDefault("growing_plants", 0.0) < 2
                || effects.entrySet().stream().noneMatch(value -> value.getKey().startsWith("inventory:") && !value.getKey().equals("inventory:" + actual.getFirst().item()) && value.getValue() > 0)) return;
        // Credit goes to the method keyed by what was actually placed, while geometry is copied
        // from the lesson's method.
        String id = actual.getFirst().item() + "|" + actual.getFirst().after().id();
        Method production = model.productionMethods.computeIfAbsent(id, unused -> new Method());
        // simulatedCycles stops at 3, the value ready accepts.
        production.planting = actual.getFirst(); production.support = method.support; production.radius = method.radius; production.height = method.height; production.spacing.putAll(method.spacing); production.simulatedCycles = Math.min(3, production.simulatedCycles + 1);
        if (validHarvest(production.planting, actual.get(1).before())) production.harvesting.put(actual.get(1).before().id(), actual.get(1));
        effects.forEach((effect, count) -> {
            if (!effect.startsWith("inventory:") || count <= 0) return;
            String item = effect.substring("inventory:".length());
            // Each positive gain adds at least 1, so a gain of 0.5 still counts once.
            production.outputs.merge(item, Math.max(1L, count.longValue()), Long::sum);
        });
    }

    /** Replants and harvests one verified method around the actor's base, respecting protected space and observed geometry. */
    public static boolean work(ServerLevel level, TrackingData data, ActorInventory inventory, ActorLearning learning, WorldChanges changes) {
        ActorModel model = data.model.actor; ActorModel.Base base = model.base();
        // Works only when a base exists in the current dimension.
        if (base == null || !base.center.dimension().equals(level.dimension().location().toString())) return false;
        List<Map.Entry<String, Method>> ready = model.productionMethods.entrySet().stream().filter(entry -> ready(entry.getValue())).toList();
        if (ready.isEmpty()) return false;
        // The cursor grows on every call, so ready methods take turns: cursor 7 over 3 methods
        // selects index 1.
        Map.Entry<String, Method> selected = ready.get(Math.floorMod(model.productionCursor++, ready.size()));
        Method method = selected.getValue();
        // Picks the yield with the largest count other than the planted item; a method that only
        // yields its seed gives no output.
        String productionOutput = yields(level, method).entrySet().stream()
                .filter(entry -> !entry.getKey().equals(method.planting.item())).max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("");
        // Nothing is done without an output or without the planting's growing_plants effect.
        if (productionOutput.isEmpty() || !method.planting.effects().containsKey("growing_plants")) return false;
        // Harvesting stops at 48 held; pickups and replanting still run.
        boolean needsHarvest = inventory.count(productionOutput) < 48;
        // Plots are "raj" sites of this method within 32 blocks of the base center.
        List<Site> plots = new ArrayList<>(model.productionSites.values().stream().filter(site -> site.source.equals("raj") && site.world.equals(data.model.worldId)
                && site.method.equals(selected.getKey()) && ActorModel.sameArea(site.point, base.center, 32)).toList());
        int scanned = 0;
        for (Site site : plots) {
            // At most 16 plots are examined per call.
            if (++scanned > 16) break;
            BlockPos pos = ActorWorld.pos(site.point);
            if (!Visibility.loaded(level, pos)) continue;
            // Pick up loose seeds or output near the plot first.
            Optional<ItemEntity> drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(6),
                            entity -> entity.isAlive() && ActorPolicy.canPickup(data, entity)
                                    && (ActorInventory.id(entity.getItem()).equals(method.planting.item()) || ActorInventory.id(entity.getItem()).equals(productionOutput)))
                    .stream().findFirst();
            // The first pickable item near the plot becomes the pickup target for 80 ticks, and
            // this call ends there.
            if (drop.isPresent()) { ItemEntity item = drop.get(); model.pickupTarget = BehaviorTracker.point(level, item.blockPosition()); model.pickupUntil = data.model.clock + 80; return ActorNeeds.pickup(level, data, inventory); }
            if (level.getBlockState(pos).isAir()) {
                // An empty plot is replanted, fetching a seed first if none is held.
                if (inventory.count(method.planting.item()) == 0) {
                    // Without a seed, the need is set and supply is started; returning true ends
                    // this turn.
                    model.need = method.planting.item(); model.needCount = 1; model.needReason = "Replanting an established renewable plot"; ActorEngine.get(level.getServer(), data).supply(level, data, inventory, changes); return true;
                }
                // When planting fails, the same plot is still scanned for harvestable blocks.
                if (plant(level, data, inventory, learning, changes, method, pos)) return true;
            }
            // Collect harvestable blocks in the loaded column above the plot,
            // followed by the actor's known resources.
            List<ActorModel.Resource> candidates = new ArrayList<>();
            // The column spans the learned height, from 1 up to 32 blocks.
            for (int height = 0; height < Math.min(32, Math.max(1, method.height)); height++) {
                BlockPos column = pos.above(height);
                if (Visibility.loaded(level, column)) {
                    BlockState state = level.getBlockState(column);
                    // A block qualifies if a harvest was recorded for its id or it is the output
                    // block itself.
                    if (method.harvesting.containsKey(BlockEvidence.id(state)) || BlockEvidence.id(state).equals(productionOutput))
                        candidates.add(new ActorModel.Resource(BehaviorTracker.point(level, column), BlockValues.of(state), model.patternPlayer, data.model.clock));
                }
            }
            // Known resources are appended; only those inside the footprint pass the check below.
            candidates.addAll(model.resources.values());
            // Scanning starts at 0 when the first candidate is at the plot itself; otherwise the
            // cursor rotates the start, so 70 candidates with cursor 64 cover 64 to 69 and then
            // wrap to 0 to 25.
            int start = !candidates.isEmpty() && ActorModel.sameArea(candidates.getFirst().point(), site.point, 1) ? 0 : Math.floorMod(model.productionScanCursor, Math.max(1, candidates.size()));
            model.productionScanCursor += 32;
            for (int scan = 0; scan < Math.min(32, candidates.size()); scan++) {
                ActorModel.Resource candidate = candidates.get((start + scan) % candidates.size());
                TrackingModel.Point point = candidate.point();
                // Only harvest within the method's observed footprint above the plot.
                if (!ActorModel.sameArea(site.point, point, Math.max(method.height, 6)) || point.y() < site.point.y() || Math.abs(point.x() - site.point.x()) > method.radius || Math.abs(point.z() - site.point.z()) > method.radius) continue;
                BlockPos resource = ActorWorld.pos(point);
                if (!needsHarvest || !Visibility.loaded(level, resource)) continue;
                BlockState state = level.getBlockState(resource);
                ActorModel.ObservedAction harvestEvidence = method.harvesting.get(BlockEvidence.id(state));
                // Recorded evidence must still match the block in the world; unrecorded blocks
                // pass only as the output block.
                if ((harvestEvidence == null && !BlockEvidence.id(state).equals(productionOutput)) || (harvestEvidence != null && !ActorActions.matches(level, resource, harvestEvidence))) continue;
                // While the actor is still approaching, the call returns true without breaking.
                if (!ActorEngine.approach(level, data, point)) return true;
                // Asking for one more than held keeps the need open until the break adds output.
                model.need = productionOutput; model.needCount = inventory.count(productionOutput) + 1;
                ExtrapolationModel.Step step = new ExtrapolationModel.Step(point, BlockValues.of(level.getBlockState(resource)), BlockValues.of(Blocks.AIR.defaultBlockState()), "excavate");
                // Repeat the most common observed harvest input, including crouching.
                ServerPlayer player = ActorPresentation.context(level, data);
                String inputKey = method.harvestInputs.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("");
                boolean crouch = inputKey.endsWith("|crouch=true");
                player.setShiftKeyDown(crouch);
                String cleared;
                // The finally block clears crouching even if the change throws.
                try { cleared = ActorWorld.change(level, data, inventory, step, "actor:resource:renewable", false, changes); }
                finally { player.setShiftKeyDown(false); }
                // An empty result means the block was cleared, and it is recorded as a break so
                // the plot can be credited when its drops are picked up.
                if (cleared.isEmpty()) observe(model, data.model.worldId, player.getUUID().toString(), "raj", data.model.clock,
                        new ActorModel.ObservedAction(point, "break", ActorInventory.id(player.getMainHandItem()), BlockEvidence.id(state), step.before(), step.after(), "", "UP", "MAIN_HAND", crouch, 0, 0, Map.of("cleared_space", 1.0)), ActorAcquisition.drops(level, state).keySet());
                if (cleared.isEmpty()) { model.actions++; model.status = "Harvesting my renewable plot for " + productionOutput; return true; }
            }
        }
        // New plots are only started while output is short.
        if (!needsHarvest) return false;
        // Below two seeds, with fewer than 8 plots, seeds are fetched first.
        if (inventory.count(method.planting.item()) < 2 && plots.size() < 8) { model.need = method.planting.item(); model.needCount = 2; model.needReason = "Starting a renewable source of " + productionOutput; ActorEngine.get(level.getServer(), data).supply(level, data, inventory, changes); return true; }
        if (plots.size() >= 8) return false;
        // Dividing by the ready count gives each method successive slots of a 4 by 2 grid.
        int index = Math.floorMod(model.productionCursor / ready.size(), 8);
        // Without observed spacing, plants taller than 2 default to 6 and others to 1.
        int spacing = method.spacing.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(method.height > 2 ? 6 : 1);
        // Tall plants stay at least 3 apart, and no spacing exceeds 8.
        spacing = Math.clamp(spacing, method.height > 2 ? 3 : 1, 8);
        // Base center (100,64,200), index 5 and spacing 3 give x offset 8+1*3=11 and z offset
        // 8+1*3=11, so the slot is (111,64,211).
        BlockPos pos = ActorWorld.pos(base.center).offset(8 + index % 4 * spacing, 0, 8 + index / 4 * spacing);
        // A slot that already holds a plot is not replanted through this path.
        if (plots.stream().anyMatch(site -> site.point.equals(BehaviorTracker.point(level, pos)))) return false;
        for (int offset = 0; offset <= 16; offset++) {
            // Heights are tried in the order 0, 1, -1, 2, -2, up to 8 and -8.
            int y = offset == 0 ? 0 : (offset + 1) / 2 * (offset % 2 == 0 ? -1 : 1);
            BlockPos slot = pos.above(y);
            if (plant(level, data, inventory, learning, changes, method, slot)) return true;
        }
        return false;
    }

    /**
     * Plants at pos only when it is loaded air, outside generated structures, and unprotected
     * unless the actor owns it; returns true when an action was taken or a supply was started.
     */
    private static boolean plant(ServerLevel level, TrackingData data, ActorInventory inventory, ActorLearning learning, WorldChanges changes, Method method, BlockPos pos) {
        if (!Visibility.loaded(level, pos) || !level.getBlockState(pos).isAir() || (WorldGuard.protectedBlock(level, data, pos) && !ActorWorld.owned(data, BehaviorTracker.point(level, pos), level.getBlockState(pos))) || GeneratedStructures.excluded(level, pos)) return false;
        Optional<BlockState> grown = BlockValues.state(method.planting.after());
        if (grown.isEmpty()) return false;
        if (!grown.get().canSurvive(level, pos)) {
            // Crops observed on farmland get their dirt tilled first, fetching
            // a hoe when none is held.
            if (method.support == null || !method.support.id().equals("minecraft:farmland") || !level.getBlockState(pos.below()).is(BlockTags.DIRT)) return false;
            // Uses the first hoe found in the inventory slots.
            String hoe = inventory.slots.stream().filter(stack -> stack.is(ItemTags.HOES)).map(ActorInventory::id).findFirst().orElse("");
            if (hoe.isEmpty()) {
                // Without a hoe, one is requested and true ends this turn; planting waits for a
                // later call.
                data.model.actor.need = "minecraft:wooden_hoe"; data.model.actor.needCount = 1;
                ActorEngine.get(level.getServer(), data).supply(level, data, inventory, changes);
                return true;
            }
            ExtrapolationModel.BlockValue soil = BlockValues.of(level.getBlockState(pos.below()));
            // The till action right-clicks the soil with the hoe and expects the observed support
            // block; the crop itself is placed on a later call.
            ActorModel.ObservedAction till = new ActorModel.ObservedAction(BehaviorTracker.point(level, pos.below()), "right_click", hoe, soil.id(), soil, method.support, "", "UP", "MAIN_HAND", false, 0, 0);
            return ActorActions.perform(level, data, inventory, till, pos.below(), "production:soil", 0, learning, changes);
        }
        boolean planted = ActorActions.perform(level, data, inventory, method.planting, pos, "production:plant", 0, learning, changes);
        if (planted) {
            // The new plant is recorded as a "raj" placement, which creates the site that later
            // work calls scan.
            ActorModel.ObservedAction post = new ActorModel.ObservedAction(BehaviorTracker.point(level, pos), "place", method.planting.item(), method.planting.target(), BlockValues.of(Blocks.AIR.defaultBlockState()), BlockValues.of(level.getBlockState(pos)), "", "UP", "MAIN_HAND", false, 0, 0, Map.of("growing_plants", 1.0));
            observe(data.model.actor, data.model.worldId, ActorPresentation.context(level, data).getUUID().toString(), "raj", data.model.clock, post);
            data.model.actor.status = "Planting a renewable plot using an observed growing and harvesting cycle";
        }
        return planted;
    }

    private ActorProduction() {}
}
