// Stand-in for NeoForge's ModConfigSpec: typed settings with defaults, comments and ranges. A value
// that is missing, out of range or of the wrong type reads as its default.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Fills an empty file with every default and its comment. */
    public void writeDefaults(CommentedConfig config) {
        for (ConfigValue<?> v : values) {
            config.set(v.path, v.def);
            if (v.comment != null) config.setComment(v.path, v.comment);
        }
        sectionComments.forEach(config::setComment);
    }

    /** Takes each value from the file. */
    public void load(UnmodifiableConfig config) {
        for (ConfigValue<?> v : values) v.load(config.get(v.path));
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean def) {
            return add(new BooleanValue(), key, def, v -> v instanceof Boolean, "");
        }

        public <T> ConfigValue<T> define(String key, T def) {
            return add(new ConfigValue<>(), key, def, v -> def.getClass().isInstance(v), "");
        }

        public IntValue defineInRange(String key, int def, int min, int max) {
            return add(new IntValue(), key, def,
                    v -> v instanceof Number n && n.longValue() == n.doubleValue() && n.longValue() >= min && n.longValue() <= max,
                    "Range: " + min + " ~ " + max);
        }

        private <T, V extends ConfigValue<T>> V add(V value, String key, T def, Predicate<Object> valid, String range) {
            value.path = new ArrayList<>(path);
            value.path.add(key);
            value.def = def;
            value.valid = valid;
            String lines = comment == null ? range : range.isEmpty() ? comment : comment + "\n" + range;
            value.comment = lines.isEmpty() ? null : lines;
            comment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        List<String> path;
        T def;
        String comment;
        Predicate<Object> valid;
        private T value;

        @SuppressWarnings("unchecked")
        private void load(Object raw) {
            // An invalid value falls back to the default only in memory; NeoForge's spec also
            // corrects the file and saves it.
            if (!valid.test(raw)) value = def;
            else if (def instanceof Integer) value = (T) Integer.valueOf(((Number) raw).intValue());
            else value = (T) raw;
        }

        /** The value read from the file, or the default before the file is read. */
        @Override
        public T get() {
            // Before load this gives the default, while NeoForge throws an IllegalStateException
            // for a value read before its config is loaded.
            return value == null ? def : value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {}

    public static class IntValue extends ConfigValue<Integer> {}
}
