// Stand-in for the Bukkit API: a task that schedules itself. Asynchronous tasks run on the tick
// too here, as the stand-in server has one thread.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    public void runTaskLater(Plugin plugin, long delay) {
        Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this, delay);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this, delay, period);
    }
}
