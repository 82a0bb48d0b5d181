/*
 * Teaches the actor navigation skills by watching survival players, then uses those skills while
 * walking it toward a target. observe stores short snapshots of block placing, block breaking and
 * water-bucket use. observeMovement later sorts each snapshot by where that player ended up and
 * counts it in the actor's navigationSkills. approach picks a one-step waypoint with a bounded
 * search. tick steers toward that waypoint, and when there is none it tries learned moves:
 * breaking obstacles, bridging, pillaring or a water-bucket landing. Static weak maps hold the
 * pending snapshots and the per-player waypoint, pillar and throttle state.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ActorWalking {

    public static final class Skill {
        public long examples;
        public long successes;
        public long failures;
        public Map<String,Long> materials = new LinkedHashMap<>();
        /**
         * Needs at least two examples, at least two successes, and successes of at least twice the
         * failures. For example, 3 successes and 1 failure pass (3 >= 2), but 3 successes and 2
         * failures do not (3 < 4).
         */
        public boolean ready() { return examples >= 2 && successes >= 2 && successes >= failures * 2; }
    }

    /**
     * A snapshot taken when the action happened: where the player stood, their health, fall
     * distance, whether they were on the ground, and the model clock, which later checks compare
     * against.
     */
    private record Example(ActorModel.ObservedAction action, Vec3 start, float health, float fall, boolean grounded, long tick) { }
    /**
     * Pending examples are grouped by server, then by player UUID, and the server key is weakly
     * held.
     */
    private static final Map<MinecraftServer,Map<UUID,ArrayDeque<Example>>> EXAMPLES = new WeakHashMap<>();
    /**
     * The next block the actor's player should walk to, as set by approach and removed on arrival.
     */
    private static final Map<ServerPlayer,BlockPos> WAYPOINTS = new WeakHashMap<>();
    /**
     * The block the actor's player jumped from to build a pillar; tick fills it once the player
     * has risen above it.
     */
    private static final Map<ServerPlayer,BlockPos> PILLARS = new WeakHashMap<>();
    /**
     * The clock tick before which tick skips its obstacle handling.
     */
    private static final Map<ServerPlayer,Long> NEXT = new WeakHashMap<>();

    // Only survival players other than the actor itself serve as examples.
    public static void observe(ServerPlayer player, TrackingData data, ActorModel.ObservedAction action) {
        if (ActorIdentity.isRaj(player.getGameProfile()) || player.isCreative() || player.getAbilities().flying) return;
        // Only place and break actions count, plus any action made with a water bucket.
        if (!(action.action().equals("place") || action.action().equals("break") || action.item().equals("minecraft:water_bucket"))) return;
        // Each player keeps at most 16 pending examples; the oldest are dropped first, so the
        // deque never grows past 16.
        ArrayDeque<Example> examples = EXAMPLES.computeIfAbsent(player.getServer(), ignored -> new HashMap<>())
            .computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
        while (examples.size() >= 16) examples.removeFirst();
        examples.add(new Example(action, player.position(), player.getHealth(), player.fallDistance, player.onGround(), data.model.clock));
    }

    // Classifies pending examples by how the player moved afterwards; unresolved ones expire after 100 ticks.
    public static void observeMovement(ServerPlayer player, TrackingData data) {
        Map<UUID,ArrayDeque<Example>> all = EXAMPLES.get(player.getServer());
        ArrayDeque<Example> examples = all == null ? null : all.get(player.getUUID());
        if (examples == null) return;
        examples.removeIf(example -> {
            // Examples younger than 10 ticks stay pending, which gives the player's movement time
            // to show what the action was for.
            if (data.model.clock - example.tick < 10) return false;
            // An example from another dimension is dropped, because its position cannot be
            // compared with where the player is now.
            if (!example.action.point().dimension().equals(player.level().dimension().location().toString())) return true;
            BlockPos target = ActorWorld.pos(example.action.point());
            double horizontal = player.position().subtract(example.start).horizontalDistance();
            String skill = "";
            // Checks run in order and the first match names the skill. For a pillar with the
            // target at y=64, the player must have placed while airborne from y>=64.6, moved under
            // 2 blocks horizontally, and now stand on that block. A bridge needs over 0.8 blocks
            // of travel onto the placed block with air beneath it. Dig stairs needs the player
            // more than 0.6 lower. Clear passage needs over 0.8 blocks of travel. Both break cases
            // also need the player within squared distance 2 of the broken block.
            if (example.action.item().equals("minecraft:water_bucket") && example.fall > 3 && player.isInWater() && player.getHealth() >= example.health) skill = "water landing";
            else if (example.action.action().equals("place") && !example.grounded && example.start.y >= target.getY() + 0.6 && horizontal < 2
                && player.blockPosition().below().equals(target) && player.onGround()) skill = "pillar";
            else if (example.action.action().equals("place") && horizontal > 0.8 && player.onGround()
                && player.blockPosition().below().equals(target) && player.level().getBlockState(target.below()).isAir()) skill = "bridge";
            else if (example.action.action().equals("break") && player.getY() < example.start.y - 0.6
                && player.blockPosition().distSqr(target) <= 2 && player.onGround()) skill = "dig stairs";
            else if (example.action.action().equals("break") && player.blockPosition().distSqr(target) <= 2
                && horizontal > 0.8 && player.onGround()) skill = "clear passage";
            // A matched example counts as a success under its item id and is removed; marking the
            // data dirty makes the new count persist.
            if (!skill.isEmpty()) {
                record(data.model.actor, skill, example.action.item(), true);
                data.setDirty();
                return true;
            }
            // Examples that never match are dropped once more than 100 ticks old, and no failure
            // is recorded for them.
            return data.model.clock - example.tick > 100;
        });
    }

    /**
     * Adds one example to the named skill. Only successes add to the material count. The material
     * map keeps at most 32 keys and evicts in insertion order, so the first key ever added goes
     * first even if it is still in use.
     */
    static void record(ActorModel actor, String skill, String materialKey, boolean success) {
        Skill state = actor.navigationSkills.computeIfAbsent(skill, ignored -> new Skill());
        state.examples++;
        if (success) {
            state.successes++;
            state.materials.merge(materialKey, 1L, Long::sum);
        } else state.failures++;
        while (state.materials.size() > 32) state.materials.remove(state.materials.keySet().iterator().next());
    }

    private static boolean learned(ActorModel actor, String capability) {
        Skill skill = actor.navigationSkills.get(capability);
        return skill != null && skill.ready();
    }

    /**
     * A foot position is standable when it and the block below are loaded, the head block is
     * within build height, the position is inside the world border and holds no fluid, a 0.6x1.8
     * body box centred in the column collides with no block, and the block below has a sturdy top
     * face.
     */
    public static boolean standable(ServerLevel level, BlockPos position) {
        return Visibility.loaded(level, position) && Visibility.loaded(level, position.below())
            && !level.isOutsideBuildHeight(position.above()) && level.getWorldBorder().isWithinBounds(position)
            && level.getFluidState(position).isEmpty()
            && level.noBlockCollision(null, new net.minecraft.world.phys.AABB(position.getX()+.2,position.getY(),position.getZ()+.2,position.getX()+.8,position.getY()+1.8,position.getZ()+.8))
            && level.getBlockState(position.below()).isFaceSturdy(level, position.below(), net.minecraft.core.Direction.UP);
    }

    // Bounded breadth-first search; returns the first step toward the target or toward the closest reachable position.
    static BlockPos route(ServerLevel level, BlockPos start, BlockPos target) {
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        HashMap<BlockPos,BlockPos> first = new HashMap<>();
        frontier.add(start); first.put(start,start);
        // At most 192 positions are taken from the frontier. Past that, the search gives up and
        // falls back to the closest position found.
        BlockPos closest = start; int examined = 192;
        while (!frontier.isEmpty() && examined-- > 0) {
            BlockPos current = frontier.remove();
            if (current.distSqr(target) < closest.distSqr(target)) closest = current;
            // Squared distance 2 also covers a diagonal neighbour at offset (1,0,1). If the start
            // itself is that close, the start is returned.
            if (current.distSqr(target) <= 2) return first.get(current);
            // Each direction tries the same level, then one up, then one down, and stops at the
            // first height it accepts. So a direction adds at most one neighbour.
            for (var direction : net.minecraft.core.Direction.Plane.HORIZONTAL) for (int vertical : new int[]{0,1,-1}) {
                BlockPos next = current.relative(direction).offset(0,vertical,0);
                if (first.containsKey(next) || !standable(level,next)) continue;
                // Stepping up needs the block two above the current position to have no collision
                // shape, which leaves head room for the jump.
                if (vertical > 0 && !level.getBlockState(current.above(2)).getCollisionShape(level,current.above(2)).isEmpty()) continue;
                // first maps each reached position to the start's neighbour it was reached
                // through, so any later hit can return that first step directly.
                first.put(next,current.equals(start)?next:first.get(current)); frontier.add(next); break;
            }
        }
        // Null means nothing closer than the start was reachable.
        return closest.equals(start) ? null : first.get(closest);
    }

    /**
     * Returns true only on arrival. Otherwise it records the destination and a fresh waypoint for
     * tick to follow.
     */
    public static boolean approach(ServerLevel level, TrackingData data, TrackingModel.Point target) {
        ActorModel actor = data.model.actor;
        ServerPlayer player = ActorPresentation.context(level, data);
        BlockPos destination = ActorWorld.pos(target);
        // A surface-search target is moved to the top motion-blocking, non-leaf block of its
        // column, and only once, because searchSurfaceTarget is cleared here.
        if (target.equals(actor.searchSurfaceTarget) && Visibility.loaded(level, destination)) {
            destination = new BlockPos(destination.getX(), level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, destination.getX(), destination.getZ()), destination.getZ());
            target = BehaviorTracker.point(level, destination); actor.searchSurfaceTarget=null;
        }
        // Arrival means being within about 1.58 blocks (squared 2.5) of the destination's bottom
        // centre while standing on a standable block.
        if (player.position().distanceToSqr(Vec3.atBottomCenterOf(destination)) < 2.5 && standable(level, player.blockPosition())) {
            WAYPOINTS.remove(player); actor.destination=null; return true;
        }
        actor.destination = target;
        BlockPos next = route(level, player.blockPosition(), destination);
        if (next != null) WAYPOINTS.put(player, next); else WAYPOINTS.remove(player);
        actor.status = next == null ? "Checking a walking obstacle and learned ways across it" : "Walking toward the current target";
        actor.pathDetail = "Walking to " + destination + (next == null ? "; no safe step yet" : "; next step " + next);
        return false;
    }

    /**
     * Skipped while respawning or asleep. Movement runs on each call, but the obstacle tricks run
     * at most once every 10 clock ticks and only when there is no waypoint.
     */
    public static void tick(ServerPlayer player, TrackingData data) {
        ActorModel actor = data.model.actor;
        if (actor.respawning || player.isSleeping()) return;
        ServerLevel level = player.serverLevel();
        if (actor.destination == null) WAYPOINTS.remove(player);
        BlockPos step = WAYPOINTS.get(player);
        Vec3 motion = player.getDeltaMovement();
        if (step != null) {
            Vec3 delta = Vec3.atBottomCenterOf(step).subtract(player.position()); delta = new Vec3(delta.x,0,delta.z);
            // Within 0.2 blocks horizontally the waypoint counts as reached and the existing
            // motion is kept.
            if (delta.lengthSqr() < .04) WAYPOINTS.remove(player);
            else {
                Vec3 direction = delta.normalize();
                // atan2(-x, z) turns the direction into the game's yaw, where 0 degrees faces +Z.
                player.setYRot((float)Math.toDegrees(Math.atan2(-direction.x,direction.z))); player.setYHeadRot(player.getYRot());
                // A step more than 0.4 above the feet triggers an upward velocity of 0.42 if the
                // player is on the ground.
                double y = motion.y; if (step.getY() > player.getY()+.4 && player.onGround()) y = .42;
                motion = new Vec3(direction.x*.16, y, direction.z*.16);
            }
        } else motion = new Vec3(0,motion.y,0);
        // travel with zero input lets the entity's own movement step apply the motion set above.
        player.setDeltaMovement(motion); player.travel(Vec3.ZERO); actor.position = BehaviorTracker.point(level,player.blockPosition());
        // Progress counts only when there is real horizontal motion and no horizontal collision.
        if (motion.horizontalDistanceSqr()>.001 && !player.horizontalCollision) actor.lastProgress=data.model.clock;
        BlockPos pillar = PILLARS.get(player);
        if (pillar != null) {
            // Once the player has risen a full block above the jump point, a block is placed there
            // so they land on it. Touching ground first abandons the pillar.
            if (player.getY() >= pillar.getY()+1) {
                ActorInventory jumpInventory = new ActorInventory(actor, level.registryAccess());
                support(level, data, jumpInventory, pillar, new WorldChanges(new BlockEvidence(), (changedLevel, change) -> {}));
                PILLARS.remove(player);
            }
            else if (player.onGround()) PILLARS.remove(player);
        }
        // Falls over 3 blocks use a water bucket when that skill is learned, but not in ultra-warm
        // dimensions, where placed water evaporates. Returning here skips the obstacle tricks for
        // this tick.
        if (player.fallDistance > 3 && learned(actor,"water landing") && !level.dimensionType().ultraWarm()) { bucket(player,data); return; }
        if (data.model.clock < NEXT.getOrDefault(player,0L)) return;
        // Sets the throttle before any trick runs, so even a failed attempt waits 10 ticks.
        NEXT.put(player,data.model.clock+10);
        // Tricks run only when route found no step, a destination exists, and the player is on the
        // ground.
        if (step == null && actor.destination != null && player.onGround()) {
            BlockPos goal = ActorWorld.pos(actor.destination); BlockPos from=player.blockPosition();
            net.minecraft.core.Direction facing = net.minecraft.core.Direction.getNearest(goal.getX()-from.getX(),0.0F,goal.getZ()-from.getZ());
            BlockPos front = from.relative(facing); ActorInventory inventory = new ActorInventory(actor, level.registryAccess());
            WorldChanges changes = new WorldChanges(new BlockEvidence(), (changedLevel,updated)->{});
            boolean steepStairs = goal.getY()<from.getY()-1 && learned(actor,"dig stairs");
            // Clearing a passage targets the front block and the one above it, which is body
            // height. Steep stairs target the front block and the one below it. At most one block
            // is broken per call, and then the call returns.
            if (learned(actor,"clear passage") || steepStairs) for (BlockPos obstacle : steepStairs ? new BlockPos[]{front, front.below()} : new BlockPos[]{front,front.above()}) {
                BlockState obstacleState = level.getBlockState(obstacle);
                // A block may be broken only if it is solid, has no fluid, is not owned, and
                // policy allows it. Blocks that need the correct tool for drops also need a
                // matching tool in the inventory.
                if (!obstacleState.isAir() && obstacleState.getFluidState().isEmpty() && !ActorWorld.owned(data, BehaviorTracker.point(level,obstacle), obstacleState) && ActorPolicy.canModify(level,data,obstacle) && (!obstacleState.requiresCorrectToolForDrops() || inventory.tool(obstacleState)>=0)) {
                    ExtrapolationModel.Step breakStep = new ExtrapolationModel.Step(BehaviorTracker.point(level,obstacle),BlockValues.of(obstacleState),BlockValues.of(Blocks.AIR.defaultBlockState()),"excavate");
                    ActorWorld.change(level,data,inventory,breakStep,"actor:worksite:navigation",false,changes); inventory.save(actor,level.registryAccess()); return;
                }
            }
            // A shaft means the goal is more than one block up and within 2 blocks on both the X
            // and Z axes. Shafts are pillared and everything else is bridged.
            boolean shaft = goal.getY()>from.getY()+1 && Math.abs(goal.getX()-from.getX())<=2 && Math.abs(goal.getZ()-from.getZ())<=2;
            if (!shaft && learned(actor,"bridge") && level.getBlockState(front.below()).isAir() && level.getBlockState(front).isAir()) support(level, data, inventory, front.below(), changes);
            else if (shaft && learned(actor,"pillar") && level.getBlockState(from.above(2)).isAir() && inventory.slots.stream().anyMatch(stack -> stack.getItem() instanceof net.minecraft.world.item.BlockItem)) { PILLARS.put(player,from); player.setDeltaMovement(0,.42,0); }
        }
    }

    /**
     * Uses the first block item, in slot order, that is not a falling block, has a full collision
     * cube and has no block entity. Only that one placement is tried, and the result is true only
     * when the change reports no failure.
     */
    private static boolean support(ServerLevel level, TrackingData data, ActorInventory inventory, BlockPos floor, WorldChanges changes) {
        if (!Visibility.loaded(level, floor) || !ActorPolicy.canModify(level, data, floor) || !level.getBlockState(floor).isAir()) return false;
        for (var stack : inventory.slots) if (stack.getItem() instanceof net.minecraft.world.item.BlockItem item && !(item.getBlock() instanceof net.minecraft.world.level.block.FallingBlock)) {
            BlockState placed = item.getBlock().defaultBlockState();
            if (!placed.isCollisionShapeFullBlock(level, floor) || placed.hasBlockEntity()) continue;
            ExtrapolationModel.Step step = new ExtrapolationModel.Step(BehaviorTracker.point(level,floor),BlockValues.of(level.getBlockState(floor)),BlockValues.of(placed),"place");
            String failure = ActorWorld.change(level, data, inventory, step, "actor:navigation", false, changes);
            inventory.save(data.model.actor, level.registryAccess());
            return failure.isEmpty();
        }
        return false;
    }

    private static void bucket(ServerPlayer player, TrackingData data) {
        ServerLevel level = player.serverLevel();
        // Casts a ray from the feet down 6 blocks against block collision shapes, ignoring fluids,
        // to find where water would land.
        BlockHitResult hit = level.clip(new ClipContext(player.position(),player.position().add(0,-6,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player));
        // No ground within 6 blocks, or no permission at the block above the hit, means no bucket
        // is used.
        if (hit.getType()==HitResult.Type.MISS || !ActorPolicy.canModify(level,data,hit.getBlockPos().above())) return;
        ActorInventory inventory = new ActorInventory(data.model.actor,level.registryAccess());
        for (int slot=0;slot<36;slot++) if (inventory.slots.get(slot).is(Items.WATER_BUCKET)) {
            // Only the first water bucket is used. It is selected and synced to the player, used
            // while the player looks straight down, the old pitch is restored, and the changed
            // inventory is copied back and saved.
            inventory.select(data.model.actor,slot); ActorPresentation.sync(level,data,inventory); float pitch=player.getXRot(); player.setXRot(90); player.gameMode.useItem(player,level,player.getMainHandItem(),InteractionHand.MAIN_HAND); player.setXRot(pitch); ActorPresentation.copyBack(player,inventory); inventory.save(data.model.actor,level.registryAccess()); return;
        }
    }
}
