/*
 * Keeps one simulated player per server that stands in for the tracked actor, rebuilt from
 * TrackingData on each context call and stored in a weakly keyed map. tick drives it: it pulls the
 * player's real block position back into the model, places the player at the model's position,
 * sends it once to each real player's tab list, and inserts it into the player list and level.
 * Every 200 clock units, tick also copies the model inventory in, fires the location and tick
 * triggers, and copies the result back. sync, crafted and copyBack move inventory between
 * ActorInventory and the player in both directions, and clear tears it all down and tells clients.
 * RajPlayer overrides ticking, menus, damage and death so that they write into the model.
 */
package com.telmevan.raj;

import com.telmevan.raj.mixin.ActorEquipmentAccess;
import com.telmevan.raj.mixin.PlayerListAccessor;
import com.telmevan.raj.mixin.ServerPlayerMenuAccess;
import com.telmevan.raj.mixin.ServerPlayerTimers;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

public final class ActorPresentation
{
  /**
   * Keyed by server in a WeakHashMap, so an entry for a server that is no longer referenced can be
   * collected; one State per server means one presented actor at a time.
   */
  private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

  private ActorPresentation() {}

  public static ServerPlayer context(ServerLevel level, TrackingData data)
  {
    State prior = STATES.get(level.getServer());
    // When the cached player's UUID differs from the model's actor id, the whole state is cleared
    // first, so a different actor never inherits the old player or its shown set.
    if(prior != null && prior.player != null && !prior.player.getUUID().toString().equals(data.model.actor.id)) clear(level.getServer());
    State state = STATES.computeIfAbsent(level.getServer(), ignored -> new State());
    state.data = data;
    // A player is built on first use or when the model's level differs. The old advancement
    // tracker is handed over so progress carries across levels, and the old player is unregistered
    // first so the list never holds two with one UUID.
    if(state.player == null || state.player.serverLevel() != level)
    {
      PlayerAdvancements previous = state.player == null ? null : state.player.getAdvancements();
      if(state.player != null) unregister(state.player);
      state.player = new RajPlayer(level, ActorIdentity.profile(UUID.fromString(data.model.actor.id)), previous);
    }
    TrackingModel.Point point = data.model.actor.position;
    boolean physical = data.model.actor.preferences.physicalWalking;
    if(point != null && point.dimension().equals(level.dimension().location().toString()))
    {
      // In physical walking mode the player is moved only when its block differs from the model's
      // block, so motion inside a block isn't snapped back each call. Otherwise it is centred
      // every time, e.g. point (10, 64, -3) becomes (10.5, 64, -2.5).
      if(!physical || !state.player.blockPosition().equals(ActorWorld.pos(point))) state.player.setPos(point.x() + 0.5, point.y(), point.z() + 0.5);
    }
    state.presented = point;
    // True exactly when visibility is about to flip (invisible while physical, or visible while
    // not), so dimensions are refreshed only on a mode change.
    boolean changed = state.player.isInvisible() == physical;
    state.player.setNoGravity(!physical);
    state.player.setInvisible(!physical);
    if(changed) state.player.refreshDimensions();
    state.player.setGlowingTag(false);
    state.player.getAbilities().mayfly = !physical;
    state.player.getAbilities().flying = !physical;
    if(!physical) state.player.fallDistance = 0;
    AttributeInstance blockReach = state.player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
    AttributeInstance entityReach = state.player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
    // Both reach attributes are pinned to 6, and each is written only when it differs.
    if(blockReach != null && blockReach.getBaseValue() != 6) blockReach.setBaseValue(6);
    if(entityReach != null && entityReach.getBaseValue() != 6) entityReach.setBaseValue(6);
    // Health is floored at 1, so a model health of 0 or below never yields a dead player here.
    state.player.setHealth(Math.max(1, data.model.actor.health));
    state.player.getFoodData().setFoodLevel(data.model.actor.food);
    return state.player;
  }

  public static void tick(MinecraftServer server, TrackingData data)
  {
    if(!TrackingConfig.ACTOR_ENABLED.get())
    {
      clear(server);
      return;
    }
    State existing = STATES.get(server);
    // The position is captured back only when the last presented point still equals the model
    // position, meaning nothing moved the actor in the model meanwhile; otherwise the model's
    // newer position wins and context moves the player.
    if(existing != null && existing.player != null && existing.presented != null && existing.presented.equals(data.model.actor.position))
      capturePosition(existing.player, data);
    // A missing position falls back to the overworld; an unknown dimension gives null and the tick
    // stops.
    ServerLevel level = data.model.actor.position == null ? server.overworld() : ActorEngine.level(server, data.model.actor.position.dimension());
    if(level == null) return;
    ServerPlayer raj = context(level, data);
    State state = STATES.get(server);

    // Pruned to current non-actor players, so someone who logs out and back in is sent the add
    // packet again.
    state.shown.retainAll(server.getPlayerList().getPlayers().stream().filter(player -> !ActorIdentity.isRaj(player.getGameProfile())).map(player -> player.getUUID()).toList());
    for(ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers()))
    {
      // add returns false for a UUID already shown, so each real player gets the packet once while
      // online.
      if(ActorIdentity.isRaj(player.getGameProfile()) || !state.shown.add(player.getUUID())) continue;
      player.connection.send(new ClientboundPlayerInfoUpdatePacket(EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY), List.of(raj)));
    }
    // Runs every tick and re-inserts the player into the player list and level if either lost it.
    register(raj);
    // The full inventory round trip runs at most once per 200 clock units, and only when the actor
    // has a position.
    if(data.model.actor.position != null && data.model.clock - state.ticked >= 200)
    {
      state.ticked = data.model.clock;
      ActorInventory inventory = new ActorInventory(data.model.actor, level.registryAccess());
      sync(level, data, inventory);
      CriteriaTriggers.LOCATION.trigger(raj);
      CriteriaTriggers.TICK.trigger(raj);
      // Copying back after the triggers keeps any inventory change made while they ran before
      // saving to the model.
      copyBack(raj, inventory);
      inventory.save(data.model.actor, level.registryAccess());
    }
    // Advancements are written to disk every 1200 clock units, independently of the 200-unit sync.
    if(data.model.clock - state.saved >= 1200)
    {
      state.saved = data.model.clock;
      raj.getAdvancements().save();
    }
  }

  public static void sync(ServerLevel level, TrackingData data, ActorInventory inventory)
  {
    ServerPlayer raj = context(level, data);
    // At progression 2 or higher, armor in the main slots is equipped when ActorProgression scores
    // it above the worn piece, and the old piece goes into that slot. E.g. worn chest scores 3 and
    // slot 5 holds one scoring 6: slot 5 then gets the old chest piece.
    if(data.model.actor.preferences.progression >= 2) for(int slot = 0; slot < inventory.slots.size(); slot++)
    {
      ItemStack stack = inventory.slots.get(slot);
      if(stack.getItem() instanceof ArmorItem item)
      {
        int index = item.getEquipmentSlot().getIndex();
        ItemStack old = inventory.armor.get(index);
        double defense = ActorProgression.armor(old);
        if(ActorProgression.armor(stack) > defense)
        {
          inventory.armor.set(index, stack.copy());
          inventory.slots.set(slot, old);
        }
      }
    }
    // Worn armor is always overwritten from copies, so player and model never share a stack.
    for(int slot = 0; slot < 4; slot++) raj.getInventory().armor.set(slot, inventory.armor.get(slot).copy());
    List<ItemStack> changed = new ArrayList<>();
    for(int slot = 0; slot < 36; slot++)
    {
      ItemStack stack = inventory.slots.get(slot);
      ItemStack previous = raj.getInventory().getItem(slot);
      // Only non-empty stacks that differ from what the player held are collected, so emptied or
      // unchanged slots fire no trigger.
      if(!ItemStack.matches(previous, stack) && !stack.isEmpty()) changed.add(stack.copy());
      raj.getInventory().setItem(slot, stack.copy());
    }
    raj.getInventory().selected = data.model.actor.selected;
    ((ActorEquipmentAccess)raj).raj$updateEquipment();
    // Triggers fire after every slot and the equipment are set, so criteria see the complete
    // inventory.
    for(ItemStack stack : changed) CriteriaTriggers.INVENTORY_CHANGED.trigger(raj, raj.getInventory(), stack);
    copyBack(raj, inventory);
  }

  public static void crafted(ServerLevel level, TrackingData data, ActorInventory inventory, ResourceLocation recipe, List<ItemStack> inputs)
  {
    // sync runs first so the player's inventory matches the model before the recipe trigger fires;
    // copyBack then keeps any changes.
    sync(level, data, inventory);
    ServerPlayer raj = context(level, data);
    CriteriaTriggers.RECIPE_CRAFTED.trigger(raj, recipe, inputs);
    copyBack(raj, inventory);
  }

  public static void dimension(ServerLevel level, TrackingData data, ResourceKey<Level> from)
  {
    CriteriaTriggers.CHANGED_DIMENSION.trigger(context(level, data), from, level.dimension());
  }

  public static void death(ServerLevel level, TrackingData data, Component message)
  {
    // Only the broadcast happens here, gated by the showDeathMessages game rule; data is not read.
    if(level.getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) level.getServer().getPlayerList().broadcastSystemMessage(message, false);
  }

  public static void earned(Player player, ResourceLocation id)
  {
    // Records an advancement only for the actor player whose UUID matches the presented actor,
    // stamped with the current clock.
    if(!(player instanceof ServerPlayer serverPlayer) || !ActorIdentity.isRaj(serverPlayer.getGameProfile())) return;
    State state = STATES.get(serverPlayer.serverLevel().getServer());
    if(state == null || state.data == null || !player.getUUID().toString().equals(state.data.model.actor.id)) return;
    state.data.model.actor.advancements.put(id.toString(), state.data.model.clock);
    state.data.model.actor.bound();
    state.data.setDirty();
  }

  public static void copyBack(ServerPlayer raj, ActorInventory inventory)
  {
    for(int slot = 0; slot < 36; slot++) inventory.slots.set(slot, raj.getInventory().getItem(slot).copy());
    // Armor is bounded by the model's armor list size, while the main loop assumes 36 entries on
    // both sides.
    for(int slot = 0; slot < Math.min(4, inventory.armor.size()); slot++) inventory.armor.set(slot, raj.getInventory().armor.get(slot).copy());
    State state = STATES.get(raj.getServer());
    if(state != null && state.data != null && raj.getUUID().toString().equals(state.data.model.actor.id))
      capturePosition(raj, state.data);
  }

  private static void capturePosition(ServerPlayer player, TrackingData data)
  {
    ActorModel actor = data.model.actor;
    TrackingModel.Point actual = BehaviorTracker.point(player.serverLevel(), player.blockPosition());
    // A null model position is never filled here, and an identical one changes nothing.
    if(actor.position == null || actor.position.equals(actual)) return;
    boolean changedDimension = !actor.position.dimension().equals(actual.dimension());
    actor.position = actual;
    // The destination is dropped on a dimension change, and also on any move when not walking
    // physically.
    if(changedDimension || !actor.preferences.physicalWalking) actor.destination = null;
    // On a dimension change the active base becomes the first non-abandoned base centred in the
    // new dimension, or the empty string if there is none.
    if(changedDimension) actor.activeBase = actor.bases.stream().filter(base -> !base.abandoned && base.center.dimension().equals(actual.dimension())).map(base -> base.id).findFirst().orElse("");
    data.setDirty();
  }

  public static void clear(MinecraftServer server)
  {
    // The entry is removed first so later calls see no state; advancements are saved and stop
    // listening before the player leaves the list.
    State state = STATES.remove(server);
    if(state == null || state.player == null) return;
    state.player.getAdvancements().save();
    state.player.getAdvancements().stopListening();
    state.player.closeContainer();
    if(state.player.fishing != null) state.player.fishing.discard();
    unregister(state.player);
    ClientboundPlayerInfoRemovePacket packet = new ClientboundPlayerInfoRemovePacket(List.of(state.player.getUUID()));
    // Each real player is told to drop the actor from the tab list, matching the add packet sent
    // in tick.
    for(ServerPlayer player : server.getPlayerList().getPlayers()) if(!ActorIdentity.isRaj(player.getGameProfile())) player.connection.send(packet);
  }

  private static void register(ServerPlayer player)
  {
    PlayerListAccessor accessor = (PlayerListAccessor)player.getServer().getPlayerList();
    // The contains check keeps the list free of duplicates, while the UUID map is simply
    // overwritten.
    if(!accessor.raj$players().contains(player)) accessor.raj$players().add(player);
    accessor.raj$playersByUUID().put(player.getUUID(), player);
    // Added to the level only when the level's entity for that UUID is not this exact instance.
    if(player.serverLevel().getEntity(player.getUUID()) != player) player.serverLevel().addNewPlayer(player);
  }

  private static void unregister(ServerPlayer player)
  {
    PlayerListAccessor accessor = (PlayerListAccessor)player.getServer().getPlayerList();
    accessor.raj$players().remove(player);
    // The two-argument remove deletes the UUID entry only while it still maps to this instance.
    accessor.raj$playersByUUID().remove(player.getUUID(), player);
    if(player.serverLevel().getEntity(player.getUUID()) == player) player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.CHANGED_DIMENSION);
  }

  public static void clearAll()
  {
    // Iterates a copy because clear removes keys from STATES.
    for(MinecraftServer server : List.copyOf(STATES.keySet())) clear(server);
  }

  private static final class State
  {
    private RajPlayer player;
    /**
     * UUIDs of real players who have already received the add packet.
     */
    private final Set<UUID> shown = new HashSet<>();
    private long saved;
    private long ticked;
    private TrackingData data;
    /**
     * Model point at the last context call, compared in tick to detect moves made on the model
     * side.
     */
    private TrackingModel.Point presented;
  }

  private static final class RajPlayer extends FakePlayer
  {
    private final PlayerAdvancements progress;
    private int menuCounter;

    private RajPlayer(ServerLevel level, GameProfile profile, PlayerAdvancements existing)
    {
      super(level, profile);
      setGameMode(GameType.SURVIVAL);
      setNoGravity(true);
      getAbilities().mayfly = true;
      getAbilities().flying = true;
      refreshDimensions();
      // Reuses a given tracker; otherwise it creates one for the per-UUID json file in the world's
      // advancements directory. setPlayer binds it to this instance either way.
      this.progress = existing == null ? new PlayerAdvancements(level.getServer().getFixerUpper(), level.getServer().getPlayerList(), level.getServer().getAdvancements(), level.getServer().getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(profile.getId() + ".json"), this) : existing;
      progress.setPlayer(this);
    }

    /**
     * progress is still null while the super constructor runs, so early calls fall through to the
     * parent.
     */
    public PlayerAdvancements getAdvancements() { return progress == null ? super.getAdvancements() : progress; }
    public int requestedViewDistance() { return 2; }
    /**
     * Reports itself as not fake, so code that skips fake players treats the actor like a real
     * one.
     */
    public boolean isFakePlayer() { return false; }
    public boolean isInvulnerableTo(DamageSource source) { return getAbilities().invulnerable; }

    public void tick()
    {
      State state = STATES.get(getServer());
      // Walking steps run before the timers, and only in physical walking mode.
      if(state != null && state.data != null && state.data.model.actor.preferences.physicalWalking) ActorWalking.tick(this, state.data);
      // Advance only the timers and menu state the actor needs instead of a full player tick.
      gameMode.tick();
      tickCount++;
      if(invulnerableTime > 0) invulnerableTime--;
      if(hurtTime > 0) hurtTime--;
      attackStrengthTicker++;
      getCooldowns().tick();
      containerMenu.broadcastChanges();
      // A non-inventory menu that is no longer valid for this player is closed.
      if(containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
      ServerPlayerTimers timers = (ServerPlayerTimers)(Object)this;
      if(timers.raj$spawnInvulnerability() > 0) timers.raj$spawnInvulnerability(timers.raj$spawnInvulnerability() - 1);
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter)
    {
      // Opens the menu on the server side only; nothing is sent to a client.
      if(provider == null) return OptionalInt.empty();
      // Any open menu is closed first, so only one is open at a time.
      if(containerMenu != inventoryMenu) closeContainer();
      // Ids cycle from 1 to 100 and skip zero: 37 gives 38, 100 gives 100 % 100 + 1 = 1.
      menuCounter = menuCounter % 100 + 1;
      AbstractContainerMenu menu = provider.createMenu(menuCounter, getInventory(), this);
      if(menu == null) return OptionalInt.empty();
      ((ServerPlayerMenuAccess)(Object)this).raj$initializeMenu(menu);
      containerMenu = menu;
      NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
      return OptionalInt.of(menuCounter);
    }

    public boolean hurt(DamageSource source, float amount)
    {
      State state = STATES.get(getServer());
      // Takes no damage while there is no model state or while respawning.
      if(state == null || state.data == null || state.data.model.actor.respawning) return false;
      boolean hurt = super.hurt(source, amount);
      ActorModel actor = state.data.model.actor;
      if(hurt && !actor.respawning)
      {
        actor.health = getHealth();
        // The cause key is the attacker's entity type id, else the damage message id; each
        // successful hit adds 2 to that dislike count.
        String cause = source.getEntity() == null ? source.getMsgId() : BuiltInRegistries.ENTITY_TYPE.getKey(source.getEntity().getType()).toString();
        actor.dislikes.merge(cause, 2L, Long::sum);
        state.data.setDirty();
      }
      return hurt;
    }

    public void die(DamageSource source)
    {
      State state = STATES.get(getServer());
      if(state == null || state.data == null) return;
      // The player's current inventory is copied into a fresh ActorInventory, and ActorCombat
      // handles the death instead of super.die.
      ActorInventory inventory = new ActorInventory(state.data.model.actor, registryAccess());
      ActorPresentation.copyBack(this, inventory);
      ActorCombat.die(serverLevel(), state.data, inventory, source.getLocalizedDeathMessage(this));
    }
  }
}
