// Stand-in for the Bukkit server API: the static way to the running server.
package org.bukkit;

import java.util.List;

public final class Bukkit {

	static Server server;

	public static Server getServer() {
		return server;
	}

	public static List<World> getWorlds() {
		return server.getWorlds();
	}

	public static World getWorld(String name) {
		return server.getWorld(name);
	}
}
