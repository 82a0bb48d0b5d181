/*
 * Decides which blocks and containers count as general storage, and manages the actor's carried
 * supplies at its base. preference and general exclude furnaces, brewing stands, crafters and
 * recipe stations, and refresh drops base storage points that no longer pass general. makeRoom
 * drops one stack at the base as a tagged, never-expiring item entity, and retrieveStaged picks
 * such a tagged drop back up through a player context. consolidate merges partial stacks or, when
 * the inventory is nearly full, combines duplicate tools with a repair recipe. The approach-based
 * methods return true while still walking, so true means work in progress or done.
 */
package com.telmevan.raj;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ActorStorage {
  private ActorStorage() {
  }

  /**
   * Returns false for ids that do not parse or name no registered block, and for processing blocks
   * and stations; any other block id is accepted.
   */
  public static boolean preference(final ServerLevel level, final TrackingData data,
      final String item) {
    final var id = ResourceLocation.tryParse(item);
    final Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
    return block != null && !(block instanceof AbstractFurnaceBlock)
        && !(block instanceof BrewingStandBlock) && !(block instanceof CrafterBlock)
        && !ActorEngine.get(level.getServer(), data).recipes().isStation(item);
  }

  /**
   * Requires an item handler at the position. Besides excluding processing blocks and stations, it
   * needs at least 9 slots, a block id containing drawer or storage, or an id the actor has a
   * storage preference for. A 5-slot container therefore passes only through a preference.
   */
  public static boolean general(final ServerLevel level, final TrackingData data,
      final BlockPos pos) {
    final var handler = ActorEngine.handler(level, pos);
    if (handler == null) return false;
    final var blockEntity = level.getBlockEntity(pos);
    final var id = BlockEvidence.id(level.getBlockState(pos));
    return !(blockEntity instanceof AbstractFurnaceBlockEntity)
        && !(blockEntity instanceof BrewingStandBlockEntity)
        && !(blockEntity instanceof CrafterBlockEntity)
        && !ActorEngine.get(level.getServer(), data).recipes().isStation(id)
        && (handler.getSlots() >= 9 || id.contains("drawer") || id.contains("storage")
        || data.model.actor.storagePreferences.containsKey(id));
  }

  public static void refresh(final ServerLevel level, final TrackingData data) {
    final var base = data.model.actor.base();
    if (base == null) return;
    // Only points in this level's dimension at loaded positions are rechecked. Others are kept,
    // because their block cannot be inspected now.
    base.storage.removeIf(point -> point.dimension().equals(level.dimension().location().toString())
        && Visibility.loaded(level, ActorWorld.pos(point)) && !general(level, data, ActorWorld.pos(point)));
  }

  public static boolean retrieveStaged(final ServerLevel level, final TrackingData data,
      final ActorInventory inventory, final String wanted) {
    final var actor = data.model.actor;
    final var base = actor.base();
    if (base == null || !base.center.dimension().equals(level.dimension().location().toString()))
      return false;
    // Finds drops within 12 blocks of the base centre that makeRoom tagged as staged, that hold
    // the wanted item and that name this actor as owner.
    final var dropped = level.getEntitiesOfClass(ItemEntity.class,
        new AABB(ActorWorld.pos(base.center)).inflate(12D),
        item -> item.isAlive() && item.getPersistentData().getBoolean("raj_staged_supply")
            && ActorInventory.id(item.getItem()).equals(wanted)
            && item.getPersistentData().hasUUID("raj_player_owner")
            && item.getPersistentData().getUUID("raj_player_owner").toString().equals(actor.id));
    if (dropped.isEmpty()) return false;
    // Only the first matching drop is handled per call
    final var drop = dropped.getFirst();
    // Gives up when no slot is empty or holds the same item below its stack limit.
    if (inventory.slots.stream().noneMatch(stack -> stack.isEmpty()
        || ItemStack.isSameItemSameComponents(stack, drop.getItem())
            && stack.getCount() < stack.getMaxStackSize())) return false;
    // Returns true while still walking to the drop, so the caller keeps this task.
    if (!ActorEngine.approach(level, data, BehaviorTracker.point(level, drop.blockPosition())))
      return true;
    // The pickup runs through a player context: the inventory is synced in, the drop is touched
    // with its pickup delay cleared, and the result is copied back.
    ActorPresentation.sync(level, data, inventory);
    final var player = ActorPresentation.context(level, data);
    final var before = drop.getItem().getCount();
    drop.setNoPickUpDelay();
    drop.playerTouch(player);
    ActorPresentation.copyBack(player, inventory);
    // If the drop is still present with its original count, nothing was taken and the call reports
    // failure.
    if (drop.isAlive() && drop.getItem().getCount() == before) return false;
    actor.actions++;
    actor.status = "Retrieved set-aside supplies for " + wanted;
    return true;
  }

  /**
   * Returns true while walking to the base; once there, it drops at most one stack per call,
   * scanning from the last slot back.
   */
  public static boolean makeRoom(final ServerLevel level, final TrackingData data,
      final ActorInventory inventory, final List<ItemStack> protectedInputs) {
    final var actor = data.model.actor;
    final var base = actor.base();
    if (base == null || !base.center.dimension().equals(level.dimension().location().toString()))
      return false;
    if (!ActorEngine.approach(level, data, base.center)) return true;
    for (var slot = inventory.slots.size() - 1; slot >= 0; slot--) {
      final var stack = inventory.slots.get(slot);
      // Damageable items, food, the current need and goal, and stacks matching protected recipe
      // inputs are never set aside.
      if (stack.isEmpty() || stack.isDamageableItem() || stack.has(DataComponents.FOOD)
          || ActorInventory.id(stack).equals(actor.need) || ActorInventory.id(stack).equals(actor.goal)
          || protectedInputs.stream().anyMatch(input -> ItemStack.isSameItemSameComponents(input, stack)))
        continue;
      final var pos = ActorWorld.pos(actor.position);
      // The actor's own spot must pass ActorWorld.safe with an empty result, hold no fluid and
      // stand on a sturdy floor. This check does not depend on the slot, so a failing spot skips
      // every stack and ends with the status below.
      if (!ActorWorld.safe(level, data, pos).isEmpty() || !level.getFluidState(pos).isEmpty()
          || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP))
        continue;
      final var drop = new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.25D,
          pos.getZ() + 0.5D, stack.copy());
      drop.setDeltaMovement(Vec3.ZERO);
      // Unlimited lifetime keeps the drop from despawning before retrieveStaged collects it; the
      // owner and staged tags are the ones that method filters on.
      drop.setUnlimitedLifetime();
      drop.getPersistentData().putUUID("raj_player_owner", UUID.fromString(actor.id));
      drop.getPersistentData().putBoolean("raj_staged_supply", true);
      // If the world rejects the entity, the slot is left untouched.
      if (!level.addFreshEntity(drop)) return false;
      inventory.slots.set(slot, ItemStack.EMPTY);
      actor.actions++;
      actor.status = "Set aside supplies at my base to make room for crafting and storage";
      ActorDebug.event(data, "inventory.make_room", ActorInventory.id(stack) + " x" + stack.getCount());
      return true;
    }
    actor.status = "Need safe space at my base to set aside supplies";
    return false;
  }

  /**
   * Merges later duplicates into earlier stacks: with a 64 limit, stacks of 40 and 30 become 64
   * and 6.
   */
  public static boolean consolidate(final ServerLevel level, final TrackingData data,
      final ActorInventory inventory) {
    var merged = false;
    for (var slot = 0; slot < inventory.slots.size(); slot++) {
      final var stack = inventory.slots.get(slot);
      if (stack.isEmpty()) continue;
      for (var other = slot + 1; other < inventory.slots.size(); other++) {
        final var duplicate = inventory.slots.get(other);
        if (!duplicate.isEmpty() && ItemStack.isSameItemSameComponents(stack, duplicate)) {
          final var amount = Math.min(duplicate.getCount(),
              stack.getMaxStackSize() - stack.getCount());
          if (amount > 0) {
            stack.grow(amount);
            duplicate.shrink(amount);
            merged = true;
          }
        }
      }
    }
    if (merged) {
      data.model.actor.actions++;
      data.model.actor.status = "Consolidated carried supplies";
      return true;
    }
    // Tool repair is tried only once at least 35 slots are in use and no stacks could be merged.
    if (inventory.slots.stream().filter(stack -> !stack.isEmpty()).count() < 35L) return false;
    for (var i = 0; i < inventory.slots.size(); i++) {
      final var tool = inventory.slots.get(i);
      // Only single, unenchanted, unnamed damageable tools are paired.
      if (tool.isEmpty() || tool.getCount() != 1 || !tool.isDamageableItem()
          || tool.isEnchanted() || tool.has(DataComponents.CUSTOM_NAME)) continue;
      for (var j = i + 1; j < inventory.slots.size(); j++) {
        final var duplicate = inventory.slots.get(j);
        if (duplicate.isEmpty() || duplicate.getCount() != 1 || !ItemStack.isSameItem(tool, duplicate)
            || duplicate.isEnchanted() || duplicate.has(DataComponents.CUSTOM_NAME)) continue;
        // Components are compared with damage reset on both copies, so tools differing only in
        // wear can pair.
        final var toolComponents = tool.copy();
        final var duplicateComponents = duplicate.copy();
        toolComponents.setDamageValue(0);
        duplicateComponents.setDamageValue(0);
        if (!ItemStack.isSameItemSameComponents(toolComponents, duplicateComponents)) continue;
        final var input = CraftingInput.of(2, 1,
            List.of(tool.copyWithCount(1), duplicate.copyWithCount(1)));
        final var recipe = level.getRecipeManager()
            .getRecipeFor(RecipeType.CRAFTING, input, level)
            .filter(value -> value.value() instanceof RepairItemRecipe).orElse(null);
        if (recipe == null) continue;
        final var result = recipe.value().assemble(input, level.registryAccess());
        if (result.isEmpty()) continue;
        // The result must match the first tool's components apart from its new damage, so a repair
        // that would lose other components is rejected.
        toolComponents.setDamageValue(result.getDamageValue());
        if (!ItemStack.isSameItemSameComponents(toolComponents, result)) continue;
        // Input copies are taken before the slots change, so the crafting report shows what was
        // consumed; only one repair is done per call.
        final var inputs = List.of(tool.copy(), duplicate.copy());
        inventory.slots.set(i, result);
        inventory.slots.set(j, ItemStack.EMPTY);
        data.model.actor.actions++;
        ActorPresentation.crafted(level, data, inventory, recipe.id(), inputs);
        data.model.actor.status = "Repaired duplicate tools and freed inventory space";
        return true;
      }
    }
    return false;
  }
}
