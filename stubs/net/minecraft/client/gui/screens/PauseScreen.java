// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** The in-game menu: back to the game, options, or save and quit to the title screen. */
public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.literal("Game Menu")); }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), button -> onClose()).bounds(width / 2 - 102, height / 4 + 24, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options..."), button -> minecraft.setScreen(new OptionsScreen(this))).bounds(width / 2 - 102, height / 4 + 96, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), button -> minecraft.disconnect(new TitleScreen())).bounds(width / 2 - 102, height / 4 + 120, 204, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 40, 0xFFFFFF);
    }
}
