// Stand-in for the Minecraft server's API (stubs/): a scheduled task, run by BukkitScheduler.
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable work;
    final long period;
    long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable work, long nextTick, long period) {
        this.work = work;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
