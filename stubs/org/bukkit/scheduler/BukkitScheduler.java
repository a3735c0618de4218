// Stand-in for the Bukkit server API: runs plug-in tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private static class Task {
		JavaPlugin plugin;
		Runnable run;
		long next, period;
	}

	private final Map<Integer, Task> tasks = new LinkedHashMap<>();
	private int lastId = 0;
	private long tick = 0;

	// Runs first after delay ticks, then every period ticks, on the server thread
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
		Task task = new Task();
		task.plugin = plugin;
		task.run = run;
		task.next = tick + delay;
		task.period = period;
		tasks.put(++lastId, task);
		return lastId;
	}

	public void cancelTask(int id) {
		tasks.remove(id);
	}

	public void cancelTasks(JavaPlugin plugin) {
		tasks.values().removeIf(task -> task.plugin == plugin);
	}

	// Called by the server once a tick: runs the tasks that are due
	public void tick() {
		for (Task task : new ArrayList<>(tasks.values())) {
			if (task.next <= tick && tasks.containsValue(task)) {
				task.next += task.period;
				task.run.run();
			}
		}
		tick++;
	}
}
