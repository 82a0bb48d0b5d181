// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/** The loaded mods; a mod that registered an IConfigScreenFactory gets a Config button. */
public class ModListScreen extends Screen {
    private final Screen parent;

    public ModListScreen(Screen parent) {
        super(Component.literal("Mods"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Here each mod with a config factory gets its own button; NeoForge's real mod list
        // instead shows a selectable list of mods with one Config button.
        for (ModContainer mod : ModList.get().getSortedMods()) {
            mod.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory -> addRenderableWidget(Button.builder(
                    Component.literal("Config: " + mod.getModId()), button -> minecraft.setScreen(factory.createScreen(mod, this)))
                    .bounds(width / 2 - 100, 32 + 24 * children().size(), 200, 20).build()));
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
