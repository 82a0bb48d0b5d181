/*
 * Drives the actor's survival and hunting loop against live entities. pursue first tries to pick
 * up nearby drops through collect, then walks toward mobs known to drop the wanted item and
 * shears, feeds or attacks them through a server-side player context; the inventory is synced into
 * that context before each interaction and copied back after it. collect credits picked-up items
 * to the last killed mob type, and pursue later reads those records from mobDrops. vitals handles
 * eating, regeneration, starvation and fire, and calls die at zero health. die drops items unless
 * keepInventory is set and leaves the actor respawning until respawn finds a walkable spot at a
 * valid bed or the birth point.
 */
package com.telmevan.raj;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pursues materials through real entities using Raj's current inventory and survival rules. */
public final class ActorCombat {
    private ActorCombat() {
    }

    /**
     * Returns true when something was done or is still under way this tick, including an
     * unfinished approach or a rejected hit, and false when nothing useful could be done. The
     * nearest candidate of a learned type normally decides the outcome.
     */
    public static boolean pursue(ServerLevel level, TrackingData data, ActorInventory inventory, String item) {
        ActorModel actor = data.model.actor;
        if (actor.position == null) return false;
        // Loot lying nearby is gathered before a new target is chosen, so drops from an earlier
        // kill are not left behind.
        if (collect(level, data, inventory)) return true;
        // Only mobs within 24 blocks of the actor's block that pass eligible are considered.
        List<Mob> candidates = level.getEntitiesOfClass(Mob.class, new AABB(ActorWorld.pos(actor.position)).inflate(24.0), mob -> eligible(level, data, mob));
        // mobDrops maps an item id to the entity types seen dropping it. With no record for this
        // item there is nothing to hunt.
        Set<String> learned = actor.mobDrops.getOrDefault(item, Map.of()).keySet();
        if (learned.isEmpty()) return false;
        candidates.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(Vec3.atCenterOf(ActorWorld.pos(actor.position)))));
        int inspected = 0;
        for (Mob mob : candidates) {
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
            if (!learned.contains(type)) continue;
            // Only mobs of a learned type count, so the ninth matching mob ends the search however
            // many other mobs were skipped.
            if (++inspected > 8) break;
            BlockPos target = mob.blockPosition();
            // A false result from approach means the actor is still travelling, which is reported
            // as ongoing pursuit rather than failure.
            if (!ActorEngine.approach(level, data, BehaviorTracker.point(level, target))) return true;
            ActorPresentation.sync(level, data, inventory);
            ServerPlayer fake = ActorPresentation.context(level, data);
            // Without physical walking the fake player is moved to the centre of the modelled
            // block, so reach and the damage source match the actor's position.
            if (!actor.preferences.physicalWalking) fake.setPos(actor.position.x() + 0.5, actor.position.y(), actor.position.z() + 0.5);
            // Shearing is used only for item ids ending in "wool", so a shearable sheep is never
            // attacked for wool.
            if (mob instanceof Sheep sheep && sheep.readyForShearing() && item.endsWith("wool")) {
                ItemStack shears = inventory.slots.stream().filter(stack -> stack.is(Items.SHEARS)).findFirst().orElse(ItemStack.EMPTY);
                // Records shears as the single missing item and gives up for this tick.
                if (shears.isEmpty()) { actor.need = "minecraft:shears"; actor.needCount = 1; return false; }
                sheep.shear(SoundSource.BLOCKS);
                ActorWorld.damage(shears);
                // The sheep's spot is recorded as a kill so collect can credit the dropped wool to
                // this mob type.
                actor.lastKill = BehaviorTracker.point(level, target);
                actor.lastKillType = type;
                actor.lastKillTick = data.model.clock;
                actor.actions++;
                actor.status = "Sheared a wild or owned-farm sheep";
                return true;
            }
            // Stock protection applies only to adult animals of a type the actor has bred before,
            // standing within 16 blocks of its base centre.
            if (mob instanceof Animal adult && actor.breeding.containsKey(type) && actor.base() != null && ActorModel.sameArea(actor.base().center, BehaviorTracker.point(level, mob.blockPosition()), 16.0)) {
                // Counts same-type adults among the eligible candidates nearby.
                long adults = candidates.stream().filter(other -> other.getType() == adult.getType() && other instanceof Animal animal && !animal.isBaby()).count();
                // Too few adults or a recent breeding: keep the stock and feed instead of attacking
                if (adults <= 2 || actor.breeding.getOrDefault(type, 0L) + 6000L > data.model.clock) {
                    // Example: a breeding recorded at clock 10000 keeps the stock protected until
                    // clock 16000, however many adults there are. Any parent that can fall in love
                    // is fed the first carried item it accepts.
                    for (Mob possibleParent : candidates) {
                        if (possibleParent instanceof Animal parent && parent.getType() == adult.getType() && parent.canFallInLove()) {
                            ItemStack food = inventory.slots.stream().filter(stack -> !stack.isEmpty() && parent.isFood(stack)).findFirst().orElse(ItemStack.EMPTY);
                            // All parents share one type, so if the first willing parent accepts
                            // no carried item, none will.
                            if (food.isEmpty()) { actor.status = "Keeping breeding stock; waiting for suitable feed"; return false; }
                            // Parents out of reach are skipped so that a closer one can still be
                            // fed this tick.
                            if (!ActorNavigation.inReach(actor.position, BehaviorTracker.point(level, parent.blockPosition()))) continue;
                            parent.setInLove(fake);
                            inventory.take(food, 1);
                            // Stamping the clock starts the 6000-tick protection window checked
                            // above.
                            actor.breeding.put(type, data.model.clock);
                            actor.actions++;
                            actor.status = "Fed breeding stock using carried food";
                            return true;
                        }
                    }
                    // When no adult can fall in love, the protected stock is left alone this tick.
                    return false;
                }
            }
            // These two types are never attacked, but they have already used up one of the eight
            // inspections.
            if (mob.getType() == EntityType.ENDER_DRAGON || mob.getType() == EntityType.WITHER) continue;
            // best starts at 1.0, so only items whose attack-damage modifiers raise a base of 1.0
            // count as weapons; slot stays -1 when nothing beats a bare hand.
            int slot = -1; double best = 1.0;
            for (int index = 0; index < Inventory.NONEQUIPMENT_SLOT_COUNT; index++) {
                ItemStack carried = inventory.slots.get(index);
                ItemAttributeModifiers modifiers = carried.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
                // Keeps only attack-damage modifiers and evaluates them for the main hand from a
                // base of 1.0. For example, a modifier adding 3 gives 4.0.
                double damage = new ItemAttributeModifiers(modifiers.modifiers().stream().filter(entry -> entry.attribute().equals(Attributes.ATTACK_DAMAGE)).toList(), false).compute(1.0, EquipmentSlot.MAINHAND);
                if (damage > best) { best = damage; slot = index; }
            }
            // Hostile mobs are not fought bare-handed; a wooden sword is requested instead.
            if (slot < 0 && mob instanceof Enemy) { actor.need = "minecraft:wooden_sword"; actor.needCount = 1; actor.status = "A combat weapon is required"; return false; }
            // A passive mob with no weapon available is punched with an empty slot selected. With
            // no empty slot the attack is abandoned.
            if (slot < 0) {
                int empty = -1;
                for (int index = 0; index < inventory.slots.size(); index++) if (inventory.slots.get(index).isEmpty()) { empty = index; break; }
                if (empty < 0) return false;
                inventory.select(actor, empty);
            } else inventory.select(actor, slot);
            ItemStack weapon = inventory.slots.get(actor.selected);
            fake.setItemInHand(InteractionHand.MAIN_HAND, weapon.copy());
            actor.combatTarget = mob.getUUID().toString();
            // Damage is clamped to 1.0 to 40.0, so an unarmed hit deals 1.
            boolean accepted = mob.hurt(level.damageSources().playerAttack(fake), (float) Math.min(40.0, Math.max(1.0, best)));
            if (accepted) ActorWorld.damage(weapon);
            // Puts the now-worn stack back in hand so that copyBack writes the damaged weapon, not
            // the copy made before the hit.
            fake.setItemInHand(InteractionHand.MAIN_HAND, weapon.copy());
            ActorPresentation.copyBack(fake, inventory);
            if (!accepted) { actor.status = "The target rejected an attack"; return true; }
            actor.combatExhaustion += 0.1;
            // Each accepted hit adds 0.1 exhaustion, and every 4.0 costs one food point, so 40
            // hits lower food by 1, never below 0.
            if (actor.combatExhaustion >= 4.0) { actor.food = Math.max(0, actor.food - 1); actor.combatExhaustion -= 4.0; }
            actor.actions++;
            // Enforces at least 20 ticks before the next action without shortening a longer delay
            // already set.
            actor.nextAction = Math.max(actor.nextAction, data.model.clock + 20L);
            // A kill records its place, type and tick so collect can credit nearby drops to this
            // type; combatTarget is cleared.
            if (!mob.isAlive()) { actor.lastKill = BehaviorTracker.point(level, target); actor.lastKillType = type; actor.lastKillTick = data.model.clock; actor.combatTarget = ""; }
            actor.status = actor.respawning ? "Actor died; waiting to respawn" : "Fighting for required resources";
            return true;
        }
        return false;
    }

    /**
     * Picks up at most one item entity per call, checking up to the 16 nearest within 8 blocks.
     * Returns true on a pickup or while walking toward the needed item.
     */
    public static boolean collect(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        if (actor.position == null) return false;
        BlockPos position = ActorWorld.pos(actor.position);
        for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class, new AABB(position).inflate(8.0)).stream().sorted(Comparator.comparingDouble(item -> item.distanceToSqr(position.getX() + 0.5, position.getY(), position.getZ() + 0.5))).limit(16).toList()) {
            if (!entity.isAlive() || !ActorPolicy.canPickup(data, entity)) continue;
            ItemStack stack = entity.getItem();
            // Items other than the current need are taken only when already in reach, so the actor
            // never detours for them.
            if (!ActorInventory.id(stack).equals(actor.need) && !ActorNavigation.inReach(position, entity.blockPosition())) continue;
            if (!ActorEngine.approach(level, data, BehaviorTracker.point(level, entity.blockPosition()))) {
                // For the needed item, an unfinished approach counts as progress; any other item
                // is skipped.
                if (ActorInventory.id(stack).equals(actor.need)) return true;
                continue;
            }
            ActorPresentation.sync(level, data, inventory);
            ServerPlayer fake = ActorPresentation.context(level, data);
            String item = ActorInventory.id(stack); int before = stack.getCount();
            // playerTouch runs the standard pickup against the fake player, and copyBack moves
            // what it received into the actor's inventory.
            entity.playerTouch(fake); ActorPresentation.copyBack(fake, inventory);
            // Success means the entity was removed or its stack shrank, which also covers a
            // partial pickup into a nearly full inventory.
            if (!entity.isAlive() || entity.getItem().getCount() < before) {
                // Example: with a kill at tick 1000, a pickup within 8 blocks at tick 1150 adds
                // one observation for lastKillType; at tick 1250 nothing is credited.
                if (ActorModel.sameArea(actor.lastKill, BehaviorTracker.point(level, entity.blockPosition()), 8.0) && data.model.clock - actor.lastKillTick <= 200L)
                    TrackingModel.increment(actor.mobDrops.computeIfAbsent(item, ignored -> new LinkedHashMap<>()), actor.lastKillType, 1L);
                actor.actions++; actor.lastProgress = data.model.clock;
                // The amount taken is the count before minus what remains, or the whole stack once
                // the entity is gone. For example, 5 before and 2 left reports 3.
                ActorProduction.pickedUp(level, data, fake, item, before - (entity.isAlive() ? entity.getItem().getCount() : 0), entity.blockPosition());
                actor.status = "Picked up nearby " + item;
                return true;
            }
        }
        return false;
    }

    static boolean eligible(ServerLevel level, TrackingData data, Mob mob) {
        // Rules out named, persistent, leashed, ridden and riding mobs, villagers, tamed animals
        // and babies.
        if (!mob.isAlive() || mob.hasCustomName() || mob.isPersistenceRequired() || mob.isLeashed() || mob.isVehicle() || mob.isPassenger() || mob instanceof AbstractVillager) return false;
        if (mob instanceof TamableAnimal tame && tame.isTame() || mob instanceof Animal animal && animal.isBaby()) return false;
        TrackingModel.Point point = BehaviorTracker.point(level, mob.blockPosition());
        if (GeneratedStructures.excluded(level, mob.blockPosition())) return false;
        // ownedFarm holds when the mob stands within 24 blocks of the base centre.
        TrackingModel.Region region = data.model.regions.get(point.regionKey()); boolean ownedFarm = data.model.actor.base() != null && ActorModel.sameArea(data.model.actor.base().center, point, 24.0);
        // Any recorded placement in the mob's region excludes it, even near the base.
        if (region != null && region.placements > 0L) return false;
        // Otherwise a mob qualifies near the base, in an unrecorded region, or in a region with no
        // storage or bed features and fewer than 12 materials in total.
        return ownedFarm || region == null || region.placements == 0L && region.currentFeatures.getOrDefault("storage", 0L) == 0L && region.currentFeatures.getOrDefault("bed", 0L) == 0L && TrackingModel.total(region.currentMaterials) < 12L;
    }

    public static void vitals(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        // Eats at most one plain food per call, skipping food with effects, when food is below 18,
        // or below 20 while hurt.
        if (actor.food < 18 || actor.food < 20 && actor.health < 20.0F) for (ItemStack stack : inventory.slots) {
            FoodProperties food = stack.get(DataComponents.FOOD); if (food == null || !food.effects().isEmpty()) continue;
            // The item is taken from a copy first, so a food whose leftover item cannot fit leaves
            // the real inventory untouched.
            ItemStack remainder = stack.getCraftingRemainingItem(); ActorInventory copy = inventory.copy();
            if (!copy.take(stack, 1) || !remainder.isEmpty() && !copy.add(remainder)) continue;
            // Copies the non-equipment slots back, committing the meal.
            for (int index = 0; index < Inventory.NONEQUIPMENT_SLOT_COUNT; index++) inventory.slots.set(index, copy.slots.get(index));
            // Nutrition is capped at 20; for example, food 17 plus 6 gives 20.
            actor.food = Math.min(20, actor.food + food.nutrition()); actor.lastMeal = data.model.clock; break;
        }
        // The check passes in the first ACTOR_INTERVAL ticks of each 80-tick cycle. For example,
        // with an interval of 20, clock 170 gives 10 and heals 1.
        if (actor.food >= 18 && actor.health < 20.0F && data.model.clock % 80L < TrackingConfig.ACTOR_INTERVAL.get()) actor.health = Math.min(20.0F, actor.health + 1.0F);
        // Starvation stops at 1 health, so hunger alone never kills.
        if (actor.food == 0 && actor.health > 1.0F && data.model.clock % 80L < TrackingConfig.ACTOR_INTERVAL.get()) actor.health -= 1.0F;
        // Fire costs 1 health per call with no floor, so it can lead to death.
        if (level.getBlockState(ActorWorld.pos(actor.position)).is(Blocks.FIRE)) actor.health -= 1.0F;
        if (actor.health <= 0.0F) die(level, data, inventory);
    }

    public static void die(ServerLevel level, TrackingData data, ActorInventory inventory) {
        // Uses the generic death message with the name Raj.
        die(level, data, inventory, Component.translatable("death.attack.generic", Component.literal("Raj")));
    }

    public static void die(ServerLevel level, TrackingData data, ActorInventory inventory, Component message) {
        ActorModel actor = data.model.actor;
        // A second death while already respawning drops and counts nothing.
        if (actor.respawning) return;
        if (!level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            for (int index = 0; index < inventory.armor.size(); index++) {
                ItemStack stack = inventory.armor.get(index); if (stack.isEmpty()) continue;
                ItemEntity drop = new ItemEntity(level, actor.position.x() + 0.5, actor.position.y() + 0.5, actor.position.z() + 0.5, stack.copy());
                drop.setDefaultPickUpDelay();
                // A refused drop returns before the death is recorded, so the remaining items stay
                // in place and a later vitals call with health still at or below zero tries again.
                if (!level.addFreshEntity(drop)) return;
                // A slot is cleared only after its drop entity was added, so no item vanishes
                // without a dropped copy.
                inventory.armor.set(index, ItemStack.EMPTY);
            }
            for (int index = 0; index < Inventory.NONEQUIPMENT_SLOT_COUNT; index++) {
                ItemStack stack = inventory.slots.get(index); if (stack.isEmpty()) continue;
                ItemEntity drop = new ItemEntity(level, actor.position.x() + 0.5, actor.position.y() + 0.5, actor.position.z() + 0.5, stack.copy());
                drop.setDefaultPickUpDelay();
                if (!level.addFreshEntity(drop)) { actor.status = "Death drops were refused; respawn is waiting"; return; }
                inventory.slots.set(index, ItemStack.EMPTY);
            }
        }
        // Each death adds 4 to the "death" dislike.
        actor.dislikes.merge("death", 4L, Long::sum); actor.deaths++; actor.respawning = true; actor.health = 0.0F;
        actor.recipe = ""; actor.destination = null; actor.combatTarget = ""; actor.status = "Actor died";
        // save stores the emptied inventory on the model, and setDirty marks the data for saving.
        ActorPresentation.death(level, data, message); inventory.save(actor, level.registryAccess()); data.setDirty();
    }

    public static boolean respawn(ServerLevel level, TrackingData data) {
        ActorModel actor = data.model.actor;
        // A valid bed is used first, otherwise the birth point; the chosen point must be in this
        // dimension.
        TrackingModel.Point point = validBed(level, actor.bed) ? actor.bed : actor.birth;
        if (point == null || !point.dimension().equals(level.dimension().location().toString())) return false;
        BlockPos base = ActorWorld.pos(point);
        // Tries the point itself and then its four horizontal neighbours; the first walkable one
        // wins.
        for (BlockPos candidate : List.of(base, base.north(), base.south(), base.east(), base.west())) if (ActorNavigation.walkable(level, candidate)) {
            actor.position = BehaviorTracker.point(level, candidate); actor.destination = null; actor.health = 20.0F; actor.food = 20; actor.respawning = false;
            // Sets a 200-tick pause before the next action and resets lastProgress so recover does
            // not see the actor as stuck right away.
            actor.nextAction = data.model.clock + 200L; actor.lastProgress = data.model.clock; data.setDirty(); return true;
        }
        return false;
    }

    public static boolean recover(ServerLevel level, TrackingData data) {
        ActorModel actor = data.model.actor;
        // Acts only with a valid bed and after ACTOR_STUCK_TICKS without progress.
        if (actor.bed == null || !validBed(level, actor.bed) || data.model.clock - actor.lastProgress < TrackingConfig.ACTOR_STUCK_TICKS.get()) return false;
        // respawn refills health and food, so the saved values are restored and the return home
        // does not heal.
        float health = actor.health; int food = actor.food; boolean moved = respawn(level, data); actor.health = health; actor.food = food;
        if (moved) actor.status = "Returned to the actor's bed after getting stuck";
        return moved;
    }

    public static boolean validBed(ServerLevel level, TrackingModel.Point bed) {
        // Requires the bed to be in this dimension, beds to work there, and both halves to be
        // loaded.
        if (bed == null || !bed.dimension().equals(level.dimension().location().toString()) || !level.dimensionType().bedWorks() || !Visibility.loaded(level, ActorWorld.pos(bed))) return false;
        BlockPos pos = ActorWorld.pos(bed); BlockState state = level.getBlockState(pos); if (!(state.getBlock() instanceof BedBlock)) return false;
        // From the foot the head lies in the FACING direction; from the head the foot lies
        // opposite.
        BlockPos other = pos.relative(state.getValue(BedBlock.PART) == BedPart.FOOT ? state.getValue(BedBlock.FACING) : state.getValue(BedBlock.FACING).getOpposite());
        return Visibility.loaded(level, other) && level.getBlockState(other).getBlock() == state.getBlock() && level.getBlockState(other).getValue(BedBlock.PART) != state.getValue(BedBlock.PART);
    }
}
