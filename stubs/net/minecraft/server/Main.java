// Stand-in for Minecraft 1.21.1 (the game): the dedicated server's start, doing the host's part and no more.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code Main [--world DIR] [--player NAME]}: loads the mods, opens the world, logs the player in at spawn, ticks on
 * the server thread and runs each console line as an operator's command; {@code stop} (or the end of input) saves and ends.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Path world = Path.of("run", "world");
        String name = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--world" -> world = Path.of(args[i + 1]);
                case "--player" -> name = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Host host = start(world, name);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) host.run(line).forEach(System.out::println);
        host.stop();
        System.out.println("Stopped");
    }

    /** Opens the world with the mods loaded and the player logged in, and starts the server thread. */
    public static Host start(Path world, String name) throws IOException {
        Files.createDirectories(world);
        // The server folder holding the world is the game folder: config/ lies beside the world.
        System.setProperty("raj.gameDir", world.toAbsolutePath().getParent().toString());
        ModLoader.load(Dist.DEDICATED_SERVER);
        ModLoader.configs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        MinecraftServer server = new MinecraftServer(world, List.of());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        dispatcher.register(Commands.literal("tick").requires(source -> source.hasPermission(3))
                .then(Commands.literal("sprint").then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                        .executes(context -> server.tickRateManager().requestGameToSprint(IntegerArgumentType.getInteger(context, "ticks")) ? 1 : 0))));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Until the server thread starts, this thread is the server thread: the player joins here.
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
        new Thread(server::runServer, "Server thread").start();
        return new Host(server, player, dispatcher);
    }

    /** A started server: each console line runs to its end on the server thread, a sprint included. */
    public record Host(MinecraftServer server, ServerPlayer player, CommandDispatcher<CommandSourceStack> dispatcher) {
        public List<String> run(String line) {
            String command = line.trim().startsWith("/") ? line.trim().substring(1) : line.trim();
            List<String> output = new CopyOnWriteArrayList<>();
            if (command.isEmpty()) return output;
            CommandSourceStack console = new CommandSourceStack(server, 4, message -> output.add(message.getString()));
            CompletableFuture.runAsync(() -> {
                try {
                    dispatcher.execute(command, console);
                } catch (CommandSyntaxException e) {
                    console.sendFailure(Component.literal(e.getMessage()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    console.sendFailure(Component.literal(String.valueOf(e)));
                }
            }, server::execute).join();
            while (server.tickRateManager().isSprinting()) LockSupport.parkNanos(5_000_000L);
            return output;
        }

        /** Ends the server thread, which logs the player out, saves and posts ServerStoppedEvent. */
        public void stop() { server.halt(true); }
    }
}
