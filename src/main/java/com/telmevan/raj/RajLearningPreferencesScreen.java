/*
 * Shows five buttons that each cycle one learning setting on an ActorPreferences object that the
 * caller passes in and that other screens may also hold. Each click changes that object at once,
 * and nothing is stored from this screen. RajPreferencesScreen opens it with its own preferences
 * object, so these edits are only written out if that screen's Save button is pressed later.
 * Closing the screen just returns to the parent.
 */
package com.telmevan.raj;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RajLearningPreferencesScreen extends Screen {
    private final Screen parent;
    private final ActorPreferences preferences;

    public RajLearningPreferencesScreen(final Screen parent, final ActorPreferences preferences) {
        super(Component.literal("Build learning and imitation"));
        this.parent = parent;
        this.preferences = preferences;
    }

    /**
     * Adds one full-width button in the given row. The label supplier is read once to build the
     * text and read again after each change, so the caption always shows the current value of the
     * field.
     */
    private void option(final int row, final Supplier<String> label, final Runnable change, final String help) {
        // The row pitch is (height - 65) / 5, kept between 18 and 25. For example, a height of 240
        // gives 175 / 5 = 35, which becomes 25, and a height of 140 gives 15, which becomes 18.
        // Each button is 2 pixels shorter than the pitch.
        final int spacing = Math.min(25, Math.max(18, (this.height - 65) / 5));
        this.addRenderableWidget(Button.builder(Component.literal(label.get()), button -> {
            change.run();
            // The message has to be set again after the change, because the caption built when the
            // button was created would otherwise keep showing the old value.
            button.setMessage(Component.literal(label.get()));
        }).bounds(this.width / 2 - 150, 27 + row * spacing, 300, spacing - 2)
                .tooltip(Tooltip.create(Component.literal(help))).build());
    }

    @Override
    protected void init() {
        this.option(0, () -> "Seek shelter: " + (this.preferences.seekShelter ? "On" : "Off"),
                () -> this.preferences.seekShelter = !this.preferences.seekShelter,
                "Encourage Raj to find or build shelter.");
        // Cycles through 1, 2, 3, 4 and back to 1, so 4 % 4 + 1 = 1. Any other starting value is
        // brought into that range on the first click (0 becomes 1, and 7 becomes 4).
        this.option(1, () -> "Observe before copying: " + this.preferences.copyExamples + " examples",
                () -> this.preferences.copyExamples = this.preferences.copyExamples % 4 + 1,
                "How many completed builds Raj watches before trying one himself.");
        this.option(2, () -> "Delay before practice: " + this.preferences.copyDelay / 20 + " seconds", () -> {
            // Step to the next larger delay (in ticks), wrapping back to the first
            final int[] values = {0, 200, 1200, 6000};
            // Finds the first preset that is strictly greater than the current delay. A delay of
            // 1200 stops at index 3 (6000), and a delay of 500, which is not a preset, moves to
            // 1200. The label divides by 20, so 6000 ticks is shown as 300 seconds.
            int next = 0;
            while (next < values.length && values[next] <= this.preferences.copyDelay) {
                next++;
            }
            // When the delay is already 6000 or more, next reaches 4, and 4 % 4 gives index 0,
            // which starts the cycle again at zero.
            this.preferences.copyDelay = values[next % values.length];
        }, "How long Raj waits before practicing a build he has seen.");
        this.option(3, () -> "Successful tests before building: " + this.preferences.copyTrials,
                () -> this.preferences.copyTrials = this.preferences.copyTrials % 5 + 1,
                "How much successful practice Raj needs before building.");
        // copyPriority is used directly as an index into the three names, so it must be 0, 1 or 2.
        // Any other value throws while init builds the label.
        this.option(4, () -> "Copy priority: " + new String[]{"Patient", "Balanced", "Eager"}[this.preferences.copyPriority],
                () -> this.preferences.copyPriority = (this.preferences.copyPriority + 1) % 3,
                "How strongly Raj prioritizes learning to build shelter.");
        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
                .bounds(this.width / 2 - 150, this.height - 25, 300, 20).build());
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 7, 0xffffff);
    }

    @Override
    public void onClose() {
        // Goes back without writing anything, because the edits live only in the shared
        // preferences object.
        this.minecraft.setScreen(this.parent);
    }
}
