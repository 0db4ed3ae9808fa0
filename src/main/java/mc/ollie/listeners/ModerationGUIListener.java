/*
 * Routes inventory clicks and closes to the moderation GUIs by looking up the viewer and the open
 * view's title in each GUI class's static registry. On a click, the first registry that knows the
 * title gets the event: it is cancelled so items stay put, and the raw slot is passed on. The
 * lookup order decides which GUI wins if two registries hold the same title. On a close, the
 * viewer's entry for the title is removed from every registry.
 */
package mc.ollie.listeners;

import java.util.UUID;

import mc.ollie.App;
import mc.ollie.gui.HistoryGUI;
import mc.ollie.gui.HomesGUI;
import mc.ollie.gui.PunishGUI;
import mc.ollie.gui.RestoreInvGUI;
import mc.ollie.gui.TimelineGUI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

public class ModerationGUIListener implements Listener {

    private final App plugin;

    public ModerationGUIListener(App plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // Handle punish GUI clicks
        PunishGUI punishGUI = PunishGUI.getActiveGUI(title);
        if (punishGUI != null) {
            // Cancelled before the null check, so clicks on empty slots cannot move items either.
            event.setCancelled(true);
            // A null current item means an empty slot, which no GUI acts on.
            if (event.getCurrentItem() == null) return;
            // Raw slots number the top inventory from 0, so clicks in the player's own inventory
            // arrive with higher numbers.
            punishGUI.handleClick(player, event.getRawSlot());
            return;
        }

        // Handle history GUI clicks
        HistoryGUI historyGUI = HistoryGUI.getActiveGUI(player.getUniqueId(), title);
        if (historyGUI != null) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            historyGUI.handleClick(player, event.getRawSlot(), title);
            return;
        }

        // Handle restoreinv list GUI clicks
        RestoreInvGUI restoreInvListGUI = RestoreInvGUI.getActiveGUI(player.getUniqueId(), title);
        if (restoreInvListGUI != null) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            restoreInvListGUI.handleListClick(player, event.getRawSlot(), title);
            return;
        }

        // Handle restoreinv preview GUI clicks
        RestoreInvGUI restoreInvPreviewGUI = RestoreInvGUI.getPreviewGUI(player.getUniqueId(), title);
        if (restoreInvPreviewGUI != null) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            restoreInvPreviewGUI.handlePreviewClick(player, event.getRawSlot(), title);
            return;
        }

        // Handle timeline GUI clicks
        TimelineGUI timelineGUI = TimelineGUI.getActiveGUI(player.getUniqueId(), title);
        if (timelineGUI != null) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            timelineGUI.handleClick(player, event.getRawSlot(), title);
            return;
        }

        // Handle homes GUI clicks
        HomesGUI homesGUI = HomesGUI.getActiveGUI(player.getUniqueId(), title);
        if (homesGUI != null) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            // Only the homes GUI receives the shift state.
            homesGUI.handleClick(player, event.getRawSlot(), title, event.isShiftClick());
            return;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // The close event does not say which GUI owned the view, so the viewer's entry for the
        // title is removed from every registry; removing an absent key changes nothing.
        String title = event.getView().getTitle();
        UUID viewer = event.getPlayer().getUniqueId();
        PunishGUI.removeActiveGUI(title);
        HistoryGUI.removeActiveGUI(viewer, title);
        RestoreInvGUI.removeActiveGUI(viewer, title);
        RestoreInvGUI.removePreviewGUI(viewer, title);
        TimelineGUI.removeActiveGUI(viewer, title);
        HomesGUI.removeActiveGUI(viewer, title);
    }
}
