import static org.junit.jupiter.api.Assertions.fail;

import com.nttdocomo.ui.AudioPresenter;
import com.sun.net.httpserver.HttpServer;
import handset.Handset;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The test's phone: the pack's server on 127.0.0.1 (sending each chunk in two parts), a copy of the .jam pointing at it, a temp scratchpad, keys. */
final class Phone {
	
	static final AtomicInteger requests = new AtomicInteger();
	static HttpServer server;
	static Path dir, jam, pad;
	
	/** Starts the server (target/pack) and writes the .jam's copy; paramBase, if not null, replaces the chunks' URL prefix. */
	static void setUp(String paramBase) throws Exception {
		// Port 0 gives a free port. Its base replaces the .jam's fixed server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests.incrementAndGet();
			// Only the request's file name is used, so any path prefix serves from target/pack.
			Path f = Paths.get("target/pack", Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
			byte[] b = Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
			// A 404 with length -1 sends no body.
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null) { // in two parts, 50 ms apart, as a slow network hands a chunk on
				ex.getResponseBody().write(b, 0, b.length / 2);
				ex.getResponseBody().flush();
				Handset.sleep(50);
				ex.getResponseBody().write(b, b.length / 2, b.length - b.length / 2);
			}
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		dir = Files.createTempDirectory("phone");
		dir.toFile().deleteOnExit();
		jam = dir.resolve("pool.jam");
		pad = dir.resolve("scratchpad.bin");
		StringBuilder s = new StringBuilder();
		// ISO-8859-1 keeps every byte of the .jam as it was.
		for (String line : Files.readAllLines(Paths.get("src/main/pool.jam"), StandardCharsets.ISO_8859_1)) {
			line = line.replace("http://127.0.0.1:8093/", base);
			// With paramBase only the AppParam lines change. The chunks are then fetched there,
			// while the other lines keep the test server.
			if (paramBase != null && line.startsWith("AppParam"))
				line = line.replace(base, paramBase);
			s.append(line).append('\n');
		}
		Files.write(jam, s.toString().getBytes(StandardCharsets.ISO_8859_1));
		jam.toFile().deleteOnExit();
		pad.toFile().deleteOnExit();
	}
	
	/** The pack as the server hands it out, its chunks end to end. */
	static byte[] pack() throws Exception {
		java.io.ByteArrayOutputStream pack = new java.io.ByteArrayOutputStream();
		// Chunks pool1.raw, pool2.raw and so on, up to the first missing one.
		for (int i = 1; Files.exists(Paths.get("target/pack/pool" + i + ".raw")); i++)
			pack.write(Files.readAllBytes(Paths.get("target/pack/pool" + i + ".raw")));
		return pack.toByteArray();
	}
	
	static void launch() throws Exception {
		Handset.launch(jam.toString(), pad.toString());
	}
	
	/** Sets up, launches and waits for the pack to be loaded (the opening lines). */
	static void loaded() throws Exception {
		setUp(null);
		launch();
		waitFor(() -> GameScreen.screenId >= 5, "loaded");
	}
	
	/** Sets up, launches, waits for the title and goes on to the main menu. */
	static void menu() throws Exception {
		setUp(null);
		launch();
		toMenu();
	}
	
	static void toMenu() {
		waitFor(() -> GameScreen.screenId == 6, "title");
		key(20);
		waitFor(() -> GameScreen.screenId == 8, "main menu");
	}
	
	/** Stops the game's thread (the state stays) for the tests that drive GameScreen's code themselves. */
	static void stop() {
		GameScreen.running = false;
		waitFor(Handset::terminated, "the application's end");
	}
	
	static void waitFor(BooleanSupplier c, String what) {
		waitFor(c, 20000, what);
	}
	
	/**
	 * Polls every 2 ms. The failure message names the screen reached.
	 */
	static void waitFor(BooleanSupplier c, long ms, String what) {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("no " + what + " within " + ms + " ms; screen " + GameScreen.screenId);
			Handset.sleep(2);
		}
	}
	
	/** Waits until the queued events were delivered and a frame was painted after them. */
	static void frame() {
		waitFor(Handset.events::isEmpty, "events delivered");
		int f = Handset.frames();
		waitFor(() -> Handset.frames() > f, "frame");
	}
	
	/** Waits for a screen and two frames more: a screen's first frame may drop the keys. */
	static void at(int screen) {
		waitFor(() -> GameScreen.screenId == screen, "screen " + screen);
		frame();
		frame();
	}
	
	/** Presses and releases a key: seen as pressed on one frame. */
	static void key(int k) {
		Handset.press(k);
		Handset.release(k);
		frame();
	}
	
	static void hold(int k, long ms) {
		Handset.press(k);
		// Held for ms, then key() presses again, releases and waits a frame.
		Handset.sleep(ms);
		key(k);
	}
	
	/** Chooses item i of the menu shown. */
	static void pick(int i) {
		waitFor(() -> GameScreen.screenId == 8 || GameScreen.screenId == 33, "menu");
		// i must be an item of the menu shown, or this never returns.
		while (get("menuCursor") != i)
			key(19);
		key(20);
	}
	
	/** Dismisses the message boxes shown. */
	static void dismiss() {
		while (GameScreen.screenId == 36)
			key(20);
	}
	
	/** From the main menu: a quick match, up to the human's aim. */
	static void quickMatch() {
		pick(0);
		waitFor(() -> GameScreen.screenId == 36, "the CPU's line");
		dismiss();
		at(13);
		key(20);
		at(14);
	}
	
	/** Aiming: the gauge, then the strike as soon as the power reaches p. */
	static void shoot(int p) {
		at(14);
		key(20);
		waitFor(() -> GameScreen.screenId == 17 && GameScreen.powerMeter >= p, "power");
		key(20);
	}
	
	/** Ball n of the game's list. */
	static GameObject ball(int n) {
		GameObject b = GameScreen.objectList;
		// Follows next, not nextActive. A number not in the list ends in a NullPointerException.
		while (b.number != n)
			b = b.next;
		return b;
	}
	
	/** A private static field of GameScreen. */
	static int get(String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			// Any numeric field type is read as an int. The field must be static.
			return ((Number) f.get(null)).intValue();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
	
	/** Calls a private static method of GameScreen. */
	static Object call(String name, Object... args) {
		for (Method m : GameScreen.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
				try {
					m.setAccessible(true);
					return m.invoke(null, args);
				} catch (ReflectiveOperationException e) {
					// The failure's cause is the method's own exception, unwrapped.
					throw new AssertionError(e.getCause() != null ? e.getCause() : e);
				}
		throw new AssertionError(name);
	}
	
	/** Starts the game in a new JVM on the same .jam and scratchpad: main's lines. */
	static List<String> restart() throws Exception {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=ISO-8859-1", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"Phone", jam.toString(), pad.toString()).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a full pipe cannot stall the child.
		List<String> out = new ArrayList<>(new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).lines().toList());
		p.waitFor();
		return out;
	}
	
	/** How many of this JVM's open files are the given one (Linux's /proc). */
	static long openFiles(Path file) throws Exception {
		// The real path, to match what the descriptor links resolve to.
		Path real = file.toRealPath();
		try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (Exception e) {
					return false; // the listing's own descriptor, closed by now
				}
			}).count();
		}
	}
	
	/** Run by restart(): launches, waits for the title or an error screen and prints what the game has. */
	public static void main(String[] a) throws Exception {
		try {
			Handset.launch(a[0], a[1]);
			waitFor(() -> GameScreen.screenId == 3 || GameScreen.screenId == 6, "title or error");
			Handset.sleep(200);
			System.out.println("padOpen=" + openFiles(Paths.get(a[1])) + " screen=" + GameScreen.screenId + " error=" + GameScreen.loadError + " music=" + GameScreen.musicOn
					+ " preview=" + GameScreen.aimPreviewOn + " playing=" + (AudioPresenter.playing != null) + " soft1=" + Handset.softLabel(0));
		} finally {
			// Ends the child JVM whatever the game's thread is doing, and on failure too.
			System.exit(0);
		}
	}
}
