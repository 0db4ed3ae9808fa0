// Stand-in for the Minecraft server's scheduler (stubs/): 20 ticks a second, every task run on the
// one main loop (asynchronous ones too), so that runs repeat exactly. Ticks pass only when the
// console waits; a task due now runs when the console line that scheduled it has finished.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public BukkitTask runTask(Plugin plugin, Runnable work) { return schedule(work, 0, 0); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable work) { return schedule(work, 0, 0); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable work, long delay, long period) {
        return schedule(work, delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable work, long delay, long period) {
        return runTaskTimer(plugin, work, delay, period);
    }

    private BukkitTask schedule(Runnable work, long delay, long period) {
        BukkitTask task = new BukkitTask(work, tick + Math.max(0, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs every task that is due, in the order scheduled, and those that they schedule in turn. */
    public void runDue() {
        BukkitTask due;
        while ((due = nextDue()) != null) {
            if (due.period > 0) due.nextTick += due.period;
            else tasks.remove(due);
            try {
                due.work.run();
            } catch (RuntimeException e) {
                server.print("log", "SEVERE Task threw " + e);
            }
        }
    }

    private BukkitTask nextDue() {
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : tasks) {
            if (task.nextTick <= tick) return task;
        }
        return null;
    }

    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            runDue();
        }
    }
}
