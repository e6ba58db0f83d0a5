/*
 * Starts the MIDlet in MicroEmulator through Phone and checks the sound prompt, the main menu and
 * its pages by pressing keys and reading fields by reflection. Options are checked both in memory,
 * with bit 0 as the sound setting, and as saved in record store mtbo. Some tests call code
 * directly: GameData.load, the GridSprite constructor and the canvas's text wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start and the menus, run in MicroEmulator and driven by keys.
 */
public class MenuTest {
	/** @return the options as saved in record store "mtbo" */
	private static String savedOptions() throws Exception {
		// The options are saved as the first record of the store.
		return Phone.records("mtbo")[0];
	}

	private static String options(int value) {
		// Builds the saved form compared here: three zero chars, then the options value as the
		// fourth.
		return new String(new char[] { 0, 0, 0, (char) value });
	}

	private static int options() throws Exception {
		return (Integer) Phone.get(Phone.data(), "options");
	}

	/** Opens the menu item, from the main menu. */
	private static void open(int item) throws Exception {
		// Starts from the main menu, waited for as dialog 2; DOWN wraps, so the loop reaches any
		// item.
		Object menu = Phone.waitForDialog(2, null);
		while ((Integer) Phone.get(menu, "selected") != item) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	private static void back() throws Exception {
		// The right soft key leaves a page back to the main menu.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForDialog(2, null);
	}

	@Test
	public void startAsksForSoundsSlidesTheLogoAndOpensTheMenu() throws Exception {
		// A running MIDlet is ended first so that the start runs from its beginning, with the
		// sound prompt in state 0.
		if (Phone.running()) Phone.destroy();
		Phone.start();
		Object intro = Phone.screen();
		Phone.waitFor("the prompt", () -> (Integer) Phone.get(intro, "state") == 0);
		assertEquals("Enable Sounds", Phone.get(intro, "soundLabel"));
		// The right soft key declines sounds: bit 0 of the options ends clear and 2 is saved.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the logo in the middle", () -> {
			Object logo = Phone.get(intro, "logo");
			// The logo slides to y 44 and is seen there before it slides on to 128 or more and the
			// menu opens.
			return (logo != null) && ((Integer) Phone.get(logo, "y") == 64 - 20);
		});
		Phone.waitFor("the logo out", () -> (Integer) Phone.get(Phone.get(intro, "logo"), "y") >= 128);
		Object menu = Phone.waitForDialog(2, null);
		assertEquals(0, options() & 1);
		assertEquals(options(2), savedOptions());
		assertArrayEquals(new String[] { "Start", "Highscores", "Instructions", "About", "Options", "Exit" },
			(String[]) Phone.get(menu, "items"));
		Vector sprites = (Vector) Phone.get(Phone.get(menu, "overlay"), "sprites");
		assertEquals("Sprite", sprites.elementAt(0).getClass().getName());
		assertEquals("GridSprite", sprites.elementAt(1).getClass().getName());
		assertNotNull(Phone.get(menu, "scrollArrow"));
		// the logo above the box, the jungle background and the ground tiles
		Phone.waitFor("the menu drawn", () -> Phone.shows(0xc82828) && Phone.shows(0x144628)
			&& Phone.shows(0x6e461e));
	}

	@Test
	public void menuMovesTheHighlightAndOpensItemsByFireOrLeftSoftKey() throws Exception {
		Phone.menu(false);
		Object menu = Phone.screen();
		while ((Integer) Phone.get(menu, "selected") != 0) Phone.press(Phone.UP);
		// Six items wrap: UP twice from 1 reaches 5, and DOWN from 5 reaches 0.
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.get(menu, "selected"));
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(5, Phone.get(menu, "selected"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.get(menu, "selected"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForDialog(5, "Highscores");
		back();
		// Coming back keeps the highlight on item 1, so the left soft key opens Highscores as
		// well.
		assertEquals(1, Phone.get(menu, "selected"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForDialog(5, "Highscores");
		back();
	}

	@Test
	public void highscoresShowTheDefaultTable() throws Exception {
		Phone.menu(false);
		open(1);
		String[][] columns = (String[][]) Phone.get(Phone.waitForDialog(5, "Highscores"), "items");
		assertArrayEquals(new String[] { "1. ACE", "2. BLAZE", "3. COMET", "4. DASH", "5. EMBER",
			"6. FALCON", "7. GALE", "8. HAWK", "9. JADE" }, columns[0]);
		assertArrayEquals(new String[] { "900", "800", "700", "600", "500", "400", "300", "200", "100" },
			columns[1]);
		back();
	}

	@Test
	public void instructionsAreWrappedIntoTheBoxAndScroll() throws Exception {
		Phone.menu(false);
		open(2);
		Object page = Phone.waitForDialog(3, "Instructions");
		String[] lines = (String[]) Phone.get(page, "items");
		StringBuffer text = new StringBuffer(lines[0]);
		// Lines are joined with spaces, so the text reads on only if wrapping broke it at spaces.
		for (int i = 1; i < lines.length; ++i) text.append(' ').append(lines[i]);
		assertTrue(text.toString().startsWith("Fly Maya through the jungle. 2, 4, 6, 8 or the arrow keys fly"));
		assertTrue(text.toString().endsWith("The right soft key pauses the game."));
		int[] target = (int[]) Phone.get(page, "targetPos");
		// DOWN moves entry 9 of targetPos below 0, and UP brings it back to 0.
		Phone.press(Phone.DOWN);
		assertTrue(target[9] < 0);
		Phone.press(Phone.UP);
		assertEquals(0, target[9]);
		back();
	}

	@Test
	public void aboutEndsInTheVersion() throws Exception {
		Phone.menu(false);
		open(3);
		String[] lines = (String[]) Phone.get(Phone.waitForDialog(3, "About"), "items");
		assertEquals("Maya", lines[0]);
		assertEquals("Version 1.0.0", lines[lines.length - 1]);
		back();
	}

	@Test
	public void optionsToggleSetAndClearTheSoundsAndOkKeepsThem() throws Exception {
		Phone.menu(false);
		open(4);
		Phone.waitForDialog(1, "Options");
		int before = options();
		// FIRE toggles bit 0, RIGHT clears it and LEFT sets it; the left soft key keeps the change
		// and saves it.
		Phone.press(Phone.FIRE);
		assertEquals(before ^ 1, options());
		Phone.press(Phone.RIGHT);
		assertEquals(0, options() & 1);
		Phone.press(Phone.LEFT);
		assertEquals(1, options() & 1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForDialog(2, null);
		assertEquals(1, options() & 1);
		assertEquals(options(options()), savedOptions());
	}

	@Test
	public void optionsCancelRollsBackTheChanges() throws Exception {
		Phone.menu(false);
		open(4);
		Phone.waitForDialog(1, "Options");
		int before = options();
		Phone.press(Phone.FIRE);
		// The right soft key cancels: the toggle is undone both in memory and in the saved record.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForDialog(2, null);
		assertEquals(before, options());
		assertEquals(options(before), savedOptions());
	}

	@Test
	public void savedOptionsAreReadBackAtTheNextStart() throws Exception {
		if (Phone.running()) Phone.destroy();
		Phone.menu(false);
		// The answer given through menu(false) is saved; after a new start 2 is read back, then
		// menu(true) changes it to 3 and saves that.
		Phone.destroy();
		Phone.start();
		// the default would be 3, sound on and the prompt
		assertEquals(2, options());
		Phone.menu(true);
		assertEquals(3, options());
		assertEquals(options(3), savedOptions());
	}

	@Test
	public void exitItemAndRightSoftKeyEndTheMidlet() throws Exception {
		Phone.menu(false);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the end", () -> !Phone.running());
		Phone.menu(false);
		open(5);
		Phone.waitFor("the end", () -> !Phone.running());
		// Once the MIDlet ends, the emulator's current MIDlet changes and Maya.instance is
		// cleared.
		Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != Phone.maya());
		assertNull(Phone.get(Phone.type("Maya"), "instance"));
	}

	@Test
	public void missingPakAndMisfitGridAreRefused() throws Exception {
		Phone.menu(false);
		Object data = Phone.data();
		try {
			// A missing pak throws an IOException naming the path, which the reflective call
			// wraps.
			Phone.call(data, "load", "/res/level9.pak", false);
			fail("loaded a missing pak");
		} catch (InvocationTargetException e) {
			assertEquals("java.io.IOException: /res/level9.pak not found", e.getCause().toString());
		}
		Phone.call(data, "load", "/res/level1.pak", false);
		byte[] level = (byte[]) Phone.call(data, "getData", "level");
		// The level entry of level1.pak has 8 * 32 + 4 = 260 bytes; a GridSprite built from it is
		// 32 * 16 = 512 pixels wide, and the same data one byte short is refused.
		assertEquals(8 * 32 + 4, level.length);
		Object tiles = Phone.get(Phone.maya(), "tileImages");
		Object grid = Phone.type("GridSprite").getConstructors()[0].newInstance(tiles, level);
		assertEquals(32 * 16, Phone.call(grid, "getWidth"));
		byte[] misfit = new byte[level.length - 1];
		System.arraycopy(level, 0, misfit, 0, misfit.length);
		try {
			Phone.type("GridSprite").getConstructors()[0].newInstance(tiles, misfit);
			fail("took a grid of the wrong size");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().startsWith("wrong size of gridData"));
		}
	}

	@Test
	public void longTextIsWrappedAtSpacesAndLineBreaks() throws Exception {
		Phone.menu(false);
		Object canvas = Phone.canvas();
		String text = "A short line\n\nthen a much longer line that has to be wrapped into several "
			+ "lines of the box, and Supercalifragilisticexpialidocious alone";
		// Wraps to 100 pixels; the blank line between the two line breaks is kept as an empty
		// line.
		String[] lines = (String[]) Phone.call(canvas, "wrapLines", text, 0, 100);
		assertEquals("A short line", lines[0]);
		assertEquals("", lines[1]);
		assertEquals("Supercalifragilisticexpialidocious", lines[lines.length - 2]);
		StringBuffer joined = new StringBuffer(lines[0]);
		for (int i = 1; i < lines.length; ++i) {
			// The first two joins restore the line breaks and the rest the spaces, so equality
			// with the text shows no character was lost. Every line but the long word fits in 100
			// pixels; the word, too wide to break, stands alone on the second-to-last line.
			joined.append(i < 3 ? '\n' : ' ').append(lines[i]);
			if (!lines[i].equals("Supercalifragilisticexpialidocious"))
				assertFalse(lines[i], (Integer) Phone.call(canvas, "textWidth", lines[i], 0) > 100);
		}
		assertEquals(text, joined.toString());
	}
}
