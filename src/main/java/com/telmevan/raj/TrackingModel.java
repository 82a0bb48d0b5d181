/*
 * Keeps the in-memory tracking state for one world. Player actions and position samples are
 * recorded into per-player counters and into 16-block cubic regions that are created on demand. On
 * each call, sites() rebuilds sites by grouping neighbouring candidate regions and scores each
 * site's likely type. homeScores and materialPatterns then read that site list. Nothing here
 * advances clock; every timestamp reads it as the current tick, so callers set it before
 * recording. Region creation is capped by a caller-supplied maximum, and counter maps are capped
 * by increment.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TrackingModel {
    public int schemaVersion = 1;
    public String worldId = UUID.randomUUID().toString();
    /**
     * Current tick, stamped into firstSeen, lastSeen, placement times and visit times; minute
     * buckets divide it by 1200.
     */
    public long clock;
    /**
     * Counts each time region() refused to create a new region because the cap was reached.
     */
    public long droppedRegions;
    /**
     * Keyed by Point.regionKey(), so each 16x16x16 cube of a dimension has at most one Region.
     */
    public Map<String, Region> regions = new LinkedHashMap<>();
    public Map<String, Player> players = new LinkedHashMap<>();
    public Map<String, Long> scannedChunks = new LinkedHashMap<>();
    public Map<String, Tunnel> tunnels = new LinkedHashMap<>();
    public Map<String, AnomalyStats> anomalyStats = new LinkedHashMap<>();
    public List<AnomalyChange> anomalyChanges = new java.util.ArrayList<>();
    public Map<String, DelayedPlacement> delayedPlacements = new LinkedHashMap<>();
    public java.util.Set<String> excludedStructureChunks = new java.util.LinkedHashSet<>();
    public ExtrapolationModel extrapolation = new ExtrapolationModel();
    public ActorModel actor = new ActorModel();
    public record Point(String dimension, int x, int y, int z) {
        public String regionKey() {
            // floorDiv keeps negative coordinates in the right cube: x=-1 gives -1 and x=15 gives
            // 0, so ("overworld", -1, 64, 20) maps to "overworld|-1,4,1".
            return dimension + "|" + Math.floorDiv(x, 16) + "," + Math.floorDiv(y, 16) + "," + Math.floorDiv(z, 16);
        }

        public double distance(Point other) {
            // Points in different dimensions are infinitely far apart, so distance thresholds such
            // as the 128-block teleport check never pass across dimensions.
            if (!dimension.equals(other.dimension))
                return Double.POSITIVE_INFINITY;
            return Math.sqrt(Math.pow((double) x - other.x, 2) + Math.pow((double) y - other.y, 2)
                    + Math.pow((double) z - other.z, 2));
        }
    }

    public static final class Region {
        public Point origin;
        public boolean generatedStructure;
        /**
         * firstPlacement and lastPlacement stay at -1 until the first "place" action, and sites()
         * tests >= 0 to skip regions that never had one.
         */
        public long firstSeen, lastSeen, lastScan, placements, breaks, observedTicks, firstPlacement = -1, lastPlacement = -1;
        public Map<String, Long> materialsPlaced = new LinkedHashMap<>(), materialsBroken = new LinkedHashMap<>(),
                currentMaterials = new LinkedHashMap<>(), currentFeatures = new LinkedHashMap<>(),
                actions = new LinkedHashMap<>(), builders = new LinkedHashMap<>(), contexts = new LinkedHashMap<>();
        public Map<String, Map<String, Long>> materialsByBuilder = new LinkedHashMap<>();
        /**
         * Keyed by positionKey, which omits the dimension because the region already belongs to a
         * single dimension.
         */
        public Map<String, String> confirmedBlocks = new java.util.HashMap<>();
        /**
         * Keys are clock/1200 as decimal strings, in insertion order, so the first key is the
         * oldest bucket that action() evicts.
         */
        public Map<String, Long> placementMinutes = new LinkedHashMap<>();

        /**
         * A region counts as a candidate when it has a bed, storage or workstation, at least 8
         * crops, or at least 12 blocks in currentMaterials (11 blocks with no features is not
         * enough). Regions flagged as generated structures never qualify.
         */
        public boolean candidate() {
            return !generatedStructure && (currentFeatures.getOrDefault("bed", 0L) > 0
                    || currentFeatures.getOrDefault("storage", 0L) > 0
                    || currentFeatures.getOrDefault("workstation", 0L) > 0
                    || currentFeatures.getOrDefault("crop", 0L) >= 8 || total(currentMaterials) >= 12);
        }
    }

    public static final class Visit {
        /**
         * Per-player, per-region totals: ticks and night/sheltered ticks come from sample(), and
         * entries counts arrivals from another region or the first sample.
         */
        public long ticks, entries, lastSeen, nightTicks, shelteredTicks;
        public Map<String, Long> actions = new LinkedHashMap<>();
    }

    public static final class Player {
        public String name;
        public long firstSeen, lastSeen, observedTicks;
        public double distance;
        public Point spawn, lastPosition;
        public Map<String, Long> actions = new LinkedHashMap<>(), materialsPlaced = new LinkedHashMap<>(),
                materialsBroken = new LinkedHashMap<>(), contexts = new LinkedHashMap<>(), routes = new LinkedHashMap<>(),
                subjects = new LinkedHashMap<>(), actionTransitions = new LinkedHashMap<>(),
                placementContexts = new LinkedHashMap<>(), heldItems = new LinkedHashMap<>(),
                inventoryChanges = new LinkedHashMap<>(), inventory = new LinkedHashMap<>(), facing = new LinkedHashMap<>();
        public String lastAction;
        public float health;
        public int hunger, experienceLevel, armor, light;
        public MiningAttention miningAttention = new MiningAttention();
        public long reportedAttentionEpisodes;
        public Map<String, Visit> visits = new LinkedHashMap<>();
        /**
         * Trimmed by action() to the newest maxRecent observations.
         */
        public List<Observation> recent = new java.util.ArrayList<>();
    }

    public record Observation(long tick, Point point, String action, String subject, String context) {
    }

    public static final class Site {
        public String id, likelyType;
        public Point center, minimum, maximum;
        public double confidence;
        public boolean directlyObserved;
        public long placements, breaks, firstSeen, lastSeen;
        public List<String> regions = new java.util.ArrayList<>();
        public Map<String, Long> currentMaterials = new LinkedHashMap<>(), materialsPlaced = new LinkedHashMap<>(),
                features = new LinkedHashMap<>(), actions = new LinkedHashMap<>(), builders = new LinkedHashMap<>(),
                contexts = new LinkedHashMap<>();
        public Map<String, Double> typeScores = new LinkedHashMap<>();
        public Map<String, Map<String, Long>> materialsByBuilder = new LinkedHashMap<>();
        /**
         * Filled only from the bucket that matches clock/1200 at the moment sites() runs.
         */
        public long placementsInCurrentMinute;
        public double averagePlacementsPerMinute;
    }

    public static final class DelayedPlacement {
        public Point point;
        public String player, planks = "";
        public long placedAt;
    }

    /**
     * Unlike positionKey, this key includes the dimension, so it is unique across the whole world.
     */
    public static String blockKey(Point point) {
        return point.dimension() + "|" + point.x() + "," + point.y() + "," + point.z();
    }

    /**
     * Returns null only when the region is new and the cap is already reached. Existing regions
     * are always returned and have lastSeen refreshed.
     */
    public Region region(Point point, int max) {
        var key = point.regionKey();
        var region = regions.get(key);
        if (region == null) {
            if (regions.size() >= max) {
                droppedRegions++;
                return null;
            }
            region = new Region();
            // Snaps the origin to the cube's minimum corner, so x=-5 becomes -16 and x=37 becomes
            // 32.
            region.origin = new Point(point.dimension, Math.floorDiv(point.x, 16) * 16,
                    Math.floorDiv(point.y, 16) * 16, Math.floorDiv(point.z, 16) * 16);
            region.firstSeen = clock;
            // Matches on dimension plus chunk x,z only, so every vertical cube of an excluded
            // chunk is flagged. The flag is set once, at creation.
            region.generatedStructure = excludedStructureChunks.contains(point.dimension + "|"
                    + Math.floorDiv(point.x, 16) + "," + Math.floorDiv(point.z, 16));
            regions.put(key, region);
        }
        region.lastSeen = clock;
        return region;
    }

    public Player player(String id, String name) {
        // Creates the player on first sight with firstSeen at the current clock. The name and
        // lastSeen are then overwritten on every call.
        var player = players.computeIfAbsent(id, ignored -> {
            var value = new Player();
            value.firstSeen = clock;
            return value;
        });
        player.name = name;
        player.lastSeen = clock;
        return player;
    }

    /**
     * Player counters are updated even when region() refuses a new region. Region and visit
     * counters are updated only when a region exists.
     */
    public void action(String playerId, String playerName, Point point, String action, String thing, String context,
            int maxRegions, int maxRecent) {
        var player = player(playerId, playerName);
        increment(player.actions, action, 1);
        increment(player.subjects, action + "|" + thing, 1);
        if (player.lastAction != null)
            increment(player.actionTransitions, player.lastAction + ">" + action, 1);
        player.lastAction = action;
        increment(player.contexts, action + "|" + context, 1);
        if (action.equals("place")) {
            increment(player.materialsPlaced, thing, 1);
            // Placement contexts get a larger cap of 1024 keys instead of the default 256.
            increment(player.placementContexts, thing + "|" + context, 1, 1024);
        } else if (action.equals("break"))
            increment(player.materialsBroken, thing, 1);
        var region = region(point, maxRegions);
        if (region != null) {
            increment(region.actions, action, 1);
            increment(region.contexts, action + "|" + context, 1);
            var visit = visit(player, point.regionKey());
            visit.lastSeen = clock;
            increment(visit.actions, action, 1);
            if (action.equals("place")) {
                region.placements++;
                if (region.firstPlacement < 0)
                    region.firstPlacement = clock;
                region.lastPlacement = clock;
                // 1200 ticks per minute; only the newest 60 minute buckets are kept
                String minute = Long.toString(clock / 1200);
                region.placementMinutes.merge(minute, 1L, Long::sum);
                // Evicts the first-inserted bucket, which is the oldest while clock keeps rising.
                while (region.placementMinutes.size() > 60)
                    region.placementMinutes.remove(region.placementMinutes.keySet().iterator().next());
                increment(region.builders, playerId, 1);
                increment(region.materialsByBuilder.computeIfAbsent(playerId, ignored -> new LinkedHashMap<>()), thing,
                        1);
                increment(region.materialsPlaced, thing, 1);
            } else if (action.equals("break")) {
                region.breaks++;
                increment(region.materialsBroken, thing, 1);
            }
        }
        // With maxRecent at 0 nothing is added, and the loop below trims the list down to the
        // limit.
        if (maxRecent > 0)
            player.recent.add(new Observation(clock, point, action, thing, context));
        while (player.recent.size() > maxRecent)
            player.recent.removeFirst();
    }

    /**
     * The elapsed ticks are credited to the player even when the region cannot be created. Region
     * time, visit time and route counts require a region.
     */
    public void sample(String playerId, String playerName, Point point, Point previous, int elapsed, boolean night,
            boolean sheltered, String context, String motion, int maxRegions) {
        var player = player(playerId, playerName);
        player.observedTicks += elapsed;
        increment(player.contexts, "presence|" + context, elapsed);
        increment(player.actions, "time_" + motion, elapsed);
        var region = region(point, maxRegions);
        if (region == null)
            return;
        region.observedTicks += elapsed;
        var visit = visit(player, point.regionKey());
        visit.ticks += elapsed;
        visit.lastSeen = clock;
        if (night)
            visit.nightTicks += elapsed;
        if (sheltered)
            visit.shelteredTicks += elapsed;
        // A first sample (no previous point) or a move into a different region counts as an entry,
        // but only a real move records a route such as "a>b".
        if (previous == null || !previous.regionKey().equals(point.regionKey())) {
            visit.entries++;
            if (previous != null)
                increment(player.routes, previous.regionKey() + ">" + point.regionKey(), 1, 4096);
        }
        // larger jumps are treated as teleports and not counted as travelled distance
        if (previous != null && previous.distance(point) < 128)
            player.distance += previous.distance(point);
    }

    private Visit visit(Player player, String key) {
        // at capacity, the least recently seen visit is evicted
        if (!player.visits.containsKey(key) && player.visits.size() >= 4096) {
            var oldest = player.visits.entrySet().stream().min(Comparator.comparingLong(e -> e.getValue().lastSeen))
                    .orElseThrow().getKey();
            player.visits.remove(oldest);
        }
        return player.visits.computeIfAbsent(key, ignored -> new Visit());
    }

    /**
     * A scan of a region that is not yet known and that found nothing creates no region. A known
     * region whose scan is empty has its current maps cleared.
     */
    public void snapshot(Point anchor, Map<String, Long> materials, Map<String, Long> features, int maxRegions) {
        var existing = regions.get(anchor.regionKey());
        if (existing == null && materials.isEmpty() && features.isEmpty())
            return;
        var region = region(anchor, maxRegions);
        if (region != null) {
            // The maps are copied, so later changes to the caller's maps do not reach the region.
            region.currentMaterials = new LinkedHashMap<>(materials);
            region.currentFeatures = new LinkedHashMap<>(features);
            region.lastScan = clock;
        }
    }

    public void blockChanged(Point point, String oldMaterial, String oldFeature, String newMaterial, String newFeature,
            int maxRegions) {
        var region = region(point, maxRegions);
        if (region == null)
            return;
        // Old values are removed before new ones are added, and empty strings are ignored by
        // adjust. A change that keeps the same material leaves its count as it was, unless the
        // count was already missing.
        adjust(region.currentMaterials, oldMaterial, -1);
        adjust(region.currentFeatures, oldFeature, -1);
        adjust(region.currentMaterials, newMaterial, 1);
        adjust(region.currentFeatures, newFeature, 1);
    }

    /**
     * Reads without creating a region and returns "" when nothing is confirmed.
     */
    public String confirmedMaterial(Point point) {
        var region = regions.get(point.regionKey());
        if (region == null)
            return "";
        return region.confirmedBlocks.getOrDefault(positionKey(point), "");
    }

    public void confirmBlock(Point point, String material, int maxRegions) {
        var region = region(point, maxRegions);
        if (region == null)
            return;
        // An empty material clears any confirmation stored at that position.
        if (material.isEmpty()) {
            region.confirmedBlocks.remove(positionKey(point));
        } else {
            region.confirmedBlocks.put(positionKey(point), material);
        }
    }

    private static String positionKey(Point point) {
        return point.x + "," + point.y + "," + point.z;
    }

    private static void adjust(Map<String, Long> values, String key, long delta) {
        if (key.isEmpty())
            return;
        // Clamps at zero and removes keys that reach zero, so these maps only ever hold positive
        // counts. For example, 1 + -1 gives 0 and the key is removed.
        long next = Math.max(0, values.getOrDefault(key, 0L) + delta);
        if (next == 0)
            values.remove(key);
        else
            values.put(key, next);
    }

    public List<Site> sites() {
        // Holds the candidate region keys that no site has claimed yet. Each key is removed when
        // it is first enqueued, so every region joins at most one site.
        Set<String> remaining = new java.util.HashSet<>();
        regions.forEach((key, region) -> {
            if (region.candidate())
                remaining.add(key);
        });
        List<Site> result = new java.util.ArrayList<>();
        // Seeds are tried in sorted string order, so the same regions give the same sites and site
        // ids on every run.
        for (String seed : remaining.stream().sorted().toList()) {
            // Skips seeds that an earlier flood fill already absorbed.
            if (!remaining.remove(seed))
                continue;
            var origin = regions.get(seed).origin;
            // flood fill over neighbouring candidate regions, bounded around the seed
            ArrayDeque<String> queue = new ArrayDeque<>();
            queue.add(seed);
            Site site = new Site();
            site.id = seed;
            int minX = origin.x, minY = origin.y, minZ = origin.z, maxX = origin.x, maxY = origin.y, maxZ = origin.z;
            // Starts at Long.MAX_VALUE so the first region's firstSeen replaces it. firstPlacement
            // and lastPlacement use the same sentinel pattern.
            site.firstSeen = Long.MAX_VALUE;
            long firstPlacement = Long.MAX_VALUE, lastPlacement = -1;
            while (!queue.isEmpty()) {
                String key = queue.removeFirst();
                var region = regions.get(key);
                var o = region.origin;
                site.regions.add(key);
                minX = Math.min(minX, o.x);
                minY = Math.min(minY, o.y);
                minZ = Math.min(minZ, o.z);
                maxX = Math.max(maxX, o.x);
                maxY = Math.max(maxY, o.y);
                maxZ = Math.max(maxZ, o.z);
                site.firstSeen = Math.min(site.firstSeen, region.firstSeen);
                site.lastSeen = Math.max(site.lastSeen, region.lastSeen);
                site.placements += region.placements;
                if (region.firstPlacement >= 0) {
                    firstPlacement = Math.min(firstPlacement, region.firstPlacement);
                    lastPlacement = Math.max(lastPlacement, region.lastPlacement);
                }
                region.placementMinutes.forEach((minute, count) -> {
                    if (Long.parseLong(minute) == clock / 1200)
                        site.placementsInCurrentMinute += count;
                });
                site.breaks += region.breaks;
                merge(site.currentMaterials, region.currentMaterials);
                merge(site.materialsPlaced, region.materialsPlaced);
                merge(site.features, region.currentFeatures);
                merge(site.actions, region.actions);
                merge(site.builders, region.builders);
                region.materialsByBuilder
                        .forEach((id, materials) -> merge(
                                site.materialsByBuilder.computeIfAbsent(id, ignored -> new LinkedHashMap<>()),
                                materials));
                merge(site.contexts, region.contexts);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            var next = new Point(o.dimension, o.x + dx * 16, o.y + dy * 16, o.z + dz * 16);
                            // All 26 neighbouring cubes are tried, but only those within 64 blocks
                            // horizontally and 32 vertically of the seed's origin (not of the
                            // current region). A site therefore spans at most 9x5x9 regions.
                            if (Math.abs(next.x - origin.x) <= 64 && Math.abs(next.y - origin.y) <= 32
                                    && Math.abs(next.z - origin.z) <= 64 && remaining.remove(next.regionKey()))
                                queue.add(next.regionKey());
                        }
            }
            site.minimum = new Point(origin.dimension, minX, minY, minZ);
            // Adds 15 so the maximum is the last block of the furthest region, not its origin.
            site.maximum = new Point(origin.dimension, maxX + 15, maxY + 15, maxZ + 15);
            // For a single region at origin 0 the centre is floorDiv(0+0+15, 2) = 7 on each axis.
            site.center = new Point(origin.dimension, Math.floorDiv(minX + maxX + 15, 2),
                    Math.floorDiv(minY + maxY + 15, 2), Math.floorDiv(minZ + maxZ + 15, 2));
            if (lastPlacement >= 0)
                site.averagePlacementsPerMinute = site.placements * 1200.0
                        / Math.max(1200, lastPlacement - firstPlacement);
            classify(site);
            result.add(site);
        }
        return result;
    }

    /**
     * Each type score is capped at 1.0 and build at 0.3. For example, 1 bed and 2 storage score
     * house at 0.4 + 0.16 = 0.56. A site whose best score is below 0.25 is typed "unknown"; build
     * reaches 0.25 once 40 blocks are present.
     */
    private static void classify(Site site) {
        double beds = site.features.getOrDefault("bed", 0L), storage = site.features.getOrDefault("storage", 0L);
        double work = site.features.getOrDefault("workstation", 0L), crops = site.features.getOrDefault("crop", 0L),
                redstone = site.features.getOrDefault("redstone", 0L);
        double sleep = site.actions.getOrDefault("sleep", 0L), shelter = site.actions.getOrDefault("sheltered_sample", 0L);
        site.typeScores.put("house",
                Math.min(1.0, beds * 0.4 + Math.min(storage, 2) * 0.08 + Math.min(work, 2) * 0.06
                        + Math.min(sleep, 3) * 0.15 + Math.min(shelter, 60) / 600.0));
        site.typeScores.put("storage", Math.min(1.0, storage * 0.13));
        site.typeScores.put("workshop",
                Math.min(1.0, work * 0.18 + Math.min(storage, 3) * 0.04));
        site.typeScores.put("farm", Math.min(1.0, crops / 32.0));
        site.typeScores.put("redstone", Math.min(1.0, redstone / 16.0));
        site.typeScores.put("build", Math.min(0.3, total(site.currentMaterials) / 160.0));
        var best = site.typeScores.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow();
        site.likelyType = best.getValue() >= 0.25 ? best.getKey() : "unknown";
        site.directlyObserved = site.placements > 0 || sleep > 0
                || site.actions.getOrDefault("container_open", 0L) > 0;
        // Confidence is the best score, capped at 0.98 when placements, sleeping or container
        // opening were seen and at 0.65 otherwise.
        site.confidence = Math.min(site.directlyObserved ? 0.98 : 0.65, best.getValue());
    }

    /**
     * Returns an empty map for an unknown player. Sites whose combined score is zero are left out.
     */
    public Map<String, Double> homeScores(String playerId, List<Site> sites) {
        var player = players.get(playerId);
        Map<String, Double> result = new LinkedHashMap<>();
        if (player == null)
            return result;
        for (var site : sites) {
            double dwell = 0, night = 0, entries = 0, sleep = 0, container = 0;
            // Sums only the visits this player still has, so visits evicted at the 4096 cap add
            // nothing.
            for (String key : site.regions) {
                var visit = player.visits.get(key);
                if (visit == null)
                    continue;
                dwell += visit.ticks;
                night += visit.nightTicks;
                entries += visit.entries;
                sleep += visit.actions.getOrDefault("sleep", 0L);
                container += visit.actions.getOrDefault("container_open", 0L);
            }
            boolean spawn = player.spawn != null && site.regions.contains(player.spawn.regionKey());
            // The parts can reach 1.3 before the house bonus is added, and the total is capped at
            // 0.99. For example, 48000 dwell ticks (40 minutes at 1200 per minute) already gives
            // the full 0.25.
            double score = Math.min(0.25, dwell / 48000.0) + Math.min(0.1, night / 24000.0)
                    + Math.min(0.1, entries / 100.0) + Math.min(0.3, sleep * 0.1) + Math.min(0.1, container * 0.01)
                    + (spawn ? 0.35 : 0) + Math.min(0.1, site.builders.getOrDefault(playerId, 0L) / 1000.0);
            if (score > 0)
                result.put(site.id,
                        Math.min(0.99, score + site.typeScores.getOrDefault("house", 0.0) * 0.15));
        }
        return result;
    }

    /**
     * Sums placed materials per likely type, ignoring sites typed "unknown".
     */
    public Map<String, Map<String, Long>> materialPatterns(List<Site> sites) {
        Map<String, Map<String, Long>> result = new LinkedHashMap<>();
        for (var site : sites)
            if (!site.likelyType.equals("unknown"))
                merge(result.computeIfAbsent(site.likelyType, ignored -> new LinkedHashMap<>()), site.materialsPlaced);
        return result;
    }

    public static long total(Map<String, Long> values) {
        return values.values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * Uses the default cap of 256 distinct keys.
     */
    public static void increment(Map<String, Long> values, String key, long delta) {
        increment(values, key, delta, 256);
    }

    // new keys beyond the limit are folded into "other"
    private static void increment(Map<String, Long> values, String key, long delta, int max) {
        // Existing keys are still updated at capacity. Adding "other" itself can take the map to
        // one key over the cap.
        if (!values.containsKey(key) && values.size() >= max)
            key = "other";
        values.merge(key, delta, Long::sum);
    }

    private static void merge(Map<String, Long> target, Map<String, Long> source) {
        // Adds values key by key without any cap, so merged site maps can exceed the limits
        // applied to region maps.
        source.forEach((key, value) -> target.merge(key, value, Long::sum));
    }

    /**
     * Immutable record of one before/after change at a point, stamped with the tick it happened.
     */
    public record AnomalyChange(long tick, String anomaly, String player, Point point, String before, String after) {}

    public static final class Tunnel {
        public String player;
        public Point entrance;
        public int dx, dz;
        public String lowerMaterial, upperMaterial;
        public long lastSeen;
    }

    public static final class AnomalyStats {
        public long attempts, activations, affected, lastTriggered = -1;
        public String lastResult = "Not triggered";
    }
}
