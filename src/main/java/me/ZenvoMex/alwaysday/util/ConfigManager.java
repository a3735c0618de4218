package me.ZenvoMex.alwaysday.util;

import me.ZenvoMex.alwaysday.AlwaysDay;

// Makes sure config paths hold a value
public class ConfigManager {

	private final AlwaysDay plugin;

	public ConfigManager(AlwaysDay plugin) {
		this.plugin = plugin;
	}

	// Sets the path to its default (or false) when the config lacks it
	public ConfigManager makeBooleanPaths(String path) {
		if (!plugin.getConfig().isSet(path)) {
			plugin.getConfig().set(path, plugin.getConfig().getBoolean(path));
		}
		return this;
	}

	// Sets the path to its default (or an empty list) when the config lacks it
	public ConfigManager makeStringList(String path) {
		if (!plugin.getConfig().isSet(path)) {
			plugin.getConfig().set(path, plugin.getConfig().getStringList(path));
		}
		return this;
	}
}
