// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is 6 pixels wide. */
public class Font {
    public int width(String text) { return text.length() * 6; }

    /** Word-wraps the text into lines no wider than maxWidth (a longer single word gets a line of its own). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ", -1)) {
            if (!line.isEmpty() && width(line + " " + word) > maxWidth) {
                lines.add(new Line(line.toString()));
                line.setLength(0);
            } else if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        lines.add(new Line(line.toString()));
        return lines;
    }

    /** One line of plain text. */
    public record Line(String text) implements FormattedCharSequence {}
}
