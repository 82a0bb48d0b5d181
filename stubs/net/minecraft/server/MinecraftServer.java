// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * One world folder, its levels (the overworld, the datapack dimensions data/<ns>/dimension/<name>.json and any others it is
 * given), its players and a task queue.
 * The host calls tickServer 20 times a second (or runServer on a thread of its own), saveAll, and stopServer at the end;
 * the server itself posts ServerTickEvent.Post and ServerStoppedEvent, and its PlayerList the log-in and log-out events.
 */
public class MinecraftServer {
    private static final DataFixer FIXER = new DataFixer() {};
    private final Path world;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerConnectionListener connection = new ServerConnectionListener();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ResourceManager resources = new ResourceManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private RecipeManager recipes = new RecipeManager();
    private final long[] tickTimes = new long[100];
    private volatile Thread thread = Thread.currentThread(), loop;
    private final CountDownLatch ended = new CountDownLatch(1);
    private volatile boolean running = true;
    private volatile boolean stopped;
    private int tickCount;

    public MinecraftServer(Path world, Collection<ResourceKey<Level>> dimensions) {
        this.world = world;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        List<ResourceKey<Level>> keys = new ArrayList<>(dimensions);
        resources.listResources("dimension", id -> id.getPath().endsWith(".json")).keySet().forEach(id -> keys.add(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring("dimension/".length(), id.getPath().length() - 5)))));
        for (ResourceKey<Level> key : keys) levels.computeIfAbsent(key, ignored -> new ServerLevel(this, key));
        Path levelData = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        if (Files.exists(levelData)) {
            try {
                overworld().setDayTime(NbtIo.readCompressed(levelData, NbtAccounter.unlimitedHeap()).getCompound("Data").getLong("DayTime"));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public ServerConnectionListener getConnection() { return connection; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public RecipeManager getRecipeManager() { return recipes; }
    public ResourceManager getResourceManager() { return resources; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public DataFixer getFixerUpper() { return FIXER; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public Path getWorldPath(LevelResource resource) { return world.resolve(resource.getId()).normalize(); }
    public int getTickCount() { return tickCount; }
    public boolean isSingleplayer() { return false; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public boolean isShutdown() { return stopped; }

    public long getAverageTickTimeNanos() {
        long sum = 0;
        for (long time : tickTimes) sum += time;
        return sum / tickTimes.length;
    }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Reloads the data packs: a new recipe manager reads the recipe files again; then the players are sent them. */
    public void reloadResources() {
        recipes = new RecipeManager();
        playerList.reloadResources();
    }

    public void sendSystemMessage(Component message) { System.out.println(message.getString()); }

    /** One game tick: queued tasks, then (unless frozen) every level with its entities and players; then ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickRateManager.tick();
        if (!tickRateManager.isFrozen()) for (ServerLevel level : List.copyOf(levels.values())) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }

    /** The server loop for a server on its own thread: 20 ticks a second, or back to back while sprinting. */
    public void runServer() {
        thread = loop = Thread.currentThread();
        try {
            long next = System.nanoTime();
            while (running) {
                long deadline = next + 50_000_000L;
                tickServer(() -> System.nanoTime() < deadline);
                if (tickRateManager.isSprinting()) next = System.nanoTime();
                else {
                    next = deadline;
                    while (running && System.nanoTime() < next) LockSupport.parkNanos(Math.min(next - System.nanoTime(), 5_000_000L));
                }
            }
            stopServer();
        } finally {
            ended.countDown();
        }
    }

    /** Saves players' advancements, every level's saved data and the world's level.dat (its time of day). */
    public void saveAll() {
        for (ServerPlayer player : playerList.getPlayers()) player.getAdvancements().save();
        for (ServerLevel level : levels.values()) level.save();
        CompoundTag data = new CompoundTag(), root = new CompoundTag();
        data.putLong("DayTime", overworld().getDayTime());
        root.put("Data", data);
        try {
            Files.createDirectories(world);
            NbtIo.writeCompressed(root, getWorldPath(LevelResource.LEVEL_DATA_FILE));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Logs the players out, saves, marks the server stopped and posts ServerStoppedEvent. */
    public void stopServer() {
        if (stopped) return;
        running = false;
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) playerList.remove(player);
        saveAll();
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Asks the loop to end; with wait, blocks until the server loop (started already or about to start) has saved and stopped. */
    public void halt(boolean wait) {
        running = false;
        if (!wait || Thread.currentThread() == loop) return;
        try {
            ended.await();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
