/* Stand-in for the loader's config spec: only what HowToGo calls. A spec is bound to one file of
   plain "key = value" lines (TOML-like: dotted keys for sections, JSON values); other lines are
   skipped when read. */
package net.neoforged.neoforge.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModConfigSpec {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    /** The stand-in game: every value, in the order defined. */
    public List<ConfigValue<?>> values() {
        return values;
    }

    /** The stand-in game: binds the spec to its file, reads it, and writes it back complete. */
    public synchronized void load(Path file) {
        this.file = file;
        Map<String, String> raw = new HashMap<>();
        if (Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        raw.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ConfigValue<?> value : values) {
            String text = raw.get(value.path);
            value.reset();
            if (text != null) {
                value.read(text);
            }
        }
        save();
    }

    /** Writes every value to the bound file (nothing before it is bound). */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            out.append(value.path).append(" = ").append(GSON.toJson(value.get())).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String translation;

        /** Translation key of the next value's name. */
        public Builder translation(String key) {
            translation = key;
            return this;
        }

        /** Values defined until pop() sit in this section. */
        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(), name, defaultValue);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(), name, defaultValue);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(min, max), name, defaultValue);
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            value.path = String.join(".", full);
            value.defaultValue = defaultValue;
            value.value = defaultValue;
            value.translation = translation;
            translation = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        ModConfigSpec spec;
        String path;
        String translation;
        T defaultValue;
        volatile T value;

        ConfigValue() {
        }

        public T get() {
            return value;
        }

        /** Changes the value; save() writes it. */
        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Writes the spec's file. */
        public void save() {
            spec.save();
        }

        /** The stand-in game: the translation key of its name, or null. */
        public String translationKey() {
            return translation;
        }

        void reset() {
            value = defaultValue;
        }

        /** A value from the file; an unreadable one keeps the default. */
        @SuppressWarnings("unchecked")
        void read(String text) {
            try {
                T parsed = (T) GSON.fromJson(text, defaultValue.getClass());
                if (parsed != null && accepts(parsed)) {
                    value = parsed;
                }
            } catch (JsonParseException | NumberFormatException e) {
                // keeps the default
            }
        }

        boolean accepts(T candidate) {
            return true;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Integer candidate) {
            return candidate >= min && candidate <= max;
        }
    }
}
