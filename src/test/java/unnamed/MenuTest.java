/*
 * Drives the packaged MIDlet through its menus with the shared Phone helpers. Each test presses
 * keys, polls the screen number the canvas reports, then reads canvas fields and record stores
 * back by reflection. The private helpers sound and tunePlayer both start and end on the main
 * menu, which is what lets the sound test chain them between restarts. The @After hook stops any
 * MIDlet still running, so a test that fails midway does not leave it to the next one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The jobs around play: the first start, settings, help and the exit. */
public class MenuTest {

	/**
	 * Runs after every test, failed ones included, so the next test's fresh() never meets a
	 * running MIDlet.
	 */
	@After
	public void off() throws Exception {
		stop();
	}

	@Test
	public void firstStartShowsIntroAndLanguageMenuAndKeepsTheChoice() throws Exception {
		// fresh() deletes the emulator's stored state first, so this is a true first run: the
		// intro shows, then the language menu.
		fresh(freeUrl());
		waitFor("the intro", screenIs(1));
		waitFor("the language menu", screenIs(9));
		assertEquals("English", ((String[]) get(midlet(), "languageNames"))[0]);
		// SELECT on the untouched language list takes entry 0, English.
		key(SELECT);
		waitFor("the main menu", screenIs(2));
		assertEquals(Arrays.asList("New game", "Settings", "Help", "High scores", "Exit"),
				Arrays.asList((String[]) get(canvas(), "mainMenuItems")));
		exit();
		// The preferences record is read only after exit(); the exit test shows the Preferences
		// store still empty before the MIDlet ends.
		assertArrayEquals(new byte[] {0, 0}, records("Preferences").get(0));
		start();
		// An assertion inside holds() fails the test as soon as any poll sees the language menu,
		// instead of waiting past it, because the saved preferences must skip it on a second
		// start.
		waitFor("the main menu without the language menu", new Condition() {
			public boolean holds() throws Exception {
				assertTrue(screen() != 9);
				return screen() == 2;
			}
		});
	}

	/** The sound menu of the settings: its entry 0 is On, 1 Off. */
	private static void sound(int entry) throws Exception {
		// Assumes the main menu is on show: main entry 1 opens the settings, and the settings
		// entry one DOWN below the first opens the sound menu.
		menu(1);
		waitFor("the settings", screenIs(8));
		key(DOWN);
		key(SELECT);
		waitFor("the sound menu", screenIs(10));
		// Presses DOWN until the canvas's soundIndex equals the wanted entry, then selects it.
		// RIGHT_SOFT then leaves the settings for the main menu, where the helper must end.
		while (num(canvas(), "soundIndex") != entry) {
			key(DOWN);
		}
		key(SELECT);
		waitFor("the settings", screenIs(8));
		key(RIGHT_SOFT);
		waitFor("the main menu", screenIs(2));
	}

	/** The tune player after a new game has started and been left. */
	private static Object tunePlayer() throws Exception {
		newGame(0);
		// The player is read while play runs in mode 0; null there means no tune was started for
		// the game.
		Object player = get(get(get(engine(), "sound"), "midiPlayer"), "player");
		toMenu();
		return player;
	}

	@Test
	public void soundOffIsSilentAndKeptUntilTurnedOnAgain() throws Exception {
		atMenu();
		sound(1);
		// Choosing Off writes the preferences at once, with no exit needed, and only the second
		// byte changes to 1.
		assertArrayEquals(new byte[] {0, 1}, records("Preferences").get(0));
		assertNull("a tune started with the sound off", tunePlayer());
		// The restart checks that the stored setting is read back into the MIDlet's soundSetting
		// and still silences the next game.
		restart();
		assertEquals(1, num(midlet(), "soundSetting"));
		assertNull("a tune started with the sound off", tunePlayer());
		sound(0);
		assertArrayEquals(new byte[] {0, 0}, records("Preferences").get(0));
		assertNotNull("no tune with the sound on", tunePlayer());
	}

	/**
	 * park() keeps piece 0 still at 50,50 so that cut(UP) completes a capture. The test waits for
	 * a player that is neither the first one nor null, then requires the first one to be CLOSED.
	 */
	@Test
	public void eachTuneClosesThePlayerBeforeIt() throws Exception {
		atMenu();
		newGame(0);
		Object tunes = get(get(engine(), "sound"), "midiPlayer");
		Player start = (Player) get(tunes, "player");
		park(50, 50);
		cut(UP);
		waitFor("the capture's tune", new Condition() {
			public boolean holds() throws Exception {
				return get(tunes, "player") != start && get(tunes, "player") != null;
			}
		});
		assertEquals("the last tune's player is left open", Player.CLOSED, start.getState());
	}

	/**
	 * From the settings the language menu returns to the settings, not to the main menu as on the
	 * first run.
	 */
	@Test
	public void languageMenuOfTheSettingsReturnsToTheSettings() throws Exception {
		atMenu();
		menu(1);
		waitFor("the settings", screenIs(8));
		key(SELECT);
		waitFor("the language menu", screenIs(9));
		key(SELECT);
		waitFor("the settings", screenIs(8));
		key(RIGHT_SOFT);
		waitFor("the main menu", screenIs(2));
	}

	@Test
	public void helpScrollsThreeLinesAKeyWithinItsText() throws Exception {
		atMenu();
		menu(2);
		waitFor("help", screenIs(12));
		final Object canvas = canvas();
		waitFor("the help text", new Condition() {
			public boolean holds() throws Exception {
				return get(canvas, "lines") != null;
			}
		});
		// The test takes lines.length - 6 as the last scroll position. Requiring it above 3 makes
		// sure the first DOWN can move a full three lines.
		int last = ((String[]) get(canvas, "lines")).length - 6;
		assertTrue("the help text fits on one page", last > 3);
		assertEquals(0, num(canvas, "scroll"));
		key(DOWN);
		assertEquals(3, num(canvas, "scroll"));
		assertEquals(1, num(canvas, "upScroll"));
		// The loop presses DOWN more times than needed, so scroll must stop at last with
		// downScroll 0. For example, 20 lines give last 14: DOWN gives 3, the loop ends at 14, and
		// UP goes back to 11.
		for (int i = 0; i < last; i++) {
			key(DOWN);
		}
		assertEquals(last, num(canvas, "scroll"));
		assertEquals(0, num(canvas, "downScroll"));
		key(UP);
		assertEquals(last - 3, num(canvas, "scroll"));
		// SELECT leaves help for the main menu.
		key(SELECT);
		waitFor("the main menu", screenIs(2));
	}

	/**
	 * The high score form is filled and left with Back, yet neither store is written until Exit,
	 * main entry 4, ends the MIDlet.
	 */
	@Test
	public void exitFromTheMenuSavesTheScoresAndTheSettings() throws Exception {
		atMenu();
		long score = playToHighScore();
		type("BOB");
		command("Back");
		waitFor("the main menu", screenIs(2));
		assertEquals(0, records("HighScores").size());
		assertEquals(0, records("Preferences").size());
		menu(4);
		waitFor("the end", ENDED);
		byte[] best = records("HighScores").get(0);
		assertEquals(score, java.nio.ByteBuffer.wrap(best).getLong());
		// The record begins with the score as a big-endian long, which ByteBuffer reads by
		// default, and the name follows as ASCII from byte 10.
		assertEquals("BOB", new String(best, 10, best.length - 10, "US-ASCII"));
		// All five rows of the table are written, the empty ones included.
		assertEquals(5, records("HighScores").size());
		assertArrayEquals(new byte[] {0, 0}, records("Preferences").get(0));
	}
}
