// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.BedBlock;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players logged in to one server (PlayerListAccessor reads the two fields). */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** A player logs in: listed, added to its level, and PlayerLoggedInEvent posted. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player logs out: PlayerLoggedOutEvent is posted, its advancements are saved and it leaves its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.getAdvancements().save();
        player.getAdvancements().stopListening();
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    /** After a death the player stands again, healed and fed, on its bed if that is still there, else at the world spawn. */
    public ServerPlayer respawn(ServerPlayer player, boolean endConquered) {
        ServerLevel level = player.getRespawnPosition() == null ? null : server.getLevel(player.getRespawnDimension());
        BlockPos spawn = player.getRespawnPosition();
        double y = spawn == null ? 0 : spawn.getY() + 0.5625;
        if (level == null || !(level.getBlockState(spawn).getBlock() instanceof BedBlock)) {
            level = server.overworld();
            spawn = level.getSharedSpawnPos();
            y = spawn.getY();
        }
        player.setHealth(player.getMaxHealth());
        player.setPose(Pose.STANDING);
        player.getFoodData().setFoodLevel(20);
        player.teleportTo(level, spawn.getX() + 0.5, y, spawn.getZ() + 0.5, player.getYRot(), 0);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, endConquered));
        return player;
    }

    /** After a reload the data packs go to every player: OnDatapackSyncEvent with no player. */
    public void reloadResources() { NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null)); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }
}
