// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A fixed list of config values, each at a dotted path. Written to and read from a plain TOML file:
 * top-level keys first, then one [section] per pushed path, each line "key = value".
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    public void save(Path file) throws IOException {
        Map<String, List<ConfigValue<?>>> sections = new LinkedHashMap<>();
        sections.put("", new ArrayList<>());
        for (ConfigValue<?> value : values) sections.computeIfAbsent(value.section(), key -> new ArrayList<>()).add(value);
        StringBuilder out = new StringBuilder();
        sections.forEach((section, entries) -> {
            if (entries.isEmpty()) return;
            if (!section.isEmpty()) out.append(out.isEmpty() ? "" : "\n").append('[').append(section).append("]\n");
            for (ConfigValue<?> value : entries) {
                if (!value.range.isEmpty()) out.append("# Range: ").append(value.range).append('\n');
                out.append(value.key()).append(" = ").append(value.get()).append('\n');
            }
        });
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, out);
    }

    /** Reads the file if it exists; missing and invalid keys take their default value. */
    public void load(Path file) throws IOException {
        for (ConfigValue<?> value : values) value.reset();
        if (!Files.exists(file)) return;
        String section = "";
        for (String raw : Files.readAllLines(file)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) { section = line.substring(1, line.length() - 1).strip(); continue; }
            int equals = line.indexOf('=');
            if (equals < 0) continue;
            String path = (section.isEmpty() ? "" : section + ".") + line.substring(0, equals).strip();
            String text = line.substring(equals + 1).strip();
            for (ConfigValue<?> value : values) if (String.join(".", value.path).equals(path)) value.read(text);
        }
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String section) { current.add(section); return this; }

        public Builder pop() { current.removeLast(); return this; }

        private <V extends ConfigValue<?>> V add(V value) { values.add(value); return value; }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(current);
            path.add(key);
            return List.copyOf(path);
        }

        public BooleanValue define(String key, boolean defaultValue) { return add(new BooleanValue(path(key), defaultValue)); }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), defaultValue, min, max));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Predicate<T> valid;
        private final String range;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, Function<String, T> parser, Predicate<T> valid, String range) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.valid = valid;
            this.range = range;
            this.value = defaultValue;
        }

        /**
         * Before load runs, this returns the default. NeoForge's real ConfigValue throws instead
         * when read before its config is loaded.
         */
        @Override
        public T get() { return value; }

        public void set(T value) { this.value = value; }

        void reset() { value = defaultValue; }

        private String section() { return String.join(".", path.subList(0, path.size() - 1)); }

        private String key() { return path.getLast(); }

        void read(String text) {
            try {
                T parsed = parser.apply(text);
                value = valid.test(parsed) ? parsed : defaultValue;
            } catch (RuntimeException invalid) {
                value = defaultValue;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, text -> switch (text) {
                case "true" -> true;
                case "false" -> false;
                default -> throw new IllegalArgumentException(text);
            }, value -> true, "");
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, Integer::parseInt, value -> value >= min && value <= max, min + " ~ " + max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, Double::parseDouble, value -> value >= min && value <= max, min + " ~ " + max);
        }
    }
}
