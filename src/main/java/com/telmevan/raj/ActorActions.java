/*
 * Drives an automated actor that experiments with and replays world interactions through a
 * server-side player context. explore makes a random interaction with a nearby mob or block,
 * limits how often each one repeats, and hands it to perform as a synthesized observation. perform
 * dispatches on the action string. Some actions (wait, move, craft, smelt, fish, pickup) resolve
 * without touching a block; the rest retarget to a matching block, pass safety and permission
 * checks, approach, select a slot, pose the player, run the interaction, then record block changes
 * and report the attempt to learning. Shared state lives in data.model.actor, and inventory moves
 * to and from the player through ActorPresentation.sync and copyBack.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class ActorActions {
 private ActorActions(){}
 /**
  * Returns whatever perform returns for the chosen experiment, or false when none of the block
  * tries qualifies.
  */
 public static boolean explore(ServerLevel level,TrackingData data,ActorInventory inventory,ActorLearning learning,WorldChanges changes){ActorModel actor=data.model.actor;
  BlockPos origin=ActorWorld.pos(actor.position);
  List<ItemStack>available=inventory.slots.stream().filter(s->!s.isEmpty()).toList();
  // The held item is a uniform pick among non-empty slots, or ItemStack.EMPTY when the inventory
  // holds nothing, so experiments can also be bare-handed.
  ItemStack held=available.isEmpty()?ItemStack.EMPTY:available.get(level.random.nextInt(available.size()));
  // A coin flip decides whether to try a mob first. The box reaches 12 blocks out from the actor
  // and excludes custom-named mobs, villagers and tamed pets. findFirst takes the first one
  // listed, not the nearest.
  if(level.random.nextBoolean()){Mob living=level.getEntitiesOfClass(Mob.class,new AABB(origin).inflate(12),e->!e.hasCustomName()&&!(e instanceof AbstractVillager)&&!(e instanceof TamableAnimal pet&&pet.isTame())).stream().findFirst().orElse(null);
   // Hostile mobs get "attack" half the time and "entity_interact" otherwise. The target is the
   // entity type key, and before and after both describe the block the mob stands in.
   if(living!=null){ExtrapolationModel.BlockValue value=BlockValues.of(level.getBlockState(living.blockPosition()));String action=living instanceof Enemy&&level.random.nextBoolean()?"attack":"entity_interact";ActorModel.ObservedAction observation=new ActorModel.ObservedAction(BehaviorTracker.point(level,living.blockPosition()),action,ActorInventory.id(held),BuiltInRegistries.ENTITY_TYPE.getKey(living.getType()).toString(),value,value,"","UP","MAIN_HAND",false,0F,0F);
    // When no mob qualifies, control falls through to the block experiments.
    return perform(level,data,inventory,observation,living.blockPosition(),"",0,learning,changes);}}
  // Random block experiments, each repeated at most once per 600 ticks
  for(int tries=0;tries<8;tries++){BlockPos pos=origin.offset(level.random.nextInt(9)-4,level.random.nextInt(3)-1,level.random.nextInt(9)-4);if(!Visibility.loaded(level,pos)||GeneratedStructures.excluded(level,pos)||WorldGuard.protectedBlock(level,data,pos))continue;BlockState state=level.getBlockState(pos);String action=ListHolder.ACTIONS[level.random.nextInt(ListHolder.ACTIONS.length)];
   // Offsets span -4..4 on x and z and -1..1 on y. Placing needs a BlockItem and a replaceable
   // block, while every other action needs a non-air block. The throttle key combines action, item
   // and block id. With the -600 default, a first attempt at clock 0 passes; if a key last ran at
   // 1000, clock 1400 is skipped (400 < 600) and 1600 runs. For "place", the after value is the
   // placed block's default state.
   if(action.equals("place")&&!(held.getItem() instanceof BlockItem))continue;if(action.equals("place")?!state.canBeReplaced():state.isAir())continue;ExtrapolationModel.BlockValue value=BlockValues.of(state);String key="native|"+action+"|"+ActorInventory.id(held)+"|"+value.id();long clock=data.model.clock;if(clock-actor.experiments.getOrDefault(key,-600L)<600L)continue;actor.experiments.put(key,clock);ActorModel.ObservedAction observation=new ActorModel.ObservedAction(BehaviorTracker.point(level,pos),action,ActorInventory.id(held),value.id(),value,action.equals("place")?BlockValues.of(((BlockItem)held.getItem()).getBlock().defaultBlockState()):value,"","UP","MAIN_HAND",false,0F,0F);return perform(level,data,inventory,observation,pos,"",0,learning,changes);}
  // Reached only when all eight tries were skipped.
  return false;}
 /**
  * Candidate block actions, chosen uniformly by explore.
  */
 private static final class ListHolder{private static final String[]ACTIONS={"right_click","use_item","left_click","place","break"};}
 /**
  * Tells whether the block at pos still fits the observation; perform uses it to validate and to
  * search for a substitute target.
  */
 public static boolean matches(ServerLevel level,BlockPos pos,ActorModel.ObservedAction observation){
  BlockState state=level.getBlockState(pos);
  // Machine actions compare against the before block id, because their target field names
  // something else (machine_take passes it as the item to take).
  if(!BlockEvidence.id(state).equals(observation.action().startsWith("machine_")?observation.before().id():observation.target()))return false;
  // Crops younger than the observed one are not ready to be harvested
  if(observation.action().equals("break")&&state.getBlock()instanceof CropBlock crop){Optional<BlockState>expected=BlockValues.state(observation.before());if(expected.isPresent()&&expected.get().is(state.getBlock())&&crop.getAge(state)<crop.getAge(expected.get()))return false;}
  return true;
 }
 /**
  * Returns true when this step is finished and false when it must be retried later. In that case
  * actor.status, activityNeed or destination usually say what is pending. changes may be null,
  * which skips change recording.
  */
 public static boolean perform(ServerLevel level,TrackingData data,ActorInventory inventory,ActorModel.ObservedAction observation,BlockPos pos,String lessonId,int variation,ActorLearning learning,WorldChanges changes){ActorModel actor=data.model.actor;
  // "operate" finishes once the ticks since activityStepStarted reach wait_ticks, clamped to
  // 1..400 with a default of 200, so a value of 1000 waits 400. Until then it right-clicks each
  // call, resets the level's empty-time counter, and always returns false at the end.
  String action=observation.action();boolean wait=action.equals("operate");if(wait&&data.model.clock-actor.activityStepStarted>=Math.clamp((int)(double)observation.effects().getOrDefault("wait_ticks",200D),1,400))return true;if(wait){level.resetEmptyTime();action="right_click";}
  // A pure timed pause with a default of 20 ticks. It performs no interaction.
  if(action.equals("wait")){level.resetEmptyTime();return data.model.clock-actor.activityStepStarted>=Math.clamp((int)(double)observation.effects().getOrDefault("wait_ticks",20D),1,400);}
  // Movement sets the actor's position directly once the spot is loaded and walkable. An unloaded
  // spot becomes the destination instead. Success bumps the "access" effect, the action count and
  // lastProgress.
  if(action.equals("move")){if(!Visibility.loaded(level,pos)){actor.destination=BehaviorTracker.point(level,pos);return false;}if(!ActorNavigation.walkable(level,pos)){actor.status="The learned movement still needs its destination cleared";return false;}actor.position=BehaviorTracker.point(level,pos);actor.destination=null;actor.activityEffects.merge("access",1D,Double::sum);actor.actions++;actor.lastProgress=data.model.clock;ActorPresentation.sync(level,data,inventory);actor.status="Moved into the space created by the learned procedure";return true;}
  // In a procedure lesson, a break whose block is already air counts as done, while a different
  // block aborts instead of retargeting.
  ActorModel.Lesson procedureStep=actor.lessons.get(lessonId);if(action.equals("break")&&procedureStep!=null&&procedureStep.procedure&&Visibility.loaded(level,pos)){BlockState current=level.getBlockState(pos);if(current.isAir())return true;if(!BlockEvidence.id(current).equals(observation.target())){actor.status="The procedure met an unsupported block; keeping the current work site";return false;}}
  // The craft goal is fixed on first entry as one more than the current count (holding 3 makes the
  // goal 4). It resets to 0 only when reached, so later calls keep the same goal.
  if(action.equals("craft")||action.equals("smelt")){if(actor.activityCraftCount==0)actor.activityCraftCount=inventory.count(observation.target())+1;ActorEngine.get(level.getServer(),data).recipes().pursue(level,data,inventory,observation.target(),actor.activityCraftCount);if(inventory.count(observation.target())>=actor.activityCraftCount){actor.activityCraftCount=0;return true;}actor.activityNeed=actor.need;return false;}
  // Fishing is done as soon as any of the target item is held; otherwise the interaction cycle for
  // it keeps running.
  if(action.equals("fish")){if(inventory.count(observation.target())>0)return true;ActorInteractionCycles.pursue(level,data,inventory,observation.target());actor.activityNeed=observation.target();return false;}
  // A fishing-rod use inside a lesson is redirected to the first positive "inventory:" effect
  // whose item has a known cycle. substring(10) strips that ten-character prefix.
  if(action.equals("use_item")&&BuiltInRegistries.ITEM.get(ResourceLocation.parse(observation.item()))instanceof FishingRodItem&&procedureStep!=null){String prepared=procedureStep.effects.entrySet().stream().filter(e->e.getKey().startsWith("inventory:")&&e.getValue()>0).map(e->e.getKey().substring(10)).filter(item->ActorInteractionCycles.method(actor,item)!=null).findFirst().orElse("");if(!prepared.isEmpty()){if(inventory.count(prepared)>0)return true;ActorInteractionCycles.pursue(level,data,inventory,prepared);actor.activityNeed=prepared;return false;}}
  // Succeeds when ActorCombat.collect does; otherwise it starts a cycle for a missing target that
  // has one, and succeeds if any of the target is held.
  if(action.equals("pickup")){if(ActorCombat.collect(level,data,inventory))return true;if(inventory.count(observation.target())==0&&ActorInteractionCycles.method(actor,observation.target())!=null)ActorInteractionCycles.pursue(level,data,inventory,observation.target());actor.activityNeed=observation.target();return inventory.count(observation.target())>0;}
  // Reaching the entity is assumed already handled, so this step completes immediately.
  if(action.equals("approach_entity"))return true;
  // Entity actions pick the non-player entity of the observed type within 24 blocks that is
  // nearest the player context. With none found, navigation searches for that type and the step
  // waits.
  LivingEntity living=action.equals("attack")||action.equals("entity_interact")?level.getEntitiesOfClass(LivingEntity.class,new AABB(ActorWorld.pos(actor.position)).inflate(24),e->!(e instanceof Player)&&BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(observation.target())).stream().min(Comparator.comparingDouble(e->e.distanceToSqr(ActorPresentation.context(level,data)))).orElse(null):null;if((action.equals("attack")||action.equals("entity_interact"))&&living==null){new ActorNavigation().search(level,data,observation.target());actor.status="Looking for an observed interaction target "+observation.target();return false;}
  // Menu, workstation and plain item-use actions happen where the actor stands. Entity actions use
  // the entity's position, and the rest use the proposed pos.
  BlockPos target=living!=null?living.blockPosition():action.startsWith("menu:")||action.startsWith("workstation_")||action.equals("use_item")?ActorWorld.pos(actor.position):pos;
  // When the proposed block no longer matches, use the nearest block that does
  if((action.equals("right_click")||action.equals("left_click")||action.equals("sleep")||action.equals("break")||action.startsWith("machine_"))&&!matches(level,target,observation)){BlockPos base=ActorWorld.pos(action.equals("break")?actor.position:actor.base().center);BlockPos best=null;double bestDistance=Double.POSITIVE_INFINITY;if(action.equals("break"))for(ActorModel.Resource resource:actor.resources.values())if(resource.point().dimension().equals(level.dimension().location().toString())&&resource.state().id().equals(observation.target())){BlockPos remembered=ActorWorld.pos(resource.point());if(Visibility.loaded(level,remembered)&&matches(level,remembered,observation)&&(!WorldGuard.protectedBlock(level,data,remembered)||ActorWorld.owned(data,BehaviorTracker.point(level,remembered),level.getBlockState(remembered)))){double distance=remembered.distSqr(base);if(distance<bestDistance){best=remembered;bestDistance=distance;}}}for(BlockPos candidate:BlockPos.betweenClosed(base.offset(-8,-3,-8),base.offset(8,4,8)))if(Visibility.loaded(level,candidate)&&matches(level,candidate,observation)){double distance=candidate.distSqr(ActorWorld.pos(actor.position));if(distance<bestDistance){best=candidate.immutable();bestDistance=distance;}}
   // The search above ranks remembered resources (break only, same dimension, matching, and
   // unprotected or owned) and then every matching block in a 17x8x17 box around the base. The box
   // is centred on the actor for break and on the base centre otherwise. With no match, break and
   // left_click explore for the block. Other actions, if the target names a block, place it from
   // inventory or request it.
   if(best==null){if(action.equals("break")||action.equals("left_click")){actor.need="";actor.needReason="Searching for the experiment's block target "+observation.target();new ActorNavigation().search(level,data,observation.target());actor.status="Exploring for the observed resource "+observation.target();}else{ResourceLocation itemName=ResourceLocation.tryParse(observation.target());if(itemName!=null&&BuiltInRegistries.BLOCK.getOptional(itemName).isPresent()){if(inventory.count(observation.target())>0)ActorEngine.placeEquipment(level,data,inventory,observation.target(),false);else actor.activityNeed=observation.target();}actor.status="Preparing a target for "+action;}return false;}target=best;}
  // An unloaded target becomes the destination so movement can bring it into range.
  if(!Visibility.loaded(level,target)){actor.destination=BehaviorTracker.point(level,target);return false;}
  // Placing, breaking and left-clicking are refused inside excluded generated structures.
  boolean destructive=action.equals("place")||action.equals("break")||action.equals("left_click");if(destructive&&GeneratedStructures.excluded(level,target))return false;
  // Placement onto an occupied spot already counts as done when the block there matches the
  // observed after state.
  if(action.equals("place")&&!level.getBlockState(target).canBeReplaced()){BlockState expected=BlockValues.state(observation.after()).orElse(null);if(expected!=null&&ActorOrientation.matches(level.getBlockState(target),expected))return true;
   // Otherwise the obstruction is broken first, unless it is not gatherable and either unowned or
   // holding a block entity, or it is protected or unsafe. A successful break opens an 80-tick
   // pickup window and is recorded as "actor:prepare_sequence". The call still returns false so
   // the placement runs on a later call.
   BlockState obstruction=level.getBlockState(target);if((!ActorPriors.gatherable(level,target,obstruction)&&(!ActorWorld.owned(data,BehaviorTracker.point(level,target),obstruction)||obstruction.hasBlockEntity()))||WorldGuard.protectedBlock(level,data,target)||!ActorWorld.safe(level,data,target).isEmpty()){actor.status="Observed placement conflicts with an existing block";return false;}if(!ActorEngine.approach(level,data,BehaviorTracker.point(level,target)))return false;int correctTool=inventory.tool(obstruction);boolean emptyHand=ActorPriors.clearableByHand(level,target,obstruction);if(obstruction.requiresCorrectToolForDrops()&&correctTool<0&&!emptyHand){actor.activityNeed=ActorEngine.requiredTool(obstruction);return false;}if(correctTool<0&&emptyHand)inventory.selectEmptyHand(actor);else inventory.select(actor,correctTool);ActorPresentation.sync(level,data,inventory);ServerPlayer clearingPlayer=ActorPresentation.context(level,data);boolean broke=clearingPlayer.gameMode.destroyBlock(target);if(broke){actor.pickupTarget=BehaviorTracker.point(level,target);actor.pickupUntil=data.model.clock+80;}ActorPresentation.copyBack(clearingPlayer,inventory);if(broke&&changes!=null){ActorWorld.record(level,data,target,obstruction,level.getBlockState(target),"actor:prepare_sequence",changes);actor.activityProgress=data.model.clock;actor.status="Cleared an obstruction before replaying the observed placement";}return false;}
  if(destructive&&!ActorPolicy.canModify(level,data,target))return false;
  // Trial placements outside production lessons may not fill a worksite aisle unless the block
  // there is already the observed result.
  if(action.equals("place")&&actor.activityTrial&&!lessonId.startsWith("production:")&&ActorWorksite.aisle(actor,target)&&!BlockEvidence.id(level.getBlockState(target)).equals(observation.after().id())){actor.status="Keeping the worksite aisle clear";return false;}
  // Breaks are refused when ActorWorld.safe reports a risk, or when the block above holds a block
  // entity or a falling block. The loop visits every direction but acts only on UP.
  if(action.equals("break")){String risk=ActorWorld.safe(level,data,target);if(!risk.isEmpty()){actor.status=risk;return false;}for(Direction support:Direction.values()){BlockPos supporting=target.relative(support);if(support==Direction.UP&&(level.getBlockEntity(supporting)!=null||level.getBlockState(supporting).getBlock()instanceof FallingBlock)){actor.status="The learned break would disturb a supported object";return false;}}}
  // Menu actions use the item in the selected slot. Breaks use the correct tool, or a bare hand
  // when no tool fits, and reject unbreakable blocks (negative destroy speed). Any non-air item
  // must be held before approaching.
  String itemId=action.startsWith("menu:")?ActorInventory.id(inventory.slots.get(actor.selected)):observation.item();if(action.equals("break")){BlockState breaking=level.getBlockState(target);int correctTool=inventory.tool(breaking);boolean emptyHand=ActorPriors.clearableByHand(level,target,breaking);if(breaking.getDestroySpeed(level,target)<0){actor.status="Block cannot be broken";return false;}if(breaking.requiresCorrectToolForDrops()&&correctTool<0&&!emptyHand){actor.activityNeed=ActorEngine.requiredTool(breaking);return false;}itemId=correctTool<0&&emptyHand?"minecraft:air":correctTool<0?"minecraft:air":ActorInventory.id(inventory.slots.get(correctTool));}if(!itemId.equals("minecraft:air")&&inventory.count(itemId)==0){actor.activityNeed=itemId;actor.status="Preparing the observed input "+itemId;return false;}if(!ActorEngine.approach(level,data,BehaviorTracker.point(level,target)))return false;
  // Step off the placement spot so the block can go there
  if(action.equals("place")&&ActorWorld.pos(actor.position).equals(target))for(Direction side:Direction.values())if(side!=Direction.DOWN){BlockPos next=target.relative(side,2);if(ActorNavigation.walkable(level,next)){actor.position=BehaviorTracker.point(level,next);break;}}
  // The first slot holding the item is selected. A bare hand needs a free slot, and the step fails
  // without one.
  int slot=-1;for(int i=0;i<inventory.slots.size();i++)if(ActorInventory.id(inventory.slots.get(i)).equals(itemId)){slot=i;break;}if(itemId.equals("minecraft:air")){slot=inventory.emptySlot();if(slot<0)return false;}inventory.select(actor,slot);
  // The player context copies the observation's sneak flag and view angles so the replayed click
  // lands as recorded.
  ActorPresentation.sync(level,data,inventory);ServerPlayer player=ActorPresentation.context(level,data);player.getInventory().selected=actor.selected;player.setShiftKeyDown(observation.secondary());player.setYRot(observation.yaw());player.setYHeadRot(observation.yaw());player.setXRot(observation.pitch());
  // Snapshots the 3x3x3 neighbourhood, inventory, environment and features before acting so
  // learning can compare afterwards. An off-hand action moves the main-hand item into the off
  // hand. The finally block undoes that swap, clears sneaking and copies the inventory back, even
  // when a branch returns early.
  BlockState before=level.getBlockState(target);Map<BlockPos,BlockState>nearby=new LinkedHashMap<>();for(BlockPos candidate:BlockPos.betweenClosed(target.offset(-1,-1,-1),target.offset(1,1,1)))if(Visibility.loaded(level,candidate))nearby.put(candidate.immutable(),level.getBlockState(candidate));Map<String,Integer>beforeInventory=ActorLearning.inventory(player);String beforeEnvironment=ActorLearning.environment(player,target);Map<String,Double>beforeFeatures=ActorLearning.features(level,target,null);ActorEffects.watch(player,data,new ActorModel.ObservedAction(BehaviorTracker.point(level,target),action,itemId,observation.target(),BlockValues.of(before),observation.after(),"",observation.face(),observation.hand(),observation.secondary(),observation.yaw(),observation.pitch()));InteractionHand hand=InteractionHand.valueOf(observation.hand());ItemStack restoredOffhand=player.getOffhandItem().copy();if(hand==InteractionHand.OFF_HAND){player.setItemInHand(hand,player.getMainHandItem());player.setItemInHand(InteractionHand.MAIN_HAND,ItemStack.EMPTY);}try{Direction side=Direction.valueOf(observation.face());
   // A placement that lands with a different state only records diagnostics here. Whether it
   // succeeded is decided by the final return.
   if(action.equals("place")){BlockHitResult exactHit=ActorOrientation.aim(player,hand,target,observation);InteractionResult result=player.gameMode.useItemOn(player,level,player.getItemInHand(hand),hand,exactHit);BlockState actual=level.getBlockState(target);BlockState expected=BlockValues.state(observation.after()).orElse(before);if(!ActorOrientation.matches(actual,expected)){actor.pathDetail="Placement "+result+" at "+target+", clicked "+exactHit.getBlockPos()+", standing "+player.blockPosition()+", carrying "+player.getItemInHand(hand);ActorDebug.event(data,"placement.refused",actor.pathDetail);}}
   else if(action.equals("break")){if(before.requiresCorrectToolForDrops()&&!player.getMainHandItem().isCorrectToolForDrops(before)&&!ActorPriors.clearableByHand(level,target,before)){actor.activityNeed=ActorEngine.requiredTool(before);return false;}boolean broke=player.gameMode.destroyBlock(target);if(broke){actor.pickupTarget=BehaviorTracker.point(level,target);actor.pickupUntil=data.model.clock+80;}}
   else if(action.equals("left_click"))before.attack(level,target,player);
   else if(action.equals("right_click")||action.equals("sleep")){if(level.getBlockEntity(target)!=null&&ActorEngine.handler(level,target)!=null){if(!ActorPolicy.canTake(level,data,target))return false;actor.containerTarget=BehaviorTracker.point(level,target);}player.gameMode.useItemOn(player,level,player.getItemInHand(hand),hand,new BlockHitResult(Vec3.atCenterOf(target),side,target,false));}
   else if(action.equals("machine_insert")||action.equals("machine_take")){if(!ActorPolicy.canTake(level,data,target))return false;boolean changedMachine=action.equals("machine_insert")?ActorMachineAccess.insert(player,target,side,hand):ActorMachineAccess.take(player,target,side,observation.target());if(!changedMachine)return false;}
   else if(action.equals("workstation_insert")||action.equals("workstation_take")){if(actor.containerTarget==null||!actor.containerTarget.dimension().equals(level.dimension().location().toString())||!ActorPolicy.canTake(level,data,ActorWorld.pos(actor.containerTarget)))return false;if(action.equals("workstation_insert"))ActorMachineMenus.insert(player,observation.item());else ActorMachineMenus.take(player,observation.target());}
   else if(action.equals("use_item"))player.gameMode.useItem(player,level,player.getItemInHand(hand),hand);
   else if(action.equals("attack")&&living!=null)player.attack(living);
   else if(action.equals("entity_interact")&&living!=null)player.interactOn(living,hand);
   // Menu actions are encoded as menu:<click type>:<slot>:<button>
   else if(action.startsWith("menu:")){if(player.containerMenu!=player.inventoryMenu&&(actor.containerTarget==null||!actor.containerTarget.dimension().equals(level.dimension().location().toString())||!ActorPolicy.canTake(level,data,ActorWorld.pos(actor.containerTarget))))return false;if(!observation.target().startsWith(player.containerMenu.getClass().getName()))return false;String[] parts=action.split(":");int menuSlot=Integer.parseInt(parts[2]);if(menuSlot>=player.containerMenu.slots.size()||menuSlot<-999)return false;player.containerMenu.clicked(menuSlot,Integer.parseInt(parts[3]),ClickType.valueOf(parts[1]),player);}
   else{ActorIntegration.ActionAdapter adapter=ActorIntegration.actions().stream().filter(candidate->candidate.supports(observation)).findFirst().orElse(null);if(adapter==null)return false;ActorPresentation.copyBack(player,inventory);ActorIntegration.Result result=adapter.perform(new ActorIntegration.Context(level,data,inventory,actor.base()),observation,target);ActorPresentation.sync(level,data,inventory);if(!result.applied()){actor.status=result.reason();return false;}}
  } finally{if(hand==InteractionHand.OFF_HAND){player.setItemInHand(InteractionHand.MAIN_HAND,player.getOffhandItem());player.setItemInHand(InteractionHand.OFF_HAND,restoredOffhand);}player.setShiftKeyDown(false);ActorPresentation.copyBack(player,inventory);}
  // Block states are shared instances, so a reference comparison detects each changed neighbour.
  // Changes are tagged "actor:" plus the lesson id for production lessons and "actor:learned:"
  // plus the id otherwise.
  BlockState after=level.getBlockState(target);if(changes!=null)for(Map.Entry<BlockPos,BlockState>entry:nearby.entrySet()){BlockState current=level.getBlockState(entry.getKey());if(entry.getValue()!=current)ActorWorld.record(level,data,entry.getKey(),entry.getValue(),current,lessonId.startsWith("production:")?"actor:"+lessonId:"actor:learned:"+lessonId,changes);}
  // The attempt carries the actual before and after states and the item really used, not the
  // observed ones.
  ActorModel.ObservedAction attempted=new ActorModel.ObservedAction(BehaviorTracker.point(level,target),action,itemId,observation.target(),BlockValues.of(before),BlockValues.of(after),"",observation.face(),observation.hand(),observation.secondary(),observation.yaw(),observation.pitch());
  // Learning receives the pre-action snapshots together with the attempt so it can measure the
  // action's effects.
  learning.attempted(level,data,player,attempted,lessonId,beforeInventory,beforeEnvironment,beforeFeatures);actor.status="Trying "+action+" with "+itemId+" for "+actor.activity;ActorDebug.event(data,"action.attempt","action="+action+", item="+itemId+", target="+target+", before="+before+", after="+after);
  // "operate" always returns false here; it completes on a later call through the wait check at
  // the top. A break succeeds only if the block changed, and a place only if the result matches
  // the observed after state. Every other action counts as done once attempted.
  if(wait)return false;if(action.equals("break"))return !after.equals(before);if(action.equals("place"))return BlockValues.state(observation.after()).map(expected->ActorOrientation.matches(after,expected)).orElse(false);return true;}
}
