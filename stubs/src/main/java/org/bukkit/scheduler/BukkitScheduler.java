// Stand-in for the Bukkit API: runs tasks on server ticks (20 a second).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class BukkitScheduler {

    private static class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long currentTick;

    /**
     * A delay under one tick runs the task on the next tick.
     */
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable runnable, long delay) {
        return scheduleSyncRepeatingTask(plugin, runnable, delay, 0);
    }

    /**
     * A period of zero runs the task once.
     */
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
        // Bukkit repeats a zero-period task every tick and rejects a disabled plugin; here the
        // plugin is ignored.
        int id = nextId++;
        tasks.put(id, new Task(runnable, currentTick + Math.max(1, delay), period));
        return id;
    }

    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    public void tick() {
        currentTick++;
        List<Integer> due = new ArrayList<>();
        tasks.forEach((id, task) -> {
            if (task.due <= currentTick) due.add(id);
        });
        for (int id : due) {
            Task task = tasks.get(id);
            // A task run earlier in this tick may have cancelled this one.
            if (task == null) continue;
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(id);
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                StandInServer.get().print("Ошибка в задаче " + id + ": " + e);
                e.printStackTrace();
            }
        }
    }
}
