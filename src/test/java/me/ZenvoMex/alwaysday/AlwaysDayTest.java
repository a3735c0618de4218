/*
 * Drives the built plugin end to end through org.bukkit.Server. Each test starts a fresh server
 * with the worlds world and world_nether, types console and player lines, and compares the
 * captured System.out text. install resets plugins/ to only the built jar before each test, and
 * stop shuts down the server and any local HTTP feed after it. type drains the output buffer, so
 * each assertion sees only what its own lines printed. World state is read through the "worlds"
 * console line after manual ticks, and the update tests serve an RSS feed from a local HttpServer
 * and wait for the background update thread.
 */
package me.ZenvoMex.alwaysday;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

// Runs the stand-in server as the README starts it: the working directory (target/server-test) is the
// server folder, the built AlwaysDay.jar is in its plugins/, and lines are typed at its console.
class AlwaysDayTest {

	/**
	 * The update thread prints into this buffer too, so type reads and resets it inside
	 * synchronized (out), and no line can fall between the read and the reset.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;
	private HttpServer feed;

	@BeforeEach
	void install() throws IOException {
		Files.createDirectories(Path.of("plugins"));
		// Reverse order deletes files before their folders, so files a previous test left
		// (config.yml, a renamed AlwaysDay-1.10.jar) are gone; plugins/ itself is deleted last and
		// recreated on the next line.
		try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
		Files.createDirectories(Path.of("plugins/AlwaysDay"));
		// Server loads the first .jar it lists in plugins/, so this jar must be the only one
		// there.
		Files.copy(Path.of("../AlwaysDay.jar"), Path.of("plugins/AlwaysDay.jar"));
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void stop() {
		// Tests that stop the server themselves set it to null, so onDisable is not called a
		// second time here.
		if (server != null) {
			server.stop();
		}
		if (feed != null) {
			feed.stop(0);
		}
	}

	private String start() throws Exception {
		server = new Server("world", "world_nether");
		return type();
	}

	// Types console lines and returns what was printed since the last call
	private String type(String... lines) {
		for (String line : lines) {
			server.console(line);
		}
		synchronized (out) {
			String text = out.toString();
			out.reset();
			return text;
		}
	}

	// Waits for the update thread to print text, which may already stand in printed
	private String await(String printed, String text) throws InterruptedException {
		// Checking printed plus out lets text that has already been drained count. The wait gives
		// up after 100 × 100 ms = 10 s and returns what there is, so a missing line fails the
		// assertion instead of hanging.
		for (int i = 0; i < 100 && !(printed + out).contains(text); i++) {
			Thread.sleep(100);
		}
		return printed + type();
	}

	/**
	 * Each Server.tick adds one to every world's time (modulo 24000) and then runs the scheduler
	 * tasks that are due.
	 */
	private String worldsAfter(int ticks) {
		for (int i = 0; i < ticks; i++) {
			server.tick();
		}
		return type("worlds");
	}

	private String config() throws IOException {
		return Files.readString(Path.of("plugins/AlwaysDay/config.yml"));
	}

	private void config(String yaml) throws IOException {
		Files.writeString(Path.of("plugins/AlwaysDay/config.yml"), yaml);
	}

	@Test
	void enableWritesConfig() throws Exception {
		assertTrue(start().contains("INFO: [AlwaysDay] AlwaysDay v1.0 is now enabled."));
		for (String key : new String[] { "enabled: true", "autoupdate: false", "remind: true", "url: http", "day: []", "night: []", "calm: []", "storm: []" }) {
			assertTrue(config().contains(key), key);
		}
	}

	@Test
	void commandsSetOneWorldAndControllerKeepsIt() throws Exception {
		start();
		assertEquals("[Steve] world is now always day.\n[Steve] world_nether is now always night.\n"
				+ "[Steve] world is now always calm.\n[Steve] world_nether is now always stormy.\n",
				type("op Steve", "Steve: day world", "Steve: night world_nether", "Steve: calm world", "Steve: rain world_nether"));
		// After one tick the controller has set world to 8000 and world_nether to 17000. After 599
		// more ticks the time has only counted up to 8599, and the 600th tick sets it back to
		// 8000, which shows a task that runs every 600 ticks.
		String worlds = "world time 8000 storm false thunder false\nworld_nether time 17000 storm true thunder true\n";
		assertEquals(worlds, worldsAfter(1));
		assertTrue(worldsAfter(599).startsWith("world time 8599 "));
		assertEquals(worlds, worldsAfter(1));
	}

	@Test
	void commandsWithoutWorldSetEveryWorld() throws Exception {
		start();
		assertEquals("[Steve] world is now always night.\n[Steve] world_nether is now always night.\n"
				+ "[Steve] world is now always stormy.\n[Steve] world_nether is now always stormy.\n",
				type("op Steve", "Steve: night", "Steve: rain"));
		type("Steve: day", "Steve: calm");
		assertEquals("[Steve] world is already always day.\n", type("Steve: day world"));
		// Because "day" and "calm" without a world moved both worlds out of night and stormy, both
		// show time 8000 and no storm.
		assertEquals("world time 8000 storm false thunder false\nworld_nether time 8000 storm false thunder false\n", worldsAfter(1));
	}

	@Test
	void commandsRefuseUnknownOrSeveralWorlds() throws Exception {
		start();
		type("op Steve");
		for (String command : new String[] { "day", "night", "calm", "rain" }) {
			assertEquals("[Steve] This world does not exist, have you spellt it correctly?\n", type("Steve: " + command + " nowhere"));
			// Two words after the command are refused with a usage line built from the command's
			// own name.
			assertEquals("[Steve] Please set only one world at a time!\n[Steve] /" + command + " [world]\n", type("Steve: " + command + " a b"));
		}
		assertFalse(config().contains("nowhere"));
	}

	@Test
	void missingWorldIsDropped() throws Exception {
		// Written before start, so the plugin reads it. gone is not a world, and the first
		// controller run drops it from both lists with a warning and saves the config.
		config("worlds:\n  day: [gone]\n  calm: [gone]\n");
		start();
		assertTrue(worldsAfter(1).startsWith("WARNING: gone no longer has a day/night setting. This is because it may not exist.\n"
				+ "WARNING: gone no longer has a weather setting. This is because it may not exist.\nworld "));
		assertFalse(config().contains("gone"));
	}

	@Test
	void adTogglesController() throws Exception {
		start();
		assertEquals("[Steve] AlwaysDay is now disabled\n", type("op Steve", "Steve: ad"));
		assertTrue(config().contains("enabled: false"));
		type("Steve: day world");
		// While disabled, nothing resets the time, so 600 plain ticks from 0 give 600. Once
		// re-enabled, the next tick sets 8000 straight away.
		assertTrue(worldsAfter(600).startsWith("world time 600 "));
		assertEquals("[Steve] AlwaysDay is now enabled\n", type("Steve: alwaysday"));
		assertTrue(config().contains("enabled: true"));
		assertTrue(worldsAfter(1).startsWith("world time 8000 "));
	}

	@Test
	void adAllRemovesEveryWorldsSetting() throws Exception {
		start();
		type("op Steve", "Steve: day world", "Steve: night world_nether", "Steve: calm world");
		assertEquals("[Steve] world no longer has a day/night setting.\n[Steve] world_nether no longer has a day/night setting.\n", type("Steve: ad all"));
		// world_nether never had a weather setting, so it gets "has no" rather than "no longer
		// has".
		assertEquals("[Steve] world no longer has a weather setting.\n[Steve] world_nether has no weather setting.\n", type("Steve: ad all w"));
		// With no settings left, the worlds only count up, from 0 to 1 after one tick.
		assertEquals("world time 1 storm false thunder false\nworld_nether time 1 storm false thunder false\n", worldsAfter(1));
	}

	@Test
	void adListForAnyPlayer() throws Exception {
		start();
		type("op Steve", "join Alex", "Steve: day world", "Steve: rain world");
		assertEquals("[Alex] Always day: world\n[Alex] Always night: none\n[Alex] Always calm: none\n"
				+ "[Alex] Always stormy: world\n[Alex] AlwaysDay is running.\n", type("Alex: ad list"));
	}

	@Test
	void commandsNeedPermissions() throws Exception {
		start();
		type("join Alex");
		for (String command : new String[] { "ad", "ad all", "ad update", "day", "night", "calm", "rain" }) {
			// The test Player grants permissions only to operators, so the non-op Alex is refused
			// every command.
			assertTrue(type("Alex: " + command).startsWith("[Alex] You don't have the required permissions"), command);
		}
	}

	@Test
	void consoleGetsHints() throws Exception {
		start();
		String hint = "Please use 'ad update' to enable/disable Auto-update or 'ad update remind' to toggle reminders\n";
		assertEquals(hint + hint, type("day", "ad"));
		// The extra arguments make onCommand return false, and the server then prints the usage
		// from plugin.yml.
		assertEquals("/ad [all [w] | list | update [remind]]\n", type("ad update x y"));
	}

	@Test
	void adUpdateTogglesAndUnreachableFeedOnlyWarns() throws Exception {
		config("updates:\n  url: http://127.0.0.1:1/files.rss\n");
		start();
		assertEquals("AlwaysDay update reminders have been disabled\n", type("ad update remind"));
		assertTrue(config().contains("remind: false"));
		assertEquals("[Steve] AlwaysDay update reminders have been enabled\n", type("op Steve", "Steve: ad update remind"));
		// "ad update" starts the update thread, and its first check fails on this URL, so the test
		// awaits the logged WARNING.
		assertTrue(await(type("ad update"), "WARNING").startsWith("AlwaysDay Auto-update has been enabled\nWARNING: [AlwaysDay] Could not check for updates"));
		assertTrue(config().contains("autoupdate: true"));
		assertEquals("[Steve] AlwaysDay Auto-update has been disabled\n", type("Steve: ad update"));
		assertTrue(config().contains("autoupdate: false"));
	}

	// Serves a feed whose newest item is version, and the jar it links to; counts the downloads
	private AtomicInteger serve(String version) throws IOException {
		AtomicInteger downloads = new AtomicInteger();
		feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String url = "http://127.0.0.1:" + feed.getAddress().getPort();
		feed.createContext("/", exchange -> {
			// The newest item comes first. Its title "AlwaysDay v1.10" splits on non-digit,
			// non-dot runs into "" and "1.10", and check takes the last part. The trailing v9.0
			// item lets the test show that only the first item is read.
			byte[] body = ("<rss><channel><item><title>AlwaysDay v" + version + "</title><link>" + url + "/AlwaysDay-" + version
					+ ".jar</link></item><item><title>AlwaysDay v9.0</title></item></channel></rss>").getBytes();
			// A request for a .jar path gets "new jar" as its body and counts as a download, while
			// any other path gets the feed.
			if (exchange.getRequestURI().getPath().endsWith(".jar")) {
				downloads.incrementAndGet();
				body = "new jar".getBytes();
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feed.start();
		// Written before start, so the plugin reads this feed URL when it enables.
		config("updates:\n  url: " + url + "/files.rss\n");
		return downloads;
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void newerVersionIsDownloadedAndRenamedAtDisable(boolean remind) throws Exception {
		// Version.parse compares 1.10 with 1.0 part by part, and 10 > 0, so this counts as newer.
		AtomicInteger downloads = serve("1.10");
		start();
		// With reminders on, Steve is told about the download, so the test awaits "[Steve]".
		// Otherwise "ad update remind" turns them off, and the test awaits "downloaded" in the
		// INFO line. "worlds" only keeps the argument list the same length.
		String printed = await(type("op Steve", remind ? "worlds" : "ad update remind", "ad update"), remind ? "[Steve]" : "downloaded");
		// Gives the update thread time to print anything that follows, such as a reminder, before
		// the checks.
		Thread.sleep(300);
		printed += type();
		assertTrue(printed.contains("INFO: [AlwaysDay] AlwaysDay v1.10 has been downloaded and is used after a restart."));
		assertEquals(remind, printed.contains("[Steve] AlwaysDay v1.10 has been downloaded"));
		assertEquals("new jar", Files.readString(Path.of("plugins/AlwaysDay.jar")));
		server.stop();
		server = null;
		// After disabling, the downloaded jar is expected under the link's file name, the same
		// AlwaysDay-1.10 that latestLocalFile returns plus .jar.
		assertEquals("new jar", Files.readString(Path.of("plugins/AlwaysDay-1.10.jar")));
		assertFalse(Files.exists(Path.of("plugins/AlwaysDay.jar")));
		// One download only: once latest is set, check never fetches again, and the hourly loop
		// does not come round within the test anyway.
		assertEquals(1, downloads.get());
	}

	@Test
	void sameVersionIsLeftAlone() throws Exception {
		AtomicInteger downloads = serve("1.0");
		start();
		long size = Files.size(Path.of("plugins/AlwaysDay.jar"));
		type("ad update");
		// Gives the update thread a second to fetch the feed. With an equal version, compareTo
		// gives 0 and check returns before downloading, so the count stays 0 and the jar keeps its
		// size.
		Thread.sleep(1000);
		server.stop();
		server = null;
		assertEquals(0, downloads.get());
		assertEquals(size, Files.size(Path.of("plugins/AlwaysDay.jar")));
	}

	@Test
	void restartKeepsSettingsAndToggles() throws Exception {
		start();
		type("op Steve", "Steve: day world", "Steve: rain world", "ad update remind");
		server.stop();
		assertTrue(type().contains("INFO: [AlwaysDay] AlwaysDay v1.0 is now disabled."));
		// The stopped server still ticks, but its tasks no longer touch the worlds, so the time
		// just counts up to 1.
		assertTrue(worldsAfter(1).startsWith("world time 1 "));
		start();
		type("op Steve", "Steve: ad");
		server.stop();
		start();
		assertEquals("[Steve] Always day: world\n[Steve] Always night: none\n[Steve] Always calm: none\n"
				+ "[Steve] Always stormy: world\n[Steve] AlwaysDay is not running.\n", type("op Steve", "Steve: ad list"));
		assertTrue(config().contains("remind: false"));
		// The disabled state was saved, so after the restart the controller leaves the time alone.
		assertTrue(worldsAfter(1).startsWith("world time 1 "));
	}
}
