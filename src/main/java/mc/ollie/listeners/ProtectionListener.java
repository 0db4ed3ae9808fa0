/*
 * Reacts to players joining, quitting, dying and changing worlds. It records sessions, IPs and
 * names in the database, sets up trust data, takes inventory snapshots and applies restores that
 * were queued while the player was offline. Each handler runs at MONITOR priority and checks
 * module switches in the settings file and trigger switches in the protection file; both default
 * to true when the key is missing. Database work goes to asynchronous tasks, while snapshot
 * creation and restores that read or change the live inventory run on the main thread.
 */
package mc.ollie.listeners;

import java.util.List;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listener for player-based lifecycle events (Join, Quit, Death, World Change).
 * Handles session tracking, automatic snapshots, and pending restores.
 */
public class ProtectionListener implements Listener {

    /**
     * Every manager and config file is fetched through this reference on each event rather than
     * kept in fields here.
     */
    private final App plugin;

    public ProtectionListener(App plugin) {
        this.plugin = plugin;
    }

    // ═══════════════════════════════════════════════════════════════
    // Join Event — Start session, snapshot, trust init, pending restores
    // ═══════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        // When the address is null, the literal "unknown" is stored as the IP for both the session
        // and the IP history.
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";

        // Run DB ops async
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Start session tracking
            if (isModuleEnabled("snapshots") || isModuleEnabled("trust") || isModuleEnabled("alts")
                    || isModuleEnabled("timeline")) {
                // Sessions, IPs and names are recorded if any of the four modules is enabled, so
                // turning off only snapshots still tracks them; onQuit calls endPlayerSession
                // without this check.
                plugin.getDatabaseManager().startPlayerSession(uuid, ip);
                plugin.getDatabaseManager().trackIp(uuid, ip);
                plugin.getDatabaseManager().trackName(uuid, player.getName());
            }

            // Initialize trust data and run the auto-upgrade check
            if (isModuleEnabled("trust")) {
                // Both calls run in this order on the same async thread, so the auto-upgrade check
                // always follows initPlayer for this player.
                plugin.getTrustManager().initPlayer(uuid);
                plugin.getTrustManager().checkAutoUpgrade(uuid);
            }

            // Create join snapshot (sync for snapshot)
            if (isModuleEnabled("snapshots") &&
                    plugin.getFileManager().getProtection().getBoolean("snapshots.triggers.join", true)) {
                // Snapshot creation is moved back to the main thread because it reads the player's
                // inventory; cleanup of this player's older snapshots runs in the same task, right
                // after the new one is created.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.getSnapshotManager().createSnapshot(player, "JOIN", null);
                    // Run cleanup for this player's old snapshots
                    plugin.getSnapshotManager().cleanupSnapshots(uuid);
                });
            }

            // Apply pending restores
            if (isModuleEnabled("snapshots")) {
                // Pending restores are loaded off the main thread and then applied in a
                // main-thread task queued after the join snapshot task, so when the join trigger
                // is on, the snapshot captures the inventory before any restore replaces it.
                List<DatabaseManager.PendingRestore> pending = plugin.getDatabaseManager().getPendingRestores(uuid);
                if (!pending.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        for (DatabaseManager.PendingRestore restore : pending) {
                            DatabaseManager.SnapshotInfo snapshot = plugin.getDatabaseManager()
                                    .getSnapshot(restore.snapshotId);
                            // A missing snapshot sends no message, but the pending entry is still
                            // removed below, so it is not retried on the next join; an unknown
                            // type also sends the message and is removed.
                            if (snapshot != null) {
                                if ("INVENTORY".equals(restore.type)) {
                                    plugin.getSnapshotManager().restoreInventory(player, snapshot);
                                } else if ("ENDERCHEST".equals(restore.type)) {
                                    plugin.getSnapshotManager().restoreEnderchest(player, snapshot);
                                }
                                // If the message key is absent, getMessage returns an empty string
                                // and the player receives a blank line.
                                String msg = getMessage("restoreinv-pending-applied")
                                        .replace("%staff%", restore.restoredBy);
                                player.sendMessage(msg);
                            }
                            plugin.getDatabaseManager().removePendingRestore(restore.id);
                        }
                    });
                }
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // Quit Event — End session, quit snapshot
    // ═══════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();

        // Create quit snapshot (sync for inventory access)
        if (isModuleEnabled("snapshots") &&
                plugin.getFileManager().getProtection().getBoolean("snapshots.triggers.quit", true)) {
            // Taken synchronously inside the event, while the inventory can still be read; only
            // the session end is deferred to an async task.
            plugin.getSnapshotManager().createSnapshot(player, "QUIT", null);
        }

        // End session tracking
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getDatabaseManager().endPlayerSession(uuid);
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // Death Event — Record death, create snapshot
    // ═══════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (!isModuleEnabled("snapshots"))
            return;
        if (!plugin.getFileManager().getProtection().getBoolean("snapshots.triggers.death", true))
            return;

        Player player = event.getEntity();
        String uuid = player.getUniqueId().toString();
        // The same text serves as the snapshot reason and the cause stored with the death record.
        String cause = event.getDeathMessage() != null ? event.getDeathMessage() : "Unknown";

        // Create death snapshot (sync)
        int snapshotId = plugin.getSnapshotManager().createSnapshot(player, "DEATH", cause);

        // Record death in DB; the location is read here, on the main thread, at the death point.
        Location loc = player.getLocation();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The death row stores the id returned by the DEATH snapshot, linking the two; the
            // world name falls back to "unknown" when the location has no world.
            plugin.getDatabaseManager().recordDeath(
                    uuid, cause,
                    loc.getWorld() != null ? loc.getWorld().getName() : "unknown",
                    loc.getX(), loc.getY(), loc.getZ(),
                    snapshotId);
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // World Change Event — Create world change snapshot
    // ═══════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        if (!isModuleEnabled("snapshots"))
            return;
        if (!plugin.getFileManager().getProtection().getBoolean("snapshots.triggers.world-change", true))
            return;

        Player player = event.getPlayer();
        // PlayerChangedWorldEvent fires after the move, so this snapshot reflects the player once
        // they are in the new world.
        plugin.getSnapshotManager().createSnapshot(player, "WORLD_CHANGE", null);
    }

    // ═══════════════════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════════════════

    private boolean isModuleEnabled(String module) {
        // Looks up "enabled-modules.<module>", so a module with no entry, such as an absent
        // "enabled-modules.trust", counts as enabled.
        return plugin.getFileManager().getSettings().getBoolean("enabled-modules." + module, true);
    }

    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix", "");
        String message = plugin.getFileManager().getMessages().getString(path, "");
        // The configured prefix is substituted wherever %prefix% appears before colour codes are
        // translated, so "&" codes in the prefix are also converted, e.g. "&a" becomes green.
        message = message.replace("%prefix%", prefix);
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
