/*
 * Greets a player with an on-screen title and a chat line when they step from outside every zone
 * into one. Movement events are first filtered to whole-block changes before any zone lookup is
 * made. Each message is built from the zone's own templates, with %display_name% filled in and &
 * colour codes translated, and each part can be switched off per zone.
 */
package com.ellador;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class LumberjackZoneManager implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final ZoneManager zoneManager;

    public LumberjackZoneManager(JavaPlugin plugin, ConfigManager configManager, ZoneManager zoneManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.zoneManager = zoneManager;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        
        // In the Bukkit API the destination of this event can be null, and then there is nothing
        // to check.
        if (to == null) return;
        
        // Moves within one block, including pure head turns, are ignored, which skips both zone
        // lookups on most move events.
        if (from.getBlockX() == to.getBlockX() && 
            from.getBlockY() == to.getBlockY() && 
            from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        
        Player player = event.getPlayer();
        
        ZoneManager.LumberjackZone fromZone = zoneManager.getZoneByLocation(from);
        ZoneManager.LumberjackZone toZone = zoneManager.getZoneByLocation(to);
        
        // Only entering from no zone counts; walking straight from one zone into an adjacent one,
        // or leaving a zone, sends nothing.
        if (fromZone == null && toZone != null) {
            showLumberjackTitles(player, toZone);
            sendZoneEnterMessage(player, toZone);
        }
    }

    private void showLumberjackTitles(Player player, ZoneManager.LumberjackZone zone) {
        if (!zone.isTitlesEnabled()) return;
        
        String title = ChatColor.translateAlternateColorCodes('&', 
            zone.getTitle().replace("%display_name%", zone.getDisplayName()));
        String subtitle = ChatColor.translateAlternateColorCodes('&', 
            zone.getSubtitle().replace("%display_name%", zone.getDisplayName()));
        
        // Fade-in, stay and fade-out are passed exactly as the zone stores them, and Bukkit reads
        // them as ticks.
        player.sendTitle(title, subtitle, zone.getFadeIn(), zone.getStay(), zone.getFadeOut());
    }

    private void sendZoneEnterMessage(Player player, ZoneManager.LumberjackZone zone) {
        if (!zone.isChatMessageEnabled()) return;
        
        String message = ChatColor.translateAlternateColorCodes('&', 
            zone.getChatMessage().replace("%display_name%", zone.getDisplayName()));
        player.sendMessage(message);
    }
}
