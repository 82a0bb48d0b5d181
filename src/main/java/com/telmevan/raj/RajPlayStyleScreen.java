/*
 * Lets the player pick one of four play-style presets for a knowledge slot. ActorPlayStyle.apply
 * applies the chosen preset to that slot's preferences, which are then stored. When an integrated
 * server is running, the storing happens on the server thread first and the screen change happens
 * back on the client. In first-run mode (first = true), which RajSettingsScreen uses in place of
 * the title screen, the screen writes a marker file so that needed() returns false from then on.
 * In that mode it also hides Back and ignores Escape, so the player has to choose a preset.
 */
package com.telmevan.raj;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

public final class RajPlayStyleScreen extends Screen {
    private final Screen parent;
    private final int slot;
    private final boolean first;

    public RajPlayStyleScreen(final Screen parent, final int slot, final boolean first) {
        super(Component.literal("Choose Raj's play style for slot " + slot));
        this.parent = parent;
        this.slot = slot;
        this.first = first;
    }

    /**
     * Returns true until the marker file exists. It checks the disk on every call, so deleting the
     * file makes the picker appear again at the next title screen.
     */
    public static boolean needed() {
        return !Files.exists(FMLPaths.CONFIGDIR.get().resolve("raj/preset-selected.json"));
    }

    private void choose(final String id) {
        final ActorPreferences settings = ActorKnowledge.preferences(this.slot);
        ActorPlayStyle.apply(settings, id);
        final IntegratedServer server = this.minecraft.getSingleplayerServer();
        if (server != null) {
            // Stores the settings on the server thread, then hands the navigation back to the
            // client thread. This way finished only runs after the server has received the new
            // preferences.
            server.execute(() -> {
                ActorKnowledge.preferences(server, this.slot, settings);
                this.minecraft.execute(() -> this.finished(id));
            });
        } else {
            // With no integrated server there is no server thread to hand the work to, so the
            // settings are stored and the screen changes in the same call.
            ActorKnowledge.preferences(null, this.slot, settings);
            this.finished(id);
        }
    }

    private void finished(final String id) {
        if (this.first) {
            // The marker's contents are only "{}", because only its existence is checked. An I/O
            // failure is rethrown as UncheckedIOException instead of being ignored.
            try {
                final Path path = FMLPaths.CONFIGDIR.get().resolve("raj/preset-selected.json");
                Files.createDirectories(path.getParent());
                Files.writeString(path, "{}");
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        // When this picker was opened from a RajPreferencesScreen, the new settings screen returns
        // to that screen's parent. This keeps a stale settings screen out of the back chain.
        final Screen back = this.parent instanceof RajPreferencesScreen screen ? screen.parentScreen() : this.parent;
        // On first run, any preset except custom goes straight back to the parent (the title
        // screen). Custom, or any choice made outside first run, opens the slot's settings screen
        // so the player can adjust the values.
        this.minecraft.setScreen(this.first && !id.equals("custom") ? this.parent : new RajPreferencesScreen(back, this.slot));
    }

    @Override
    protected void init() {
        final String[] ids = {"horror", "competitor", "player2", "custom"};
        final String[] help = {
                "Copies your habits and makes changes to places you know.",
                "Pursues better gear and rare items, starting with basic skills.",
                "Shares your base and supplies, and helps gather useful resources.",
                "Choose your own settings."
        };
        // The row pitch is (height - 92) / 4, kept between 20 and 38, and buttons are 4 pixels
        // shorter than the pitch. For example, a height of 240 gives 148 / 4 = 37.
        final int spacing = Math.min(38, Math.max(20, (this.height - 92) / 4));
        for (int i = 0; i < ids.length; i++) {
            // The ids and help arrays are matched by position, so adding a preset means adding
            // entries to both arrays.
            final String id = ids[i];
            this.addRenderableWidget(Button.builder(Component.literal(ActorPlayStyle.name(id)), button -> this.choose(id))
                    .bounds(this.width / 2 - 145, 46 + i * spacing, 290, spacing - 4)
                    .tooltip(Tooltip.create(Component.literal(help[i]))).build());
        }
        if (!this.first) {
            this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
                    .bounds(this.width / 2 - 145, this.height - 25, 290, 20).build());
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return !this.first;
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xffffff);
        graphics.drawCenteredString(this.font, "Changing a preset keeps learned knowledge.", this.width / 2, 28, 0xaaaaaa);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }
}
