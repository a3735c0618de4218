// Stand-in for the Bukkit server API: a world's time and weather.
package org.bukkit;

public class World {

	private final String name;
	private long time;
	private boolean storm, thundering;

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}

	// Time is in ticks of a 24000-tick day
	public void setTime(long time) {
		this.time = time % 24000;
	}

	public boolean hasStorm() {
		return storm;
	}

	public void setStorm(boolean storm) {
		this.storm = storm;
	}

	public boolean isThundering() {
		return thundering;
	}

	public void setThundering(boolean thundering) {
		this.thundering = thundering;
	}
}
