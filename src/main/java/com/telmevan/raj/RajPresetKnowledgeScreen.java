/*
 * Shows eight On/Off buttons for the preset-knowledge flags on an ActorPreferences object that the
 * caller passes in. RajPreferencesScreen opens it with its own preferences object. Each click
 * changes that object at once. Nothing is stored from this screen: the values reach storage only
 * through the parent's Save, and Back just returns to the parent.
 */
package com.telmevan.raj;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RajPresetKnowledgeScreen extends Screen {
    private final Screen parent;
    private final ActorPreferences preferences;

    public RajPresetKnowledgeScreen(final Screen parent, final ActorPreferences preferences) {
        super(Component.literal("Preset knowledge"));
        this.parent = parent;
        this.preferences = preferences;
    }

    /**
     * Unlike the settings screen, rows here use a fixed pitch of 21 pixels and a height of 20 from
     * y = 25, whatever the window size. Row 7 therefore starts at y = 172 and ends at 192.
     */
    private void toggle(final String label, final String help, final int row,
                        final BooleanSupplier value, final Runnable change) {
        this.addRenderableWidget(Button.builder(Component.literal(label + ": " + (value.getAsBoolean() ? "On" : "Off")), button -> {
            change.run();
            // Reads the field again after the change so the caption shows the new state, not the
            // state when the screen opened.
            button.setMessage(Component.literal(label + ": " + (value.getAsBoolean() ? "On" : "Off")));
        }).bounds(this.width / 2 - 155, 25 + row * 21, 310, 20).tooltip(Tooltip.create(Component.literal(help))).build());
    }

    @Override
    protected void init() {
        // Each toggle only flips its boolean, so clicking twice restores the original value.
        // Between them, these eight buttons cover all the preset flags this screen exposes.
        this.toggle("Rectangular shelters", "Build simple shelters using nearby materials.", 0,
                () -> this.preferences.presetShelter, () -> this.preferences.presetShelter = !this.preferences.presetShelter);
        this.toggle("Adjacent rooms", "Expand shelters with connected rooms.", 1,
                () -> this.preferences.presetAdjacent, () -> this.preferences.presetAdjacent = !this.preferences.presetAdjacent);
        this.toggle("Upper floors", "Add upper floors and ways to reach them.", 2,
                () -> this.preferences.presetVertical, () -> this.preferences.presetVertical = !this.preferences.presetVertical);
        this.toggle("Wheat and bread", "Grow wheat and make bread.", 3,
                () -> this.preferences.presetWheat, () -> this.preferences.presetWheat = !this.preferences.presetWheat);
        this.toggle("Cave exploration", "Explore caves and gather ores.", 4,
                () -> this.preferences.presetCaves, () -> this.preferences.presetCaves = !this.preferences.presetCaves);
        this.toggle("Strip mining", "Dig mining tunnels and gather ores.", 5,
                () -> this.preferences.presetStripMining, () -> this.preferences.presetStripMining = !this.preferences.presetStripMining);
        this.toggle("Headspace practice", "Practice without changing the world.", 6,
                () -> this.preferences.headspace, () -> this.preferences.headspace = !this.preferences.headspace);
        this.toggle("Late knowledge filtering", "Reduce repeated observations once Raj has mastered a skill.", 7,
                () -> this.preferences.distillKnowledge, () -> this.preferences.distillKnowledge = !this.preferences.distillKnowledge);
        // Back is placed relative to the bottom edge, so it moves with the window height while the
        // toggle rows stay fixed.
        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
                .bounds(this.width / 2 - 155, this.height - 25, 310, 20).build());
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 7, 0xffffff);
    }

    @Override
    public void onClose() {
        // Returns without storing. Any flags changed here stay on the shared object until the
        // parent saves them or discards them.
        this.minecraft.setScreen(this.parent);
    }
}
