package com.ellador;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps config.yml in the plugin's data folder, writing the bundled default there on first start,
 * and reads the messages from its "messages" section.
 */
public class ConfigManager {

    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Copies the bundled config.yml only when none exists yet, so edits made on disk survive a
        // restart.
        plugin.saveDefaultConfig();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    /**
     * Re-reads config.yml from disk, so an edit made there takes effect.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
    }

    public String getMessage(String key) {
        // A key missing from the messages section gives a red notice naming the key rather than
        // null.
        return getConfig().getString("messages." + key, "&cСообщение не найдено: " + key);
    }

    public String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
