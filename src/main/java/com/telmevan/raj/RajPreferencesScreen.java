/*
 * Edits the stored preferences of one knowledge slot. The constructor loads them once from
 * ActorKnowledge. After that, every toggle, and the Learning, Preset knowledge and Play style
 * screens opened from here, change that same object. Save passes the object back to
 * ActorKnowledge, on the integrated server thread when there is one. Cancel and Escape only close
 * the screen. When connected to a remote server, every button except Cancel is disabled, because
 * slot settings there are changed through a server command.
 */
package com.telmevan.raj;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

public final class RajPreferencesScreen extends Screen {
    private final Screen parent;
    private final int slot;
    private final ActorPreferences preferences;

    public RajPreferencesScreen(final Screen parent, final int slot) {
        super(Component.literal("Raj slot " + slot + " settings"));
        this.parent = parent;
        this.slot = slot;
        // Loaded only once, so changes made in the sub-screens are seen here when the player
        // returns and are included in the next Save.
        this.preferences = ActorKnowledge.preferences(slot);
    }

    /**
     * Builds an On/Off button for one boolean field and reads the field again after each click to
     * update the caption.
     */
    private void toggle(final String label, final String help, final int row,
                        final BooleanSupplier value, final Runnable change) {
        this.addRenderableWidget(Button.builder(Component.literal(label + ": " + (value.getAsBoolean() ? "On" : "Off")), button -> {
            change.run();
            button.setMessage(Component.literal(label + ": " + (value.getAsBoolean() ? "On" : "Off")));
        }).bounds(this.width / 2 - 145, 56 + row * Math.min(19, Math.max(12, (this.height - 86) / 8)),
                290, Math.min(18, Math.max(11, (this.height - 86) / 8 - 1)))
                .tooltip(Tooltip.create(Component.literal(help))).build());
    }

    @Override
    protected void init() {
        final String[] levels = {"Relaxed", "Tidy", "Very tidy"};
        this.addRenderableWidget(Button.builder(
                Component.literal("Organization: " + levels[this.preferences.organization]), button -> {
                    this.preferences.organization = (this.preferences.organization + 1) % 3;
                    button.setMessage(Component.literal("Organization: " + levels[this.preferences.organization]));
                }).bounds(this.width / 2 - 145, 18, 140, 18)
                .tooltip(Tooltip.create(Component.literal("How tidy Raj keeps his base."))).build());
        // The sub-screens get this screen as their parent and share the same preferences object,
        // so their edits come back here unsaved.
        this.addRenderableWidget(Button.builder(Component.literal("Preset knowledge"),
                button -> this.minecraft.setScreen(new RajPresetKnowledgeScreen(this, this.preferences)))
                .bounds(this.width / 2 + 5, 18, 140, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Learning..."),
                button -> this.minecraft.setScreen(new RajLearningPreferencesScreen(this, this.preferences)))
                .bounds(this.width / 2 - 145, 37, 140, 18).build());
        this.addRenderableWidget(Button.builder(Component.literal("Play style..."),
                button -> this.minecraft.setScreen(new RajStyleOptionsScreen(this, this.slot, this.preferences)))
                .bounds(this.width / 2 + 5, 37, 140, 18).build());
        this.toggle("Prefer flat base sites", "Favor flat ground when choosing a base.", 0,
                () -> this.preferences.preferFlat, () -> this.preferences.preferFlat = !this.preferences.preferFlat);
        this.toggle("Prepare rectangular surfaces", "Prepare level ground for building.", 1,
                () -> this.preferences.preparePlatforms, () -> this.preferences.preparePlatforms = !this.preferences.preparePlatforms);
        this.toggle("Leave if players move in", "Leave a base that players have taken over.", 2,
                () -> this.preferences.leaveWhenOccupied, () -> this.preferences.leaveWhenOccupied = !this.preferences.leaveWhenOccupied);
        this.toggle("Protect player builds", "Avoid changing player builds.", 3,
                () -> this.preferences.protectBuilds, () -> this.preferences.protectBuilds = !this.preferences.protectBuilds);
        this.toggle("Protect player supplies", "Avoid taking player supplies unless sharing is enabled.", 4,
                () -> this.preferences.protectItems, () -> this.preferences.protectItems = !this.preferences.protectItems);
        this.toggle("Share the player's base", "Live and work at the player's base.", 5,
                () -> this.preferences.shareBase, () -> this.preferences.shareBase = !this.preferences.shareBase);
        this.toggle("Share supplies at that base", "Allow Raj to use supplies stored at your shared base.", 6,
                () -> this.preferences.shareItems, () -> this.preferences.shareItems = !this.preferences.shareItems);
        this.toggle("Physical walking Raj", "Let Raj walk around visibly instead of teleporting.", 7,
                () -> this.preferences.physicalWalking, () -> this.preferences.physicalWalking = !this.preferences.physicalWalking);
        final Button apply = this.addRenderableWidget(Button.builder(Component.literal("Save"), button -> {
            final IntegratedServer server = this.minecraft.getSingleplayerServer();
            if (server != null) {
                // The store call is queued on the server thread, and the screen closes right away
                // without waiting for it to finish.
                server.execute(() -> ActorKnowledge.preferences(server, this.slot, this.preferences));
            } else {
                ActorKnowledge.preferences(null, this.slot, this.preferences);
            }
            this.onClose();
        }).bounds(this.width / 2 - 145, this.height - 25, 140, 20).build());
        // On a remote server the settings are read-only here; only Cancel stays usable
        if (this.minecraft.getConnection() != null && this.minecraft.getSingleplayerServer() == null) {
            // Only buttons already added are disabled. Cancel is added after this loop, so it
            // stays clickable. Moving it above the loop would leave the player with no way out
            // except Escape.
            for (final Renderable widget : this.renderables) {
                if (widget instanceof Button button) {
                    button.active = false;
                }
            }
            // The disabled Save button keeps a tooltip, so it can still point players to the
            // server command.
            apply.setTooltip(Tooltip.create(Component.literal(
                    "Server operators can use /raj actor config <slot> <key> <value>.")));
        }
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose())
                .bounds(this.width / 2 + 5, this.height - 25, 140, 20).build());
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 5, 0xffffff);
    }

    /**
     * RajPlayStyleScreen uses this to return to the screen before this one, instead of opening a
     * second settings screen on top of this one.
     */
    public Screen parentScreen() {
        return this.parent;
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }
}
