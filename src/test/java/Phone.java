import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs Maya headless in MicroEmulator, in this JVM, presses its keys and
 * reads its objects through the MIDlet's own class loader.
 */
public final class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5,
		UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** A condition to wait for. */
	public interface Check {
		boolean ok() throws Exception;
	}

	private static boolean emulatorStarted = false;
	private static MIDlet maya = null;

	/**
	 * Starts the MIDlet, the first time with the emulator, later again
	 * in the same emulator and record stores, as the phone does; returns
	 * once the intro runs.
	 */
	public static void start() throws Exception {
		// Cleared first so running() is false meanwhile and the intro wait below only accepts a
		// MIDlet found during this start.
		maya = null;
		if (!emulatorStarted) {
			// Set before main, so a later start reuses this emulator even if main throws.
			emulatorStarted = true;
			Headless.main(new String[] { "--appclasspath", "target/classes", "Maya" });
		} else {
			// once the emulator's launcher has taken over from the last run
			waitFor("the launcher", () -> (MIDletBridge.getCurrentMIDlet() != null)
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher"));
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor("the intro", () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if ((m == null) || !m.getClass().getName().equals("Maya")) return false;
			maya = m;
			return isScreen("IntroScreen");
		});
	}

	/**
	 * Starts the MIDlet unless it runs, answers the sound prompt, and
	 * waits for the main menu.
	 */
	public static void menu(boolean sound) throws Exception {
		if (!running()) start();
		if (isScreen("IntroScreen")) {
			Object intro = screen();
			waitFor("the sound prompt", () -> ((Integer) get(intro, "state")) == 0);
			press(sound ? LEFT_SOFT : RIGHT_SOFT);
		}
		waitForDialog(2, null);
	}

	/**
	 * @return whether Maya runs, not yet destroyed
	 */
	public static boolean running() throws Exception {
		return (maya != null) && !((Boolean) get(maya, "destroyed"));
	}

	/**
	 * Ends the MIDlet as the phone does, waits for destroyApp and its
	 * thread, and fails where an exception was printed meanwhile.
	 */
	public static void destroy() throws Exception {
		MIDlet m = maya;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflushed, so whatever is printed during destroyApp or its worker reaches the buffer
		// before the check below; any printed text fails, not only stack traces.
		System.setErr(new PrintStream(printed, true));
		// Any exception from destroyApp is rethrown unchecked on this thread.
		Thread end = new Thread(() -> {
			try {
				MIDletBridge.getMIDletAccess(m).destroyApp(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		end.start();
		try {
			// Both the thread and the MIDlet's finished flag must be done; the flag alone may be
			// set before destroyApp returns.
			waitFor("the end of destroyApp and the worker", () -> !end.isAlive() && (Boolean) get(m, "finished"));
		} finally {
			// Restored even when the wait fails, so later tests print to the real stream.
			System.setErr(err);
		}
		assertEquals("printed", "", printed.toString());
	}

	public static MIDlet maya() {
		return maya;
	}

	public static Object canvas() throws Exception {
		return call(type("GameCanvas"), "getInstance");
	}

	public static Object screen() throws Exception {
		return get(canvas(), "screen");
	}

	public static Object game() throws Exception {
		return call(type("GameScreen"), "getInstance");
	}

	public static Object data() throws Exception {
		return call(type("GameData"), "getInstance");
	}

	public static boolean isScreen(String className) throws Exception {
		Object screen = screen();
		return (screen != null) && screen.getClass().getName().equals(className);
	}

	/**
	 * Waits until a dialog runs in the mode, with the title unless
	 * it is null, and takes keys.
	 * @return the dialog
	 */
	public static Object waitForDialog(int mode, String title) throws Exception {
		waitFor("dialog " + mode + " " + title, () -> isScreen("ChoiceDialog")
			&& ((Integer) get(screen(), "mode") == mode)
			&& ((title == null) || title.equals(get(screen(), "title")))
			&& (Boolean) get(screen(), "running")
			&& ((Integer) get(screen(), "timer") < 0));
		return screen();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(maya).getDisplayAccess();
	}

	/** @return the button of the phone's keypad with the key code */
	private static J2SEButton button(int key) {
		for (Object button : DeviceFactory.getDevice().getButtons())
			if (((J2SEButton) button).getKeyCode() == key) return (J2SEButton) button;
		throw new IllegalArgumentException("no button " + key);
	}

	private static J2SEInputMethod keypad() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	/**
	 * Releases a button of the phone. The keypad would send the release
	 * later from a timer thread of its own, which after a restart of the
	 * MIDlet may send it to the MIDlet that ran before.
	 */
	private static void release(int key) throws Exception {
		((java.util.List) get(keypad(), "repeatModeKeyCodes")).remove(Integer.valueOf(key));
		display().keyReleased(key);
	}

	/**
	 * Presses and releases a button of the phone, as its window does;
	 * returns once the screen has handled it, when the canvas takes the
	 * keys of the next frame.
	 */
	public static void press(int key) throws Exception {
		Object canvas = canvas();
		// The bit is taken before pressing, so both waits below test the same bit of the canvas's
		// key masks.
		int bit = (Integer) call(canvas.getClass(), "keyToBit", key);
		keypad().buttonPressed(button(key), '\0');
		release(key);
		// the emulator delivers keys on its own thread
		waitFor("key " + key, () -> (((Integer) get(canvas, "releasedAccum")
			| (Integer) get(canvas, "keysPressed")) & bit) != 0);
		// The key may end the MIDlet, after which the canvas takes no more frames, so a stopped
		// MIDlet also ends this wait.
		waitFor("the next frame", () -> !running() || ((((Integer) get(canvas, "releasedAccum")
			| (Integer) get(canvas, "keysPressed")) & bit) == 0));
	}

	/** Holds a button down for a number of game ticks. */
	public static void hold(int key, int ticks) throws Exception {
		Object game = game();
		// The target is read before the press, so the hold lasts at least the given ticks from
		// now.
		int end = (Integer) get(game, "elapsedTicks") + ticks;
		keypad().buttonPressed(button(key), '\0');
		waitFor("ticks", () -> (Integer) get(game, "elapsedTicks") >= end);
		release(key);
	}

	/** Waits for a number of game ticks. */
	public static void ticks(int ticks) throws Exception {
		Object game = game();
		int end = (Integer) get(game, "elapsedTicks") + ticks;
		waitFor(ticks + " ticks", () -> (Integer) get(game, "elapsedTicks") >= end);
	}

	public static void waitFor(String what, Check check) throws Exception {
		// Polls every 5 ms for at most 60 s; fail throws an AssertionError naming what was
		// awaited.
		long end = System.currentTimeMillis() + 60000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) fail("no " + what);
			Thread.sleep(5);
		}
	}

	/** @return the records of a record store, or null where it has none */
	public static String[] records(String name) throws Exception {
		String[] names = RecordStore.listRecordStores();
		if ((names == null) || !java.util.Arrays.asList(names).contains(name)) return null;
		RecordStore store = RecordStore.openRecordStore(name, false);
		String[] records = new String[store.getNumRecords()];
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		// ISO-8859-1 maps each byte to one char, so bytes 0 to 255 come back unchanged; with no
		// comparator the enumeration order is not by record id.
		for (int i = 0; e.hasNextElement(); ++i) records[i] = new String(e.nextRecord(), "ISO-8859-1");
		store.closeRecordStore();
		return records;
	}

	/** @return the ARGB pixels of the canvas as drawn now */
	public static int[] pixels() throws Exception {
		// A 176 by 176 image gives 30976 pixels, read with a scan length of 176.
		Image image = Image.createImage(176, 176);
		display().paint(image.getGraphics());
		int[] rgb = new int[176 * 176];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 176);
		return rgb;
	}

	/** @return whether the canvas shows a pixel of the RGB color */
	public static boolean shows(int rgb) throws Exception {
		// The mask drops alpha, so 0xff00ff00 matches 0x00ff00.
		for (int pixel : pixels()) if ((pixel & 0xffffff) == rgb) return true;
		return false;
	}

	public static Class<?> type(String name) throws Exception {
		// Initializes through the MIDlet's loader, so the classes are those the running MIDlet
		// uses; maya must be set.
		return Class.forName(name, true, maya.getClass().getClassLoader());
	}

	private static Field field(Object target, String name) throws Exception {
		// A Class target finds static fields; the walk up the superclasses finds inherited private
		// fields, and a subclass field shadows one of the same name.
		Class<?> c = (target instanceof Class) ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** @return a field of the object, or a static one of the class */
	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	/** Calls a method of the object, or a static one of the class. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = (target instanceof Class) ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Methods match by name and argument count only; the first one found is taken, so
				// overloads with equal counts are not told apart.
				if (m.getName().equals(name) && (m.getParameterCount() == args.length)) {
					// through a method handle: the accessor classes of Method.invoke
					// do not load in the MIDlet's class loader
					m.setAccessible(true);
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					if (!Modifier.isStatic(m.getModifiers())) h = h.bindTo(target);
					try {
						return h.invokeWithArguments(args);
					} catch (Throwable t) {
						// Any throwable, errors included, is wrapped.
						throw new InvocationTargetException(t);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
