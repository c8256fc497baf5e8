/*
 * Cancels every creature spawn whose location lies in a zone that has mob spawning disabled;
 * spawns already cancelled by another listener are skipped.
 */
package com.ellador;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class MobSpawnManager implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final ZoneManager zoneManager;

    public MobSpawnManager(JavaPlugin plugin, ConfigManager configManager, ZoneManager zoneManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.zoneManager = zoneManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        ZoneManager.LumberjackZone zone = zoneManager.getZoneByLocation(event.getLocation());
        // A location outside all zones yields null, and the spawn goes ahead.
        if (zone != null && zone.isDisableMobSpawnEnabled()) {
            event.setCancelled(true);
        }
    }
}
