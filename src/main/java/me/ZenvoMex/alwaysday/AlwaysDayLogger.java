/*
 * Writes the plugin's enable or disable notice, built from the name and version in its description
 * file. The constructor stores the plugin in a static field, so it must run before loadStatus, and
 * each new instance replaces it for all.
 */
package me.ZenvoMex.alwaysday;

import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;

// Logs the plugin's enabled/disabled status
public class AlwaysDayLogger {

    public static AlwaysDay plugin;

    public AlwaysDayLogger(AlwaysDay instance) {
        plugin = instance;
    }
    public final Logger logger = Logger.getLogger("Minecraft");

    /**
     * True logs "enabled" and false logs "disabled", both through the plugin's own logger; either
     * branch then logs the same donation line.
     */
    public void loadStatus(boolean status) {
        if (!status) {
			PluginDescriptionFile pdfFile = plugin.getDescription();
			plugin.logger.info("[" + pdfFile.getName() + "] " + pdfFile.getName() + " v" + pdfFile.getVersion() + " is now disabled.");
            plugin.logger.info("Please donate at the AlwaysDay page (http://dev.bukkit.org/server-mods/always-day/) if you are enjoying this plugin! Any contributions are greatly appreciated!");
        } else {
			PluginDescriptionFile pdfFile = plugin.getDescription();
			plugin.logger.info("[" + pdfFile.getName() + "] " + pdfFile.getName() + " v" + pdfFile.getVersion() + " is now enabled.");
            plugin.logger.info("Please donate at the AlwaysDay page (http://dev.bukkit.org/server-mods/always-day/) if you are enjoying this plugin! Any contributions are greatly appreciated!");
        }
    }
}
