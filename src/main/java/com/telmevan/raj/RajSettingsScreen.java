/*
 * Provides the knowledge-slot menu and two client event hooks. When a title screen is about to
 * open and no preset marker exists yet, the first hook opens the first-run play-style picker
 * instead. The second hook adds a Raj button to the Options screen. The menu shows three slot rows
 * with Use, Settings, Incubation and Reset buttons, and the storage size of each slot, which is
 * computed off the client thread. Selecting or resetting a slot runs on the integrated server, is
 * sent as a chat command to a remote server, or is called directly when no world is loaded.
 */
package com.telmevan.raj;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "raj", value = Dist.CLIENT)
public final class RajSettingsScreen extends Screen {
    private final Screen parent;
    private String notice = "";
    /**
     * Starts with empty strings, so the size labels draw nothing until the background calculation
     * fills them in.
     */
    private final String[] sizes = {"", "", ""};

    public RajSettingsScreen(final Screen parent) {
        super(Component.literal("Raj knowledge"));
        this.parent = parent;
    }

    @SubscribeEvent
    public static void firstMenu(final ScreenEvent.Opening event) {
        // The marker is checked each time a title screen opens. The replaced title screen becomes
        // the picker's parent, so the player lands on it after choosing a preset.
        if (event.getNewScreen() instanceof TitleScreen screen && RajPlayStyleScreen.needed()) {
            event.setNewScreen(new RajPlayStyleScreen(screen, ActorKnowledge.selected(), true));
        }
    }

    @SubscribeEvent
    public static void options(final ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof OptionsScreen screen) {
            // Added in Init.Post so the button is placed after the Options screen has laid out its
            // own widgets. It is placed at the top left (8, 8).
            event.addListener(Button.builder(Component.literal("Raj..."), button ->
                    Minecraft.getInstance().setScreen(new RajSettingsScreen(screen)))
                    .bounds(8, 8, 72, 20).build());
        }
    }

    @Override
    protected void init() {
        for (int index = 1; index <= 3; index++) {
            final int choice = index;
            final int y = this.height / 2 - 62 + (index - 1) * 32;
            // The row width is at most 370 pixels, with an 8-pixel margin on each side. Four equal
            // columns share it with three 4-pixel gaps. For example, a width of 854 gives a row
            // width of 370, columns of 89 pixels, and a left edge of 242.
            final int rowWidth = Math.min(this.width - 16, 370);
            final int left = (this.width - rowWidth) / 2;
            final int column = (rowWidth - 12) / 4;
            this.addRenderableWidget(Button.builder(Component.literal("Use slot " + index), button ->
                    this.operation(choice, false))
                    .bounds(left, y, column, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Settings"), button ->
                    this.minecraft.setScreen(new RajPreferencesScreen(this, choice)))
                    .bounds(left + column + 4, y, column, 20).build());
            final Button incubation = this.addRenderableWidget(Button.builder(Component.literal("Incubation"), button ->
                    this.minecraft.setScreen(new RajIncubationScreen(this, choice)))
                    .bounds(left + (column + 4) * 2, y, column, 20).build());
            // Incubation is only available when no world is loaded, that is, with no integrated
            // server and no connection.
            incubation.active = this.minecraft.getSingleplayerServer() == null && this.minecraft.getConnection() == null;
            incubation.setTooltip(Tooltip.create(Component.literal(incubation.active
                    ? "Train in a copy of the last world." : "Leave the world to start incubation.")));
            this.addRenderableWidget(Button.builder(Component.literal("Reset"), button ->
                    this.minecraft.setScreen(new ConfirmScreen(confirmed -> {
                        if (confirmed) {
                            this.operation(choice, true);
                        }
                        // The confirm dialog returns to this menu whether or not the player
                        // confirmed.
                        this.minecraft.setScreen(this);
                    }, Component.literal("Reset Raj slot " + choice + "?"),
                    Component.literal("Forgets learned knowledge. World blocks and inventory stay intact."))))
                    .bounds(left + (column + 4) * 3, y, column, 20).build());
        }
        // storageBytes runs on a background thread so that measuring storage does not block the
        // client thread. Every call to init starts a new measurement.
        CompletableFuture.supplyAsync(() -> {
            final String[] result = new String[3];
            for (int i = 0; i < 3; i++) {
                final long bytes = ActorKnowledge.storageBytes(i + 1);
                // Values below 1 MiB are shown in KB and larger ones in MB, with Locale.ROOT so
                // the decimal separator is always a dot. For example, 1536 bytes is shown as "1.5
                // KB", and 2097152 bytes as "2.0 MB".
                result[i] = bytes < 1024 * 1024
                        ? String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
                        : String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
            }
            return result;
        }).thenAccept(result -> this.minecraft.execute(() -> System.arraycopy(result, 0, this.sizes, 0, 3)));
        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> this.onClose())
                .bounds(this.width / 2 - 100, this.height / 2 + 69, 200, 20).build());
    }

    private void operation(final int index, final boolean reset) {
        if (this.minecraft.getSingleplayerServer() != null) {
            final IntegratedServer server = this.minecraft.getSingleplayerServer();
            // Selection runs on the server thread. The notice and the rebuild are then posted back
            // to the client thread. Rebuilding runs init again, which also measures the storage
            // sizes again after a reset.
            server.execute(() -> {
                ActorKnowledge.select(server, index, reset);
                this.minecraft.execute(() -> {
                    this.notice = (reset ? "Reset slot " : "Selected slot ") + index;
                    this.rebuildWidgets();
                });
            });
        } else if (this.minecraft.getConnection() != null) {
            // The command text has no leading slash. A remote server answers in chat, so the
            // screen is not rebuilt and only shows that the request was sent.
            this.minecraft.getConnection().sendCommand("raj actor slot " + (reset ? "reset " : "select ") + index);
            this.notice = "Request sent. Check chat for the server response.";
        } else {
            ActorKnowledge.select(null, index, reset);
            this.notice = (reset ? "Reset slot " : "Selected slot ") + index;
            this.rebuildWidgets();
        }
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < 3; i++) {
            // Each size is drawn 22 pixels below the top of its row, which is just under that
            // row's buttons, and aligned with the row's left edge plus 2.
            graphics.drawString(this.font, this.sizes[i],
                    (this.width - Math.min(this.width - 16, 370)) / 2 + 2, this.height / 2 - 40 + i * 32, 0xaaaaaa);
        }
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 95, 0xffffff);
        graphics.drawCenteredString(this.font,
                "Knowledge follows Raj across worlds on this installation.", this.width / 2, this.height / 2 - 75, 0xaaaaaa);
        graphics.drawCenteredString(this.font,
                "On servers, slot changes require operator permission.", this.width / 2, this.height / 2 + 53, 0xaaaaaa);
        // On a remote server the local selected slot does not apply, so that line is replaced by a
        // note instead of showing a slot number.
        final String selection = this.minecraft.getConnection() != null && this.minecraft.getSingleplayerServer() == null
                ? "Slots belong to the server" : "Active slot: " + ActorKnowledge.selected();
        graphics.drawCenteredString(this.font,
                selection + (this.notice.isEmpty() ? "" : ". " + this.notice), this.width / 2, this.height / 2 + 39, 0xffffff);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }
}
