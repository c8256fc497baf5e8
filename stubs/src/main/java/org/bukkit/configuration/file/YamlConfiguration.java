// Stand-in for the Bukkit API: a configuration read from and written to YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /**
     * A missing or unreadable file gives an empty configuration. Leading comment lines become the
     * header, so that a later save keeps them.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            String text = Files.readString(file.toPath());
            StringBuilder header = new StringBuilder();
            for (String line : text.split("\n")) {
                if (!line.startsWith("#")) break;
                header.append(line).append('\n');
            }
            config.header = header.length() > 0 ? header.toString() : null;
            Object data = new Yaml().load(text);
            // A top level that is not a map gives an empty configuration with no message, while
            // Bukkit reports it as an invalid configuration.
            if (data instanceof Map) {
                fill(config, (Map<?, ?>) data);
            }
        } catch (Exception e) {
            System.err.println("Не удалось прочитать " + file + ": " + e.getMessage());
        }
        return config;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> data) {
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Maps that Bukkit would rebuild into ConfigurationSerializable objects stay plain
            // sections here.
            if (entry.getValue() instanceof Map) {
                fill(section.createSection(key), (Map<?, ?>) entry.getValue());
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection ? toMap((ConfigurationSection) value) : value);
        }
        return map;
    }

    @Override
    public void save(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        if (header != null) {
            for (String line : header.split("\n")) {
                text.append(line.startsWith("#") ? line : "# " + line).append('\n');
            }
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setWidth(Integer.MAX_VALUE);
        text.append(new Yaml(options).dump(toMap(this)));
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
