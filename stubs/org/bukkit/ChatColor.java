// Stand-in for the Bukkit server API: chat colour codes.
package org.bukkit;

public enum ChatColor {
	DARK_AQUA('3'), DARK_PURPLE('5'), GOLD('6'), RED('c'), YELLOW('e'), ITALIC('o');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00a7" + code;
	}
}
