// Stand-in for the DoJa handset, written for this project: reads the .jam, runs its application,
// shows the 176x176 screen with the two soft-key labels under it and turns keys into events.
package handset;

import com.nttdocomo.ui.Frame;
import com.nttdocomo.ui.IApplication;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.JComponent;
import javax.swing.JFrame;

public final class Handset {
	
	/** The .jam's AppParam split on spaces, its PackageURL host, the scratchpad file and SPsize. */
	public static String[] args = {};
	public static String host;
	public static File scratchpad;
	public static long spSize;
	/** Events {type, param} waiting for the next Canvas.repaint(). */
	public static final ConcurrentLinkedQueue<int[]> events = new ConcurrentLinkedQueue<>();
	public static volatile Frame current;
	
	private static final Map<String, String> jam = new HashMap<>();
	private static final BufferedImage shown = new BufferedImage(176, 176, BufferedImage.TYPE_INT_RGB);
	private static final Map<Integer, Integer> held = new HashMap<>();
	private static volatile int frames;
	private static volatile boolean terminated;
	private static boolean window;
	private static volatile JComponent view;
	
	/** java handset.Handset app.jam [scratchpad file, default target/scratchpad.bin] */
	public static void main(String[] a) throws Exception {
		window = true;
		launch(a[0], a.length > 1 ? a[1] : "target/scratchpad.bin");
		EventQueue.invokeLater(Handset::open);
	}
	
	/** Reads the .jam, sets up the runtime (a scratchpad of SPsize zero bytes when new), creates AppClass and starts it. */
	public static void launch(String jamPath, String scratchpadPath) throws Exception {
		for (String line : Files.readAllLines(Paths.get(jamPath), StandardCharsets.ISO_8859_1)) {
			int eq = line.indexOf('=');
			if (eq > 0)
				jam.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		String param = jam.getOrDefault("AppParam", "");
		args = param.isEmpty() ? new String[0] : param.split(" +");
		host = new java.net.URL(jam.get("PackageURL")).getHost();
		spSize = Long.parseLong(jam.get("SPsize"));
		scratchpad = new File(scratchpadPath);
		if (scratchpad.getAbsoluteFile().getParentFile() != null)
			scratchpad.getAbsoluteFile().getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(scratchpad, "rw")) {
			if (file.length() != spSize)
				file.setLength(spSize);
		}
		((IApplication) Class.forName(jam.get("AppClass")).getDeclaredConstructor().newInstance()).start();
	}
	
	public static void press(int key) {
		events.add(new int[] {0, key});
	}
	
	public static void release(int key) {
		events.add(new int[] {1, key});
	}
	
	/** The phone suspended the application and resumed it. */
	public static void resume() {
		events.add(new int[] {4, 0});
	}
	
	/** Frames shown so far (unlock(true) calls). */
	public static int frames() {
		return frames;
	}
	
	/** A copy of the last frame shown. */
	public static BufferedImage screen() {
		synchronized (shown) {
			return new BufferedImage(shown.getColorModel(), shown.copyData(null), false, null);
		}
	}
	
	/** The current frame's label of soft key 1 (0) or 2 (1), or null. */
	public static String softLabel(int key) {
		Frame frame = current;
		return frame == null ? null : frame.getSoftLabel(key);
	}
	
	public static boolean terminated() {
		return terminated;
	}
	
	public static void terminate() {
		terminated = true;
		if (window)
			System.exit(0);
	}
	
	public static void publish(BufferedImage image) {
		synchronized (shown) {
			shown.setData(image.getRaster());
		}
		frames++;
		if (view != null)
			view.repaint();
	}
	
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	private static void open() {
		JFrame frame = new JFrame(jam.get("AppName"));
		view = new JComponent() {
			protected void paintComponent(java.awt.Graphics g) {
				g.setColor(Color.DARK_GRAY);
				g.fillRect(0, 0, getWidth(), getHeight());
				synchronized (shown) {
					g.drawImage(shown, 0, 0, 352, 352, null);
				}
				g.setColor(Color.WHITE);
				String left = softLabel(0), right = softLabel(1);
				if (left != null)
					g.drawString(left, 4, 370);
				if (right != null)
					g.drawString(right, 348 - g.getFontMetrics().stringWidth(right), 370);
			}
		};
		view.setPreferredSize(new Dimension(352, 378));
		view.setFocusable(true);
		view.setFocusTraversalKeysEnabled(false);
		view.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = key(e);
				if (key == -1 || held.putIfAbsent(e.getKeyCode(), key) != null)
					return;
				
				if (key == -2)
					resume();
				else
					press(key);
			}
			
			public void keyReleased(KeyEvent e) {
				Integer key = held.remove(e.getKeyCode());
				if (key != null && key >= 0)
					release(key);
			}
		});
		frame.add(view);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
		view.requestFocusInWindow();
	}
	
	/** The DoJa key code of a window key, -2 for suspend and resume, -1 for none. */
	private static int key(KeyEvent e) {
		int code = e.getKeyCode();
		if (e.getKeyChar() == '*' || code == KeyEvent.VK_MULTIPLY || code == KeyEvent.VK_ASTERISK)
			return 10;
		if (e.getKeyChar() == '#' || code == KeyEvent.VK_NUMBER_SIGN)
			return 11;
		if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9)
			return code - KeyEvent.VK_0;
		if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9)
			return code - KeyEvent.VK_NUMPAD0;
		
		switch (code) {
			case KeyEvent.VK_LEFT: case KeyEvent.VK_KP_LEFT: return 16;
			case KeyEvent.VK_UP: case KeyEvent.VK_KP_UP: return 17;
			case KeyEvent.VK_RIGHT: case KeyEvent.VK_KP_RIGHT: return 18;
			case KeyEvent.VK_DOWN: case KeyEvent.VK_KP_DOWN: return 19;
			case KeyEvent.VK_ENTER: return 20;
			case KeyEvent.VK_F1: return 21;
			case KeyEvent.VK_F2: return 22;
			case KeyEvent.VK_F5: return -2;
			default: return -1;
		}
	}
}
