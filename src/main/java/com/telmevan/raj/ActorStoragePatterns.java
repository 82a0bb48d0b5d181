/*
 * Learns where an actor tends to store items by comparing a container menu's non-player slots
 * before and after use, then ranks nearby storage with what it learned. begin snapshots item
 * counts and tags into a weak map keyed by the menu. finish removes that snapshot and takes a
 * second one. For each item whose count changed, it records rules that pair the item's tags with
 * the container's earlier tags. score adds up the matching rules for an item against a handler's
 * contents, and order sorts loaded points by that score and then by distance. finish records
 * nothing unless begin ran for the same menu and player.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class ActorStoragePatterns {
    /**
     * Holds one learned pairing. deposits and removals count distinct episodes, not items moved;
     * record keeps the episode set to the 32 most recent.
     */
    public static final class Rule { public String input="", neighbor="", menu=""; public long deposits, removals; public Set<String> episodes=new LinkedHashSet<>(); }
    /**
     * The player UUID lets finish discard a snapshot that was taken for a different player.
     */
    private record Snapshot(Map<String,Integer> items, Set<String> tags, String menu, UUID player) {}
    /**
     * Weak keys mean a menu that becomes unreachable without finish does not keep its snapshot
     * alive.
     */
    private static final Map<AbstractContainerMenu,Snapshot> BEFORE=new WeakHashMap<>();
    /**
     * Returns at most seven entries: up to six tag names, sorted alphabetically and prefixed
     * "tag:", followed by the item id. An empty stack gives an empty set.
     */
    public static Set<String> tags(ItemStack stack) { LinkedHashSet<String> result=new LinkedHashSet<>(); if(stack.isEmpty()) return result; stack.getTags().map(t->"tag:"+t.location()).sorted().limit(6).forEach(result::add); result.add("item:"+ActorInventory.id(stack)); return result; }
    /**
     * budget only counts down for slots outside the player's inventory, including empty ones, so
     * the first 64 container slots are read. Counts merge per item id, so slots of 16 and 10 of
     * one item give 26. Tags stop at 32, which favours the earliest slots.
     */
    private static Snapshot snapshot(ServerPlayer player,AbstractContainerMenu menu){LinkedHashMap<String,Integer> items=new LinkedHashMap<>();LinkedHashSet<String> tags=new LinkedHashSet<>();int budget=64;for(Slot slot:menu.slots){if(slot.container==player.getInventory()||budget--<=0)continue;ItemStack stack=slot.getItem();if(stack.isEmpty())continue;items.merge(ActorInventory.id(stack),stack.getCount(),Integer::sum);for(String tag:tags(stack))if(tags.size()<32)tags.add(tag);}return new Snapshot(items,tags,menu.getClass().getName(),player.getUUID());}
    /**
     * Replaces any earlier snapshot for the same menu.
     */
    public static void begin(ServerPlayer player,AbstractContainerMenu menu){BEFORE.put(menu,snapshot(player,menu));}
    /**
     * Item ids come from the union of both snapshots, so items that disappeared give negative
     * deltas. For example, 5 before and 12 after gives delta 7, a deposit, passed on as min(4, 7)
     * = 4. Ids missing from the registry are skipped. One budget of 32 record calls is shared
     * across all items, at up to seven input tags times four neighbour tags each. The episode key
     * includes clock/200, so repeats within one 200-tick window count once.
     */
    public static void finish(ServerPlayer player,AbstractContainerMenu menu,TrackingData data){Snapshot before=BEFORE.remove(menu);if(before==null||!before.player.equals(player.getUUID()))return;Snapshot after=snapshot(player,menu);LinkedHashSet<String> all=new LinkedHashSet<>(before.items.keySet());all.addAll(after.items.keySet());int budget=32;for(String id:all){int delta=after.items.getOrDefault(id,0)-before.items.getOrDefault(id,0);if(delta==0)continue;ActorModes.value(data.model.actor,id,Math.min(4,Math.abs(delta)));Optional<Item> item=BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id));if(item.isEmpty())continue;for(String input:tags(new ItemStack(item.get())))for(String neighbor:before.tags.stream().limit(4).toList()){if(budget<=0)break;budget--;record(data.model.actor,input,neighbor,before.menu,delta>0,data.model.worldId+"|"+player.getUUID()+"|"+menu.containerId+"|"+data.model.clock/200);}}
        data.setDirty();
    }
    /**
     * When the episode is already present, the counts stay unchanged. Trimming removes the oldest
     * inserted episodes.
     */
    static void record(ActorModel actor,String input,String neighbor,String menu,boolean deposit,String episode){String key=input+"|"+neighbor+"|"+menu;Rule rule=actor.storageRules.computeIfAbsent(key,k->new Rule());rule.input=input;rule.neighbor=neighbor;rule.menu=menu;if(!rule.episodes.add(episode))return;if(deposit)rule.deposits++;else rule.removals++;while(rule.episodes.size()>32)rule.episodes.remove(rule.episodes.iterator().next());}
    /**
     * Only rules with at least three deposits count. Each matching rule adds
     * deposits/(deposits+removals+2): 6 deposits and 2 removals add 0.6. Neighbours come from the
     * first 32 slots, and the total is capped at 8.
     */
    public static double score(ActorModel actor,ItemStack stack,IItemHandler handler){Set<String> input=tags(stack);LinkedHashSet<String> neighbors=new LinkedHashSet<>();for(int slot=0;slot<Math.min(32,handler.getSlots());slot++)neighbors.addAll(tags(handler.getStackInSlot(slot)));double result=0;for(Rule rule:actor.storageRules.values())if(rule.deposits>=3&&input.contains(rule.input)&&neighbors.contains(rule.neighbor))result+=(double)rule.deposits/(rule.deposits+rule.removals+2);return Math.min(8,result);}
    /**
     * Takes the first 16 points in the level's dimension that are loaded. A point whose handler is
     * null stays in the list with score 0. Scores add up over at most four non-empty,
     * non-damageable inventory stacks. Points sort by score, highest first, with ties broken by
     * nearer distance.
     */
    public static List<TrackingModel.Point> order(ServerLevel level,TrackingData data,ActorInventory inventory,List<TrackingModel.Point> points){List<TrackingModel.Point> candidates=points.stream().filter(p->p.dimension().equals(level.dimension().location().toString())&&Visibility.loaded(level,ActorWorld.pos(p))).limit(16).toList();LinkedHashMap<TrackingModel.Point,Double> scores=new LinkedHashMap<>();for(TrackingModel.Point point:candidates){IItemHandler handler=ActorEngine.handler(level,ActorWorld.pos(point));if(handler==null)continue;double score=inventory.slots.stream().filter(stack->!stack.isEmpty()&&!stack.isDamageableItem()).limit(4).mapToDouble(stack->score(data.model.actor,stack,handler)).sum();scores.put(point,score);}return candidates.stream().sorted(Comparator.<TrackingModel.Point>comparingDouble(point->scores.getOrDefault(point,0.0)).reversed().thenComparingDouble(point->data.model.actor.position.distance(point))).toList();}
}
