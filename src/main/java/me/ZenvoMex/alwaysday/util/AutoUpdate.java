package me.ZenvoMex.alwaysday.util;

import java.io.File;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor.Version;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import me.ZenvoMex.alwaysday.AlwaysDay;

import org.bukkit.ChatColor;
import org.w3c.dom.Element;

// Checks the feed at updates.url every hour and downloads a newer version over the plugin file
public class AutoUpdate implements Runnable {

	private final AlwaysDay plugin;
	private final File pluginFile;
	private final Thread thread;
	private volatile String latest = null; // The downloaded jar's name, without .jar
	private String message;

	public AutoUpdate(AlwaysDay plugin, File pluginFile) {
		this.plugin = plugin;
		this.pluginFile = pluginFile;
		thread = new Thread(this, "AlwaysDay auto-update");
		thread.start();
	}

	public void run() {
		try {
			while (true) {
				check();
				Thread.sleep(60 * 60 * 1000);
			}
		} catch (InterruptedException e) {
			// stopThreads was called
		}
	}

	private void check() {
		if (latest == null) {
			try {
				// The feed's first item is the newest: its title ends with the version, its link is the jar
				Element item = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(plugin.getConfig().getString("updates.url")).getElementsByTagName("item").item(0);
				String[] title = item.getElementsByTagName("title").item(0).getTextContent().split("[^0-9.]+");
				String version = title[title.length - 1];
				String link = item.getElementsByTagName("link").item(0).getTextContent().trim();
				if (Version.parse(version).compareTo(Version.parse(plugin.getDescription().getVersion())) <= 0) {
					return;
				}
				File download = new File(pluginFile.getPath() + ".part");
				try (InputStream in = new URL(link).openStream()) {
					Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Files.move(download.toPath(), pluginFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				message = "AlwaysDay v" + version + " has been downloaded and is used after a restart.";
				latest = link.substring(link.lastIndexOf('/') + 1).replaceAll("\\.jar$", "");
				Logger.getLogger("Minecraft").info("[AlwaysDay] " + message);
			} catch (Exception e) {
				Logger.getLogger("Minecraft").warning("[AlwaysDay] Could not check for updates: " + e);
				return;
			}
		}
		if (plugin.getConfig().getBoolean("updates.remind")) {
			plugin.sendAllPlayerMessage(ChatColor.YELLOW + message, true);
		}
	}

	// Ends the update thread
	public void stopThreads() {
		thread.interrupt();
	}

	// True once a newer version has been downloaded
	public boolean Updated() {
		return latest != null;
	}

	public String latestLocalFile() {
		return latest;
	}
}
