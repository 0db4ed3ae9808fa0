/*
 * The punish menu's click and close handling. Nothing in this part of the program opens the punish
 * menu; ModerationGUIListener routes clicks and closes to it through the static registry keyed by
 * the inventory title, as for the other menus. A click on the close slot 53 closes the view.
 */
package mc.ollie.gui;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class PunishGUI {

    /**
     * Keyed by the full inventory title; stays empty while nothing opens the menu.
     */
    private static final Map<String, PunishGUI> activeGUIs = new HashMap<>();

    /**
     * Returns null when no punish menu is registered under this title.
     */
    public static PunishGUI getActiveGUI(String title) {
        return activeGUIs.get(title);
    }

    public static void removeActiveGUI(String title) {
        activeGUIs.remove(title);
    }

    public void handleClick(Player player, int rawSlot) {
        if (rawSlot == 53) {
            player.closeInventory();
        }
    }
}
