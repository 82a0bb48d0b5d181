/*
 * Serves a player-like actor's survival needs: picking a food to go after, describing its current
 * aim, collecting nearby item drops, fighting or fleeing mobs, and sleeping at night. Every method
 * reads and changes the shared model in data.model.actor and compares deadlines such as
 * pickupUntil, defenseAt and sleepRetry with data.model.clock. Movement is handed to
 * ActorEngine.approach; when that returns false, the caller returns true to show the step is still
 * under way. Player actions run on the ServerPlayer from ActorPresentation.context after sync, and
 * their results are copied back into the inventory with copyBack.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

public final class ActorNeeds {
    private ActorNeeds() {
    }

    /**
     * Tries four sources in order and returns a food item id, or an empty string when nothing
     * qualifies. Base storage and carried raw food return at once. Known resources and nearby mobs
     * then compete through one shared score. Any food whose foodBlockedUntil tick is still ahead
     * of the clock is skipped in every stage.
     */
    public static String chooseFood(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        if (actor.base() != null) {
            // Checks at most 16 storage points, and only those in this dimension that are loaded
            // and that ActorPolicy allows taking from.
            for (TrackingModel.Point point : actor.base().storage.stream().limit(16).toList()) {
                if (point.dimension().equals(level.dimension().location().toString())
                        && Visibility.loaded(level, ActorWorld.pos(point))
                        && ActorPolicy.canTake(level, data, ActorWorld.pos(point))) {
                    IItemHandler handler = ActorEngine.handler(level, ActorWorld.pos(point));
                    if (handler == null) {
                        continue;
                    }
                    // At most 128 slots are read. The first effect-free food found wins, so
                    // storage and slot order decide the result, not nutrition.
                    for (int slot = 0; slot < Math.min(128, handler.getSlots()); slot++) {
                        ItemStack stack = handler.getStackInSlot(slot);
                        FoodProperties food = stack.get(DataComponents.FOOD);
                        if (food != null && food.effects().isEmpty()
                                && actor.foodBlockedUntil.getOrDefault(ActorInventory.id(stack), 0L) <= data.model.clock) {
                            return ActorInventory.id(stack);
                        }
                    }
                }
            }
        }
        // The second stage returns the cooked result of any carried raw food, not the raw item
        // itself. An empty cookedFood result means there is no recipe, and that slot is skipped.
        ActorRecipes recipes = ActorEngine.get(level.getServer(), data).recipes();
        for (ItemStack stack : inventory.slots) {
            if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) {
                continue;
            }
            String cooked = recipes.cookedFood(ActorInventory.id(stack));
            if (!cooked.isEmpty()
                    && actor.foodBlockedUntil.getOrDefault(cooked, 0L) <= data.model.clock) {
                return cooked;
            }
        }

        // Starting at -1 lets even a zero-value candidate win. The score carries over from
        // resource candidates into the mob loop, so a mob drop must beat the best resource to
        // replace it.
        String best = "";
        double score = -1.0D;
        for (ActorModel.Resource resource : actor.resources.values().stream().limit(128).toList()) {
            BlockPos pos = ActorWorld.pos(resource.point());
            if (!resource.point().dimension().equals(level.dimension().location().toString())
                    || !Visibility.loaded(level, pos) || !ActorPolicy.canModify(level, data, pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!ActorPriors.gatherable(level, pos, state)
                    || state.requiresCorrectToolForDrops() && inventory.tool(state) < 0) {
                continue;
            }
            for (Map.Entry<String, Double> drop : ActorAcquisition.drops(level, state).entrySet()) {
                ResourceLocation id = ResourceLocation.tryParse(drop.getKey());
                Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                FoodProperties food = item == null ? null : item.getDefaultInstance().get(DataComponents.FOOD);
                if (food == null || !food.effects().isEmpty()
                        || actor.foodBlockedUntil.getOrDefault(drop.getKey(), 0L) > data.model.clock) {
                    continue;
                }
                // A close, likely drop scores higher. Example: nutrition 4 at distance 20 with
                // drop weight 0.5 gives 4 / (1 + 1.0 + 0.2) ≈ 1.82.
                double value = food.nutrition() / (1.0D + actor.position.distance(resource.point()) * 0.05D + 0.1D / drop.getValue());
                if (value > score) {
                    best = drop.getKey();
                    score = value;
                }
            }
        }

        // Looks within 24 blocks of the actor's position for huntable mobs: living, not hostile,
        // not villagers, not tamed pets, not baby animals, unnamed, not persistent, leashed or
        // riding, and not standing on protected blocks.
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, new AABB(ActorWorld.pos(actor.position)).inflate(24.0D),
                candidate -> candidate.isAlive() && !(candidate instanceof Enemy)
                        && !(candidate instanceof AbstractVillager)
                        && !(candidate instanceof TamableAnimal tame && tame.isTame())
                        && !(candidate instanceof Animal animal && animal.isBaby())
                        && !candidate.hasCustomName() && !candidate.isPersistenceRequired()
                        && !candidate.isLeashed() && !candidate.isPassenger()
                        && !WorldGuard.protectedBlock(level, data, candidate.blockPosition()));
        // Only the 16 nearest mobs by squared distance are evaluated.
        for (Mob mob : mobs.stream().sorted(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(
                        ActorWorld.pos(actor.position).getCenter()))).limit(16).toList()) {
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
            ResourceLocation typeId = ResourceLocation.parse(type);
            // The loot table path is built from the entity id, e.g. minecraft:cow gives
            // minecraft:entities/cow.
            for (Map.Entry<String, Double> drop : ActorAcquisition.table(
                    level, typeId.getNamespace() + ":entities/" + typeId.getPath()).entrySet()) {
                ResourceLocation itemId = ResourceLocation.tryParse(drop.getKey());
                Item item = itemId == null ? null : BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
                FoodProperties food = item == null ? null : item.getDefaultInstance().get(DataComponents.FOOD);
                if (food == null) {
                    continue;
                }
                // Drops that carry food effects are replaced by their cooked form. When there is
                // no recipe the target is empty and the drop is skipped.
                String target = food.effects().isEmpty() ? drop.getKey() : recipes.cookedFood(drop.getKey());
                if (target.isEmpty() || actor.foodBlockedUntil.getOrDefault(target, 0L) > data.model.clock) {
                    continue;
                }
                // Uses squared distance and adds 2 when cooking is needed. Example: nutrition 3 at
                // 10 blocks (squared 100) gives 3 / (2 + 1) = 1.0 raw, or 3 / 5 = 0.6 if it must
                // be cooked.
                double value = food.nutrition() / (2.0D + mob.distanceToSqr(ActorWorld.pos(actor.position).getCenter())
                        / 100.0D + (target.equals(drop.getKey()) ? 0 : 2));
                if (value > score) {
                    best = target;
                    score = value;
                    // Records which mob type yields the drop only when it improves the best
                    // choice. putIfAbsent leaves an existing entry unchanged.
                    actor.mobDrops.computeIfAbsent(drop.getKey(), ignored -> new LinkedHashMap<>()).putIfAbsent(type, 1L);
                }
            }
        }
        return best;
    }

    /**
     * Priority is shelter, then a known spatial concept, then any other non-empty activity
     * (including a concept id with no stored concept), then an active job, then a craft goal, then
     * the fallback.
     */
    public static String goal(ActorModel actor) {
        if (actor.activity.equals("shelter")) {
            return "build an enclosed shelter from a tested example";
        }
        if (actor.activity.startsWith("concept:")) {
            // substring(8) strips the eight-character "concept:" prefix.
            ActorModel.SpatialConcept concept = actor.spatialConcepts.get(actor.activity.substring(8));
            if (concept != null) {
                return ActorOutcomes.describe(concept);
            }
        }
        return !actor.activity.isEmpty() ? actor.activity : !actor.activeJob.isEmpty()
                ? "building or maintaining the base"
                : !actor.goal.isEmpty() ? "craft " + actor.goal : "choose an activity";
    }

    /**
     * Returns false and usually clears the target when there is no target, it has expired, it is
     * in another dimension, or nothing pickable is near. It returns true while walking toward a
     * drop or after touching one.
     */
    public static boolean pickup(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        if (actor.pickupTarget == null) {
            return false;
        }
        if (data.model.clock > actor.pickupUntil
                || !actor.pickupTarget.dimension().equals(level.dimension().location().toString())) {
            actor.pickupTarget = null;
            return false;
        }
        BlockPos pos = ActorWorld.pos(actor.pickupTarget);
        // The box reaches 3 to 4 blocks sideways, 4 blocks up and 16 blocks down, so drops that
        // fell below the broken block are still found.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class,
                new AABB(pos.getX() - 3, pos.getY() - 16, pos.getZ() - 3,
                        pos.getX() + 4, pos.getY() + 4, pos.getZ() + 4),
                entity -> entity.isAlive() && ActorPolicy.canPickup(data, entity));
        drops.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(pos.getX(), pos.getY(), pos.getZ())));
        if (drops.isEmpty()) {
            actor.pickupTarget = null;
            return false;
        }
        // Takes the nearest drop that fits: an empty slot, or a matching stack that is not yet
        // full.
        ItemEntity drop = drops.stream().filter(entity -> inventory.slots.stream().anyMatch(stack -> stack.isEmpty()
                || ItemStack.isSameItemSameComponents(stack, entity.getItem())
                && stack.getCount() < stack.getMaxStackSize())).findFirst().orElse(null);
        if (drop == null) {
            // The target is kept, so a later call retries once there is space.
            actor.status = "Need inventory space before collecting the block drops";
            return false;
        }
        TrackingModel.Point target = BehaviorTracker.point(level, drop.blockPosition());
        if (!ActorEngine.approach(level, data, target)) {
            return true;
        }
        ActorPresentation.sync(level, data, inventory);
        ServerPlayer player = ActorPresentation.context(level, data);
        // Without physical walking the player is placed on the drop so that playerTouch can
        // collect it.
        if (!actor.preferences.physicalWalking) {
            player.setPos(drop.getX(), drop.getY(), drop.getZ());
        }
        String item = ActorInventory.id(drop.getItem());
        // The count is captured before the touch so the amount taken can be computed afterwards.
        int count = drop.getItem().getCount();
        drop.playerTouch(player);
        ActorPresentation.copyBack(player, inventory);
        // Success means the entity was consumed or its stack shrank. Example: 10 before and 4 left
        // records 6; a consumed entity records all 10.
        if (!drop.isAlive() || drop.getItem().getCount() < count) {
            actor.actions++;
            actor.lastProgress = data.model.clock;
            ActorProduction.pickedUp(level, data, player, item, count - (drop.isAlive() ? drop.getItem().getCount() : 0), drop.blockPosition());
            actor.status = "Collected the drops from the block I broke";
        } else {
            actor.status = "Waiting to pick up the block drops";
        }
        return true;
    }

    /**
     * Limited by a 20-tick cooldown. Targets the nearest threat, and either flees or approaches
     * and strikes with the best weapon.
     */
    public static boolean defend(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        if (data.model.clock < actor.defenseAt) {
            return false;
        }
        ServerPlayer player = ActorPresentation.context(level, data);
        // Kept separately because player is refreshed before attacking.
        ServerPlayer observer = player;
        // Threats within 8 blocks are mobs targeting the actor, or hostile mobs within 5 blocks
        // (squared 25). The progression boss is ignored while health is at least 10, and the
        // experiment entity while health is at least 12 and the experiment is running.
        List<Mob> threats = level.getEntitiesOfClass(Mob.class, new AABB(ActorWorld.pos(actor.position)).inflate(8.0D),
                candidate -> candidate.isAlive()
                        && !(actor.health >= 10.0F && actor.progressionBoss.equals(candidate.getUUID().toString()))
                        && !(actor.health >= 12.0F && data.model.clock < actor.experimentUntil
                        && actor.experimentEntity.equals(candidate.getUUID().toString()))
                        && (candidate.getTarget() == observer
                        || candidate instanceof Enemy && candidate.distanceToSqr(observer) < 25.0D));
        threats.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(observer)));
        if (threats.isEmpty()) {
            return false;
        }
        Mob mob = threats.getFirst();
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        // Each engagement adds one dislike for that mob type. Past 12, the actor always flees that
        // type.
        actor.dislikes.merge(type, 1L, Long::sum);
        actor.defenseAt = data.model.clock + 20L;
        if (actor.health < 10.0F || mob instanceof Creeper || actor.dislikes.get(type) > 12L) {
            // Flee target is 14 blocks directly away horizontally and 4 blocks up, truncated to
            // ints. Example: a mob due east sends the actor 14 blocks west.
            Vec3 away = player.position().subtract(mob.position()).normalize().scale(14.0D);
            BlockPos target = player.blockPosition().offset((int) away.x, 4, (int) away.z);
            ActorEngine.approach(level, data, BehaviorTracker.point(level, target));
            actor.status = "Moving away from " + mob.getName().getString() + " to avoid injury and damage";
            return true;
        }
        // Returns true while still closing in, so the attack happens on a later call.
        if (!ActorEngine.approach(level, data, BehaviorTracker.point(level, mob.blockPosition()))) {
            return true;
        }
        // Only a stack scoring above 1.0 is selected. Otherwise best stays -1.
        int best = -1;
        float damage = 1.0F;
        for (int slot = 0; slot < inventory.slots.size(); slot++) {
            ItemStack stack = inventory.slots.get(slot);
            float score = (float) ActorProgression.weapon(stack);
            if (score > damage) {
                best = slot;
                damage = score;
            }
        }
        inventory.select(actor, best);
        ActorPresentation.sync(level, data, inventory);
        // Fetched again after sync so the attack uses the synced state.
        player = ActorPresentation.context(level, data);
        player.attack(mob);
        ActorPresentation.copyBack(player, inventory);
        actor.actions++;
        actor.status = "Defending myself from " + mob.getName().getString();
        return true;
    }

    /**
     * Returns true only while sleeping or still walking to the bed. During the day it wakes the
     * player and declines.
     */
    public static boolean rest(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        ServerPlayer player = ActorPresentation.context(level, data);
        if (level.isDay()) {
            if (player.isSleeping()) {
                player.stopSleepInBed(true, true);
            }
            return false;
        }
        if (player.isSleeping()) {
            // Human sleepers are non-Raj players. When none are asleep and the retry tick has
            // passed, it wakes and waits 1200 ticks before trying again.
            boolean othersSleeping = level.players().stream()
                    .anyMatch(other -> !ActorIdentity.isRaj(other.getGameProfile()) && other.isSleeping());
            if (!othersSleeping && data.model.clock >= actor.sleepRetry) {
                player.stopSleepInBed(true, true);
                actor.sleepRetry = data.model.clock + 1_200L;
                actor.status = "Other players are awake; continuing work";
                return false;
            }
            actor.status = "Sleeping at my bed";
            // While asleep, the activity and job progress timestamps are advanced to the current
            // clock on every call.
            actor.activityProgress = data.model.clock;
            actor.activityStepStarted = data.model.clock;
            actor.jobs.forEach(job -> job.progressAt = data.model.clock);
            return true;
        }
        boolean humansSleeping = level.players().stream()
                .anyMatch(other -> !ActorIdentity.isRaj(other.getGameProfile()) && other.isSleeping());
        // With no human asleep, it sleeps only once day time modulo 24000 reaches 13000. Example:
        // 14000 goes on, 12000 stops.
        if (!humansSleeping && level.getDayTime() % 24_000L < 13_000L) {
            return false;
        }
        // The retry throttle applies only when no human is asleep, so sleeping humans let it try
        // at once.
        if (actor.bed == null || !ActorCombat.validBed(level, actor.bed)
                || !humansSleeping && data.model.clock < actor.sleepRetry) {
            return false;
        }
        // Set before approaching, so a failed sleep attempt waits 200 ticks unless a human is
        // asleep.
        actor.sleepRetry = data.model.clock + 200L;
        if (!ActorEngine.approach(level, data, actor.bed)) {
            return true;
        }
        player = ActorPresentation.context(level, data);
        BlockPos bedPos = ActorWorld.pos(actor.bed);
        // Without physical walking, moves to the center of the first walkable horizontal neighbor
        // of the bed before lying down.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (actor.preferences.physicalWalking) {
                break;
            }
            BlockPos adjacent = bedPos.relative(direction);
            if (ActorNavigation.walkable(level, adjacent)) {
                player.setPos(adjacent.getX() + 0.5D, adjacent.getY(), adjacent.getZ() + 0.5D);
                break;
            }
        }
        player.startSleepInBed(ActorWorld.pos(actor.bed));
        ActorPresentation.copyBack(player, inventory);
        // The result depends on whether startSleepInBed actually put the player to sleep.
        actor.status = player.isSleeping() ? "Resting at my bed" : "Could not sleep yet; continuing work";
        return player.isSleeping();
    }
}
