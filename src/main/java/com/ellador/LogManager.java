/*
 * Collects tree-cut entries in memory and keeps them in one YAML file per day under the plugin's
 * logs folder, named logs_ plus the day in yyyy-MM-dd form. The constructor loads today's file
 * into the list and prunes files older than the configured age. logTreeCut appends entries, and
 * saveLogs writes the whole list back under the key logs, both from a five-minute asynchronous
 * timer and on shutdown. The list and logsDate are shared between the main thread and that timer,
 * so the public methods that touch them are synchronized.
 */
package com.ellador;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class LogManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final ZoneManager zoneManager;
    private final List<String> logs;
    private final File logsDir;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat fileDateFormat;
    /**
     * Day, in file-name form, whose entries the list currently holds; it picks the file that
     * saveLogs writes to.
     */
    private String logsDate;

    public LogManager(JavaPlugin plugin, ConfigManager configManager, ZoneManager zoneManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.zoneManager = zoneManager;
        this.logs = new ArrayList<>();
        this.logsDir = new File(plugin.getDataFolder(), "logs");
        
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        
        this.dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        this.fileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        
        // Loading comes first so that logsDate is set and today's earlier entries are in the list
        // before any save overwrites the file.
        loadLogs();
        deleteOldLogs();
    }

    public synchronized void logTreeCut(String playerName, int reward) {
        // The entry is dropped if the named player isn't online, since the zone is taken from
        // their current location.
        Player player = Bukkit.getPlayer(playerName);
        if (player == null) {
            return;
        }
        
        // After midnight the previous day's entries are written to their own file first, so each
        // daily file holds only its own day.
        String today = fileDateFormat.format(new Date());
        if (!today.equals(logsDate)) {
            saveLogs();
            logs.clear();
            logsDate = today;
        }
        
        ZoneManager.LumberjackZone zone = zoneManager.getZoneByLocation(player.getLocation());
        String zoneName = zone != null ? zone.getName() : "неизвестная зона";
        
        String date = dateFormat.format(new Date());
        String logMessage = String.format(
            "Игрок %s срубил дерево в %s на территории %s и получил %d рублей.",
            playerName, date, zoneName, reward
        );
        logs.add(logMessage);
    }

    private void loadLogs() {
        // Set here so that saveLogs and the day check in logTreeCut both start from the day the
        // plugin was enabled.
        logsDate = fileDateFormat.format(new Date());
        File logFile = new File(logsDir, "logs_" + logsDate + ".yml");
        
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Не удалось создать файл логов: " + e.getMessage());
            }
        }
        
        FileConfiguration logConfig = YamlConfiguration.loadConfiguration(logFile);
        // A missing or empty key gives an empty list, so a freshly created file adds nothing.
        logs.addAll(logConfig.getStringList("logs"));
    }

    public synchronized void saveLogs() {
        // The list holds the entries of logsDate only, so it goes into that day's file.
        File logFile = new File(logsDir, "logs_" + logsDate + ".yml");
        
        // The file is read first so that any keys other than logs already in it are kept when it
        // is rewritten.
        FileConfiguration logConfig = YamlConfiguration.loadConfiguration(logFile);
        // A copy is stored so the configuration doesn't share the live list that logTreeCut keeps
        // appending to.
        logConfig.set("logs", new ArrayList<>(logs));
        
        try {
            logConfig.save(logFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Не удалось сохранить логи: " + e.getMessage());
        }
    }

    public void startLogFlushTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                saveLogs();
            }
        }.runTaskTimerAsynchronously(plugin, 6000L, 6000L);
    }

    public void flushLogsToDisk() {
        saveLogs();
    }

    public synchronized List<String> getLogs() {
        return logs;
    }

    private void deleteOldLogs() {
        // With the default of 30, the calendar below is moved 30 days back from now.
        int deleteAfterDays = configManager.getConfig().getInt("logging.delete_after_days", 30);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -deleteAfterDays);
        
        File[] logFiles = logsDir.listFiles((dir, name) -> name.startsWith("logs_") && name.endsWith(".yml"));
        if (logFiles != null) {
            for (File file : logFiles) {
                String fileName = file.getName();
                // Cuts the five-character prefix logs_ and the four-character suffix .yml, leaving
                // the yyyy-MM-dd part.
                String dateStr = fileName.substring(5, fileName.length() - 4);
                
                try {
                    Date fileDate = fileDateFormat.parse(dateStr);
                    // A parsed name gives that day's midnight, while the cutoff keeps the current
                    // time of day, so a file dated exactly deleteAfterDays ago is also removed
                    // unless this runs at midnight.
                    if (fileDate.before(calendar.getTime())) {
                        file.delete();
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Не удалось удалить старые логи: " + e.getMessage());
                }
            }
        }
    }
}
