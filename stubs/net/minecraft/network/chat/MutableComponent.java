// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/** A literal text, or a translation key with arguments rendered by a small built-in language table (unknown keys show as themselves). */
public class MutableComponent implements Component {
    private static final Map<String, String> LANGUAGE = Map.of("death.attack.generic", "%1$s died");
    private final String text, key;
    private final Object[] args;

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    @Override public String getString() {
        if (key == null) return text;
        Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        try { return String.format(LANGUAGE.getOrDefault(key, key), shown); } catch (java.util.IllegalFormatException e) { return key; }
    }

    @Override public String toString() { return getString(); }
    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && Objects.equals(m.text, text) && Objects.equals(m.key, key) && Arrays.equals(m.args, args); }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args)); }
}
