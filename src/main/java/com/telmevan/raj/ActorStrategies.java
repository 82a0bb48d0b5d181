/*
 * Turns observed actions and verified lessons into staged plans and drives their execution for an
 * actor. observe keeps per-item habits of use, consumption and gains. review turns these into
 * remembered supply goals when stock falls below a reserve, and also forms plans from ready
 * lessons. form and define build stage lists through dependencies, which places supply stages for
 * inputs before each lesson's method stage. choose ranks runnable plans. work moves the active
 * plan forward by setting the need or starting imitation, and finished advances the cursor when
 * imitation reports back. Plans, habits and cursors live on ActorModel and are shared by all these
 * calls.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

public final class ActorStrategies {
    /**
     * A stage is either a supply stage (item and count, method empty) or a method stage (a lesson
     * id, item empty). started marks the method stage being imitated, and finished only accepts a
     * report for a started stage.
     */
    public static final class Stage { public String item="", method=""; public int count=1; public boolean started; }
    /**
     * cursor indexes stages, and equals stages.size() once the plan is done. next is the earliest
     * tick the plan may run. started is the tick execution began, or 0 when idle. Plans whose
     * source is "command" are never evicted by form or define and get a longer run limit in work.
     */
    public static final class Plan { public String id="",source="",outcome=""; public List<Stage> stages=new ArrayList<>(); public int cursor; public double priority=1; public boolean recurring; public long next,started,completions,failures; public String status="Waiting"; }
    /**
     * reserve is the stock level review tries to keep. Explicit habits keep their reserve in
     * observe and skip review's evidence threshold.
     */
    public static final class Habit { public Set<String> episodes=new LinkedHashSet<>(); public long uses,gains; public int reserve=1; public long next,consumed;public boolean explicit;}
    /** Drops all plans when the knowledge slot or generation changed; otherwise resets plan execution state after loading. */
    static void attach(ActorModel actor,int slot,long generation,long tick){if(actor.knowledgeSlot!=slot||actor.knowledgeGeneration!=generation)actor.strategies.clear();for(Plan plan:actor.strategies.values()){plan.started=0;if(plan.cursor<plan.stages.size())plan.cursor=0;plan.stages.forEach(stage->stage.started=false);plan.status="Rechecking supplies after loading";plan.next=Math.max(plan.next,tick);}actor.activeStrategy="";actor.strategyNeed="";}
    /**
     * An action counts as useful when some purposeful effect is positive. Air, pickups and menu
     * actions never count as uses. Episodes bucket the clock by 1200 ticks and stop at 32. The
     * reserve is ceil(sqrt(consumed)) clamped to 1..32, so 10 consumed gives 4. Gains count every
     * positive inventory effect, whether or not the action was useful. Above 128 habits, the first
     * key in the map's iteration order is removed.
     */
    public static void observe(TrackingData data,String observer,ActorModel.ObservedAction action){ActorModel actor=data.model.actor;boolean useful=action.effects().entrySet().stream().anyMatch(entry->entry.getValue()>0&&ActorSkills.purposeful(entry.getKey()));if(useful&&!action.item().equals("minecraft:air")&&!action.action().equals("pickup")&&!action.action().startsWith("menu:")){Habit habit=actor.habits.computeIfAbsent(action.item(),k->new Habit());habit.uses++;if(habit.episodes.size()<32)habit.episodes.add(data.model.worldId+"|"+observer+"|"+data.model.clock/1200);habit.consumed+=Math.max(0L,(long)-action.effects().getOrDefault("inventory:"+action.item(),0.0));if(!habit.explicit)habit.reserve=Math.min(32,Math.max(1,(int)Math.ceil(Math.sqrt(habit.consumed))));}action.effects().forEach((effect,amount)->{if(effect.startsWith("inventory:")&&amount>0){Habit gained=actor.habits.computeIfAbsent(effect.substring(10),k->new Habit());gained.gains+=(long)(double)amount;}});while(actor.habits.size()>128)actor.habits.remove(actor.habits.keySet().iterator().next());}
    /**
     * The outcome is the purposeful effect with the largest positive value. An existing plan for
     * the same lesson is returned unchanged. If dependency expansion does not end with this
     * lesson's method stage because a limit was hit, the result is null. Beyond 32 plans, the plan
     * evicted is the one with the lowest priority+completions that is not a command plan, not the
     * new plan and not active. If no such plan exists, the new plan is dropped and null returned.
     */
    public static Plan form(ActorModel actor,ActorModel.Lesson lesson,String source,long tick){String outcome=lesson.effects.entrySet().stream().filter(entry->entry.getValue()>0&&ActorSkills.purposeful(entry.getKey())).max(Comparator.comparingDouble(Map.Entry::getValue)).map(Map.Entry::getKey).orElse("");if(outcome.isEmpty()||lesson.steps.isEmpty())return null;String id="method:"+lesson.id;Plan previous=actor.strategies.get(id);if(previous!=null)return previous;Plan plan=new Plan();plan.id=id;plan.source=source;plan.outcome=outcome;plan.recurring=outcome.startsWith("inventory:")||outcome.equals("grown_sources")||outcome.equals("mature_plants")||outcome.equals("defeated_mobs");plan.priority=outcome.equals("configuration")||outcome.equals("surface")?.3:1;dependencies(actor,lesson,plan.stages,new LinkedHashSet<>(),0);if(plan.stages.isEmpty()||!plan.stages.getLast().method.equals(lesson.id))return null;plan.next=tick;actor.strategies.put(id,plan);while(actor.strategies.size()>32){Plan evict=actor.strategies.values().stream().filter(value->!value.source.equals("command")&&value!=plan&&!value.id.equals(actor.activeStrategy)).min(Comparator.comparingDouble(value->value.priority+value.completions)).orElse(null);if(evict==null){actor.strategies.remove(plan.id);return null;}actor.strategies.remove(evict.id);}return plan;}
    /**
     * The id is a base-36 hash of the joined method list, so defining the same list again replaces
     * the earlier plan. Each method's stages are appended in order, with 24 stages allowed in
     * total. The outcome ends up as the first output of the last method. When the board is full,
     * the evictable plan with the smallest next is removed. If every plan is a command plan or
     * active, the call throws.
     */
    public static Plan define(ActorModel actor,List<String> methods,boolean recurring,long tick){if(methods.isEmpty()||methods.size()>8)throw new IllegalArgumentException("Choose between one and eight verified methods");Plan plan=new Plan();plan.id="plan:"+Integer.toUnsignedString(String.join(";",methods).hashCode(),36);plan.source="command";plan.priority=4;plan.recurring=recurring;plan.next=tick;for(String id:methods){ActorModel.Lesson lesson=actor.lessons.get(id);if(!ActorSkills.ready(lesson))throw new IllegalArgumentException("Method needs verification: "+id);List<Stage> stages=new ArrayList<>();dependencies(actor,lesson,stages,new LinkedHashSet<>(),0);if(stages.isEmpty()||!stages.getLast().method.equals(id)||plan.stages.size()+stages.size()>24)throw new IllegalArgumentException("The plan needs more than 24 stages");plan.stages.addAll(stages);plan.outcome=ActorSkills.outputs(lesson.effects).stream().findFirst().orElse("");}if(!actor.strategies.containsKey(plan.id)&&actor.strategies.size()>=32){Plan oldest=actor.strategies.values().stream().filter(value->!value.source.equals("command")&&!value.id.equals(actor.activeStrategy)).min(Comparator.comparingLong(value->value.next)).orElseThrow(()->new IllegalArgumentException("The plan board is full"));actor.strategies.remove(oldest.id);}actor.strategies.put(plan.id,plan);return plan;}
    /**
     * Works depth-first. For each consuming step whose item was not produced earlier in the
     * lesson, it first expands the shortest ready lesson that yields the item and is not already
     * on the path, then appends a supply stage. Place and insert steps count 1 each, and other
     * steps count their consumption rounded up. For example, two place steps plus a use costing 3
     * give 5, clamped to 1..64. visiting blocks cycles and is cleared on exit so sibling branches
     * can reuse a lesson. Depth and stage limits can cut off the method stage, and callers check
     * for this.
     */
    private static void dependencies(ActorModel actor,ActorModel.Lesson lesson,List<Stage> stages,Set<String> visiting,int depth){if(depth>6||stages.size()>=23||!visiting.add(lesson.id))return;LinkedHashSet<String> produced=new LinkedHashSet<>();for(ActorModel.ObservedAction action:lesson.steps){String input=action.item();if(!input.equals("minecraft:air")&&!produced.contains(input)&&Set.of("place","right_click","use_item","entity_interact","workstation_insert","machine_insert").contains(action.action())){ActorModel.Lesson method=actor.lessons.values().stream().filter(candidate->!visiting.contains(candidate.id)&&ActorSkills.ready(candidate)&&candidate.effects.getOrDefault("inventory:"+input,0.0)>0).min(Comparator.comparingInt(candidate->candidate.steps.size())).orElse(null);if(method!=null)dependencies(actor,method,stages,visiting,depth+1);Stage stage=new Stage();stage.item=input;stage.count=Math.min(64,lesson.steps.stream().filter(step->step.item().equals(input)).mapToInt(step->step.action().equals("place")||step.action().equals("workstation_insert")||step.action().equals("machine_insert")?1:(int)Math.ceil(Math.max(0,-step.effects().getOrDefault("inventory:"+input,0.0)))).sum());stage.count=Math.max(1,stage.count);stages.add(stage);produced.add(input);}action.effects().forEach((key,amount)->{if(key.startsWith("inventory:")&&amount>0)produced.add(key.substring(10));});}if(stages.size()<24){Stage stage=new Stage();stage.method=lesson.id;stages.add(stage);}visiting.remove(lesson.id);}
    /**
     * Eligible plans are due, unfinished, and have every method stage ready. The score is priority
     * + min(4, overdue/24000) − min(0.5, 0.1×failures). For example, priority 1, 12000 ticks
     * overdue and 2 failures give 1 + 0.5 − 0.2 = 1.3.
     */
    static Plan choose(ActorModel actor,long tick){return actor.strategies.values().stream().filter(plan->tick>=plan.next&&plan.cursor<plan.stages.size()).filter(plan->plan.stages.stream().filter(stage->!stage.method.isEmpty()).allMatch(stage->ActorSkills.ready(actor.lessons.get(stage.method)))).max(Comparator.comparingDouble(plan->plan.priority+Math.min(4,(tick-plan.next)/24000.0)-Math.min(.5,plan.failures*.1))).orElse(null);}
    /**
     * Runs at most once per 200 ticks. By operator precedence, the evidence check (3 episodes and
     * 6 uses) applies only to non-explicit habits. The due check and the stock check apply to all
     * habits. A triggered habit waits 1200 ticks before triggering again. Up to 16 lessons are
     * then visited round-robin. floorMod keeps the index valid even if the int cursor overflows to
     * a negative value.
     */
    public static void review(TrackingData data,ActorInventory inventory){ActorModel actor=data.model.actor;if(data.model.clock<actor.nextStrategyReview)return;actor.nextStrategyReview=data.model.clock+200;for(Map.Entry<String,Habit> entry:actor.habits.entrySet()){Habit habit=entry.getValue();if(!habit.explicit&&(habit.episodes.size()<3||habit.uses<6)||data.model.clock<habit.next||inventory.count(entry.getKey())>=habit.reserve)continue;ActorGoals.remember(data,entry.getKey(),habit.reserve,false);habit.next=data.model.clock+1200;}ArrayList<ActorModel.Lesson> lessons=new ArrayList<>(actor.lessons.values());for(int reviewed=0;reviewed<Math.min(16,lessons.size());reviewed++){ActorModel.Lesson lesson=lessons.get(Math.floorMod(actor.strategyReviewCursor++,lessons.size()));if(ActorSkills.ready(lesson))form(actor,lesson,"experience",data.model.clock);}}
    /**
     * Needs a base, no manual goal, food of at least 14 and health of at least 12. It also needs
     * either an existing active plan or one that choose would pick now.
     */
    static boolean readyPlan(ActorModel actor,long tick){return actor.base()!=null&&!actor.manualGoal&&actor.food>=14&&actor.health>=12&&(actor.strategies.containsKey(actor.activeStrategy)||choose(actor,tick)!=null);}
    /**
     * A plan with an unverified method is dropped and deferred 1200 ticks, and the need is cleared
     * only if the strategy set it. A plan running past 1200 ticks (6000 for command plans) yields
     * for 2400 ticks. The method stage at the cursor is skipped when the item stage after it is
     * already in stock. Each call advances at most one supply stage, and method stages advance in
     * finished.
     */
    public static boolean work(ServerLevel level,TrackingData data,ActorInventory inventory,ActorLearning learning,WorldChanges changes){ActorModel actor=data.model.actor;if(actor.manualGoal||actor.cleanupPending||!actor.jobs.isEmpty()||actor.base()==null||actor.food<14||actor.health<12)return false;Plan current=actor.strategies.get(actor.activeStrategy);if(current!=null&&current.stages.stream().filter(s->!s.method.isEmpty()).anyMatch(s->!ActorSkills.ready(actor.lessons.get(s.method)))){current.status="A required method needs verification";current.next=data.model.clock+1200;actor.activeStrategy="";if(actor.need.equals(actor.strategyNeed))actor.need="";actor.strategyNeed="";current=null;}if(current!=null&&!actor.activity.isEmpty())return false;if(!actor.activity.isEmpty()||!actor.goal.isEmpty()||!(actor.need.isEmpty()||actor.need.equals(actor.strategyNeed)))return false;review(data,inventory);for(Plan plan:actor.strategies.values())if(plan.cursor>=plan.stages.size()&&plan.recurring&&data.model.clock>=plan.next){plan.cursor=0;plan.stages.forEach(s->s.started=false);}Plan plan=current!=null&&current.cursor<current.stages.size()&&data.model.clock>=current.next?current:choose(actor,data.model.clock);if(plan==null)return false;if(plan.started==0)plan.started=data.model.clock;if(data.model.clock-plan.started>(plan.source.equals("command")?6000:1200)){plan.next=data.model.clock+2400;plan.started=0;plan.status="Deferred to allow other plans";actor.activeStrategy="";actor.strategyNeed="";actor.need="";return false;}for(int i=plan.cursor;i==plan.cursor&&i+1<plan.stages.size();i++){Stage after=plan.stages.get(i+1);if(!plan.stages.get(i).method.isEmpty()&&!after.item.isEmpty()&&inventory.count(after.item)>=after.count)plan.cursor=i+1;}Stage stage=plan.stages.get(plan.cursor);actor.activeStrategy=plan.id;if(!stage.item.isEmpty()){if(inventory.count(stage.item)>=stage.count){plan.cursor++;if(plan.cursor>=plan.stages.size())complete(plan,data.model.clock);actor.need="";actor.strategyNeed="";data.setDirty();return true;}actor.strategyNeed=stage.item;actor.need=stage.item;actor.needCount=stage.count;plan.status="Preparing "+stage.item;ActorEngine.get(level.getServer(),data).supply(level,data,inventory,changes);}else{ActorModel.Lesson lesson=actor.lessons.get(stage.method);if(lesson==null){plan.next=data.model.clock+1200;return false;}if(plan.recurring&&plan.outcome.startsWith("inventory:")&&inventory.count(plan.outcome.substring(10))>=32){plan.next=data.model.clock+1200;actor.activeStrategy="";return false;}stage.started=true;actor.strategyNeed="";actor.need="";learning.imitate(data,lesson);plan.status="Executing "+lesson.id;}if(plan.cursor>=plan.stages.size())complete(plan,data.model.clock);data.setDirty();return true;}
    /**
     * Reports that do not match the started method stage at the cursor are ignored. Success
     * advances the cursor and waits 40 ticks. Failure restarts from stage 0, counts a failure and
     * waits 1200 ticks. Either way the active strategy is cleared, so the next work call picks the
     * plan again.
     */
    public static void finished(TrackingData data,String method,boolean success){ActorModel actor=data.model.actor;Plan plan=actor.strategies.get(actor.activeStrategy);if(plan==null||plan.cursor>=plan.stages.size())return;Stage stage=plan.stages.get(plan.cursor);if(!stage.started||!stage.method.equals(method))return;stage.started=false;if(success){plan.cursor++;plan.status="Stage completed";plan.next=data.model.clock+40;if(plan.cursor>=plan.stages.size())complete(plan,data.model.clock);}else{plan.failures++;plan.cursor=0;plan.next=data.model.clock+1200;plan.started=0;plan.status="Stage failed; dependencies will be checked again";}actor.activeStrategy="";actor.strategyNeed="";data.setDirty();}
    /**
     * Recurring plans become due again after 2400 ticks, and work then resets their cursor. A
     * non-recurring plan keeps its cursor at the end, so choose passes over it.
     */
    static void complete(Plan plan,long tick){plan.completions++;plan.started=0;plan.next=tick+(plan.recurring?2400:24000);plan.status="Completed";}    private ActorStrategies(){}
}
