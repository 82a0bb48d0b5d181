// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** One button per world folder in the saves directory, one to create a new world, and Cancel. */
public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.literal("Select World"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        Path saves = minecraft.getLevelSource().getBaseDir();
        List<String> worlds;
        try (Stream<Path> entries = Files.isDirectory(saves) ? Files.list(saves) : Stream.empty()) {
            // Every subfolder is listed, sorted by name, unlike the game, which lists only folders
            // it reads as worlds, most recently played first.
            worlds = entries.filter(Files::isDirectory).map(path -> path.getFileName().toString()).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (int i = 0; i < worlds.size(); i++) {
            String world = worlds.get(i);
            addRenderableWidget(Button.builder(Component.literal(world), button -> open(world)).bounds(width / 2 - 100, 32 + i * 24, 200, 20).build());
        }
        // The folder is created and opened at once, unlike the game, which first opens a screen
        // for the world's name and settings.
        addRenderableWidget(Button.builder(Component.literal("Create New World"), button -> {
            String name = "New World";
            for (int n = 1; Files.exists(saves.resolve(name)); n++) name = "New World (" + n + ")";
            try {
                Files.createDirectories(saves.resolve(name));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            open(name);
        }).bounds(width / 2 - 154, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose()).bounds(width / 2 + 4, height - 28, 150, 20).build());
    }

    private void open(String world) { minecraft.createWorldOpenFlows().openWorld(world, () -> minecraft.setScreen(this)); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
    }

    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }
}
