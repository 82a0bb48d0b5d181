/*
 * Scores a fighter's gear from held items and armor, learns per-entity-type boss statistics from
 * damage and death events, and drives an actor that indexes resources, plans harvests, travels
 * between dimensions and fights bosses. The static scoring and observing methods write into the
 * actor model held by TrackingData, so every event handler calls setDirty after changing it. The
 * instance methods analyze, resourceDimension and work each return early until the model clock
 * passes a deadline stored in this object's fields. work also keeps the current boss and its
 * fight-progress markers in those fields between calls. The headspace dimension is left out of
 * both the event learning and the dimension scans.
 */
package com.telmevan.raj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class ActorProgression {
    /**
     * Clock value before which analyze does nothing; it is advanced by 100 ticks on each run.
     */
    private long nextAnalysis;
    private long nextFight;
    /**
     * Round-robin position over the non-headspace dimensions; only one dimension is indexed per
     * analysis.
     */
    private int dimensionCursor;
    private long nextDimensionSearch;
    private long dimensionDeadline;
    /**
     * Empty means no cross-dimension trip is under way; otherwise it holds the dimension id being
     * travelled to until dimensionDeadline.
     */
    private String dimensionTarget = "";
    private UUID target;
    /**
     * fightStarted and startingHealth mark the last time the target lost more than one health
     * point, which work uses to detect a stalled fight.
     */
    private long fightStarted;
    private float startingHealth;

    /**
     * Keeps only the modifiers for the requested attribute that the stack applies in this slot,
     * rewraps them under the ANY slot group so compute accepts them for the given slot, and
     * returns base with those modifiers applied.
     */
    public static double attribute(ItemStack stack, Holder<Attribute> attribute, EquipmentSlot slot,
            double base) {
        List<ItemAttributeModifiers.Entry> modifiers = new ArrayList<>();
        stack.forEachModifier(slot, (type, modifier) -> {
            if (type.equals(attribute)) {
                modifiers.add(new ItemAttributeModifiers.Entry(type, modifier, EquipmentSlotGroup.ANY));
            }
        });
        return new ItemAttributeModifiers(modifiers, false).compute(base, slot);
    }

    /**
     * Rough damage-per-second score of attack damage (base 1) times attack speed (base 4), with
     * speed floored at 0.1. An item adding +5 damage and -2.4 speed gives 6 × 1.6 = 9.6; an empty
     * hand or an item with no damage bonus scores 1.0.
     */
    public static double weapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return 1.0;
        }
        double damage = attribute(stack, Attributes.ATTACK_DAMAGE, EquipmentSlot.MAINHAND, 1.0);
        double speed = attribute(stack, Attributes.ATTACK_SPEED, EquipmentSlot.MAINHAND, 4.0);
        return damage <= 1.0 ? 1.0 : Math.max(0.0, damage) * Math.max(0.1, speed);
    }

    /**
     * Non-armor items score 0. Otherwise the result is the larger of the item's defense and its
     * computed ARMOR, plus 0.4 per toughness and 2 per knockback resistance; defense 6 with
     * toughness 2 gives 6 + 0.8 = 6.8.
     */
    public static double armor(ItemStack stack) {
        if (!(stack.getItem() instanceof ArmorItem item)) {
            return 0.0;
        }
        EquipmentSlot slot = item.getEquipmentSlot();
        return Math.max(item.getDefense(), attribute(stack, Attributes.ARMOR, slot, 0.0))
                + attribute(stack, Attributes.ARMOR_TOUGHNESS, slot, 0.0) * 0.4
                + attribute(stack, Attributes.KNOCKBACK_RESISTANCE, slot, 0.0) * 2.0;
    }

    /**
     * Requires at least 80 max health, so a monster with 40 max health never counts, whatever its
     * type.
     */
    public static boolean boss(LivingEntity entity) {
        return entity.getMaxHealth() >= 80.0F && (entity instanceof Enemy || entity.getType() == EntityType.ENDER_DRAGON || entity.getType() == EntityType.WITHER);
    }

    /**
     * Entries are keyed by entity-type registry id and created on first sight. Health and attack
     * only ever rise, while armor is overwritten with the latest value; attack falls back to 4 for
     * entities without an attack-damage attribute. Callers that need the change saved must mark
     * the data dirty themselves.
     */
    public static ActorModel.BossKnowledge observe(ActorModel actor, LivingEntity entity) {
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        ActorModel.BossKnowledge known = actor.bossKnowledge.computeIfAbsent(type, ignored -> new ActorModel.BossKnowledge());
        known.health = Math.max(known.health, entity.getMaxHealth());
        known.armor = entity.getArmorValue();
        known.attack = Math.max(known.attack,
                entity.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE) ? entity.getAttributeValue(Attributes.ATTACK_DAMAGE) : 4.0);
        return known;
    }

    /**
     * Weapon score scaled by 8% per armor point and 3% per toughness point; a 9.6 weapon with 10
     * armor and no toughness scores 9.6 × 1.8 = 17.28.
     */
    public static double gear(LivingEntity player) {
        return weapon(player.getMainHandItem())
                * (1.0 + player.getArmorValue() * 0.08 + player.getAttributeValue(Attributes.ARMOR_TOUGHNESS) * 0.03);
    }

    /**
     * Two independent checks: a player hurt by a boss raises the boss type's worst recorded
     * incoming hit (original, pre-reduction damage), and a boss hurt by a player updates its mean
     * outgoing damage.
     */
    public static void damage(LivingDamageEvent.Post event) {
        if (event.getEntity().level().dimension().equals(ActorHeadspace.DIMENSION) || event.getNewDamage() <= 0) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && event.getSource().getEntity() instanceof LivingEntity attacker && boss(attacker)) {
            TrackingData data = TrackingData.get(player.getServer());
            ActorModel.BossKnowledge known = observe(data.model.actor, attacker);
            known.incoming = Math.max(known.incoming, event.getOriginalDamage());
            data.setDirty();
        }
        if (boss(event.getEntity()) && event.getSource().getEntity() instanceof ServerPlayer sourcePlayer) {
            TrackingData data = TrackingData.get(sourcePlayer.getServer());
            // On the first hit the divisor is 1, so the mean becomes exactly that hit's damage;
            // from the 64th hit on, each hit moves it by a fixed 1/64 of the difference.
            ActorModel.BossKnowledge known = observe(data.model.actor, event.getEntity());
            // Running mean of dealt damage, weighted over at most the last 64 hits
            known.outgoing += (event.getNewDamage() - known.outgoing) / Math.min(64L, ++known.hits);
            data.setDirty();
        }
    }

    /**
     * The else-if means a single death is counted once, either as a win for a boss killed by a
     * player or as a loss for a player killed by a boss.
     */
    public static void death(LivingDeathEvent event) {
        if (event.getEntity().level().dimension().equals(ActorHeadspace.DIMENSION)) {
            return;
        }
        if (boss(event.getEntity()) && event.getSource().getEntity() instanceof ServerPlayer player) {
            TrackingData data = TrackingData.get(player.getServer());
            ActorModel.BossKnowledge known = observe(data.model.actor, event.getEntity());
            known.wins++;
            double score = gear(player);
            // Zero marks no recorded win, so the first win always sets it; later wins keep the
            // lowest gear score that has beaten this boss type.
            if (known.winningGear == 0.0 || score < known.winningGear) {
                known.winningGear = score;
            }
            data.setDirty();
        } else if (event.getEntity() instanceof ServerPlayer victim && event.getSource().getEntity() instanceof LivingEntity attacker && boss(attacker)) {
            TrackingData data = TrackingData.get(victim.getServer());
            observe(data.model.actor, attacker).losses++;
            data.setDirty();
        }
    }

    public void analyze(ServerLevel level, TrackingData data, ActorInventory inventory, ActorRecipes recipes, ActorResourceKnowledge resources) {
        ActorModel actor = data.model.actor;
        // Needs progression level 2 or above and runs at most once per 100 clock ticks.
        if (actor.preferences.progression < 2 || data.model.clock < nextAnalysis) {
            return;
        }
        nextAnalysis = data.model.clock + 100;
        List<ServerLevel> dimensions = StreamSupport.stream(level.getServer().getAllLevels().spliterator(), false)
                .filter(world -> !world.dimension().equals(ActorHeadspace.DIMENSION)).toList();
        if (!dimensions.isEmpty()) {
            // floorMod keeps the index in range even after the cursor wraps; with three dimensions
            // successive runs index 0, 1, 2, 0 and so on.
            resources.index(dimensions.get(Math.floorMod(dimensionCursor++, dimensions.size())), 4);
        }
        // Notes are rebuilt from scratch on every run, so they only reflect the latest analysis.
        actor.progressionNotes.clear();
        // Starts from at most 12 distinct ore block ids among known resources; the goal loop below
        // may extend the list.
        actor.progressionHarvestTargets = actor.resources.values().stream()
                .map(ActorModel.Resource::state)
                .map(BlockValues::state)
                .flatMap(Optional::stream)
                .filter(Terrain::ore)
                .map(BlockEvidence::id)
                .distinct()
                .limit(12)
                .collect(Collectors.toCollection(ArrayList::new));
        double best = inventory.slots.stream().mapToDouble(ActorProgression::weapon).max().orElse(1.0);
        actor.progressionNotes.add("Best carried weapon damage per second: " + Math.round(best));
        // An explicit craft request takes priority over the general goal.
        String goal = actor.craftRequest.isEmpty() ? actor.goal : actor.craftRequest;
        if (!goal.isEmpty()) {
            actor.progressionNotes.add("Progression target: " + goal);
            // Only the first six required items are examined, each paired with the dimensions
            // whose index already shows a habitat for it.
            for (Map.Entry<String, Integer> entry : recipes.requirements(level, data, inventory, goal, 1).entrySet()
                    .stream().limit(6).toList()) {
                List<String> sources = dimensions.stream()
                        .filter(world -> !resources.habitats(world, entry.getKey()).isEmpty())
                        .map(world -> world.dimension().location().toString())
                        .toList();
                actor.progressionNotes.add(entry.getKey() + " x" + entry.getValue() + ": " +
                        (sources.isEmpty() ? "source not indexed yet" : sources));
                // The first known source block, in any dimension, that needs the right tool for
                // drops decides both the extra harvest target and the tool note.
                BlockState state = dimensions.stream()
                        .flatMap(world -> resources.sources(world, entry.getKey()).stream())
                        .filter(BlockState::requiresCorrectToolForDrops)
                        .findFirst().orElse(null);
                if (state != null) {
                    // The cap of 16 leaves room for up to four goal-specific blocks beyond the 12
                    // ore targets, without duplicates.
                    if (actor.progressionHarvestTargets.size() < 16 && !actor.progressionHarvestTargets.contains(BlockEvidence.id(state))) {
                        actor.progressionHarvestTargets.add(BlockEvidence.id(state));
                    }
                    String tool = recipes.harvestTool(level, data, inventory, state);
                    actor.progressionNotes.add("Harvest requirement: " + state.getBlock() + " needs " +
                            (tool.isEmpty() ? "an unproven tool" : tool));
                }
            }
        }
        if (actor.position != null) {
            // Records at most eight qualifying bosses within 48 blocks so their stats are known
            // before any fight.
            for (Mob mob : level.getEntitiesOfClass(Mob.class,
                            new AABB(ActorWorld.pos(actor.position)).inflate(48.0), ActorProgression::boss).stream().limit(8L).toList()) {
                observe(actor, mob);
            }
        }
    }

    /**
     * Returns true while it is steering the actor toward another dimension. With no trip under way
     * it searches at most every 1200 ticks, and only when the current level has no indexed habitat
     * for the item. It then takes the first recorded route from the current dimension to a
     * non-headspace dimension that has one.
     */
    public boolean resourceDimension(ServerLevel level, TrackingData data, String item, ActorResourceKnowledge resources, ActorEngine engine) {
        ActorModel actor = data.model.actor;
        if (actor.preferences.progression < 2 || !actor.activity.isEmpty()) {
            return false;
        }
        if (!dimensionTarget.isEmpty()) {
            // Arrival or passing the 600-tick deadline ends the trip and blocks new searches for
            // 2400 ticks.
            if (actor.position.dimension().equals(dimensionTarget) || data.model.clock > dimensionDeadline) {
                dimensionTarget = "";
                nextDimensionSearch = data.model.clock + 2400;
                return false;
            }
            // Travel is requested again on every call while the trip lasts.
            engine.travel(level.getServer(), data, dimensionTarget);
            return true;
        }
        if (data.model.clock < nextDimensionSearch || !resources.habitats(level, item).isEmpty()) {
            return false;
        }
        nextDimensionSearch = data.model.clock + 1200;
        ActorModel.Route route = actor.routes.stream().filter(value -> value.from().dimension().equals(actor.position.dimension()))
                .filter(value -> {
                    ServerLevel world = ActorEngine.level(level.getServer(), value.to().dimension());
                    return world != null && !world.dimension().equals(ActorHeadspace.DIMENSION)
                            && !resources.habitats(world, item).isEmpty();
                })
                .findFirst().orElse(null);
        if (route == null) {
            return false;
        }
        dimensionTarget = route.to().dimension();
        dimensionDeadline = data.model.clock + 600;
        actor.progressionNotes.add("Trying a recorded route to " + dimensionTarget + " for " + item);
        engine.travel(level.getServer(), data, dimensionTarget);
        return true;
    }

    /**
     * Compares estimated kill time against estimated survival time. Example: best weapon 9.6 and
     * armor defense 15 give protection 2.2. Known incoming 10 gives max(2, 10/2.2) = 4.55 per hit,
     * and known armor 6 gives effective damage 9.6 × 0.8 = 7.68. A boss at 100 health then needs
     * 13.0, while an actor at 20 health survives (20-6)/4.55 × 2 = 6.2. Since 13.0 exceeds 6.2 ×
     * 0.35, the actor is not ready.
     */
    public static boolean ready(ActorModel actor, ActorInventory inventory, LivingEntity mob, ActorModel.BossKnowledge known) {
        double damage = inventory.slots.stream().mapToDouble(ActorProgression::weapon).max().orElse(1.0);
        // Counts only the items' base defense, not the modifier-aware score from armor.
        double armor = inventory.armor.stream().mapToDouble(stack -> stack.getItem() instanceof ArmorItem item ? item.getDefense() : 0.0).sum();
        double protection = 1.0 + Math.min(20.0, armor) * 0.08;
        double incoming = Math.max(2.0, Math.max(known.incoming, known.attack) / protection);
        double effective = damage * Math.max(0.2, 1.0 - known.armor / 30.0);
        double killTime = mob.getHealth() / Math.max(1.0, effective);
        double survival = Math.max(0, actor.health - 6F) / Math.max(1.0, incoming) * 2.0;
        // Proven only if this boss type has been beaten with a gear score no higher than the
        // current damage × protection.
        boolean proven = known.wins > 0 && damage * protection >= known.winningGear;
        // The estimated kill time must stay well below the estimated survival time; proven gear allows a tighter margin
        return actor.health >= 18F && actor.food >= 16 && armor >= 12.0 && damage >= 6.0
                && killTime < survival * (proven ? 0.9 : actor.preferences.progression >= 3 ? 0.6 : 0.35);
    }

    /**
     * Returns true when it used the tick for the fight, including withdrawing or moving closer.
     * Each call picks or keeps a target, checks for withdrawal, approaches, equips the best weapon
     * and attacks.
     */
    public boolean work(ServerLevel level, TrackingData data, ActorInventory inventory) {
        ActorModel actor = data.model.actor;
        if (actor.preferences.progression < 2 || actor.position == null || !actor.activity.isEmpty() || actor.respawning) {
            return false;
        }
        // The stored target is dropped if it is no longer a living entity in this level.
        LivingEntity mob = target == null ? null : level.getEntity(target) instanceof LivingEntity living ? living : null;
        if (mob == null || !mob.isAlive()) {
            target = null;
            actor.progressionBoss = "";
            if (data.model.clock < nextFight) {
                return false;
            }
            // Looks for a new target at most every 200 ticks and takes the weakest boss by max
            // health within 48 blocks that ready approves.
            nextFight = data.model.clock + 200;
            mob = level.getEntitiesOfClass(Mob.class, new AABB(ActorWorld.pos(actor.position)).inflate(48.0),
                            entity -> boss(entity) && ready(actor, inventory, entity, observe(actor, entity)))
                    .stream().min(Comparator.comparingDouble(LivingEntity::getMaxHealth)).orElse(null);
            if (mob == null) {
                return false;
            }
            target = mob.getUUID();
            fightStarted = data.model.clock;
            startingHealth = mob.getHealth();
        }
        actor.progressionBoss = mob.getUUID().toString();
        // Any loss of more than one health point counts as progress and restarts the stall timer.
        if (mob.getHealth() < startingHealth - 1F) {
            startingHealth = mob.getHealth();
            fightStarted = data.model.clock;
        }
        // && binds tighter than ||, so the stall check is a single condition: more than 200 ticks
        // without progress. Withdrawal clears the target and blocks new fights for 6000 ticks.
        if (actor.health < 10F || actor.food < 10 || data.model.clock - fightStarted > 200 && mob.getHealth() >= startingHealth - 1F) {
            target = null;
            actor.progressionBoss = "";
            nextFight = data.model.clock + 6000;
            if (actor.base() != null) {
                actor.destination = actor.base().center;
            }
            actor.status = "Withdrawing from a boss fight that is too costly or not progressing";
            return true;
        }
        if (!ActorEngine.approach(level, data, BehaviorTracker.point(level, mob.blockPosition()))) {
            return true;
        }
        int slot = 0;
        // Picks the first slot with the highest weapon score; slot 0 is kept if nothing beats it.
        for (int i = 1; i < inventory.slots.size(); i++) {
            if (weapon(inventory.slots.get(i)) > weapon(inventory.slots.get(slot))) {
                slot = i;
            }
        }
        inventory.select(actor, slot);
        ActorPresentation.sync(level, data, inventory);
        ServerPlayer player = ActorPresentation.context(level, data);
        // Attacks only at 95% charge or more and within 7 blocks (49 is 7 squared).
        if (player.getAttackStrengthScale(0) < 0.95F || player.distanceToSqr(mob) > 49.0) {
            return true;
        }
        Entity hit = mob;
        // For the dragon the nearest of its part entities is struck, with the head as the
        // fallback.
        if (mob instanceof EnderDragon dragon) {
            hit = Arrays.stream(dragon.getSubEntities()).min(Comparator.comparingDouble(part -> part.distanceToSqr(player)))
                    .orElse(dragon.head);
        }
        player.attack(hit);
        player.resetAttackStrengthTicker();
        // Copies the player's inventory back after the attack so any change to the held item is
        // kept.
        ActorPresentation.copyBack(player, inventory);
        actor.actions++;
        actor.status = "Fighting " + BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()) + " with carried gear";
        return true;
    }
}
