/*
 * Keeps four static lists of world names, one each for always day, always night, always calm and
 * always stormy, that mirror the worlds.day, worlds.night, worlds.calm and worlds.storm config
 * paths. loadSetting fills the lists from the config. Every change goes through set or remove,
 * which work on an opposing pair of lists (day/night or calm/storm) and write all four lists back
 * through save only when something changed. The public methods return the message to show the
 * sender, except getSetting, which sends the lists to a player itself.
 */
package me.ZenvoMex.alwaysday.util;

import java.util.ArrayList;
import java.util.List;

import me.ZenvoMex.alwaysday.AlwaysDay;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

// Holds the worlds kept day, night, calm or stormy, saved under worlds in config.yml
public class CustomWorldSetting {

	public static List<String> dayWorld = new ArrayList<String>();
	public static List<String> nightWorld = new ArrayList<String>();
	public static List<String> calm = new ArrayList<String>();
	public static List<String> storm = new ArrayList<String>();

	// Reads the lists from the config, from disk again when reload is true
	public static void loadSetting(boolean reload) {
		// Reloading first makes edits to config.yml on disk replace the lists; without it the
		// config already held in memory is read again.
		if (reload) {
			AlwaysDay.plugin.reloadConfig();
		}
		dayWorld = AlwaysDay.plugin.getConfig().getStringList("worlds.day");
		nightWorld = AlwaysDay.plugin.getConfig().getStringList("worlds.night");
		calm = AlwaysDay.plugin.getConfig().getStringList("worlds.calm");
		storm = AlwaysDay.plugin.getConfig().getStringList("worlds.storm");
	}

	private static void save() {
		AlwaysDay.plugin.getConfig().set("worlds.day", dayWorld);
		AlwaysDay.plugin.getConfig().set("worlds.night", nightWorld);
		AlwaysDay.plugin.getConfig().set("worlds.calm", calm);
		AlwaysDay.plugin.getConfig().set("worlds.storm", storm);
		AlwaysDay.plugin.saveConfig();
	}

	// Puts the world in one list and out of its opposite
	private static String set(String world, List<String> to, List<String> from, String what) {
		// An already listed world returns early without saving, e.g. "day world" typed twice
		// answers "world is already always day.".
		if (to.contains(world)) {
			return world + " is already " + what + ".";
		}
		// Taking the world out of the opposite list first means a world set here ends up in only
		// one list of its pair.
		from.remove(world);
		to.add(world);
		save();
		return world + " is now " + what + ".";
	}

	// Takes the world out of both lists
	private static String remove(String world, List<String> one, List<String> other, String what) {
		// The single | runs both removals even when the first succeeds, so a world found in both
		// lists leaves each; save runs only if at least one removal found it.
		if (one.remove(world) | other.remove(world)) {
			save();
			return world + " no longer has a " + what + " setting.";
		}
		return world + " has no " + what + " setting.";
	}

	// One of the two is null: the other names the world
	public static String saveSetting(String dayWorld, String nightWorld) {
		// A non-null dayWorld wins; nightWorld is used only when dayWorld is null.
		if (dayWorld != null) {
			return set(dayWorld, CustomWorldSetting.dayWorld, CustomWorldSetting.nightWorld, "always day");
		}
		return set(nightWorld, CustomWorldSetting.nightWorld, CustomWorldSetting.dayWorld, "always night");
	}

	public static String controlWeather(String world, boolean stormy) {
		if (stormy) {
			return set(world, storm, calm, "always stormy");
		}
		return set(world, calm, storm, "always calm");
	}

	public static String removeSetting(String world) {
		return remove(world, dayWorld, nightWorld, "day/night");
	}

	public static String noWeather(String world) {
		return remove(world, calm, storm, "weather");
	}

	public static void getSetting(Player player) {
		player.sendMessage(ChatColor.GOLD + "Always day: " + list(dayWorld));
		player.sendMessage(ChatColor.GOLD + "Always night: " + list(nightWorld));
		player.sendMessage(ChatColor.GOLD + "Always calm: " + list(calm));
		player.sendMessage(ChatColor.GOLD + "Always stormy: " + list(storm));
	}

	private static String list(List<String> worlds) {
		// An empty list prints as "none" rather than as an empty string.
		return worlds.isEmpty() ? "none" : String.join(", ", worlds);
	}
}
