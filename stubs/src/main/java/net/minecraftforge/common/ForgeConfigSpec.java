// Stand-in for Forge's config system: options defined in code, kept in a TOML file through night-config.
package net.minecraftforge.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ForgeConfigSpec
{
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values)
    {
        this.values = values;
    }

    /**
     * Reads the file (a missing one counts as empty); every missing or invalid value is replaced by
     * its default, and if any was, the file is saved with each option under its comment.
     */
    public void load(Path file)
    {
        // Forge's real ForgeConfigSpec does not open files itself; its mod loader reads the TOML
        // file and hands the config to the spec. This stub instead reads, corrects and saves the
        // file in one call.
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build())
        {
            config.load();
            boolean corrected = false;
            for (ConfigValue<?> value : values)
            {
                corrected |= value.load(config);
            }
            if (corrected) config.save();
        }
    }

    public static class Builder
    {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment)
        {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue)
        {
            return add(new BooleanValue(path, comment, defaultValue, o -> o instanceof Boolean));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max)
        {
            return add(new DoubleValue(path, comment + "\nRange: " + min + " ~ " + max, defaultValue,
                    o -> o instanceof Double d && d >= min && d <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator)
        {
            return add(new ConfigValue<>(path, comment, defaultValue,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build()
        {
            return new ForgeConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value)
        {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T>
    {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(String path, String comment, T defaultValue, Predicate<Object> validator)
        {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public T get()
        {
            if (value == null) throw new IllegalStateException("Config value " + path + " read before its config was loaded");
            return value;
        }

        /** Returns whether the value had to be replaced by its default. */
        @SuppressWarnings("unchecked")
        private boolean load(CommentedConfig config)
        {
            boolean invalid = !validator.test(config.get(path));
            if (invalid) config.set(path, defaultValue);
            config.setComment(path, comment);
            value = (T) config.get(path);
            return invalid;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean>
    {
        BooleanValue(String path, String comment, Boolean defaultValue, Predicate<Object> validator)
        {
            super(path, comment, defaultValue, validator);
        }
    }

    public static class DoubleValue extends ConfigValue<Double>
    {
        DoubleValue(String path, String comment, Double defaultValue, Predicate<Object> validator)
        {
            super(path, comment, defaultValue, validator);
        }
    }
}
