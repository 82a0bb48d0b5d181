// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client without a window: the open screen (427x240 GUI pixels), a task queue run by the host's loop
 * (runAllTasks, tick), the saves folder, and the integrated server of the open singleplayer world.
 */
public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public Screen screen;
    private final int width = 427;
    private final int height = 240;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final LevelStorageSource levelSource = LevelStorageSource.createDefault(FMLPaths.GAMEDIR.get().resolve("saves"));
    private volatile IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private volatile boolean running = true;

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    /** Opens a screen (null: back to the game, or the title screen when no world is open) after ScreenEvent.Opening. */
    public void setScreen(Screen next) {
        if (next == null && singleplayerServer == null) next = new TitleScreen();
        if (next != null) next = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next)).getNewScreen();
        screen = next;
        if (next != null) next.init(this, width, height);
    }

    /** Queues a task for the client thread (the host's loop runs it in runAllTasks). */
    public void execute(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One client tick: queued tasks, then the open screen's tick. */
    public void tick() {
        runAllTasks();
        if (screen != null) screen.tick();
    }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    /** The connection to a server; null when none (the stand-in game has no network). */
    public ClientPacketListener getConnection() { return connection; }

    public LevelStorageSource getLevelSource() { return levelSource; }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this, levelSource); }

    /** Starts the world's integrated server (its SERVER configs from the world's serverconfig/) on its own thread, opens its memory channel and logs the local player in at spawn. */
    public void doWorldLoad(LevelStorageSource.LevelStorageAccess access, PackRepository packs, WorldStem stem, boolean newWorld) {
        Path world = levelSource.getBaseDir().resolve(access.getLevelId());
        ModLoader.configs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        IntegratedServer server = new IntegratedServer(access, world, List.of());
        singleplayerServer = server;
        new Thread(server::runServer, "Server thread").start();
        // The building thread counts as the server thread until the loop has taken over.
        while (server.isSameThread()) Thread.onSpinWait();
        server.getConnection().startMemoryChannel();
        String name = "Player";
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        server.execute(() -> {
            ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
            BlockPos spawn = server.overworld().getSharedSpawnPos();
            player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
            server.getPlayerList().placeNewPlayer(player);
        });
        setScreen(null);
    }

    /** Leaves the open world: stops and saves its server (which unlocks the folder), then opens the given screen. */
    public void disconnect(Screen next) {
        leaveWorld();
        setScreen(next);
    }

    private void leaveWorld() {
        IntegratedServer server = singleplayerServer;
        if (server != null) server.halt(true);
        singleplayerServer = null;
        connection = null;
    }

    /** Asks the host's loop to end (Quit Game). */
    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    /** Shuts the client down: the open world is saved and closed. */
    public void destroy() {
        running = false;
        leaveWorld();
    }
}
