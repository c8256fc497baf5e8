// Stand-in for the Bukkit API: static access to the running stand-in server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {

    private Bukkit() {
    }

    public static Player getPlayer(String name) {
        return StandInServer.get().getPlayer(name);
    }

    public static PluginManager getPluginManager() {
        return StandInServer.get().getPluginManager();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return StandInServer.get().dispatchCommand(sender, commandLine);
    }

    public static CommandSender getConsoleSender() {
        return StandInServer.get().getConsoleSender();
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.get().getScheduler();
    }

    public static World getWorld(String name) {
        return StandInServer.get().getWorld(name);
    }
}
