/*
 * A Bukkit plugin that holds chosen worlds at a fixed time of day and at calm or stormy weather,
 * and lets players and the console change those choices with commands. onEnable fills in missing
 * config paths and may start the auto-updater. It then loads the world lists through
 * CustomWorldSetting and starts a repeating sync task when the config's "enabled" flag is true.
 * onCommand edits those lists and the config, and the task started by startRepeat reads the lists
 * on every run. The static enabled flag is shared by the command handler and the task; onDisable
 * cancels all of the plugin's tasks and stops the update threads.
 */
package me.ZenvoMex.alwaysday;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import me.ZenvoMex.alwaysday.util.AutoUpdate;
import me.ZenvoMex.alwaysday.util.ConfigManager;
import me.ZenvoMex.alwaysday.util.CustomWorldSetting;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AlwaysDay extends JavaPlugin {
	
	//Establish minecraft logging and main instance
	public final Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Set in onEnable and passed by startRepeat as the owner of the scheduled task, so startRepeat
	 * must not run before onEnable has assigned it.
	 */
	public static AlwaysDay plugin;
	
	//Processes for loop controlling
	public static int enabled = 1; //Is the plugin enabled? (Global)
	/**
	 * Reset to 0 whenever the controller is stopped; the repeating task passes it to cancelTask
	 * once enabled is 0.
	 */
	public static int taskID = 0;
	
	/**
	 * loadStatus(true) is called on enable and loadStatus(false) on disable.
	 */
	public final AlwaysDayLogger adl = new AlwaysDayLogger(this); //Records plugin status
	
	/**
	 * Overwritten with the server's loaded worlds by each command that loops over worlds.
	 */
	public static List<World> worlds; //Holds the worlds
	
	/**
	 * Stays null until auto-update is turned on, and is set back to null when a command turns it
	 * off.
	 */
	private AutoUpdate update; //Auto-update threads
	
	/**
	 * Mirrors whether update holds a running updater, so stopThreads is only called on one that
	 * was created.
	 */
	private boolean updateIsEnabled = false;
	
	public void onDisable() {
		
		if (updateIsEnabled) {
			update.stopThreads();
		}
		
		// Removes the repeating day controller along with any other task this plugin scheduled.
		Bukkit.getServer().getScheduler().cancelTasks(this); //Clears scheduled tasks
				
		//The plugin just got updated!  Rename the plugin file.
		if (update!=null) {
			// When the updater reports a finished update, the running jar is renamed under
			// plugins/ to the name from latestLocalFile, with ".jar" appended.
			if (update.Updated()) {
				File pluginF = getFile();
				pluginF.renameTo(new File("plugins/" + update.latestLocalFile() + ".jar"));
			}
		}

		adl.loadStatus(false);
	}

	public void onEnable() {
		// Assigned first because startRepeat, called at the end of this method, schedules its task
		// under this instance.
		plugin = this;
		
		//Make sure some things are set (to prevent errors later on)
		ConfigManager cMan = new ConfigManager(this);
		// Each call returns the manager, so the four path setups chain; they run before any
		// getConfig read below.
		cMan.makeBooleanPaths("updates.autoupdate").makeBooleanPaths("updates.remind").makeStringList("worlds.calm").makeStringList("worlds.storm");
		
		//If auto update is enabled, start it up
		if (getConfig().getBoolean("updates.autoupdate")) {
			// The updater is created only when updates.autoupdate is true, which keeps update null
			// otherwise.
			updateIsEnabled = true;
			update = new AutoUpdate(this, this.getFile());
		}

		//Enable adl
		adl.loadStatus(true);
		
		//Removes the config when it has no worlds section
		if (!getConfig().isSet("worlds")) {
			// A config without a worlds section is deleted, so saveDefaultConfig below writes the
			// bundled default file in its place, since it does not overwrite an existing file.
			File configFile = new File(this.getDataFolder(), "config.yml");
			if (configFile.exists()) {
				configFile.delete();
			}
		}

		// Keys missing from the loaded config take their values from the bundled defaults.
		getConfig().options().copyDefaults(true);
		saveDefaultConfig();
		// Fills the CustomWorldSetting lists that the repeating task walks; it has to run before
		// startRepeat.
		CustomWorldSetting.loadSetting(false);

		// Determines if the plugin is enabled.
		if (getConfig().getBoolean("enabled")) {
			// With "enabled: true" the controller starts now; with false, enabled is set to 0, so
			// "/ad list" reports it as not running and a bare "/ad" starts it.
			startRepeat(taskID); // Start our day controller	
		} else {
			enabled = 0; // Don't start our day controller
		}
	}

	/**
	 * Console senders only get the update toggles. Player commands are chosen by label:
	 * alwaysday/ad (toggle, all, list, update), then day, night, calm and rain, which take no
	 * argument (every loaded world) or a single world name. Returning false makes Bukkit show the
	 * command's usage.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

		// Commands sent from the console
		if (!(sender instanceof Player)) {
			if (commandLabel.equalsIgnoreCase("alwaysday") || (commandLabel.equalsIgnoreCase("ad"))){
				if (args.length > 0 && args[0].equalsIgnoreCase("update")) {
					// "ad update remind" flips updates.remind and saves the config at once.
					if (args.length == 2 && args[1].equalsIgnoreCase("remind")) {
						if (getConfig().getBoolean("updates.remind")) {
							getConfig().set("updates.remind", false);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "AlwaysDay update reminders have been disabled");
						} else {
							getConfig().set("updates.remind", true);
							saveConfig();
							sender.sendMessage(ChatColor.YELLOW + "AlwaysDay update reminders have been enabled");	
						}
						return true;
					}else if (args.length == 1) {
						// "ad update" alone flips updates.autoupdate; turning it off stops the
						// current updater's threads, and turning it on builds a new AutoUpdate.
						if (getConfig().getBoolean("updates.autoupdate")) {
							getConfig().set("updates.autoupdate", false);
							saveConfig();
							getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "AlwaysDay Auto-update has been disabled");	
							update.stopThreads();
							updateIsEnabled = false;
							update = null;
						} else {
							getConfig().set("updates.autoupdate", true);
							saveConfig();
							getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "AlwaysDay Auto-update has been enabled");	
							update = new AutoUpdate(this, this.getFile());
							updateIsEnabled = true;
						}
						return true;
					}
					
					// Any other form, such as "ad update foo", returns false.
					return false;
				}
				
				getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "Please use 'ad update' to enable/disable Auto-update or 'ad update remind' to toggle reminders");
				return true;
				
			}
			
			
			// Any other console label gets the same hint.
			getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "Please use 'ad update' to enable/disable Auto-update or 'ad update remind' to toggle reminders");
			return true;
		}
		
		// The cast holds because the console branch has already returned for every sender that is
		// not a Player.
		Player player = (Player) sender;

		if (commandLabel.equalsIgnoreCase("alwaysday")	|| (commandLabel.equalsIgnoreCase("ad"))) {
			if (args.length == 0) {
				// If the player has typed /ad with no arguments
				if (player.hasPermission("alwaysday.main.toggleonoff")) {

					// A bare "/ad" flips the state. Going from 1 to 0 cancels the tasks and saves
					// enabled=false; going from 0 to 1 saves true and schedules the controller
					// again.
					if (enabled == 1) {
						// Stop our day controller
						enabled = 0;
						Bukkit.getServer().getScheduler().cancelTasks(this);
						taskID = 0;
						player.sendMessage("AlwaysDay is now disabled");
						getConfig().set("enabled", false);
						saveConfig();
					} else {
						enabled = 1;
						player.sendMessage("AlwaysDay is now enabled");
						getConfig().set("enabled", true);
						saveConfig();
						startRepeat(taskID); // Start the day controller again
					}
					return true;
				} else {
					// Tell the player they have no permission to stop it
					player.sendMessage(ChatColor.RED + "You don't have the required permissions");
					return true;
				}
				
			}else if (args.length == 1 || args.length == 2) {
				// Without the removeworld permission, "all" falls through to the list and update
				// checks and then to the permission message.
				if (args[0].equalsIgnoreCase("all") && player.hasPermission("alwaysday.main.removeworld")) {
					// If the player has removed all worlds
					if (args.length == 2){
						// "/ad all w" clears only the weather setting of every loaded world, any
						// other second argument returns false, and "/ad all" alone removes each
						// world's time setting.
						if (args[1].equalsIgnoreCase("w")) { // Remove the weather settings?
							// Get our worlds and remove their weather settings
							worlds = Bukkit.getWorlds();
							for (World x : worlds) {
								String newW = x.getName();
								String wMsg = CustomWorldSetting.noWeather(newW);
								player.sendMessage(ChatColor.DARK_AQUA + wMsg);
							}
							return true;
						} else {
							return false;
						}
					}
					
					// Removed all worlds
					
					// Get our worlds and remove them
					worlds = Bukkit.getWorlds();
					
					for (World x : worlds) {
						String newW = x.getName();
						String wMsg = CustomWorldSetting.removeSetting(newW);
						player.sendMessage(ChatColor.DARK_AQUA + wMsg);
					}
					return true;
				}

				else if (args[0].equalsIgnoreCase("list")) {
					// getSetting sends the saved settings to the player, and the running state
					// from enabled follows.
					CustomWorldSetting.getSetting(player);
					if (enabled == 1) {
						player.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.ITALIC + "AlwaysDay is running.");
					} else {
						player.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.ITALIC + "AlwaysDay is not running.");
					}
					return true;
				} else if (args[0].equalsIgnoreCase("update") && player.hasPermission("alwaysday.main.update")) {
					if (args.length == 2 && args[1].equalsIgnoreCase("remind")) {
						if (getConfig().getBoolean("updates.remind")) {
							getConfig().set("updates.remind", false);
							saveConfig();
							player.sendMessage(ChatColor.YELLOW + "AlwaysDay update reminders have been disabled");
						} else {
							getConfig().set("updates.remind", true);
							saveConfig();
							player.sendMessage(ChatColor.YELLOW + "AlwaysDay update reminders have been enabled");	
						}
						return true;
					} else if (args.length == 1) {
						if (getConfig().getBoolean("updates.autoupdate")) {
							getConfig().set("updates.autoupdate", false);
							saveConfig();
							player.sendMessage(ChatColor.YELLOW + "AlwaysDay Auto-update has been disabled");
							update.stopThreads();
							updateIsEnabled = false;
							update = null;
						} else {
							getConfig().set("updates.autoupdate", true);
							saveConfig();
							update = new AutoUpdate(this, this.getFile());
							updateIsEnabled = true;
							player.sendMessage(ChatColor.YELLOW + "AlwaysDay Auto-update has been enabled");
						}
						return true;
					}
					
					return false;
				}
				// Reached by any one- or two-argument form that matched no branch it had
				// permission for.
				player.sendMessage(ChatColor.RED + "You don't have the required permissions");
				return true;
			} else {
				// Three or more arguments end here.
				player.sendMessage(ChatColor.RED + "You don't have the required permissions");
				return true;
			}
		}

		if (commandLabel.equalsIgnoreCase("day")
				&& player.hasPermission("alwaysday.day")) {
			worlds = Bukkit.getServer().getWorlds();
			// With no argument, every loaded world is saved as a day world, and each call's
			// message is sent back to the player.
			if (args.length == 0) {	
				String wMsg;
				for (World x : worlds) {
					String newW = x.getName();
					// The world name goes in the first slot for day; the night command passes it
					// in the second slot.
					wMsg = CustomWorldSetting.saveSetting(newW, null);
					player.sendMessage(ChatColor.DARK_AQUA + wMsg);
				}
				return true;
			} else if (args.length == 1) {
				// Names are compared case-sensitively, and a count of 0 means no loaded world has
				// that name; for example "/day world" with "world" loaded counts 1 and saves it.
				int checkForWorld = 0;
				for (World x : worlds) {
					String newW = x.getName();
					if (newW.equals(args[0])) {
						checkForWorld++;
					}
				}
				if (checkForWorld == 0) {
					String wMsg = ChatColor.GOLD
							+ "This world does not exist, have you spellt it correctly?";
					player.sendMessage(wMsg);
				} else {
					String wMsg = CustomWorldSetting.saveSetting(args[0], null);
					player.sendMessage(ChatColor.DARK_AQUA + wMsg);
				}
				return true;
			} else {
				String wMsg = ChatColor.GOLD
						+ "Please set only one world at a time!";
				player.sendMessage(wMsg);
				// After the message, false also makes Bukkit show the usage.
				return false;
			}
		}

		if (commandLabel.equalsIgnoreCase("night")
				&& player.hasPermission("alwaysday.night")) {		
			taskID = 0;
			worlds = Bukkit.getServer().getWorlds();
			if (args.length == 0) {				
				String wMsg;
				for (World x : worlds) {
					String newW = x.getName();				
					// A null first slot with the name second saves the world as a night world.
					wMsg = CustomWorldSetting.saveSetting(null, newW);
					player.sendMessage(ChatColor.DARK_AQUA + wMsg);
				}	
				return true;
			} else if (args.length == 1) {
				int checkForWorld = 0;
				for (World x : worlds) {
					String newW = x.getName();
					if (newW.equals(args[0])) {
						checkForWorld++;
					}
				}
				if (checkForWorld == 0) {
					String wMsg = ChatColor.GOLD
							+ "This world does not exist, have you spellt it correctly?";
					player.sendMessage(wMsg);
				} else {
					String wMsg = CustomWorldSetting.saveSetting(null, args[0]);
					player.sendMessage(ChatColor.DARK_AQUA + wMsg);
				}
				return true;
			} else {
				String wMsg = ChatColor.GOLD
						+ "Please set only one world at a time!";
				player.sendMessage(wMsg);
				return false;
			}			
		}

		if (commandLabel.equalsIgnoreCase("calm")
				&& player.hasPermission("alwaysday.calm")) {
			// Get our worlds and store them
			worlds = Bukkit.getServer().getWorlds();
			String wMsg;
			if (args.length == 0) {
				for (World x : worlds) {
					String newW = x.getName();
					// false saves the world as calm, and the rain command below passes true to
					// save it as stormy.
					wMsg = CustomWorldSetting.controlWeather(newW, false);
					player.sendMessage(ChatColor.DARK_AQUA + wMsg);
				}
				return true;
			} else if (args.length == 1) {
				int checkForWorld = 0;
				for (World x : worlds) {
					String newW = x.getName();
					if (newW.equals(args[0])) {
						checkForWorld++;
					}
				}
				if (checkForWorld == 0) {
					wMsg = ChatColor.GOLD
							+ "This world does not exist, have you spellt it correctly?";
					player.sendMessage(wMsg);
				} else {
					wMsg = CustomWorldSetting.controlWeather(args[0], false);
					player.sendMessage(ChatColor.DARK_AQUA + wMsg);
				}
				return true;
			} else {
				wMsg = ChatColor.GOLD
						+ "Please set only one world at a time!";
				player.sendMessage(wMsg);
				return false;
			}
		}

		if (commandLabel.equalsIgnoreCase("rain")
				&& player.hasPermission("alwaysday.rain")) {
			worlds = Bukkit.getServer().getWorlds();
			
			String wMsg;
			if (args.length == 0) {
				for (World x : worlds) {
					String newW = x.getName();
					wMsg = CustomWorldSetting.controlWeather(newW, true);
					player.sendMessage(ChatColor.DARK_AQUA + wMsg);
				}
				return true;
			} else if (args.length == 1) {
				int checkForWorld = 0;
				for (World x : worlds) {
					String newW = x.getName();
					if (newW.equals(args[0])) {
						checkForWorld++;
					}
				}
				if (checkForWorld == 0) {
					wMsg = ChatColor.GOLD
							+ "This world does not exist, have you spellt it correctly?";
					player.sendMessage(wMsg);
				} else {
					wMsg = CustomWorldSetting.controlWeather(args[0],true);
					player.sendMessage(ChatColor.DARK_AQUA + wMsg);
				}
				return true;
			} else {
				wMsg = ChatColor.GOLD
						+ "Please set only one world at a time!";
				player.sendMessage(wMsg);
				return false;
			}
		}

		else {
			// Tell the player they don't have the required permissions

			player.sendMessage(ChatColor.RED 
					+ "You don't have the required permissions!");
			// Any label not matched above, or matched without its permission, ends here.
			return true;
		}
	}

	// Controls night and day
	public static void startRepeat(int task) {
		// We've got the plugin running
		task = Bukkit
				.getServer()
				.getScheduler()
				.scheduleSyncRepeatingTask(plugin, new Runnable() {
					// Runs first with no delay and then every 600 ticks (30 seconds at 20 ticks
					// per second). Each run walks the day, night, calm and storm lists in that
					// order and sets the time or weather again, so a world's clock returns to the
					// same value on every run.
					public void run() {

						// With enabled at 0, the task cancels the id in taskID and resets it.
						if (enabled == 1) {
							// Holds the current world
							World world;
							
							// Day the day Gods!
							for (String newW : CustomWorldSetting.dayWorld) {
								world = Bukkit.getWorld(newW);
								// For a name with no loaded world, removeSetting and noWeather are
								// called and their messages are logged as warnings. break then
								// ends this list for the run, so later names in the same list wait
								// until the next run.
								if (world == null) {
									Logger.getLogger("Minecraft").warning(
											CustomWorldSetting
													.removeSetting(newW)
													+ " This is because it may not exist.");
									Logger.getLogger("Minecraft").warning(
											CustomWorldSetting.noWeather(newW)
													+ " This is because it may not exist.");
									break;
								} else {
									// The day and night lists each set one fixed time on every
									// run.
									world.setTime(8000);
								}
							}
							
							// Quick, summon the night!
							for (String newW : CustomWorldSetting.nightWorld) {							
								world = Bukkit.getWorld(newW);
								if (world == null) {
									Logger.getLogger("Minecraft").warning(
											CustomWorldSetting
													.removeSetting(newW)
													+ " This is because it may not exist.");
									Logger.getLogger("Minecraft").warning(
											CustomWorldSetting.noWeather(newW)
													+ " This is because it may not exist.");
									break;
								} else {
									world.setTime(17000);
								}
							}
							
							// Turn off the bad weather...
							for (String newW : CustomWorldSetting.calm) {								
								world = Bukkit.getWorld(newW);
								if (world == null) {
									Logger.getLogger("Minecraft").warning(
											CustomWorldSetting
													.removeSetting(newW)
													+ " This is because it may not exist.");
									Logger.getLogger("Minecraft").warning(
											CustomWorldSetting.noWeather(newW)
													+ " This is because it may not exist.");
									break;
								} else {
									// Both storm and thunder are cleared so that no rain or
									// lightning remains.
									world.setStorm(false);
									world.setThundering(false);
								}
							}

							// Change the weather...
							for (String newW : CustomWorldSetting.storm) {
								world = Bukkit.getWorld(newW);
								if (world == null) {
									Logger.getLogger("Minecraft").warning(
											CustomWorldSetting
													.removeSetting(newW)
													+ " This is because it may not exist.");
									Logger.getLogger("Minecraft").warning(
											CustomWorldSetting.noWeather(newW)
													+ " This is because it may not exist.");
									// Here return ends the whole run rather than just this loop.
									return;
								} else {
									world.setStorm(true);
									world.setThundering(true);
								}
							}
							
						} else {
							Bukkit.getServer().getScheduler().cancelTask(taskID);
							taskID = 0;
						}
					}
				}, 0L, 600L);
	}


	/**
	 * With OPOnly true only operators get the message, and with false every online player does;
	 * OPOnly is unboxed, so it must not be null.
	 */
	public void sendAllPlayerMessage(String message, Boolean OPOnly) {
		for (Player online : this.getServer().getOnlinePlayers()) {
			if (OPOnly) {
				if (online.isOp()) {
					online.sendMessage(message);
				}
			} else {
				online.sendMessage(message);
			}
		}
	}
}
