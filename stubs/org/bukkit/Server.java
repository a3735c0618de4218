// Stand-in for the Bukkit server API and a Minecraft server: run from a server folder, it loads the
// plug-in jar in plugins/, makes the worlds named on the command line, ticks 20 times a second and
// reads console lines (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

	// Console output, with the colour codes stripped
	private final CommandSender console = message -> System.out.println(message.replaceAll("\u00a7.", ""));
	private final List<World> worlds = new ArrayList<>();
	private final List<Player> players = new CopyOnWriteArrayList<>();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final JavaPlugin plugin;
	private final PluginDescriptionFile description;

	static {
		// The "Minecraft" log goes to the console
		Logger log = Logger.getLogger("Minecraft");
		log.setUseParentHandlers(false);
		log.addHandler(new Handler() {
			public void publish(LogRecord record) {
				Bukkit.getServer().getConsoleSender().sendMessage(record.getLevel() + ": " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	// Loads the jar in plugins/ and enables it
	public Server(String... worldNames) throws Exception {
		Bukkit.server = this;
		for (String name : worldNames) {
			worlds.add(new World(name));
		}
		File jar = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))[0];
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
		Map<String, Object> yaml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		description = new PluginDescriptionFile(yaml);
		plugin = (JavaPlugin) loader.loadClass((String) yaml.get("main")).getConstructor().newInstance();
		plugin.init(jar, description);
		plugin.onEnable();
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public List<Player> getOnlinePlayers() {
		return players;
	}

	public List<World> getWorlds() {
		return worlds;
	}

	public World getWorld(String name) {
		return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
	}

	// Each tick advances every world's time by one and runs the tasks that are due
	public void tick() {
		for (World world : worlds) {
			world.setTime(world.getTime() + 1);
		}
		scheduler.tick();
	}

	// One console line: "op NAME", "join NAME", "NAME: COMMAND ARGS", "worlds" or a console command
	public void console(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("op") || words[0].equals("join")) {
			players.add(new Player(words[1], words[0].equals("op")));
		} else if (words[0].equals("worlds")) {
			for (World world : worlds) {
				console.sendMessage(world.getName() + " time " + world.getTime() + " storm " + world.hasStorm() + " thunder " + world.isThundering());
			}
		} else if (words[0].endsWith(":")) {
			for (Player player : players) {
				if (words[0].equals(player.getName() + ":")) {
					command(player, Arrays.copyOfRange(words, 1, words.length));
				}
			}
		} else if (!line.isBlank()) {
			command(console, words);
		}
	}

	// Hands the command to the plug-in by its name or alias; false prints the usage
	private void command(CommandSender sender, String[] words) {
		for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
			Object aliases = command.getValue().get("aliases");
			if (command.getKey().equalsIgnoreCase(words[0]) || aliases instanceof List && ((List<?>) aliases).contains(words[0])) {
				if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
					sender.sendMessage(((String) command.getValue().get("usage")).replace("<command>", words[0]));
				}
				return;
			}
		}
		sender.sendMessage("Unknown command: " + words[0]);
	}

	public void stop() {
		plugin.onDisable();
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(args);
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
			synchronized (server) {
				server.tick();
			}
		}, 0, 50, TimeUnit.MILLISECONDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			synchronized (server) {
				server.console(line);
			}
		}
		synchronized (server) {
			server.stop();
		}
		System.exit(0);
	}
}
