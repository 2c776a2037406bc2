// Stand-in for Forge 47's net.minecraftforge.common.ForgeConfigSpec (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;

/**
 * A config built from paths, comments and defaults; it keeps its values in memory. Values can be
 * read only while the config is loaded (ConfigTracker loads it), and {@code set} keeps the new
 * value, which later {@code get} calls return.
 */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    /**
     * Forge reads and corrects values through a NightConfig file config (acceptConfig, correct),
     * while here values live only in this map and nothing is read from or written to disk.
     */
    private final Map<String, ConfigValue<?>> values;
    private final Map<String, Object> stored = new LinkedHashMap<>();
    private boolean loaded;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values.values()) {
            v.spec = this;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Forge has no such setter, and there the spec counts as loaded once a config has been
     * accepted.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Does nothing, while Forge's save writes the config to its file.
     */
    public void save() {
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String comment = "";

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(List.of(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.addAll(List.of(name.split("\\.")));
            return p;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ConfigValue<?> added = value;
            String key = String.join(".", added.path);
            if (values.containsKey(key)) {
                throw new IllegalArgumentException("Config value " + key + " defined twice");
            }
            added.comment = comment;
            comment = "";
            values.put(key, added);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path(path), () -> defaultValue, v -> v != null
                    && defaultValue.getClass().isAssignableFrom(v.getClass())));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), () -> defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), () -> defaultValue, v -> v instanceof Integer i && i >= min && i <= max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), () -> defaultValue, v -> v instanceof Double d && d >= min && d <= max));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config builder has unpopped path: " + currentPath);
            }
            return new ForgeConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private String comment = "";
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        private String key() {
            return String.join(".", path);
        }

        private void checkLoaded() {
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            if (!spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            checkLoaded();
            Object v = spec.stored.get(key());
            return v == null ? getDefault() : (T) v;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T value) {
            checkLoaded();
            // Forge's set stores the value without checking it, and only this stub rejects a value
            // of the wrong type or out of range here.
            if (!validator.test(value)) {
                throw new IllegalArgumentException("Invalid value " + value + " for config " + key());
            }
            spec.stored.put(key(), value);
        }

        public void save() {
            checkLoaded();
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier, Predicate<Object> validator) {
            super(path, defaultSupplier, validator);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier, Predicate<Object> validator) {
            super(path, defaultSupplier, validator);
        }
    }
}
