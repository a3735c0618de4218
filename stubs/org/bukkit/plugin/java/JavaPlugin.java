// Stand-in for the Bukkit server API: the base of a plug-in, with its files and config.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin {

	private File file, dataFolder;
	private PluginDescriptionFile description;
	private FileConfiguration config;

	// Called by the server before onEnable: the jar and plugins/<name>/ beside it
	public void init(File file, PluginDescriptionFile description) {
		this.file = file;
		this.description = description;
		dataFolder = new File(file.getParentFile(), description.getName());
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		return false;
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public File getFile() {
		return file;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	// The jar's own config.yml
	private String defaults() {
		return new Scanner(getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8).useDelimiter("\\A").next();
	}

	// Reads config.yml from the data folder again, with the jar's config.yml as defaults
	public void reloadConfig() {
		File saved = new File(dataFolder, "config.yml");
		try {
			config = new FileConfiguration(saved.exists() ? Files.readString(saved.toPath()) : "", defaults());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void saveConfig() {
		write(getConfig().saveToString());
	}

	// Writes the jar's config.yml when the data folder has none
	public void saveDefaultConfig() {
		if (!new File(dataFolder, "config.yml").exists()) {
			write(defaults());
		}
	}

	private void write(String yaml) {
		try {
			dataFolder.mkdirs();
			Files.writeString(new File(dataFolder, "config.yml").toPath(), yaml);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
