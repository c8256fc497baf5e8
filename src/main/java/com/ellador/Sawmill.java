/*
 * Plugin entry point that builds the managers, hooks their listeners and serves the sm command.
 * onEnable creates ConfigManager and ZoneManager before the managers that take them, and
 * LogManager before TreeManager. onDisable writes logs and tree data. The subcommands share two
 * corner positions held on the plugin itself, so pos1 and pos2 set by one admin are seen by any
 * other until a zone is created from them.
 */
package com.ellador;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Sawmill extends JavaPlugin implements CommandExecutor {

    private ConfigManager configManager;
    private LogManager logManager;
    private TreeManager treeManager;
    private ProtectionManager protectionManager;
    private LumberjackZoneManager lumberjackZoneManager;
    private MobSpawnManager mobSpawnManager;
    private ZoneManager zoneManager;
    
    /**
     * Shared by all senders rather than kept per player, and cleared only after a successful
     * create.
     */
    private Location pos1;
    private Location pos2;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        zoneManager = new ZoneManager(this);
        logManager = new LogManager(this, configManager, zoneManager);
        treeManager = new TreeManager(this, configManager, logManager, zoneManager);
        protectionManager = new ProtectionManager(this, configManager, zoneManager);
        lumberjackZoneManager = new LumberjackZoneManager(this, configManager, zoneManager);
        mobSpawnManager = new MobSpawnManager(this, configManager, zoneManager);
        
        PluginCommand command = getCommand("sm");
        if (command != null) {
            command.setExecutor(this);
        }
        
        Bukkit.getPluginManager().registerEvents(treeManager, this);
        Bukkit.getPluginManager().registerEvents(protectionManager, this);
        Bukkit.getPluginManager().registerEvents(lumberjackZoneManager, this);
        Bukkit.getPluginManager().registerEvents(mobSpawnManager, this);
        
        // The logged text comes from the plugin_load_message template, with the zone count as its
        // single format argument.
        int zonesCount = zoneManager.getZones().size();
        String loadMessage = configManager.colorize(
            String.format(configManager.getMessage("plugin_load_message"), zonesCount)
        );
        getLogger().info(loadMessage);
        
        logManager.startLogFlushTask();
        
        getLogger().info("Плагин Sawmill успешно загружен!");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed before these managers were built; logs are
        // flushed here because the periodic task may not have run since the last entries.
        if (logManager != null) {
            logManager.flushLogsToDisk();
        }
        
        if (treeManager != null) {
            treeManager.saveTreeData();
            treeManager.disable();
        }
        
        getLogger().info("Плагин Sawmill успешно выгружен!");
    }

    private void send(CommandSender sender, String key) {
        sender.sendMessage(configManager.colorize(configManager.getMessage(key)));
    }

    /**
     * Returns true, after telling the sender, when the command must stop because the sender isn't
     * a player.
     */
    private boolean notAPlayer(CommandSender sender) {
        if (sender instanceof Player) return false;
        send(sender, "only_players");
        return true;
    }

    /**
     * Non-players such as the console pass as admins, so only players can be refused here.
     */
    private boolean noAdminPermission(CommandSender sender) {
        if (!(sender instanceof Player)) return false;
        if (sender.hasPermission("sm.admin")) return false;
        send(sender, "no_permission");
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!cmd.getName().equalsIgnoreCase("sm")) {
            return false;
        }

        // No arguments, or help, shows the help text.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            send(sender, "help_message");
            return true;
        }

        // Subcommands match case-insensitively because sub is lower-cased.
        String sub = args[0].toLowerCase();

        if (sub.equals("reload")) {
            if (noAdminPermission(sender)) return true;
            configManager.reloadConfig();
            zoneManager.loadZones();
            send(sender, "reload_message");
            return true;
        }

        if (sub.equals("reset")) {
            if (noAdminPermission(sender)) return true;
            treeManager.restoreAllTrees();
            send(sender, "reset_trees");
            return true;
        }

        if (sub.equals("pos1")) {
            // The player check runs first because the position stored is the sender's own
            // location.
            if (notAPlayer(sender)) return true;
            if (noAdminPermission(sender)) return true;
            pos1 = ((Player) sender).getLocation();
            send(sender, "pos1_set");
            
            if (pos2 != null) {
                send(sender, "create_zone_prompt");
            }
            return true;
        }

        if (sub.equals("pos2")) {
            if (notAPlayer(sender)) return true;
            if (noAdminPermission(sender)) return true;
            pos2 = ((Player) sender).getLocation();
            send(sender, "pos2_set");
            
            if (pos1 != null) {
                send(sender, "create_zone_prompt");
            }
            return true;
        }

        // Without a name argument, create falls through to the help text at the end.
        if (sub.equals("create") && args.length >= 2) {
            if (notAPlayer(sender)) return true;
            if (noAdminPermission(sender)) return true;
            
            if (pos1 == null || pos2 == null) {
                send(sender, "set_positions");
                return true;
            }

            String name = args[1];
            StringBuilder displayNameBuilder = new StringBuilder();
            // Every argument after the name is joined with single spaces; create foo Old Oak gives
            // name foo and display name "Old Oak", while plain create foo gives an empty display
            // name.
            for (int i = 2; i < args.length; i++) {
                displayNameBuilder.append(args[i]).append(" ");
            }
            String displayName = displayNameBuilder.toString().trim();
            
            // A false result is reported as the name already being taken, and the positions are
            // kept so the admin can retry with another name.
            if (zoneManager.createZone(name, displayName, pos1, pos2)) {
                send(sender, "zone_created");
                pos1 = null;
                pos2 = null;
            } else {
                send(sender, "zone_exists");
            }
            return true;
        }

        if (sub.equals("delete") && args.length >= 2) {
            if (notAPlayer(sender)) return true;
            if (noAdminPermission(sender)) return true;
            
            String zoneName = args[1];
            
            if (zoneManager.deleteZone(zoneName)) {
                send(sender, "zone_deleted");
            } else {
                send(sender, "zone_not_found");
            }
            return true;
        }

        if (sub.equals("list")) {
            if (notAPlayer(sender)) return true;
            if (noAdminPermission(sender)) return true;
            
            listZones(sender);
            return true;
        }

        // Open to any player, without the admin permission.
        if (sub.equals("get")) {
            if (notAPlayer(sender)) return true;
            
            treeManager.giveReward((Player) sender);
            return true;
        }

        send(sender, "help_message");
        return true;
    }

    private void listZones(CommandSender sender) {
        Map<String, ZoneManager.LumberjackZone> zones = zoneManager.getZones();
        
        if (zones.isEmpty()) {
            send(sender, "zones_list_empty");
            return;
        }
        
        send(sender, "zones_list_title");
        
        for (ZoneManager.LumberjackZone zone : zones.values()) {
            // The entry template receives eight arguments in order: name, display name, then the
            // x, y and z of each of the two corners.
            String message = String.format(configManager.getMessage("zones_list_entry"),
                zone.getName(),
                zone.getDisplayName(),
                zone.getPos1X(), zone.getPos1Y(), zone.getPos1Z(),
                zone.getPos2X(), zone.getPos2Y(), zone.getPos2Z()
            );
            sender.sendMessage(configManager.colorize(message));
        }
    }
}
