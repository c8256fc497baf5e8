/*
 * Cancels damage to players standing in a zone, split by source: a player as direct damager is
 * checked against the zone's player-damage setting, and any other entity against its mob-damage
 * setting. Each case can also send the victim an optional chat notice.
 */
package com.ellador;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ProtectionManager implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final ZoneManager zoneManager;

    public ProtectionManager(JavaPlugin plugin, ConfigManager configManager, ZoneManager zoneManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.zoneManager = zoneManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        
        Player player = (Player) event.getEntity();
        ZoneManager.LumberjackZone zone = zoneManager.getZoneByLocation(player.getLocation());
        if (zone == null) return;
        
        // Damage without an entity source, such as falling or fire, never reaches the checks below
        // and is left as it is.
        if (event instanceof EntityDamageByEntityEvent) {
            EntityDamageByEntityEvent entityEvent = (EntityDamageByEntityEvent) event;
            
            // Only the direct damager is tested, so an arrow shot by a player arrives with the
            // arrow as damager and is handled by the mob branch.
            if (entityEvent.getDamager() instanceof Player) {
                if (zone.isNoDamageFromPlayersEnabled()) {
                    if (zone.isNoDamageFromPlayersMessageEnabled()) {
                        player.sendMessage(configManager.colorize(zone.getNoDamageFromPlayersMessage()));
                    }
                    event.setCancelled(true);
                }
            }
            else {
                if (zone.isNoDamageFromMobsEnabled()) {
                    if (zone.isNoDamageFromMobsMessageEnabled()) {
                        player.sendMessage(configManager.colorize(zone.getNoDamageFromMobsMessage()));
                    }
                    event.setCancelled(true);
                }
            }
        }
    }
}
