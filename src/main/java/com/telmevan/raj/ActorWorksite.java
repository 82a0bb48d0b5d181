/*
 * Lays out a square worksite around the actor's base, with a size chosen by its organization
 * preference. The helpers give the central aisle, the spots for equipment beside it, and a
 * flatness score for a candidate centre. prepare runs the one-time leveling: it clears two blocks
 * of head room over the square and fills weak floor under it with the most plentiful suitable
 * block, queued as one worksite job.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ActorWorksite {
    private ActorWorksite() { }

    /**
     * Organization 2 gives a half-width of 4, 0 gives 2, and any other value gives 3. The square
     * sides are then 9, 5 or 7 blocks.
     */
    public static int half(ActorModel actor) { return actor.preferences.organization == 2 ? 4 : actor.preferences.organization == 0 ? 2 : 3; }
    /**
     * The aisle is a strip three blocks wide in X and half-width long each way in Z, two blocks
     * tall from the base centre's height. It exists only when there is a base and organization is
     * above 0.
     */
    public static boolean aisle(ActorModel actor, BlockPos position) { ActorModel.Base base=actor.base(); return base!=null && actor.preferences.organization>0 && Math.abs(position.getX()-base.center.x())<=1 && Math.abs(position.getZ()-base.center.z())<=half(actor) && position.getY()>=base.center.y() && position.getY()<base.center.y()+2; }

    public static List<BlockPos> equipment(ActorModel actor, boolean columns) {
        BlockPos center = ActorWorld.pos(actor.base().center);
        ArrayList<BlockPos> result = new ArrayList<>();
        int half = half(actor);
        // Edges lie at half-1, half+1 and half+3 from the centre, with every second Z across the
        // square. For half=3 that gives X offsets 2, 4, 6 and Z offsets -2, 0, 2, so 9 spots, on
        // +X for columns and on -X otherwise.
        for (int edge=half-1; edge<=half+3; edge+=2) for (int z=-half+1; z<=half-1; z+=2) result.add(center.offset(columns ? edge : -edge,0,z));
        return result;
    }

    public static int flatness(ServerLevel level, BlockPos center) {
        int low=Integer.MAX_VALUE, high=Integer.MIN_VALUE;
        // Samples a 3x3 grid three blocks apart and returns the highest surface minus the lowest.
        // An unloaded sample returns 100.
        for (int x=-3; x<=3; x+=3) for (int z=-3; z<=3; z+=3) {
            BlockPos position=center.offset(x,0,z); if(!Visibility.loaded(level,position)) return 100;
            int height=level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,position.getX(),position.getZ());
            low=Math.min(low,height); high=Math.max(high,height);
        }
        return high-low;
    }

    public static boolean prepare(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor=data.model.actor; ActorModel.Base base=actor.base();
        // Runs only for an unshared base with platforms enabled, not yet laid out, past its check
        // time, and with no worksite job already queued.
        if(base==null||base.shared||!actor.preferences.preparePlatforms||base.layoutRevision>=1||data.model.clock<base.nextLayoutCheck||actor.jobs.stream().anyMatch(job->job.source.startsWith("actor:worksite"))) return false;
        // Set before the remaining early returns, so a missing material or an unloaded column
        // retries after 200 ticks.
        base.nextLayoutCheck=data.model.clock+200;
        BlockPos center=ActorWorld.pos(base.center);
        // The floor material is the largest stack of a full-cube block that is not a falling block
        // and has no block entity.
        var material=inventory.slots.stream().filter(stack->!stack.isEmpty()&&stack.getItem() instanceof net.minecraft.world.item.BlockItem item&&!(item.getBlock() instanceof net.minecraft.world.level.block.FallingBlock)&&!item.getBlock().defaultBlockState().hasBlockEntity()&&item.getBlock().defaultBlockState().isCollisionShapeFullBlock(level,center)).max(java.util.Comparator.comparingInt(stack->stack.getCount())).orElse(null);
        if(material==null) return false;
        BlockState floor=((net.minecraft.world.item.BlockItem)material.getItem()).getBlock().defaultBlockState();
        ArrayList<ExtrapolationModel.Step> steps=new ArrayList<>(), safeties=new ArrayList<>(); int half=half(actor);
        // Each column gets up to two excavations. Blocks that hold fluid or sit next to any block
        // entity are skipped, along with learned, workstation, storage and owned blocks.
        for(int x=-half;x<=half;x++) for(int z=-half;z<=half;z++) {
            BlockPos column=center.offset(x,0,z); if(!Visibility.loaded(level,column)||!Visibility.loaded(level,column.above())) return false;
            // Clear the two blocks of head room, leaving anything learned, owned or attached to a block entity.
            for(int y=1;y>=0;y--) { BlockPos position=column.above(y); BlockState state=level.getBlockState(position); if(!state.isAir()&&!base.learnedBlocks.contains(TrackingModel.blockKey(BehaviorTracker.point(level,position)))&&!base.workstations.contains(BehaviorTracker.point(level,position))&&!base.storage.contains(BehaviorTracker.point(level,position))&&(base.rooms<=0||!ActorWorld.owned(data,BehaviorTracker.point(level,position),state))&&ActorPolicy.canModify(level,data,position)&&!state.hasBlockEntity()&&(Terrain.natural(state)||state.canBeReplaced())) { boolean device=false; for(var d:Direction.values()) if(level.getBlockEntity(position.relative(d))!=null) device=true; if(!device&&state.getFluidState().isEmpty()) steps.add(new ExtrapolationModel.Step(BehaviorTracker.point(level,position),BlockValues.of(state),BlockValues.of(Blocks.AIR.defaultBlockState()),"excavate")); }}
            // A floor block is placed only where the support is not sturdy on top, can be
            // replaced, and holds no fluid.
            BlockPos support=column.below(); BlockState state=level.getBlockState(support); if(!state.isFaceSturdy(level,support,Direction.UP)&&state.canBeReplaced()&&state.getFluidState().isEmpty()&&ActorPolicy.canModify(level,data,support)) safeties.add(new ExtrapolationModel.Step(BehaviorTracker.point(level,support),BlockValues.of(state),BlockValues.of(floor),"place"));
        }
        // Fills come after excavations in the list, so clearing is queued first.
        steps.addAll(safeties);
        // With nothing to change, the layout is marked done and prepare stops running for this
        // base.
        if(steps.isEmpty()) { base.layoutRevision=1; return false; }
        if(ActorEngine.queue(data,"actor:worksite",actor.patternPlayer,steps,false)) { actor.status="Preparing a flat rectangular worksite with space between equipment"; return true; }
        return false;
    }
}
