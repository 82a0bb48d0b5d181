// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** An entity with health, attributes and equipment; it can be hurt and die. */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float yHeadRot;
    private BlockPos sleepingPos;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    public int hurtTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(type.getDefaultAttributes());
        health = getMaxHealth();
    }

    @Override
    public void tick() {
        super.tick();
        // This tick runs no AI or travel, unlike the game's.
        detectEquipmentUpdates();
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        // Using an item goes on while the same stack stays in that hand.
        if (!useItem.isEmpty() && getItemInHand(usedHand) != useItem) useItem = ItemStack.EMPTY;
        else if (!useItem.isEmpty() && --useItemRemaining <= 0) completeUsingItem();
    }

    /** Jumping off the ground: an upward push of 0.42, posting LivingJumpEvent. */
    public void jumpFromGround() {
        // Fixed here; the game adds Jump Boost, the block's jump factor and a sprint push.
        setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    // Using items: food is eaten once its eating time (1.6 seconds for most) has passed
    public void startUsingItem(InteractionHand hand) {
        // Only food can be used here; in the game bows, shields and other timed items can too.
        FoodProperties food = getItemInHand(hand).get(DataComponents.FOOD);
        if (!useItem.isEmpty() || food == null) return;
        useItem = getItemInHand(hand);
        usedHand = hand;
        useItemRemaining = Math.round(food.eatSeconds() * 20);
    }

    /** The food is eaten (a player's food level rises by its nutrition), one is used up and LivingEntityUseItemEvent.Finish is posted. */
    private void completeUsingItem() {
        ItemStack used = useItem.copy();
        // Only nutrition is added here; the game's eating also adds saturation.
        if (this instanceof Player player) player.getFoodData().setFoodLevel(player.getFoodData().getFoodLevel() + used.get(DataComponents.FOOD).nutrition());
        useItem.shrink(1);
        if (useItem.isEmpty()) setItemInHand(usedHand, ItemStack.EMPTY);
        useItem = ItemStack.EMPTY;
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used));
    }

    // Attributes and health
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public boolean isBaby() { return false; }

    public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public boolean isFallFlying() { return getSharedFlag(7); }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F) : getDefaultDimensions(pose);
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    /** One tick of motion: the input (in world axes) is added, the body moves, then gravity and drag apply. */
    public void travel(Vec3 input) {
        // Ground drag ignores the block and movement speed is not used, unlike the game.
        move(getDeltaMovement().add(input));
        Vec3 motion = getDeltaMovement();
        double drag = onGround() ? 0.546 : 0.91;
        setDeltaMovement(motion.x * drag, isNoGravity() ? motion.y * 0.98 : (motion.y - 0.08) * 0.98, motion.z * drag);
    }

    // Equipment
    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slot(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(slot(hand), stack); }

    private static EquipmentSlot slot(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }

    /** Moves the attribute modifiers of changed equipment: the old stack's come off, the new stack's go on. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
            if (ItemStack.matches(old, now)) continue;
            old.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.addTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    // Damage and death
    /** Armor takes 4% per point (at most 80%); the hit starts 10 ticks of immunity. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // During immunity this stub refuses any hit; the game lets a bigger hit through for the
        // difference.
        if (isInvulnerableTo(source) || isDeadOrDying() || invulnerableTime > 10 || amount <= 0) return false;
        NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source));
        // Armor toughness and the size of the hit are not used here, unlike the game's armor
        // formula.
        float dealt = amount * (1F - Math.min(20, getArmorValue()) / 25F);
        invulnerableTime = 20;
        hurtTime = 10;
        setHealth(health - dealt);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, dealt));
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        setPose(Pose.DYING);
        List<ItemEntity> drops = new ArrayList<>();
        dropAllDeathLoot(drops);
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, drops));
        // Drops spawn even if LivingDropsEvent is canceled here; in NeoForge canceling it stops
        // them.
        for (ItemEntity drop : drops) level().addFreshEntity(drop);
        // Removed at once here; the game removes a dead mob after its death animation of 20 ticks.
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    /** Collects what this entity drops on death (a roll of its loot table) as item entities at its position. */
    protected void dropAllDeathLoot(List<ItemEntity> drops) {
        for (ItemStack stack : LootTable.get(getLootTable().location()).getRandomItems(new Random())) spawnDrop(drops, stack);
    }

    protected void spawnDrop(List<ItemEntity> drops, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity drop = new ItemEntity(level(), getX(), getY() + 0.5, getZ(), stack);
        drop.setDefaultPickUpDelay();
        drops.add(drop);
    }

    /** The loot table "minecraft:entities/<type>". */
    public ResourceKey<LootTable> getLootTable() { return getType().getDefaultLootTable(); }

    // Sleeping
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public boolean isSleeping() { return sleepingPos != null; }

    public void startSleeping(BlockPos bed) {
        sleepingPos = bed.immutable();
        setPose(Pose.SLEEPING);
        setPos(bed.getX() + 0.5, bed.getY() + 0.6875, bed.getZ() + 0.5);
    }

    public void stopSleeping() {
        // The entity is put on top of the bed here; the game looks for a free spot beside it.
        if (sleepingPos != null) setPos(sleepingPos.getX() + 0.5, sleepingPos.getY() + 1, sleepingPos.getZ() + 0.5);
        sleepingPos = null;
        setPose(Pose.STANDING);
    }
}
