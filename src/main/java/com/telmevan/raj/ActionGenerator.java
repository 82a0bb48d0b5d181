/*
 * Fills a request with candidate block steps built from one recorded trace, for ActionCritic to
 * judge. generate clears the steps, seeds a Random from the request and dispatches by kind.
 * Non-mining kinds copy the trace's placed blocks, rotated and moved near the anchor. Mining
 * carves a new tunnel whose size, ore choices, fluid handling and storage placement follow the
 * player's recorded habits. Positions pass through an insertion-ordered map before the steps are
 * appended, and each step's position is first checked with insideLease.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ActionGenerator {
    private ActionGenerator() {}

    public static void generate(ServerPlayer player, TrackingData data, ExtrapolationModel.Trace trace, ExtrapolationModel.Request request) {
        request.steps.clear();
        // Seed plus attempts times 101 gives each retry a different but repeatable sequence: seed
        // 5 on attempt 2 uses 207.
        Random random = new Random(request.seed + request.attempts * 101L);
        if (request.kind.equals("mining")) {
            mine(player, data, trace, request, random);
        } else {
            imitate(player, trace, request, random);
        }
        data.model.extrapolation.generated++;
    }

    private static void imitate(ServerPlayer player, ExtrapolationModel.Trace trace, ExtrapolationModel.Request request, Random random) {
        ServerLevel level = player.serverLevel();
        int rotation = random.nextInt(4);
        // Lowest y among non-air samples, or the trace origin's y; subtracting it below puts the
        // lowest copied block at the surface height of the new origin.
        int minimumY = trace.samples.stream().filter(sample -> !sample.after().id().equals("minecraft:air"))
                .mapToInt(sample -> sample.point().y()).min().orElse(trace.origin.y());
        int originX = request.anchor.x() + random.nextInt(9) - 4;
        int originZ = request.anchor.z() + random.nextInt(9) - 4;
        if (!Visibility.loaded(level, new BlockPos(originX, request.anchor.y(), originZ))) {
            return;
        }
        int originY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, originX, originZ);
        // Keyed by position, so a later sample at the same target replaces the earlier step while
        // the first insertion order is kept.
        Map<BlockPos, ExtrapolationModel.Step> selected = new LinkedHashMap<>();
        for (ExtrapolationModel.Sample sample : trace.samples) {
            if (sample.after().id().equals("minecraft:air") || sample.action().equals("harvest")) {
                continue;
            }
            Optional<BlockState> state = BlockValues.state(sample.after());
            if (state.isEmpty()) {
                continue;
            }
            int dx = sample.point().x() - trace.origin.x();
            int dz = sample.point().z() - trace.origin.z();
            // Each quarter turn maps (dx, dz) to (-dz, dx): offset (2, 1) becomes (-1, 2), then
            // (-2, -1).
            for (int turn = 0; turn < rotation; turn++) {
                int oldX = dx;
                dx = -dz;
                dz = oldX;
            }
            BlockPos target = new BlockPos(originX + dx, originY + sample.point().y() - minimumY, originZ + dz);
            // One unreachable target discards the whole copy, so no partial structure is returned.
            if (!Visibility.loaded(level, target) || !insideLease(request, target)) {
                request.steps.clear();
                return;
            }
            // Block state is rotated by the Rotation constant at the same index as the positional
            // quarter turns.
            BlockState after = state.get().rotate(Rotation.values()[rotation]);
            String action = sample.action();
            if (request.kind.equals("farming")) {
                // Farming keeps only crop samples, resets each crop to its default state and adds
                // moisture-7 farmland beneath as a support step.
                if (!(after.getBlock() instanceof CropBlock crop)) {
                    continue;
                }
                after = crop.defaultBlockState();
                BlockPos soil = target.below();
                selected.put(soil, step(level, soil, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7), "support"));
                action = "plant";
            }
            // Targets already holding the wanted state produce no step.
            if (level.getBlockState(target) != after) {
                selected.put(target, step(level, target, after, action));
            }
        }
        request.steps.addAll(selected.values());
    }

    private static void mine(ServerPlayer player, TrackingData data, ExtrapolationModel.Trace trace, ExtrapolationModel.Request request, Random random) {
        ServerLevel level = player.serverLevel();
        ExtrapolationModel.Habits habits = data.model.extrapolation.habits.getOrDefault(request.player, new ExtrapolationModel.Habits());
        List<ExtrapolationModel.Sample> excavations = trace.samples.stream().filter(sample -> sample.action().equals("excavate")).toList();
        // At least 8 excavations are needed, the same count minimum gives mining.
        if (excavations.size() < 8) {
            return;
        }
        TrackingModel.Point start = excavations.getFirst().point();
        TrackingModel.Point end = excavations.getLast().point();
        // Main axis is the larger of x or z travel from first to last excavation; the tunnel runs
        // at a right angle to it, turning either way at random.
        Direction main = Math.abs(end.x() - start.x()) >= Math.abs(end.z() - start.z())
                ? (end.x() >= start.x() ? Direction.EAST : Direction.WEST)
                : (end.z() >= start.z() ? Direction.SOUTH : Direction.NORTH);
        Direction direction = random.nextBoolean() ? main.getClockWise() : main.getCounterClockWise();
        // Height is the y span plus one and width the span across the main axis, each clamped to
        // 1..3; length is excavations over height times width, clamped to 4..12, so 20 excavations
        // at height 2 and width 1 give 10.
        int height = Math.max(1, Math.min(3, excavations.stream().mapToInt(sample -> sample.point().y()).max().orElse(start.y())
                - excavations.stream().mapToInt(sample -> sample.point().y()).min().orElse(start.y()) + 1));
        int minimumSideways = excavations.stream().mapToInt(sample -> main.getStepX() == 0 ? sample.point().x() : sample.point().z()).min().orElse(0);
        int maximumSideways = excavations.stream().mapToInt(sample -> main.getStepX() == 0 ? sample.point().x() : sample.point().z()).max().orElse(0);
        int width = Math.max(1, Math.min(3, maximumSideways - minimumSideways + 1));
        int length = Math.max(4, Math.min(12, excavations.size() / (height * width)));
        BlockPos cursor = new BlockPos(request.anchor.x(), request.anchor.y(), request.anchor.z());
        Map<BlockPos, ExtrapolationModel.Step> selected = new LinkedHashMap<>();
        Set<BlockPos> ores = new HashSet<>();
        ResourceLocation toolId = ResourceLocation.tryParse(trace.tool);
        ItemStack tool = toolId == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(toolId));
        // Ore is dug only when a chest or furnace was placed before, since ore steps are later
        // kept only beside such a placement.
        boolean storage = habits.utilities.getOrDefault("minecraft:chest", 0L) > 0 || habits.utilities.getOrDefault("minecraft:furnace", 0L) > 0;
        for (int distance = 0; distance < length; distance++) {
            BlockPos next = cursor.relative(direction);
            if (!insideLease(request, next) || !Visibility.loaded(level, next.above(height))) {
                break;
            }
            boolean fluid = false;
            List<BlockPos> volume = new ArrayList<>();
            for (int widthOffset = 0; widthOffset < width; widthOffset++) {
                for (int heightOffset = 0; heightOffset < height; heightOffset++) {
                    BlockPos point = next.relative(direction.getClockWise(), widthOffset).above(heightOffset);
                    volume.add(point);
                    // A slice point outside the lease counts like fluid and gets the same
                    // seal-or-stop handling.
                    fluid |= !insideLease(request, point) || ActionGenerator.fluidNearby(level, point);
                }
            }
            if (fluid) {
                // Without a recorded fluid seal, or if next isn't natural terrain, the tunnel
                // ends; otherwise natural slice blocks become cobblestone barriers, the heading
                // turns, and the cursor stays while distance still advances.
                if (habits.fluidSeals == 0 || !Terrain.natural(level.getBlockState(next))) {
                    break;
                }
                for (BlockPos point : volume) {
                    if (insideLease(request, point) && Visibility.loaded(level, point) && Terrain.natural(level.getBlockState(point))) {
                        selected.put(point, step(level, point, Blocks.COBBLESTONE.defaultBlockState(), "barrier"));
                    }
                }
                direction = turn(habits, direction, random);
                continue;
            }
            boolean supported = true;
            for (BlockPos point : volume) {
                BlockState state = level.getBlockState(point);
                if (state.isAir()) {
                    continue;
                }
                // A protected block, one neither natural nor ore, or ore the player isn't known to
                // want or this tool can't harvest ends the tunnel before the slice is dug.
                if (WorldGuard.protectedBlock(level, data, point)
                        || !(Terrain.natural(state) || Terrain.ore(state))
                        || (Terrain.ore(state)
                        && (!storage || !data.model.extrapolation.oreWanted(request.player, BlockEvidence.id(state))
                        || tool.isEmpty() || !tool.isCorrectToolForDrops(state)))) {
                    supported = false;
                    break;
                }
            }
            if (!supported) {
                break;
            }
            for (BlockPos point : volume) {
                BlockState state = level.getBlockState(point);
                if (!state.isAir()) {
                    selected.put(point, step(level, point, Blocks.AIR.defaultBlockState(), "excavate"));
                    if (Terrain.ore(state)) {
                        ores.add(point);
                    }
                }
            }
            cursor = next;
            // Breadth-first vein search from the new cursor over six neighbours within Manhattan
            // distance 4 of it, inside the lease, loaded and away from fluid; it digs wanted,
            // harvestable, unprotected ore until the tunnel's total ore count reaches 12.
            if (storage && !tool.isEmpty()) {
                ArrayDeque<BlockPos> vein = new ArrayDeque<>();
                vein.add(next);
                Set<BlockPos> seen = new HashSet<>();
                while (!vein.isEmpty() && ores.size() < 12) {
                    BlockPos current = vein.removeFirst();
                    for (Direction side : Direction.values()) {
                        BlockPos extra = current.relative(side);
                        if (!seen.add(extra) || !insideLease(request, extra) || extra.distManhattan(next) > 4
                                || !Visibility.loaded(level, extra) || ActionGenerator.fluidNearby(level, extra)) {
                            continue;
                        }
                        BlockState state = level.getBlockState(extra);
                        if (Terrain.ore(state) && data.model.extrapolation.oreWanted(request.player, BlockEvidence.id(state))
                                && tool.isCorrectToolForDrops(state) && !WorldGuard.protectedBlock(level, data, extra)) {
                            selected.put(extra, step(level, extra, Blocks.AIR.defaultBlockState(), "excavate"));
                            ores.add(extra);
                            vein.add(extra);
                        }
                    }
                }
            }
            // When the player continued from veins more often than returning to the path, each
            // slice has a one in three chance of moving the cursor to a random dug ore.
            if (!ores.isEmpty() && habits.continueFromVein > habits.returnToPath && random.nextInt(3) == 0) {
                List<BlockPos> values = new ArrayList<>(ores);
                cursor = values.get(random.nextInt(values.size()));
            }
        }
        if (!ores.isEmpty()) {
            boolean chests = habits.utilities.getOrDefault("minecraft:chest", 0L) > 0;
            boolean furnaces = habits.utilities.getOrDefault("minecraft:furnace", 0L) > 0;
            int placements = 0;
            // Storage spots are dug non-ore positions standing on a sturdy top face that isn't
            // itself dug, nearest to any ore first.
            List<Map.Entry<BlockPos, ExtrapolationModel.Step>> candidates = selected.entrySet().stream()
                    .filter(entry -> !ores.contains(entry.getKey()) && entry.getValue().action().equals("excavate")
                            && entry.getValue().after().id().equals("minecraft:air") && !selected.containsKey(entry.getKey().below())
                            && level.getBlockState(entry.getKey().below()).isFaceSturdy(level, entry.getKey().below(), Direction.UP))
                    .sorted(Comparator.comparingDouble(entry -> ores.stream().mapToDouble(ore -> ore.distSqr(entry.getKey())).min().orElse(0)))
                    .toList();
            for (Map.Entry<BlockPos, ExtrapolationModel.Step> entry : candidates) {
                // First spot gets a chest if chests were seen, otherwise a furnace if furnaces
                // were; two placements only when both were seen. The utility step replaces that
                // position's excavation.
                BlockState utility = placements == 0 && chests ? Blocks.CHEST.defaultBlockState()
                        : furnaces ? Blocks.FURNACE.defaultBlockState() : null;
                if (utility == null || placements >= (chests && furnaces ? 2 : 1)) {
                    break;
                }
                selected.put(entry.getKey(), step(level, entry.getKey(), utility, "utility"));
                placements++;
            }
            // With no placement every ore step, vein included, is dropped.
            if (placements == 0) {
                ores.forEach(selected::remove);
            }
        }
        request.steps.addAll(selected.values());
    }

    /**
     * Prefers the side the player turned to more often at fluid, by direction name; ties pick at
     * random.
     */
    private static Direction turn(ExtrapolationModel.Habits habits, Direction current, Random random) {
        Direction left = current.getCounterClockWise();
        Direction right = current.getClockWise();
        long leftCount = habits.fluidTurns.getOrDefault(left.getName(), 0L);
        long rightCount = habits.fluidTurns.getOrDefault(right.getName(), 0L);
        return leftCount == rightCount ? (random.nextBoolean() ? left : right) : (leftCount > rightCount ? left : right);
    }

    /**
     * Unloaded space counts as fluid, for the position and each of its six neighbours.
     */
    public static boolean fluidNearby(ServerLevel level, BlockPos position) {
        if (!Visibility.loaded(level, position) || !level.getFluidState(position).isEmpty()) {
            return true;
        }
        for (Direction side : Direction.values()) {
            BlockPos near = position.relative(side);
            if (!Visibility.loaded(level, near) || !level.getFluidState(near).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before is the block state currently at the position, after the given state.
     */
    private static ExtrapolationModel.Step step(ServerLevel level, BlockPos position, BlockState after, String action) {
        return new ExtrapolationModel.Step(BehaviorTracker.point(level, position), BlockValues.of(level.getBlockState(position)), BlockValues.of(after), action);
    }

    /**
     * Chunk distance from the anchor's chunk may be at most 1 on each axis: anchor x 35 lies in
     * chunk 2, so x from 16 to 63 passes.
     */
    public static boolean insideLease(ExtrapolationModel.Request request, BlockPos position) {
        return Math.abs((position.getX() >> 4) - Math.floorDiv(request.anchor.x(), 16)) <= 1
                && Math.abs((position.getZ() >> 4) - Math.floorDiv(request.anchor.z(), 16)) <= 1;
    }
}
