// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** A player: profile, inventory (its hands and armor are the equipment), abilities, food, menus and attacks. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public FishingHook fishing;
    public int experienceLevel;
    protected int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        gameProfile = profile;
        setUUID(profile.getId());
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0);
    }

    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
        cooldowns.tick();
        // Item entities within reach of the body are picked up.
        if (isAlive() && !isSpectator()) for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1, 0.5, 1))) item.playerTouch(this);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /** ServerPlayer answers these from its game mode. */
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Always false in this stub, while Minecraft asks the game mode.
     */
    public boolean isSpectator() { return false; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case SWIMMING, FALL_FLYING -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case DYING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F);
            // A sleeping player keeps this standing box here, while Minecraft shrinks it to 0.2 by
            // 0.2 blocks.
            default -> EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
        };
    }

    /**
     * Unlike Minecraft, this also stops damage that bypasses invulnerability, like the void, and
     * ignores the damage game rules.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) { return super.isInvulnerableTo(source) || abilities.invulnerable; }

    // Reach: measured from the eyes to the nearest point of the target box
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public boolean canInteractWithBlock(BlockPos pos, double slack) {
        double reach = blockInteractionRange() + slack;
        return distanceSqr(new AABB(pos), getEyePosition()) < reach * reach;
    }

    public boolean canInteractWithEntity(AABB box, double slack) {
        double reach = entityInteractionRange() + slack;
        return distanceSqr(box, getEyePosition()) < reach * reach;
    }

    private static double distanceSqr(AABB box, Vec3 point) {
        double dx = Math.max(Math.max(box.minX - point.x, point.x - box.maxX), 0);
        double dy = Math.max(Math.max(box.minY - point.y, point.y - box.maxY), 0);
        double dz = Math.max(Math.max(box.minZ - point.z, point.z - box.maxZ), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    // Attacks: a full swing takes 20 / attack speed ticks; an early swing deals 20% to 100% of the damage
    public float getAttackStrengthScale(float partialTick) {
        double delay = 20.0 / getAttributeValue(Attributes.ATTACK_SPEED);
        return (float) Math.max(0, Math.min(1, (attackStrengthTicker + partialTick) / delay));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        float scale = getAttackStrengthScale(0.5F);
        // Only scaled base damage is dealt here; Minecraft also adds critical hits, sweeps,
        // knockback and enchantment bonuses.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + scale * scale * 0.8F);
        resetAttackStrengthTicker();
        if (damage <= 0 || !target.hurt(level().damageSources().playerAttack(this), damage)) return;
        ItemStack weapon = getMainHandItem();
        if (weapon.isDamageableItem()) weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
    }

    /** Uses the entity (feeding, shearing...) with the stack in that hand. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator() || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity)).isCanceled()) return InteractionResult.PASS;
        // If the entity passes, Minecraft then lets the held item act on a living target; this
        // stub does not.
        return entity.interact(this, hand);
    }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state);
    }

    /** Throws the stack from the eyes (picked up after 40 ticks); null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        // A cancelled toss still drops the item here, while NeoForge returns null and spawns
        // nothing.
        NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this));
        level().addFreshEntity(item);
        return item;
    }

    // Sleeping: only in a bed within 3 blocks
    public boolean startSleepInBed(BlockPos bed) {
        // Minecraft also refuses sleep by day or with monsters near; this stub checks only the
        // block and distance.
        if (isSleeping() || !(level().getBlockState(bed).getBlock() instanceof BedBlock)
                || distanceToSqr(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5) > 9) return false;
        startSleeping(bed);
        return true;
    }

    /**
     * Both flags are ignored here; Minecraft uses them for the sleep timer and the sleeper count.
     */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) { stopSleeping(); }

    /** Without keepInventory every carried stack drops where the player died. */
    @Override
    protected void dropAllDeathLoot(List<ItemEntity> drops) {
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) spawnDrop(drops, inventory.removeItemNoUpdate(slot));
    }
}
