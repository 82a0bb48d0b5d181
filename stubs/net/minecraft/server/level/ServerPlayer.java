// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** A player on the server: game mode, connection, advancements, menus, respawn point and chunk view. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    /**
     * Starts with a connection that drops every packet, so it is never null; in the game this
     * field stays null until the player list places the player.
     */
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final PlayerAdvancements advancements;
    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;
    private int spawnInvulnerableTime = 60;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(), server.getAdvancements(),
                server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(profile.getId() + ".json"), this);
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public ChunkTrackingView getChunkTrackingView() { return chunkTrackingView; }
    public void setChunkTrackingView(ChunkTrackingView view) { chunkTrackingView = view; }
    /** No client asks for a distance, so a player sees as far as the server lets it. */
    public int requestedViewDistance() { return ChunkMap.VIEW_DISTANCE; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }

    /**
     * Angle, forced and message are ignored here, while the game stores the angle and forced flag
     * and, with message set, tells the player.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean message) {
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos == null ? null : pos.immutable();
    }

    /** A bed sleeps only at night (or in a thunderstorm); sleeping in it makes it the respawn point. */
    public boolean startSleepInBed(BlockPos bed) {
        // By day nothing changes here, but the game sets the respawn point before its daytime
        // check, so clicking a bed by day still moves it.
        if (serverLevel().isDay() && !serverLevel().isThundering() || !super.startSleepInBed(bed)) return false;
        setRespawnPosition(serverLevel().dimension(), bed, getYRot(), false, true);
        return true;
    }

    /**
     * Unlike the game, no NeoForge game-mode event is posted first, and a new spectator keeps
     * riding.
     */
    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
        getAbilities().instabuild = creative;
        getAbilities().invulnerable = creative || spectator;
        getAbilities().mayfly = creative || spectator;
        getAbilities().flying = spectator || creative && getAbilities().flying;
        return true;
    }

    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public void tick() {
        gameMode.tick();
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        super.tick();
    }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** No client shows chat, so the message is printed for the host. */
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[to " + getGameProfile().getName() + "] " + message.getString());
    }

    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, null); }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        initMenu(menu);
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    /** Vanilla hooks the client synchroniser up here; with no client there is nothing to hook up. */
    private void initMenu(AbstractContainerMenu menu) {
    }

    public void closeContainer() {
        containerMenu.removed(this);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, containerMenu));
        containerMenu = inventoryMenu;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        teleportTo(level, x, y, z, Set.of(), yaw, pitch);
    }

    /** Moving into another level is posted as a dimension change. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yaw, float pitch) {
        ResourceKey<Level> from = level().dimension();
        if (!super.teleportTo(level, x, y, z, relative, yaw, pitch)) return false;
        if (from != level.dimension()) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
        return true;
    }
}
