import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Test helper, the base of the tests: starts the real MIDlet headless in MicroEmulator, as its users run it.
 * MicroEmulator loads and rewrites the MIDlet's classes in a class loader of its own, so the tests reach GameView,
 * GameApp and the rest by reflection ("GameView.sceneIndex"). Presses and releases keys; waits on conditions.
 */
public abstract class Phone {

	/**
	 * MIDP key codes as MicroEmulator sends them; the soft keys are -6 and -7.
	 */
	public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static ClassLoader loader;

	// starts the MIDlet; extra MicroEmulator arguments come first
	public static void start(String... args) {
		// The extra arguments come first, then the 240 by 320 device and the MIDlet class.
		String[] all = java.util.Arrays.copyOf(args, args.length + 4);
		System.arraycopy(new String[] { "--resizableDevice", "240", "320", "PMMIDlet" }, 0, all, args.length, 4);
		Headless.main(all);
		// Until PMMIDlet is current there is no class loader, and type() cannot find the program's
		// classes.
		waitFor(Phone::running);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor(() -> is("GameView.sceneLoaded"));
	}

	// starts the MIDlet with its record store in files, kept across starts in this JVM
	public static void startKeepingSaves() {
		try {
			// Set only once per JVM: later starts reuse the same directory, so saves carry over.
			if (!System.getProperty("user.home").contains("phone-home"))
				System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "phone-home").toString());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		start("--rms", "file");
	}

	public static boolean running() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// Compared by name, since the class comes from MicroEmulator's loader, not from the
		// test's.
		return midlet != null && midlet.getClass().getName().equals("PMMIDlet");
	}

	// the language menu at start-up: picks a language and waits for the sound prompt
	public static void pickLanguage(int language) {
		waitFor(() -> scene() == 0);
		select(language);
		waitFor(() -> scene() == 4);
	}

	public static void toMainMenu(int language, boolean sound) {
		pickLanguage(language);
		// Item 0 of the sound prompt turns sound on, and item 1 turns it off.
		select(sound ? 0 : 1);
		waitFor(() -> scene() == 5);
		// So that the test's first sound request is not refused.
		quiet();
	}

	// Exit in the main menu, until the MIDlet is destroyed
	public static void exit() {
		select(5);
		waitFor(() -> !running());
	}

	// runs the program to its main menu and exits it: its classes stay loaded, and no thread of its own runs
	public static void idle() {
		start();
		toMainMenu(0, false);
		exit();
	}

	// Play and the first difficulty, until the play screen runs
	public static void newGame() {
		select(0);
		waitFor(() -> scene() == 1);
		select(0);
		waitFor(() -> num("GameApp.currentMode") == 1 && !is("GameView.paused"));
	}

	// waits until a sound may be requested again: requestPlay refuses requests less than 300 ms apart
	public static void quiet() {
		waitFor(() -> System.currentTimeMillis() - (Long) get("GameView.lastSoundTime") > 300);
	}

	// moves the cursor to an item of the current list and selects it
	public static void select(int item) {
		while (num("GameView.selectedItem") > item) press(UP);
		while (num("GameView.selectedItem") < item) press(DOWN);
		press(FIRE);
	}

	public static int saveByte(int index) {
		return (Byte) call("GameView.getSaveByte", index);
	}

	public static int scene() {
		return num("GameView.sceneIndex");
	}

	// presses a key until a frame has read it, then releases it until the frames have seen it released
	public static void press(int code) {
		// The soft keys add their own bits, 0x80 and 0x100, to the mask that keyToMask gives.
		int mask = (Integer) call("GameView.keyToMask", code) | (code == LEFT_SOFT ? 0x80 : code == RIGHT_SOFT ? 0x100 : 0);
		Object view = get("GameView.instance");
		invoke(view, "keyPressed", code);
		// The key is read once it shows in keysHeld or has already left keysDown.
		waitFor(() -> (num("GameView.keysDown") & mask) == 0 || (num("GameView.keysHeld") & mask) != 0);
		invoke(view, "keyReleased", code);
		// Both the current and the previous frame must see the key released, or the next press
		// reads as still held; Exit ends the MIDlet before they do.
		waitFor(() -> ((num("GameView.keysHeld") | num("GameView.keysPrevious")) & mask) == 0 || !running());
	}

	public static void waitFor(BooleanSupplier condition) {
		// Gives up after 20 s and polls every 5 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// the state of the MMAPI player of a sound slot, 0 when there is none
	public static int playerState(int slot) {
		Object player = ((Object[]) get("GameView.midiPlayers"))[slot];
		// MMAPI states: 400 is STARTED, 300 PREFETCHED and 200 REALIZED.
		return player == null ? 0 : (Integer) invoke(player, "getState");
	}

	// the colours of a block of pixels of the canvas, as last drawn, row after row
	public static int[] pixels(int x, int y, int width, int height) {
		int[] rgb = new int[width * height];
		// Reads the image in MicroEmulator's GameCanvas that the frames draw into.
		Object buffer = value(field("javax.microedition.lcdui.game.GameCanvas", "offscreenBuffer"), get("GameView.instance"));
		invoke(buffer, "getRGB", rgb, 0, width, x, y, width, height);
		// Alpha is dropped so that colours compare as 0xRRGGBB.
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
		return rgb;
	}

	public static int pixel(int x, int y) {
		return pixels(x, y, 1, 1)[0];
	}

	// whether the menu line at y shows the text centered in font 0: each glyph's solid pixels white, its clear ones not
	public static boolean shows(int y, String text) {
		int height = ((int[]) get("GameView.glyphHeights"))[0];
		int[] line = pixels(0, y, 240, height);
		// The text is centered on the 240 pixel width.
		int x = (240 - (Integer) call("GameView.measureText", text, 0)) / 2;
		byte[] advances = ((byte[][]) get("GameView.glyphAdvances"))[0];
		short[] offsets = ((short[][]) get("GameView.glyphOffsets"))[0];
		short[] map = ((short[][]) get("GameView.charIndexMap"))[0];
		Object font = ((Object[]) get("GameView.glyphImages"))[0];
		for (char c : text.toCharArray()) {
			int width = advances[c - 30];
			int[] glyph = new int[width * height];
			invoke(font, "getRGB", glyph, 0, width, offsets[map[c - 30]], 0, width, height);
			for (int i = 0; i < glyph.length; i++) {
				// A pixel counts as white when every channel is at least 0xc0, which allows for
				// blended edges.
				boolean white = (line[i / width * 240 + x + i % width] & 0xc0c0c0) == 0xc0c0c0;
				int alpha = glyph[i] >>> 24;
				// Partly transparent glyph pixels are not checked.
				if (alpha > 0xe0 && !white || alpha == 0 && white) return false;
			}
			x += width;
		}
		return true;
	}

	public static Object get(String path) {
		return value(field(path), null);
	}

	public static void set(String path, Object value) {
		try {
			field(path).set(null, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static int num(String path) {
		return ((Number) get(path)).intValue();
	}

	public static boolean is(String path) {
		return (Boolean) get(path);
	}

	// calls a static method of the MIDlet's classes: "GameView.getSaveByte"
	public static Object call(String path, Object... args) {
		int dot = path.lastIndexOf('.');
		return invoke(type(path.substring(0, dot)), path.substring(dot + 1), args);
	}

	public static Object invoke(Object target, String name, Object... args) {
		// A Class target means a static method is called.
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof Class ? null : target, args);
					} catch (ReflectiveOperationException e) {
						// Throws the exception the method itself raised, unwrapped.
						throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
					}
				}
		throw new IllegalArgumentException(name);
	}

	static Object value(Field f, Object target) {
		try {
			return f.get(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(String path) {
		int dot = path.lastIndexOf('.');
		return field(path.substring(0, dot), path.substring(dot + 1));
	}

	static Field field(String type, String name) {
		try {
			Field f = type(type).getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	static Class<?> type(String name) {
		try {
			// Loaded in the MIDlet's loader, so these are the classes the running program uses.
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
