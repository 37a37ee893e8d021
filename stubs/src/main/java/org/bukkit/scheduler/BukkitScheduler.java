// Stand-in for the Bukkit server API: runs plug-in tasks (a tick is 50 ms).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);

    void runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    void runTaskAsynchronously(Plugin plugin, Runnable task);

    void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks);

    void cancelTasks(Plugin plugin);
}
