/*
 * Drives whole games in MicroEmulator through the Phone helper: each test presses and holds keys,
 * waits for states read by reflection, and sets fields directly to put creatures, power-ups and
 * fruits next to the player or to jump to a level's end. Positions are fixed point with 8 fraction
 * bits, as the shifts by 8 here show. The checks follow the rules of Bullet and Paddle, such as
 * kind + type + 1 hit points, contact damage of 2 and energy capped at 8.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game, run in MicroEmulator and played by keys; the tests place
 * creatures, power-ups and fruits where they want them.
 */
public class GameTest {
	/** Starts a game from the main menu; returns once level 1 runs. */
	private static Object startGame() throws Exception {
		// The false argument answers the sound question with off, as MenuTest's option checks
		// show, so no music plays in these games.
		Phone.menu(false);
		Object menu = Phone.screen();
		while ((Integer) Phone.get(menu, "selected") != 0) Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// Waits for the game screen to be current, at level 1 and active, before any key is sent
		// to it.
		Phone.waitFor("level 1", () -> Phone.isScreen("GameScreen")
			&& ((Integer) Phone.get(Phone.game(), "level") == 1) && (Boolean) Phone.get(Phone.game(), "active"));
		return Phone.game();
	}

	/** Ends the game through the pause dialog. */
	private static void quitGame() throws Exception {
		// The right soft key opens the pause dialog; its left soft key leaves the game for the
		// main menu, waited for as dialog 2.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForDialog(6, "Paused");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForDialog(2, null);
	}

	/**
	 * Reads a byte or int field as int, such as Bullet.kind or Paddle.energy.
	 */
	private static int get(Object o, String field) throws Exception {
		return ((Number) Phone.get(o, field)).intValue();
	}

	/**
	 * The tests reuse entry i of the game's items as a creature of their choosing.
	 */
	private static Object item(Object game, int i) throws Exception {
		return ((Object[]) Phone.get(game, "items"))[i];
	}

	/** Puts a sprite at the player's position plus dx, dy pixels. */
	private static void placeAtPlayer(Object game, Object sprite, int dx, int dy) throws Exception {
		Object player = Phone.get(game, "player");
		// dx and dy are pixels, shifted by 8 into the fixed point units of Sprite.x and y; setting
		// active puts the sprite in play even if the level had ended it.
		Phone.set(sprite, "y", get(player, "y") + (dy << 8));
		Phone.set(sprite, "x", get(player, "x") + (dx << 8));
		Phone.set(sprite, "active", true);
	}

	/** Makes item 0 a creature of the kind and type at full hit points. */
	private static Object creature(Object game, int kind, int type) throws Exception {
		Object item = item(game, 0);
		Phone.set(item, "kind", (byte) kind);
		Phone.set(item, "type", (byte) type);
		// reset sets hitPoints to kind + type + 1 and state 0; placed at the player, the creature
		// is in view, so Bullet.update moves it to state 1 on its next tick. Kind 0 type 0 has 1
		// hit point and scores 10; kind 1 type 0 has 2 and scores 20.
		Phone.call(item, "reset");
		return item;
	}

	/** Parks the fruits far ahead, so that no fruit comes by chance. */
	private static void parkFruits(Object game) throws Exception {
		for (Object fruit : (Object[]) Phone.get(game, "fruits")) {
			Phone.set(fruit, "active", true);
			// 1 << 28 in fixed point is 1 << 20 pixels ahead, far past any level, so no fruit is
			// counted unless a test places one.
			Phone.set(fruit, "x", 1 << 28);
		}
	}

	private static void waitUntilNotBusy(Object player) throws Exception {
		// isBusy stays true while hitTimer counts down, 20 ticks after a hit and 40 after a lost
		// life; tests wait it out before the next hit.
		Phone.waitFor("the end of the blinking", () -> !(Boolean) Phone.call(player, "isBusy"));
	}

	@Test
	public void playScrollsMovesInEightDirectionsFiresAndScores() throws Exception {
		Object game = startGame();
		Object canvas = Phone.canvas();
		Object player = Phone.get(game, "player");
		int camera = get(canvas, "cameraX");
		Phone.ticks(3);
		// The test expects the camera to advance within 3 ticks as the level scrolls.
		assertTrue(get(canvas, "cameraX") > camera);
		// key, then the signs of the move in the view
		int[][] moves = { { Phone.RIGHT, 1, 0 }, { Phone.LEFT, -1, 0 }, { Phone.UP, 0, -1 },
			{ Phone.DOWN, 0, 1 }, { '3', 1, -1 }, { '7', -1, 1 }, { '9', 1, 1 }, { '1', -1, -1 } };
		for (int[] move : moves) {
			// x is taken relative to cameraX so that the scroll, which Paddle.update adds as 512
			// fixed units or 2 pixels a tick, cancels out; y is not scrolled.
			int x = (get(player, "x") >> 8) - get(canvas, "cameraX");
			int y = get(player, "y") >> 8;
			Phone.hold(move[0], 4);
			Phone.ticks(2);
			int dx = (get(player, "x") >> 8) - get(canvas, "cameraX") - x;
			int dy = (get(player, "y") >> 8) - y;
			// A key with no x part may still leave up to 2 pixels of drift against the camera; a
			// key with one must move more than 4 pixels the right way. Four held ticks at SPEED
			// 512, 2 pixels a tick, give about 8.
			assertTrue("x of " + move[0] + ": " + dx, move[1] == 0 ? Math.abs(dx) <= 2 : dx * move[1] > 4);
			assertTrue("y of " + move[0] + ": " + dy, move[2] == 0 ? dy == 0 : dy * move[2] > 4);
		}
		// lives, energy, bombs and the fruit counter are drawn
		Phone.waitFor("the icons", () -> Phone.shows(0xff64b4) && Phone.shows(0x282828) && Phone.shows(0xf0e678));
		// with bombs, a triple shot
		Object[] shots = (Object[]) Phone.get(game, "shots");
		Phone.press(Phone.FIRE);
		// With bombs at 3, Paddle.update takes the triple shot and counts bombs down to 2; the
		// three shots fill slots 0 to 2.
		Phone.waitFor("a bomb spent", () -> get(player, "bombs") == 2);
		assertTrue((Boolean) Phone.get(shots[0], "active") && (Boolean) Phone.get(shots[1], "active")
			&& (Boolean) Phone.get(shots[2], "active"));
		// without, a single shot that destroys a creature for points
		Phone.set(player, "bombs", 0);
		// Waiting for slot 0 to be free lets the next press fire a single shot, now that bombs are
		// 0.
		Phone.waitFor("the triple shot gone", () -> !(Boolean) Phone.get(shots[0], "active"));
		Object bird = creature(game, 0, 0);
		// 30 pixels ahead and 2 up puts the bird in the path of the straight shot launched from
		// the player's middle height; its 1 hit point means one hit destroys it for (0 + 0 + 1) *
		// 10 = 10 points.
		placeAtPlayer(game, bird, 30, -2);
		int score = get(game, "score");
		Phone.press(Phone.FIRE);
		Phone.waitFor("the bird destroyed", () -> get(bird, "state") == 3);
		assertEquals(score + 10, get(game, "score"));
		assertFalse((Boolean) Phone.get(bird, "active"));
		quitGame();
	}

	@Test
	public void pauseResumesOrExitsWithNoScore() throws Exception {
		Object game = startGame();
		Phone.press(Phone.RIGHT_SOFT);
		Object dialog = Phone.waitForDialog(6, "Paused");
		// While the pause dialog animates, elapsedTicks must not change: the game does not advance
		// under the dialog.
		int ticks = get(game, "elapsedTicks");
		int frame = get(dialog, "frame");
		Phone.waitFor("dialog frames", () -> get(dialog, "frame") > frame + 5);
		assertEquals(ticks, get(game, "elapsedTicks"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the game", () -> Phone.isScreen("GameScreen"));
		Phone.ticks(3);
		// the phone pausing the MIDlet opens the same dialog
		MIDletBridge.getMIDletAccess(Phone.maya()).pauseApp();
		Phone.waitForDialog(6, "Paused");
		MIDletBridge.getMIDletAccess(Phone.maya()).startApp();
		Phone.waitFor("the canvas", () -> Phone.display().getCurrent() == Phone.canvas());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the game", () -> Phone.isScreen("GameScreen"));
		// and so does an alert that hides the canvas
		Display display = Display.getDisplay(Phone.maya());
		Alert call = new Alert("Call");
		call.setTimeout(Alert.FOREVER);
		// An Alert hides the canvas without pauseApp; the pause dialog still opens and animates
		// behind it.
		display.setCurrent(call);
		Object hidden = Phone.waitForDialog(6, "Paused");
		Phone.waitFor("dialog frames behind the alert", () -> get(hidden, "frame") > 5);
		display.setCurrent((Displayable) Phone.canvas());
		Phone.waitFor("the canvas", () -> Phone.display().getCurrent() == Phone.canvas());
		// Leaving through the pause dialog discards the score, 50 becoming 0, and leads straight
		// to the main menu.
		Phone.set(game, "score", 50);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForDialog(2, null);
		assertEquals(0, get(game, "score"));
		// the menu's scene is seen from the origin again
		assertEquals(0, get(Phone.canvas(), "cameraX"));
	}

	@Test
	public void levelCompleteCountsTheFruitBonusThenLoadsTheNextLevel() throws Exception {
		Object game = startGame();
		Object player = Phone.get(game, "player");
		// 99 lives keep a stray creature from ending the game before the level's end.
		Phone.set(player, "lives", 99);
		parkFruits(game);
		// fruitsEaten is set by hand; the level-complete count turns it into points and resets it
		// to 0.
		Phone.set(game, "fruitsEaten", 3);
		Phone.waitFor("the level's end", () -> (Boolean) Phone.get(game, "levelCompleteShown"));
		assertEquals("Level Complete", Phone.get(game, "message"));
		// Once level 2 is active, Paddle.spawn has run again, so controlled is back to true after
		// Paddle.stop cleared it at the level's end.
		Phone.waitFor("level 2", () -> (get(game, "level") == 2) && (Boolean) Phone.get(game, "active"));
		// three fruits and the level
		assertEquals(40, get(game, "score"));
		assertEquals(0, get(game, "fruitsEaten"));
		assertTrue((Boolean) Phone.get(player, "controlled"));
		// a level pack that fails to load ends the game
		File pack = new File("target/classes/res/level3.pak"), aside = new File(pack.getPath() + ".aside");
		// level3.pak is moved aside so that loading the next level fails; the finally block moves
		// it back even when the wait fails.
		assertTrue(pack.renameTo(aside));
		try {
			// (512 - 8) << 8 puts the scroll 8 pixels short of 512 pixels in fixed point, so level
			// 2 ends at once and the failed load returns to the main menu.
			Phone.set(game, "scrollX", (512 - 8) << 8);
			Phone.waitForDialog(2, null);
		} finally {
			aside.renameTo(pack);
		}
		Phone.destroy();
	}

	@Test
	public void leftSoftKeySkipsTheCountAndLevel8EndsTheGame() throws Exception {
		Object game = startGame();
		Phone.set(Phone.get(game, "player"), "lives", 99);
		parkFruits(game);
		Phone.set(game, "fruitsEaten", 2);
		// Setting level 8 makes the end of this level the end of the game, shown as Game Complete.
		Phone.set(game, "level", 8);
		Phone.waitFor("the level's end", () -> (Boolean) Phone.get(game, "levelCompleteShown"));
		assertEquals("Game Complete", Phone.get(game, "message"));
		// The left soft key skips the count: bonus is already the full 20 for 2 fruits right after
		// the press, and game over follows with a score of 20.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(20, get(game, "bonus"));
		Phone.waitFor("game over", () -> "Game Over".equals(Phone.get(game, "message")));
		Phone.waitForDialog(2, null);
		assertEquals(20, get(game, "score"));
	}

	@Test
	public void gameOverWhenTheLastLifeIsLost() throws Exception {
		Object game = startGame();
		Object player = Phone.get(game, "player");
		// The copy keeps the table as it was, since the game may write into the array it holds.
		int[] values = ((int[]) Phone.get(Phone.maya(), "highscoreValues")).clone();
		// a score equal to the lowest in the table asks for no name
		Phone.set(game, "score", values[8]);
		Phone.set(player, "lives", 1);
		// With 1 energy and 1 life, the bird's contact damage of 2 takes the last life.
		Phone.set(player, "energy", 1);
		placeAtPlayer(game, creature(game, 0, 0), 0, 0);
		Phone.waitFor("game over", () -> "Game Over".equals(Phone.get(game, "message")));
		assertEquals(0, get(player, "lives"));
		Phone.waitForDialog(2, null);
		assertArrayEquals(values, (int[]) Phone.get(Phone.maya(), "highscoreValues"));
	}

	@Test
	public void tilesStopThePlayerAndCreaturesCostEnergyThenALife() throws Exception {
		Object game = startGame();
		Object player = Phone.get(game, "player");
		// the ground row starts at 112 pixels
		Phone.set(player, "y", 108 << 8);
		Phone.hold(Phone.DOWN, 6);
		assertTrue((get(player, "y") >> 8) + 10 <= 112);
		// one hit a contact, then blinking
		placeAtPlayer(game, creature(game, 0, 0), 0, 0);
		// Contact with any kind but 6 costs 2 by Bullet.getDamage, so energy goes from 8 to 6;
		// three ticks later it must still be 6 while the player blinks.
		Phone.waitFor("a hit", () -> get(player, "energy") == 6);
		Phone.ticks(3);
		assertEquals(6, get(player, "energy"));
		waitUntilNotBusy(player);
		// 2 energy minus 2 leaves 0, so takeDamage takes a life, 3 to 2, and refills energy to 8.
		Phone.set(player, "energy", 2);
		placeAtPlayer(game, creature(game, 0, 0), 0, 0);
		Phone.waitFor("a life lost", () -> get(player, "lives") == 2);
		assertEquals(8, get(player, "energy"));
		// a creature's shot costs 1 and is spent
		waitUntilNotBusy(player);
		// The shot starts 30 pixels ahead and Bullet.fire aims it at the player; kind 6 does 1
		// damage and getDamage spends it, so energy goes from 8 to 7 and the shot ends inactive.
		Phone.call(game, "fireEnemyShot", get(player, "x") + (30 << 8), get(player, "y"));
		Object shot = ((Object[]) Phone.get(game, "enemyShots"))[0];
		Phone.waitFor("the shot's hit", () -> get(player, "energy") == 7);
		assertFalse((Boolean) Phone.get(shot, "active"));
		quitGame();
	}

	@Test
	public void powerUpsAndFruitsTakeEffectWhenCollected() throws Exception {
		Object game = startGame();
		Object player = Phone.get(game, "player");
		Object powerUp = Phone.get(game, "powerUp");
		// type, field, value before, value after
		Object[][] cases = { { 0, "energy", 3, 5 }, { 0, "energy", 7, 8 }, { 1, "energy", 3, 8 },
			{ 2, "lives", 3, 4 }, { 3, "bombs", 3, 4 } };
		// Each case sets the field, gives the power-up that type and drops it on the player, where
		// collecting it takes it out of play. Type 0 adds 2 energy up to the cap of 8, type 1
		// fills energy, type 2 adds a life and type 3 a bomb.
		for (Object[] c : cases) {
			Phone.set(player, (String) c[1], c[2]);
			Phone.set(powerUp, "type", (byte) (int) (Integer) c[0]);
			placeAtPlayer(game, powerUp, 0, 0);
			Phone.waitFor("power-up " + c[0], () -> !(Boolean) Phone.get(powerUp, "active"));
			assertEquals("power-up " + c[0], c[3], Phone.get(player, (String) c[1]));
		}
		parkFruits(game);
		Object fruit = ((Object[]) Phone.get(game, "fruits"))[0];
		int eaten = get(game, "fruitsEaten");
		placeAtPlayer(game, fruit, 0, 0);
		// A fruit touched by the player counts once in fruitsEaten and is taken out of play.
		Phone.waitFor("the fruit eaten", () -> get(game, "fruitsEaten") == eaten + 1);
		assertFalse((Boolean) Phone.get(fruit, "active"));
		quitGame();
	}

	@Test
	public void aShotIsSpentByItsHit() throws Exception {
		Object game = startGame();
		Object player = Phone.get(game, "player");
		Phone.set(player, "bombs", 0);
		Object plant = creature(game, 1, 0);
		placeAtPlayer(game, plant, 40, -3);
		// With bombs at 0 a press fires a single shot; the test expects it in slot 3, after the
		// three slots of the triple shot.
		Object shot = ((Object[]) Phone.get(game, "shots"))[3];
		Phone.press(Phone.FIRE);
		// The plant, kind 1 type 0, has 2 hit points; one shot takes 1 and getAttack spends the
		// shot, so the plant stays in play with 1 point and no score yet.
		Phone.waitFor("the hit", () -> get(plant, "hitPoints") == 1);
		assertFalse((Boolean) Phone.get(shot, "active"));
		Phone.ticks(3);
		// Three more ticks must not take another point, since the spent shot cannot hit twice.
		assertEquals(1, get(plant, "hitPoints"));
		assertEquals(0, get(game, "score"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the plant destroyed", () -> get(plant, "state") == 3);
		// The second hit destroys the plant for (1 + 0 + 1) * 10 = 20 points.
		assertEquals(20, get(game, "score"));
		quitGame();
	}

	@Test
	public void newHighscoreIsEnteredSavedShownAndKept() throws Exception {
		Object game = startGame();
		// 450 lies between 500 and 400 of the default table, so losing the last life leads to page
		// 3, then FIRE to the name entry, page 4.
		Phone.set(game, "score", 450);
		Phone.set(Phone.get(game, "player"), "lives", 0);
		Phone.waitForDialog(3, null);
		Phone.press(Phone.FIRE);
		Object entry = Phone.waitForDialog(4, null);
		// A, A, B, Del, End
		int[] keys = { Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.LEFT,
			Phone.FIRE, Phone.RIGHT };
		for (int key : keys) Phone.press(key);
		assertEquals("AA", Phone.call(entry, "getEnteredText"));
		// FIRE on End confirms the name; the saved keys count ranks from 1, so AA with 450 is rank
		// 6, FALCON moves down to rank 7 and LastHighscore holds index 5.
		Phone.press(Phone.FIRE);
		Phone.waitForDialog(2, null);
		String[] records = Phone.records("mtbhs");
		assertTrue(Arrays.asList(records).containsAll(
			Arrays.asList("ScoreName6=AA", "ScoreValue6=450", "ScoreName7=FALCON", "LastHighscore=5")));
		// Ending and starting the MIDlet again shows the entry is read back from the record store.
		Phone.destroy();
		Phone.menu(false);
		Object menu = Phone.screen();
		while ((Integer) Phone.get(menu, "selected") != 1) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		String[][] table = (String[][]) Phone.get(Phone.waitForDialog(5, "Highscores"), "items");
		// Column 0 holds the ranked names and column 1 the values; index 5 is the sixth row.
		assertEquals("6. AA", table[0][5]);
		assertEquals("450", table[1][5]);
		assertEquals(5, get(Phone.maya(), "lastScoreIndex"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForDialog(2, null);
	}

	@Test
	public void scoresAreInsertedAtTheirPlaceOrNotAtAll() throws Exception {
		Phone.menu(false);
		Object maya = Phone.maya();
		String[] names = (String[]) Phone.get(maya, "playerNames");
		int[] values = (int[]) Phone.get(maya, "highscoreValues");
		String[] savedNames = names.clone();
		int[] savedValues = values.clone();
		try {
			// insertScore returns the index where it put the score and shifts lower entries down:
			// 1000, above 900, goes to 0, and the old eighth name moves to the last place.
			assertEquals(0, Phone.call(maya, "insertScore", "TOP", 1000));
			assertEquals("TOP", names[0]);
			assertEquals(savedNames[0], names[1]);
			assertEquals(savedNames[7], names[8]);
			int last = values[8];
			// One above the lowest replaces the last entry at index 8; one below returns -1 and
			// changes nothing.
			assertEquals(8, Phone.call(maya, "insertScore", "LAST", last + 1));
			assertEquals("LAST", names[8]);
			String[] before = names.clone();
			assertEquals(-1, Phone.call(maya, "insertScore", "LOW", last - 1));
			assertArrayEquals(before, names);
		} finally {
			// The arrays are restored in place so that later tests see the table as it was.
			System.arraycopy(savedNames, 0, names, 0, names.length);
			System.arraycopy(savedValues, 0, values, 0, values.length);
		}
	}

	/** @return the track played last, or null */
	private static Object track() throws Exception {
		// Reads the static field current of MidiPlayer.
		return Phone.get(Phone.type("MidiPlayer"), "current");
	}

	/** @return the state of the track's player: 400 started, 0 closed at its end */
	private static int state(Object track) throws Exception {
		return (Integer) Phone.call(Phone.get(track, "player"), "getState");
	}

	/** Waits until the track plays, then until it has ended. */
	private static void playsToItsEnd(Object track) throws Exception {
		// Waiting for state 400 first keeps a track that has not yet started from passing as
		// ended.
		Phone.waitFor("the track", () -> (track() == track) && (state(track) == 400));
		Phone.waitFor("the end of the track", () -> state(track) == 0);
	}

	@Test
	public void musicFollowsTheSoundOptionAndPlaysEachTrackAgain() throws Exception {
		// A fresh start with sound on plays the title music in the menu.
		if (Phone.running()) Phone.destroy();
		Phone.menu(true);
		Object title = Phone.get(Phone.maya(), "music");
		assertSame(title, track());
		assertEquals(400, state(title));
		Object game = startGame();
		Object[] tracks = (Object[]) Phone.get(game, "music");
		assertSame(tracks[0], track());
		Object player = Phone.get(game, "player");
		Phone.set(player, "lives", 99);
		parkFruits(game);
		// end_level, then level 2 with the jungle again
		playsToItsEnd(tracks[3]);
		Phone.waitFor("level 2", () -> (get(game, "level") == 2) && (Boolean) Phone.get(game, "active"));
		assertSame(tracks[0], track());
		assertEquals(400, state(tracks[0]));
		// die, twice
		for (int i = 0; i < 2; ++i) {
			// Each lost life plays track 1 to its end; doing it twice checks that a track closed
			// at its end plays again.
			waitUntilNotBusy(player);
			Phone.set(player, "energy", 1);
			placeAtPlayer(game, creature(game, 0, 0), 0, 0);
			playsToItsEnd(tracks[1]);
		}
		// game over, then the title in the menu
		Phone.set(player, "lives", 0);
		// Losing the last life plays track 2, then the menu starts the title music again.
		Phone.waitFor("game_over", () -> track() == tracks[2]);
		Phone.waitForDialog(2, null);
		assertSame(title, track());
		assertEquals(400, state(title));
		assertTrue(Phone.isScreen("ChoiceDialog"));
		// sound off: none
		Phone.destroy();
		// After destroy, startGame answers the sound question with off, so neither the game nor
		// the MIDlet holds music and MidiPlayer has no current track.
		assertNull(Phone.get(startGame(), "music"));
		assertNull(Phone.get(Phone.maya(), "music"));
		assertNull(track());
		quitGame();
	}

	@Test
	public void thePhoneEndsMayaWhilePausedAndOnTheHighscorePages() throws Exception {
		startGame();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForDialog(6, "Paused");
		// The MIDlet is ended while the pause dialog is open.
		Phone.destroy();
		// on the "Well done" page, then in the name entry
		for (int page = 3; page <= 4; ++page) {
			// Each pass starts a new game and ends the MIDlet on page 3 or, after FIRE, on the
			// name entry, page 4.
			Object game = startGame();
			Phone.set(game, "score", 450);
			Phone.set(Phone.get(game, "player"), "lives", 0);
			Phone.waitForDialog(3, null);
			if (page == 4) Phone.press(Phone.FIRE);
			Phone.waitForDialog(page, null);
			Phone.destroy();
		}
	}
}
