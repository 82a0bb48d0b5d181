// Stand-in for Minecraft 1.21.1 (the game): the client's start, doing the host's part and no more; screens as text.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * {@code Main [--gameDir DIR]}: loads the mods for the client, opens the title screen and prints each screen as text.
 * Each input line presses the button with that label (or the first whose label starts with it; {@code "label #2"} the
 * second such), {@code back} is Escape, {@code wait <seconds>} lets the client run; {@code quit} or the end of input
 * closes the game.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].equals("--gameDir")) throw new IllegalArgumentException("Unknown option " + args[i]);
            gameDir = Path.of(args[i + 1]);
        }
        Client client = start(gameDir);
        System.out.print(client.screenText());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; client.minecraft().isRunning() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.startsWith("wait ")) client.await(Double.parseDouble(line.substring(5)));
            else if (!client.press(line)) System.out.println("  (no active button \"" + line + "\")");
            System.out.print(client.screenText());
        }
        client.stop();
        System.out.println("Stopped");
    }

    /** Loads the mods for the client (configs under gameDir/config), posts FMLClientSetupEvent and opens the title screen. */
    public static Client start(Path gameDir) {
        System.setProperty("raj.gameDir", gameDir.toAbsolutePath().toString());
        ModLoader.load(Dist.CLIENT);
        ModLoader.configs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        ModLoader.configs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        for (ModContainer mod : ModList.get().getSortedMods()) mod.getEventBus().post(new FMLClientSetupEvent());
        Client client = new Client(new Minecraft());
        client.minecraft().setScreen(new TitleScreen());
        client.settle();
        return client;
    }

    /** The running client: press buttons, let time pass, read the screen. */
    public record Client(Minecraft minecraft) {
        /** Presses the button with that label ("back": Escape) and lets the client run until the screen is still; false if there is no such active button. */
        public boolean press(String label) {
            Screen screen = minecraft.screen;
            if (label.equals("back")) {
                if (screen == null && minecraft.hasSingleplayerServer()) minecraft.setScreen(new PauseScreen());
                else if (screen != null && screen.shouldCloseOnEsc()) screen.onClose();
            } else {
                Button button = button(label);
                if (button == null || !button.active) return false;
                button.onPress();
            }
            settle();
            return true;
        }

        /** The visible button with that label, or the first whose label starts with it; "label #n" is the n-th. */
        public Button button(String label) {
            int n = 1, hash = label.lastIndexOf(" #");
            if (hash > 0 && label.substring(hash + 2).matches("\\d+")) {
                n = Integer.parseInt(label.substring(hash + 2));
                label = label.substring(0, hash);
            }
            List<Button> buttons = buttons();
            for (boolean prefix : new boolean[] {false, true}) {
                int seen = 0;
                for (Button button : buttons) {
                    String text = button.getMessage().getString();
                    if ((prefix ? text.startsWith(label) : text.equals(label)) && ++seen == n) return button;
                }
            }
            return null;
        }

        /** Runs the client (20 ticks a second) for that long. */
        public void await(double seconds) {
            for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; ) tick();
        }

        /** Runs the client until the screen text has not changed for half a second (at most 5 seconds). */
        private void settle() {
            String last = null;
            for (int i = 0, same = 0; i < 100 && same < 10; i++) {
                tick();
                String now = screenText();
                same = now.equals(last) ? same + 1 : 0;
                last = now;
            }
        }

        private void tick() {
            minecraft.tick();
            LockSupport.parkNanos(50_000_000L);
        }

        private List<Button> buttons() {
            List<Button> buttons = new ArrayList<>();
            if (minecraft.screen != null) for (var child : minecraft.screen.children()) if (child instanceof Button button && button.visible) buttons.add(button);
            return buttons;
        }

        /**
         * The open screen: its title, then its lines top to bottom (drawn strings; buttons as [label], "(inactive)" when
         * not active); in a world with no screen, the players in the local player's level and those drawn.
         */
        public String screenText() {
            Screen screen = minecraft.screen;
            if (screen == null) {
                IntegratedServer server = minecraft.getSingleplayerServer();
                if (server == null) return "== (no screen) ==\n";
                List<Player> players = players(server);
                return "== In the world " + server.getWorldPath(LevelResource.ROOT).getFileName() + " ==\n  Players in the level: "
                        + String.join(", ", players.stream().map(player -> player.getGameProfile().getName()).toList())
                        + "\n  Players drawn: " + String.join(", ", drawn(players)) + "\n";
            }
            GuiGraphics graphics = new GuiGraphics();
            screen.render(graphics, 0, 0, 0);
            List<String> skip = new ArrayList<>(List.of(screen.getTitle().getString()));
            List<Line> lines = new ArrayList<>();
            for (Button button : buttons()) {
                skip.add(button.getMessage().getString());
                lines.add(new Line(button.getY(), button.getX(), "[" + button.getMessage().getString() + "]" + (button.active ? "" : " (inactive)")));
            }
            for (GuiGraphics.Text text : graphics.drawn()) if (!skip.remove(text.text()) && !text.text().isEmpty()) lines.add(new Line(text.y(), text.x(), text.text()));
            lines.sort(Comparator.comparingInt(Line::y).thenComparingInt(Line::x));
            StringBuilder out = new StringBuilder("== " + screen.getTitle().getString() + " ==");
            for (int i = 0; i < lines.size(); i++) out.append(i > 0 && lines.get(i - 1).y() == lines.get(i).y() ? "  " : "\n  ").append(lines.get(i).text());
            return out.append('\n').toString();
        }

        /** The players in the local player's level, read on the integrated server's thread (the stand-in has no network). */
        private static List<Player> players(IntegratedServer server) {
            try {
                return CompletableFuture.supplyAsync(() -> {
                    ServerPlayer local = server.getPlayerList().getPlayerByName("Player");
                    return local == null ? List.<Player>of() : List.<Player>copyOf(local.serverLevel().players());
                }, server::execute).get(2, TimeUnit.SECONDS);
            } catch (Exception exception) {
                return List.of();
            }
        }

        /** The names of the players the client draws: RenderPlayerEvent.Pre is posted for each, a canceled one is left out. */
        private static List<String> drawn(List<Player> players) {
            List<String> drawn = new ArrayList<>();
            for (Player player : players) if (!NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player)).isCanceled()) drawn.add(player.getGameProfile().getName());
            return drawn;
        }

        /** Closes the game: an open world is saved and closed. */
        public void stop() { minecraft.destroy(); }
    }

    private record Line(int y, int x, String text) {}
}
