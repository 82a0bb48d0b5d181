/*
 * Finds enclosed air spaces by flood-filling from a standing spot, learns size concepts from the
 * spaces around observed builds, and checks shelters and the actor's own builds against those
 * concepts. probe, observe and the knowledge-reload branch of tick queue scans. Each tick call
 * advances one scan by at most 128 cells, taking an unfinished activity evaluation first, then the
 * shelter check, then the oldest queued scan. Finished observed scans become examples passed to
 * learn, which regroups every example into concepts by shared dimensions. choose and plan turn a
 * concept into a build, and evaluate starts a scan over what was built and polls it, returning
 * false until tick finishes it.
 */
package com.telmevan.raj;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public final class ActorOutcomes {
    /**
     * Breadth-first fill state over passable cells. The bounds grow as cells are dequeued,
     * boundary collects every solid or fluid neighbour once, and builtBoundary counts the boundary
     * cells attributed to building. result is set only when a fill succeeds.
     */
    private static final class Scan {
        private final ServerLevel level;
        private final BlockPos origin;
        private final Set<String> methods;
        // -1 for an observed build, -2 for a shelter check, otherwise the activity run being evaluated
        private final long run;
        private final ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        private final Set<BlockPos> visited = new LinkedHashSet<>();
        private final Set<BlockPos> boundary = new LinkedHashSet<>();
        private int minX;
        private int minY;
        private int minZ;
        private int maxX;
        private int maxY;
        private int maxZ;
        private boolean failed;
        private boolean done;
        private int builtBoundary;
        private ActorModel.SpatialExample result;

        private Scan(ServerLevel level,BlockPos origin,Set<String> methods,long run) {
            this.level=level;
            this.origin=origin;
            this.methods=methods;
            this.run=run;
            minX=maxX=origin.getX();
            minY=maxY=origin.getY();
            minZ=maxZ=origin.getZ();
            frontier.add(origin);
            // The origin is marked visited up front so no neighbour can queue it a second time.
            visited.add(origin);
        }
    }

    /**
     * Scans from observed builds or restored knowledge; only tick removes them, and only once they
     * are done.
     */
    private final ArrayDeque<Scan> pending = new ArrayDeque<>();
    /**
     * Kept after it finishes so evaluate can read its result. tick and evaluate drop it when the
     * activity run changes.
     */
    private Scan evaluation;
    private Scan shelterCheck;
    /**
     * The actor id, slot and generation key whose stored examples were last requeued; a different
     * key triggers a full reset in tick.
     */
    private String recovered = "";
    /**
     * Model clock of each player's last probe. Insertion order lets the earliest player be
     * evicted.
     */
    private final Map<UUID, Long> probes = new LinkedHashMap<>();

    public void probe(ServerPlayer player,TrackingData data) {
        // Skips when four scans are queued, when this player probed fewer than 200 clock units
        // ago, or when the player stands under open sky, since an open spot cannot be enclosed.
        if(pending.size()>=4 || data.model.clock-probes.getOrDefault(player.getUUID(),-200L)<200 || player.serverLevel().canSeeSky(player.blockPosition())) return;
        // Recorded before nearby layouts are looked up, so a probe that finds none still starts
        // the cooldown.
        probes.put(player.getUUID(),data.model.clock);
        Set<String> methods=new LinkedHashSet<>();
        data.model.actor.layouts.values().stream().filter(layout->ActorModel.sameArea(layout.origin,BehaviorTracker.point(player.serverLevel(),player.blockPosition()),24))
                .forEach(layout->methods.add(layout.id));
        if(methods.isEmpty()) return;
        BlockPos seed=seed(player.serverLevel(),player.blockPosition());
        if(seed!=null && !GeneratedStructures.excluded(player.serverLevel(),seed)) pending.add(new Scan(player.serverLevel(),seed,methods,-1));
        // Past 64 tracked players, the first inserted one is dropped; updating an existing key
        // keeps its original position.
        if(probes.size()>64) probes.remove(probes.keySet().iterator().next());
    }

    public void observe(ServerPlayer player,TrackingData data,ActorModel.Lesson lesson) {
        // Only lessons with a place, right_click or menu step can have produced a structure. This
        // queue cap of 8 is larger than probe's cap of 4.
        if(pending.size()>=8 || lesson.steps.stream().noneMatch(step->step.action().equals("place") || step.action().equals("right_click") || step.action().startsWith("menu:"))) return;
        BlockPos seed=seed(player.serverLevel(),player.blockPosition());
        if(seed==null || GeneratedStructures.excluded(player.serverLevel(),seed)) return;
        // The lesson comes first, then every layout within 24 of the seed, so all of them become
        // methods of the resulting example.
        Set<String> methods=new LinkedHashSet<>();methods.add(lesson.id);
        data.model.actor.layouts.values().stream().filter(layout->ActorModel.sameArea(layout.origin,BehaviorTracker.point(player.serverLevel(),seed),24))
                .forEach(layout->methods.add(layout.id));
        pending.add(new Scan(player.serverLevel(),seed,methods,-1));
    }

    private static BlockPos seed(ServerLevel level,BlockPos preferred) {
        if(Visibility.loaded(level,preferred) && level.getBlockState(preferred).getCollisionShape(level,preferred).isEmpty()) return preferred;
        // Falls back to a 5×4×5 box around the preferred spot (y from -1 to +2) and needs a sturdy
        // floor below. immutable() is required because betweenClosed reuses one mutable position.
        for(BlockPos pos:BlockPos.betweenClosed(preferred.offset(-2,-1,-2),preferred.offset(2,2,2)))
            if(Visibility.loaded(level,pos) && level.getBlockState(pos).getCollisionShape(level,pos).isEmpty()
                    && level.getBlockState(pos.below()).isFaceSturdy(level,pos.below(),Direction.UP)) return pos.immutable();
        return null;
    }

    public void tick(MinecraftServer server,TrackingData data) {
        // An evaluation left over from an earlier activity run is abandoned.
        if(evaluation!=null && evaluation.run!=data.model.actor.activityRun) evaluation=null;
        ActorModel actor=data.model.actor;
        String key=actor.id+"|"+actor.knowledgeSlot+"|"+actor.knowledgeGeneration;
        // When knowledge changes, queued and in-progress scans are discarded and shelter status is
        // reset, then stored examples are rescanned so they are rechecked in the world.
        if(server!=null && !recovered.equals(key)) {
            recovered=key;pending.clear();shelterCheck=null;evaluation=null;actor.shelterVerified=false;actor.nextShelterCheck=0;
            for(ActorModel.SpatialExample example:actor.spatialExamples.values()) {
                // At most four examples are requeued, and only examples whose id carries this
                // actor's prefix.
                if(pending.size()>=4 || !example.id.startsWith(actor.id+"|")) continue;
                // Ids follow the format written by describe: actor, dimension, low corner, high
                // corner. An actor id containing "|" splits into more than four fields and is
                // skipped.
                String[] fields=example.id.split("\\|");if(fields.length!=4) continue;
                ResourceLocation dimension=ResourceLocation.tryParse(fields[1]);if(dimension==null) continue;
                ServerLevel level=server.getLevel(ResourceKey.create(Registries.DIMENSION,dimension));if(level==null) continue;
                try {
                    String[] low=fields[2].split(",");String[] high=fields[3].split(",");if(low.length!=3 || high.length!=3) continue;
                    // Uses the x/z midpoint and the lowest y. For example, low 10,64,20 and high
                    // 14,66,22 give 12,64,21, the floor layer of the space.
                    BlockPos center=new BlockPos((Integer.parseInt(low[0])+Integer.parseInt(high[0]))/2,Integer.parseInt(low[1]),(Integer.parseInt(low[2])+Integer.parseInt(high[2]))/2);
                    if(!Visibility.loaded(level,center) || GeneratedStructures.excluded(level,center)) continue;
                    BlockPos start=seed(level,center);if(start!=null) pending.add(new Scan(level,start,example.methods,-1));
                } catch(NumberFormatException ignored) {}
            }
        }
        // A shelter more than 32 from the base no longer counts and is forgotten.
        if(actor.base()!=null && actor.shelter!=null && !ActorModel.sameArea(actor.base().center,actor.shelter,32)) {
            actor.shelter=null;actor.shelterVerified=false;actor.nextShelterCheck=0;shelterCheck=null;
        }
        if(server!=null && shelterCheck==null && actor.preferences.seekShelter && actor.base()!=null && data.model.clock>=actor.nextShelterCheck) {
            // A verified shelter is rechecked every 1200 clock units; an unverified one every 200.
            actor.nextShelterCheck=data.model.clock+(actor.shelterVerified?1200:200);
            TrackingModel.Point point=actor.shelter==null?actor.base().center:actor.shelter;
            ServerLevel level=server.getLevel(ResourceKey.create(Registries.DIMENSION,ResourceLocation.parse(point.dimension())));
            if(level!=null && Visibility.loaded(level,ActorWorld.pos(point))) {
                if(level.canSeeSky(ActorWorld.pos(point))) {actor.shelterVerified=false;actor.shelterStatus="Need shelter; the checked space is open to the sky";}
                // A sky-visible point starts no scan, so the shelter stays unverified until the
                // next check.
                BlockPos start=level.canSeeSky(ActorWorld.pos(point))?null:seed(level,ActorWorld.pos(point));
                if(start!=null) shelterCheck=new Scan(level,start,Set.of(),-2);
            }
        }
        Scan scan=evaluation!=null && !evaluation.done?evaluation:shelterCheck!=null?shelterCheck:pending.peekFirst();
        if(scan==null) return;
        int budget=128;
        // If the fill fails, remaining frontier cells are left unprocessed.
        while(budget-->0 && !scan.frontier.isEmpty() && !scan.failed) {
            BlockPos pos=scan.frontier.removeFirst();
            scan.minX=Math.min(scan.minX,pos.getX());scan.maxX=Math.max(scan.maxX,pos.getX());
            scan.minY=Math.min(scan.minY,pos.getY());scan.maxY=Math.max(scan.maxY,pos.getY());
            scan.minZ=Math.min(scan.minZ,pos.getZ());scan.maxZ=Math.max(scan.maxZ,pos.getZ());
            // Fails on more than 4096 visited cells, a horizontal span of 64 or more, or a
            // vertical span of 16 or more. A room 5 wide and 3 tall passes; an open field quickly
            // exceeds the span limits.
            if(scan.visited.size()>4096 || scan.maxX-scan.minX>=64 || scan.maxY-scan.minY>=16 || scan.maxZ-scan.minZ>=64) {scan.failed=true;break;}
            for(Direction direction:Direction.values()) {
                BlockPos next=pos.relative(direction);
                // Reaching unloaded chunks or the build-height edges means the space is not shown
                // to be closed. The break leaves only the direction loop, and the failed flag then
                // ends the while loop.
                if(!Visibility.loaded(scan.level,next) || next.getY()<=scan.level.getMinBuildHeight() || next.getY()>=scan.level.getMaxBuildHeight()-1) {scan.failed=true;break;}
                BlockState state=scan.level.getBlockState(next);
                // Air without fluid is expanded. Everything else is a wall, and it counts as built
                // only the first time it is seen, if it is confirmed material or owned.
                if(state.getCollisionShape(scan.level,next).isEmpty() && state.getFluidState().isEmpty()) {if(scan.visited.add(next)) scan.frontier.addLast(next);}
                else if(scan.boundary.add(next) && (!data.model.confirmedMaterial(BehaviorTracker.point(scan.level,next)).isEmpty()
                        || ActorWorld.owned(data,BehaviorTracker.point(scan.level,next),state))) scan.builtBoundary++;
            }
        }
        if(scan.failed || scan.frontier.isEmpty()) {
            scan.done=true;
            // A closed fill needs at least 4 air cells and 3 built wall cells to count as an
            // enclosed space.
            if(!scan.failed && scan.visited.size()>=4 && scan.builtBoundary>=3) {
                scan.result=describe(data,scan);if(scan.run==-1){learn(data,scan.result);ActorShelter.observed(scan.level,data,scan.boundary,scan.result.id);}
            }
            // A shelter check is verified exactly when the fill succeeded; the scan's origin then
            // becomes the shelter point.
            if(scan.run==-2) {actor.shelterVerified=scan.result!=null;if(actor.shelterVerified)actor.shelter=BehaviorTracker.point(scan.level,scan.origin);actor.shelterStatus=actor.shelterVerified?"Verified an enclosed shelter at my base":"Need an enclosed shelter; studying observed builds";shelterCheck=null;}
            // Evaluation scans are never queued, so only observed scans are removed here.
            if(scan.run==-1) pending.remove(scan);
        }
    }

    private static ActorModel.SpatialExample describe(TrackingData data,Scan scan) {
        ActorModel.SpatialExample result=new ActorModel.SpatialExample();
        // The id encodes the bounds so that tick can rebuild a scan from it after a knowledge
        // reload.
        result.id=data.model.actor.id+"|"+scan.level.dimension().location()+"|"+scan.minX+","+scan.minY+","+scan.minZ+"|"+scan.maxX+","+scan.maxY+","+scan.maxZ;
        result.kind="enclosed_space";
        int x=scan.maxX-scan.minX+1,z=scan.maxZ-scan.minZ+1;
        // Width is the shorter horizontal extent and length the longer. Bounds x 10..14 and z
        // 20..22 give width 3 and length 5; volume is the count of air cells, not the box size.
        result.dimensions.put("width",(double)Math.min(x,z));result.dimensions.put("height",(double)(scan.maxY-scan.minY+1));result.dimensions.put("length",(double)Math.max(x,z));result.dimensions.put("volume",(double)scan.visited.size());
        result.methods.addAll(scan.methods);ActorRecipes recipes=ActorEngine.get(scan.level.getServer()).recipes();int slotsBudget=64;
        for(BlockPos pos:scan.boundary) {
            BlockState state=scan.level.getBlockState(pos);IItemHandler handler=ActorEngine.handler(scan.level,pos);
            // Slot counts are capped at 256 per handler. stored_items reads at most 64 slots in
            // total, shared by all handlers in this space.
            if(handler!=null) {result.contents.merge("storage",1.0,Double::sum);result.contents.merge("storage_slots",(double)Math.min(256,handler.getSlots()),Double::sum);
                for(int slot=0;slot<handler.getSlots()&&slotsBudget>0;slot++,slotsBudget--) result.contents.merge("stored_items",(double)handler.getStackInSlot(slot).getCount(),Double::sum);}
            if(recipes.isStation(BlockEvidence.id(state))) result.contents.merge("workstations",1.0,Double::sum);
            if(state.hasBlockEntity()) result.contents.merge("devices",1.0,Double::sum);
        }
        return result;
    }

    private static boolean shapeMatches(ActorModel.SpatialConcept concept,ActorModel.SpatialExample example) {
        // A missing dimension defaults to -1 and so never matches a positive constraint. A concept
        // with no constraints matches every example of its kind.
        return concept.kind.equals(example.kind) && concept.constraints.entrySet().stream().allMatch(entry->Math.abs(example.dimensions.getOrDefault(entry.getKey(),-1.0)-entry.getValue())<.01);
    }

    private static void learn(TrackingData data,ActorModel.SpatialExample example) {
        ActorModel actor=data.model.actor;
        // Each earlier example of the same kind is paired with the new one, and the axes where
        // their sizes are equal become a concept. If none are equal, the constraints are empty.
        for(ActorModel.SpatialExample previous:new ArrayList<>(actor.spatialExamples.values())) if(!previous.id.equals(example.id) && previous.kind.equals(example.kind)) {
            Map<String,Double> fixed=new LinkedHashMap<>();for(String axis:List.of("width","height","length")) if(previous.dimensions.get(axis).equals(example.dimensions.get(axis))) fixed.put(axis,example.dimensions.get(axis));
            // The id is the base-36 unsigned hash of kind plus fixed axes, so the same pair of
            // sizes always reuses one concept.
            String id=Integer.toUnsignedString((example.kind+fixed).hashCode(),36);ActorModel.SpatialConcept concept=actor.spatialConcepts.computeIfAbsent(id,ignored->new ActorModel.SpatialConcept());concept.id=id;concept.kind=example.kind;concept.constraints=fixed;
        }
        actor.spatialExamples.put(example.id,example);
        for(ActorModel.SpatialConcept concept:actor.spatialConcepts.values()) {
            // Every concept is rebuilt from all stored examples, so the new example also joins
            // older concepts it fits.
            concept.examples.clear();concept.methods.clear();concept.minimum.clear();concept.maximum.clear();concept.relationships.clear();
            for(ActorModel.SpatialExample sample:actor.spatialExamples.values()) if(shapeMatches(concept,sample)) {
                concept.examples.add(sample.id);concept.methods.addAll(sample.methods);
                sample.dimensions.forEach((key,value)->{concept.minimum.merge(key,value,Math::min);concept.maximum.merge(key,value,Math::max);});
                // relationships counts how many matching examples hold a positive amount of each
                // content type, not the amounts themselves.
                sample.contents.forEach((key,value)->{if(value>0)concept.relationships.merge(key,1.0,Double::sum);});
            }
            // A concept becomes a goal once it has at least two examples and some method to build
            // it; the goal's value is the example count.
            if(concept.examples.size()>=2 && !concept.methods.isEmpty()) actor.goalTypes.put("concept:"+concept.id,(long)concept.examples.size());
        }
        ActorDebug.event(data,"reasoning","Compared an enclosed space "+example.dimensions+" with earlier results; contents "+example.contents.keySet());data.setDirty();
    }

    public static ActorModel.Lesson choose(ActorModel actor,ActorModel.SpatialConcept concept) {
        // Scores arrangement lessons +100, plus 2 per successful trial, plus observations. So an
        // arrangement lesson with 0 trials outranks a plain lesson with 40 trials (80) and equal
        // observations. The result is null if no method places blocks.
        return concept.methods.stream().map(actor.lessons::get).filter(Objects::nonNull).filter(lesson->lesson.steps.stream().anyMatch(step->step.action().equals("place")))
                .max(Comparator.comparingDouble(lesson->(lesson.arrangement?100:0)+lesson.successfulTrials*2L+lesson.observations)).orElse(null);
    }

    /**
     * For example: "enclosed space: width 3, height variable, length variable".
     */
    public static String describe(ActorModel.SpatialConcept concept) { return concept.kind.replace('_',' ')+": width "+dimension(concept,"width")+", height "+dimension(concept,"height")+", length "+dimension(concept,"length"); }
    private static String dimension(ActorModel.SpatialConcept concept,String axis) { return concept.constraints.containsKey(axis)?Integer.toString(concept.constraints.get(axis).intValue()):"variable"; }

    public static List<ActorModel.ObservedAction> plan(ActorModel actor,ActorModel.SpatialConcept concept,List<ActorModel.ObservedAction> source) {
        String axis=List.of("width","length","height").stream().filter(value->!concept.constraints.containsKey(value))
                .skip(Math.floorMod(actor.activitySequence,Math.max(1,3-concept.constraints.size()))).findFirst().orElse(null);
        // Every third sequence replays the source unchanged as a control.
        if(axis==null || actor.activitySequence%3==0) return source;
        int minX=source.stream().mapToInt(action->action.point().x()).min().orElse(0),maxX=source.stream().mapToInt(action->action.point().x()).max().orElse(0),minZ=source.stream().mapToInt(action->action.point().z()).min().orElse(0),maxZ=source.stream().mapToInt(action->action.point().z()).max().orElse(0);
        // Width maps to the narrower horizontal extent of the actions and length to the wider,
        // matching describe; height uses y.
        boolean xAxis=axis.equals("width")==(maxX-minX<=maxZ-minZ);int dimension=axis.equals("height")?1:xAxis?0:2;
        ToIntFunction<ActorModel.ObservedAction> coordinate=action->dimension==0?action.point().x():dimension==1?action.point().y():action.point().z();
        // Spans under 2 or over 22 are left unchanged.
        int min=source.stream().mapToInt(coordinate).min().orElse(0),max=source.stream().mapToInt(coordinate).max().orElse(0);if(max-min<2 || max-min>22) return source;
        int cut=min+(max-min)/2;ArrayList<ActorModel.ObservedAction> result=new ArrayList<>();
        for(ActorModel.ObservedAction step:source) {int shift=coordinate.applyAsInt(step)>cut?1:0;result.add(shift(step,dimension,shift));
            // Actions past the midpoint move +1, and placements on the midpoint are duplicated one
            // step out. Coordinates 0..4 with cut 2 become 0..5, one block larger. More than 128
            // actions cancels the change.
            if(coordinate.applyAsInt(step)==cut && step.action().equals("place")) result.add(shift(step,dimension,1)); if(result.size()>128) return source;}
        actor.activityModification="test a larger "+axis+" while preserving learned constraints "+concept.constraints;return result;
    }

    private static ActorModel.ObservedAction shift(ActorModel.ObservedAction step,int axis,int amount) {
        // Copies every field and offsets only the chosen axis.
        TrackingModel.Point p=step.point();return new ActorModel.ObservedAction(new TrackingModel.Point(p.dimension(),p.x()+(axis==0?amount:0),p.y()+(axis==1?amount:0),p.z()+(axis==2?amount:0)),step.action(),step.item(),step.target(),step.before(),step.after(),step.outcome(),step.face(),step.hand(),step.secondary(),step.yaw(),step.pitch(),step.effects());
    }

    /**
     * Returns false while the scan over the built result is still running. When it returns true,
     * activityEffects holds 1.0 for a success or 0.0 otherwise.
     */
    public boolean evaluate(ServerLevel level,TrackingData data) {
        ActorModel actor=data.model.actor;ActorModel.Lesson lesson=actor.lessons.get(actor.activityTask);
        boolean shelter=actor.activity.equals("shelter") || lesson!=null && lesson.category.equals("shelter");
        if(!shelter && !ActorSkills.objective(actor).startsWith("concept:")) return true;
        // substring(8) strips the "concept:" prefix.
        ActorModel.SpatialConcept concept=shelter?null:actor.spatialConcepts.get(ActorSkills.objective(actor).substring(8));
        if(!shelter && concept==null) return true;
        if(evaluation==null || evaluation.run!=actor.activityRun) {
            List<TrackingModel.Point> built=actor.activityBuilt;
            BlockPos preferred=actor.base()==null?null:ActorWorld.pos(actor.base().center);
            // Centres on the bounding box of the blocks placed this run, falling back to the base
            // centre.
            if(!built.isEmpty()) {preferred=new BlockPos((built.stream().mapToInt(TrackingModel.Point::x).min().orElse(0)+built.stream().mapToInt(TrackingModel.Point::x).max().orElse(0))/2,(built.stream().mapToInt(TrackingModel.Point::y).min().orElse(0)+built.stream().mapToInt(TrackingModel.Point::y).max().orElse(0))/2,(built.stream().mapToInt(TrackingModel.Point::z).min().orElse(0)+built.stream().mapToInt(TrackingModel.Point::z).max().orElse(0))/2);}
            // Without a standing spot, the result is scored as failed rather than waiting.
            BlockPos seed=preferred==null?null:seed(level,preferred);if(seed==null){actor.activityEffects.put(shelter?"enclosed_space":ActorSkills.objective(actor),0.0);return true;}
            evaluation=new Scan(level,seed,Set.of(actor.activityTask),actor.activityRun);
        }
        if(!evaluation.done) {actor.status="Checking whether the result satisfies the learned spatial goal";return false;}
        boolean matches=evaluation.result!=null && (shelter || shapeMatches(concept,evaluation.result));
        // A trial run does not replace the actor's shelter.
        if(matches && shelter && !actor.activityTrial) {actor.shelter=BehaviorTracker.point(level,evaluation.origin);actor.shelterVerified=true;actor.shelterStatus="Built and verified an enclosed shelter";actor.nextShelterCheck=data.model.clock+1200;}
        // With at least 3 examples, a content type found in 67% or more of them is required. With
        // 4 examples, 3 suffice; with 3 examples, 2/3 falls below .67, so all 3 are needed.
        if(matches && !shelter) for(Map.Entry<String,Double> relation:concept.relationships.entrySet()) if(concept.examples.size()>=3 && relation.getValue()/concept.examples.size()>=.67 && evaluation.result.contents.getOrDefault(relation.getKey(),0.0)<=0) matches=false;
        actor.activityEffects.put(shelter?"enclosed_space":ActorSkills.objective(actor),matches?1.0:0.0);
        ActorDebug.event(data,"reasoning",matches?"The generated result satisfies the learned dimensions and contents":"The generated result did not satisfy the learned spatial goal");return true;
    }
}
