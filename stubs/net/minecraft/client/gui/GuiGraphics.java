// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Records the strings drawn on it (with their left x, y and colour) so a text client can print them. */
public class GuiGraphics {
    private final List<Text> drawn = new ArrayList<>();

    public record Text(String text, int x, int y, int color) {}

    public List<Text> drawn() { return drawn; }

    public int drawString(Font font, String text, int x, int y, int color) {
        drawn.add(new Text(text, x, y, color));
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawCenteredString(font, text instanceof Font.Line line ? line.text() : String.valueOf(text), centerX, y, color);
    }
}
