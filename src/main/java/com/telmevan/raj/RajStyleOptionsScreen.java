/*
 * Shows a grid of ten toggle and cycle buttons that edit one ActorPreferences object in place,
 * plus a preset picker at the top and a Back button that returns to the parent screen. Each button
 * gets its text from a supplier, so after a click runs its change it reads the label again to show
 * the new value. Every change also sets the preset to "custom". The slot is only passed on to the
 * preset screen.
 */
package com.telmevan.raj;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RajStyleOptionsScreen extends Screen {
  private final Screen parent;
  private final int slot;
  private final ActorPreferences preferences;

  public RajStyleOptionsScreen(Screen parent, int slot, ActorPreferences preferences) {
    super(Component.literal("Play style: " + ActorPlayStyle.name(preferences.preset)));
    this.parent = parent;
    this.slot = slot;
    this.preferences = preferences;
  }

  /**
   * Lays buttons out two per row, with even indices in the left column and odd ones in the right.
   * For example, index 5 goes to row 2, column 1, so its left edge is width / 2 - 156 + 159 =
   * width / 2 + 3.
   */
  private void option(
      int index, Supplier<String> label, Runnable change, String help) {
    int row = index / 2;
    int column = index % 2;
    // Row pitch shrinks with screen height but stays between 16 and 23 pixels. Height 240 gives
    // (240 - 66) / 5 = 34, which is capped to 23; height 150 gives 84 / 5 = 16. Each button is 2
    // pixels shorter than the pitch, which leaves a gap between rows.
    int spacing = Math.min(23, Math.max(16, (height - 66) / 5));
    addRenderableWidget(Button.builder(Component.literal(label.get()), button -> {
          change.run();
          // Any manual edit marks the preferences as no longer matching a named preset.
          preferences.preset = "custom";
          button.setMessage(Component.literal(label.get()));
        })
        .bounds(width / 2 - 156 + column * 159, 40 + row * spacing, 153, spacing - 2)
        .tooltip(Tooltip.create(Component.literal(help)))
        .build());
  }

  private static String flag(boolean value) {
    return value ? "On" : "Off";
  }

  @Override
  protected void init() {
    addRenderableWidget(Button.builder(
            Component.literal("Choose a preset..."),
            button -> minecraft.setScreen(new RajPlayStyleScreen(parent, slot, false)))
        .bounds(width / 2 - 156, 18, 312, 19)
        .build());
    option(
        0,
        () -> "Pranks: " + flag(preferences.pranks),
        () -> preferences.pranks = !preferences.pranks,
        "Allow Raj to make small, unsettling changes.");
    option(
        1,
        () -> "Learned pranks: " + flag(preferences.learnedPranks),
        () -> preferences.learnedPranks = !preferences.learnedPranks,
        "Let Raj use your building habits in his pranks.");
    option(
        2,
        () -> "Copy impractical builds: " + flag(preferences.copyMeaningless),
        () -> preferences.copyMeaningless = !preferences.copyMeaningless,
        "Copy builds even when they do not serve a practical purpose.");
    option(
        3,
        () -> "Player locations: " + flag(preferences.imitateLocations),
        () -> preferences.imitateLocations = !preferences.imitateLocations,
        "Prefer places where you have worked.");
    option(
        4,
        () -> "Cooperate: " + flag(preferences.cooperate),
        () -> preferences.cooperate = !preferences.cooperate,
        "Gather and share resources you often use.");
    option(
        5,
        () -> "Progression: " + preferences.progression,
        () -> preferences.progression = (preferences.progression + 1) % 4,
        "How strongly Raj pursues better gear and new items.");
    option(
        6,
        () -> "Bases: " + preferences.baseCount,
        () -> preferences.baseCount = preferences.baseCount % 4 + 1,
        "How many bases Raj tries to maintain.");
    option(
        7,
        () -> "Copy every " + preferences.imitationInterval / 20 + "s",
        () -> preferences.imitationInterval =
            preferences.imitationInterval >= 2400 ? 200 : preferences.imitationInterval * 2,
        "How often Raj tries to copy your habits.");
    option(
        8,
        () -> "Pranks every " + preferences.prankInterval / 20 + "s",
        () -> preferences.prankInterval =
            preferences.prankInterval >= 12000 ? 1200 : preferences.prankInterval * 2,
        "How often Raj looks for an opportunity to play a prank.");
    option(
        9,
        () -> "Prank blocks: " + preferences.prankBlocks,
        () -> preferences.prankBlocks = preferences.prankBlocks % 8 + 1,
        "How much Raj can change at once.");
    addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
        .bounds(width / 2 - 156, height - 25, 312, 20)
        .build());
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    super.render(graphics, mouseX, mouseY, partialTick);
    graphics.drawCenteredString(font, title, width / 2, 5, 0xFFFFFF);
  }

  @Override
  public void onClose() {
    // Escape and the Back button both end here and reopen the screen that opened this one.
    minecraft.setScreen(parent);
  }
}
