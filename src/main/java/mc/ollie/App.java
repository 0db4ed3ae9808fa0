/*
 * The plug-in's main class. onEnable sets up the files, the database, trust tracking and
 * snapshots in that order, then registers every command and both listeners. onDisable stops the
 * trust timer and closes the database.
 */
package mc.ollie;

import mc.ollie.command.AltsCommand;
import mc.ollie.command.CaseCommand;
import mc.ollie.command.HistoryCommand;
import mc.ollie.command.HomeCommand;
import mc.ollie.command.HomesCommand;
import mc.ollie.command.RestoreInvCommand;
import mc.ollie.command.SetHomeCommand;
import mc.ollie.command.TimelineCommand;
import mc.ollie.listeners.ModerationGUIListener;
import mc.ollie.listeners.ProtectionListener;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every command and listener gets this instance and reaches the shared managers through the four
 * getters below.
 */
public class App extends JavaPlugin {

    /**
     * Each manager field stays null until onEnable assigns it, so the getters return null before
     * enabling or when onEnable stops early.
     */
    private FileManager fileManager;
    private DatabaseManager databaseManager;
    private TrustManager trustManager;
    private SnapshotManager snapshotManager;

    @Override
    public void onEnable() {
        fileManager = new FileManager(this);
        fileManager.setup();
        // All four managers exist before any command or listener is registered, so no handler can
        // run while a getter still returns null.
        databaseManager = new DatabaseManager(this);
        trustManager = new TrustManager(this);
        trustManager.start();
        snapshotManager = new SnapshotManager(this);

        register("alts", new AltsCommand(this));
        register("case", new CaseCommand(this));
        register("history", new HistoryCommand(this));
        register("home", new HomeCommand(this));
        register("homes", new HomesCommand(this));
        register("sethome", new SetHomeCommand(this));
        register("restoreinv", new RestoreInvCommand(this));
        register("timeline", new TimelineCommand(this));

        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new ModerationGUIListener(this), this);
    }

    /**
     * The bound lets one object serve as both executor and tab completer. The name must be
     * declared as a command of this plug-in, because getCommand returns null otherwise and
     * setExecutor then throws, which ends onEnable early.
     */
    private <T extends CommandExecutor & TabCompleter> void register(String name, T handler) {
        PluginCommand command = getCommand(name);
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed before these fields were set. The trust
        // timer is stopped before the connection closes.
        if (trustManager != null) trustManager.stop();
        if (databaseManager != null) databaseManager.close();
    }

    /**
     * Each getter returns the instance created in onEnable, or null before it.
     */
    public FileManager getFileManager() { return fileManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public TrustManager getTrustManager() { return trustManager; }
    public SnapshotManager getSnapshotManager() { return snapshotManager; }
}
