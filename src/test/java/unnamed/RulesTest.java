/*
 * Checks single rules by calling the MIDlet's, the canvas's and the engine's own methods through
 * reflection, on a phone waiting at the main menu. Each test first writes the fields a rule reads,
 * then runs the method and reads the results back. The constructor picks a free port, so the URL
 * written into the MIDlet's attributes at start names the same port that the upload test later
 * runs its local score server on. @After stops the MIDlet and kills the server process if a test
 * started one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, run in the MIDlet on show at the main menu. */
public class RulesTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own port.
	 */
	private final String url;
	private Object midlet;
	private Object engine;
	private Process server;

	public RulesTest() throws Exception {
		url = freeUrl();
	}

	@Before
	public void phone() throws Exception {
		atMenu(url);
		midlet = midlet();
		engine = engine();
	}

	@After
	public void off() throws Exception {
		stop();
		if (server != null) {
			server.destroy();
		}
	}

	/** Fills the table: scores, modes and levels by row, the names A to E. */
	private void table(long[] scores, int[] modes, int[] levels) throws Exception {
		// Writes straight into the MIDlet's five-row arrays. Each name is one letter, A for row 0
		// to E for row 4, so the tests can tell rows apart after an insertion.
		for (int i = 0; i < 5; i++) {
			((long[]) get(midlet, "highScoreValues"))[i] = scores[i];
			((byte[]) get(midlet, "highScoreModes"))[i] = (byte) modes[i];
			((byte[]) get(midlet, "highScoreLevels"))[i] = (byte) levels[i];
			((Object[]) get(midlet, "highScoreNames"))[i] = new StringBuffer("" + (char) ('A' + i));
		}
	}

	/** The row a game's score takes, or -1 when it does not enter the table. */
	private int rank(long score, int mode, int level) throws Exception {
		set(engine, "score", score);
		set(engine, "speed", (byte) mode);
		set(engine, "level", (byte) level);
		set(midlet, "newScoreRank", -1);
		// newScoreRank is cleared to -1 beforehand, so the assertion proves that
		// qualifiesForHighScore sets a rank exactly when it returns true.
		boolean qualifies = (Boolean) call(midlet, "qualifiesForHighScore");
		assertEquals(qualifies, num(midlet, "newScoreRank") >= 0);
		return (int) num(midlet, "newScoreRank");
	}

	@Test
	public void newScoreRanksByScoreThenModeThenLevelAndPushesTheRowsBelowDown() throws Exception {
		table(new long[] {500, 400, 300, 200, 100}, new int[] {1, 1, 1, 1, 1}, new int[] {3, 3, 3, 3, 3});
		// Against a table of 500 to 100, all mode 1 and level 3, a score of 350 lands at row 2,
		// and scores of 50 and 0 do not enter.
		assertEquals(2, rank(350, 0, 1));
		assertEquals(-1, rank(50, 2, 9));
		assertEquals(-1, rank(0, 2, 1));
		// The tie cases at 400 rank above row 1 in a harder mode, below it in an easier one, and
		// in the same mode above it up to level 3 but below it at level 4.
		assertEquals("a tie in a harder mode", 1, rank(400, 2, 1));
		assertEquals("a tie in an easier mode", 2, rank(400, 0, 1));
		assertEquals("a tie in the same mode up to the row's level", 1, rank(400, 1, 3));
		assertEquals("a tie in the same mode past the row's level", 2, rank(400, 1, 4));

		assertEquals(2, rank(350, 2, 6));
		call(midlet, "insertHighScore", "NEW");
		// Inserting at row 2 shifts 300 and 200 down one row and drops 100.
		assertArrayEquals(new long[] {500, 400, 350, 300, 200}, (long[]) get(midlet, "highScoreValues"));
		assertArrayEquals(new byte[] {1, 1, 2, 1, 1}, (byte[]) get(midlet, "highScoreModes"));
		assertArrayEquals(new byte[] {3, 3, 6, 3, 3}, (byte[]) get(midlet, "highScoreLevels"));
		StringBuilder names = new StringBuilder();
		for (Object name : (Object[]) get(midlet, "highScoreNames")) {
			names.append(name).append(' ');
		}
		assertEquals("A B NEW C D ", names.toString());
	}

	@Test
	public void gameDataAndHighScoreRecordsReadBackWhatWasWritten() throws Exception {
		byte[] settings = (byte[]) get(midlet, "gameSettings");
		settings[0] = 7;
		settings[1] = 2;
		settings[2] = 5;
		set(engine, "score", 0x123456789AL);
		// The second save uses 0xFFFFFFFF, which must read back as a positive long, and a changed
		// third byte.
		call(midlet, "saveGameData");
		settings[2] = 4;
		set(engine, "score", 0xFFFFFFFFL);
		call(midlet, "saveGameData");
		// Two saves must leave a single GameData record, and the load must return the second
		// save's values.
		assertEquals("the save replaces the last one", 1, records("GameData").size());
		settings[0] = settings[1] = settings[2] = 0;
		assertTrue((Boolean) call(midlet, "loadGameData"));
		assertArrayEquals(new byte[] {7, 2, 4}, new byte[] {settings[0], settings[1], settings[2]});
		assertEquals(0xFFFFFFFFL, num(midlet, "savedScore"));
		// Once the saved game is deleted, loadGameData returns false.
		call(midlet, "deleteGameData");
		assertFalse((Boolean) call(midlet, "loadGameData"));

		// The test uses a score above 32 bits and level 24. Saving twice must rewrite the five
		// records rather than add five more.
		table(new long[] {0x1234567890L, 200, 1, 0, 0}, new int[] {2, 0, 1, 0, 0}, new int[] {24, 1, 9, 0, 0});
		call(midlet, "saveHighScores");
		call(midlet, "saveHighScores");
		assertEquals("five rows, rewritten in place", 5, records("HighScores").size());
		table(new long[5], new int[5], new int[5]);
		assertTrue((Boolean) call(midlet, "loadHighScores"));
		assertArrayEquals(new long[] {0x1234567890L, 200, 1, 0, 0}, (long[]) get(midlet, "highScoreValues"));
		assertArrayEquals(new byte[] {2, 0, 1, 0, 0}, (byte[]) get(midlet, "highScoreModes"));
		assertArrayEquals(new byte[] {24, 1, 9, 0, 0}, (byte[]) get(midlet, "highScoreLevels"));
		assertEquals("C", ((Object[]) get(midlet, "highScoreNames"))[2].toString());

		// A table of zeros, once saved and loaded, reports false, as if no scores were kept.
		table(new long[5], new int[5], new int[5]);
		call(midlet, "saveHighScores");
		assertFalse("an all-zero table reads as none", (Boolean) call(midlet, "loadHighScores"));
	}

	private String[] split(String text, String delimiter) throws Exception {
		return (String[]) call(midlet, "splitString", text, delimiter);
	}

	@Test
	public void splitStringKeepsInnerAndLeadingEmptyPiecesAndDropsATrailingOne() throws Exception {
		// Empty pieces inside the text or at its front survive, a trailing delimiter adds nothing,
		// an empty text gives no pieces, and a two-character delimiter splits as one.
		assertArrayEquals(new String[] {"English", "/english.dat"}, split("English,/english.dat", ","));
		assertArrayEquals(new String[] {"a", "b"}, split("a,b,", ","));
		assertArrayEquals(new String[] {"", "a"}, split(",a", ","));
		assertArrayEquals(new String[] {"a", "", "b"}, split("a,,b", ","));
		assertArrayEquals(new String[] {"ab"}, split("ab", ","));
		assertArrayEquals(new String[0], split("", ","));
		assertArrayEquals(new String[] {"x", "y"}, split("x\r\ny", "\r\n"));
	}

	@Test
	public void levelTargetsCycleByFourAndEachTenThousandPointsGiveALifeUpToSeven() throws Exception {
		// resetLevel sets the target percent to 70, 75, 80 and 85, repeating every four levels.
		int[] targets = {70, 75, 80, 85, 70, 75, 80, 85, 70};
		for (int level = 1; level <= targets.length; level++) {
			set(engine, "level", (byte) level);
			call(engine, "resetLevel");
			assertEquals("level " + level, targets[level - 1], num(engine, "targetPercent"));
		}
		set(engine, "level", (byte) 1);
		call(engine, "resetLevel");
		int half = (int) num(engine, "totalArea") / 2;
		set(engine, "score", 9000L);
		set(engine, "lives", (byte) 3);
		set(engine, "nextLifeScore", 10000L);
		// Capturing half the field adds 1250, as in play, so 9000 becomes 10250. That passes
		// nextLifeScore 10000, which gives a fourth life and moves the threshold to 20000.
		call(engine, "updatePercent", half);
		assertEquals(10250, num(engine, "score"));
		assertEquals(4, num(engine, "lives"));
		assertEquals(20000, num(engine, "nextLifeScore"));
		assertFalse("half the field is short of 70 percent", num(engine, "state") == 7);

		// From 99999000, adding 1250 would pass 99999999, so the score stops there, and lives
		// already at 7 get no more.
		call(engine, "resetLevel");
		set(engine, "score", 99999000L);
		set(engine, "lives", (byte) 7);
		set(engine, "nextLifeScore", 10000L);
		call(engine, "updatePercent", half);
		assertEquals("the score stops at eight digits", 99999999, num(engine, "score"));
		assertEquals("no eighth life", 7, num(engine, "lives"));
	}

	@Test
	public void aSegmentsSecondEndProjectsLikeItsFirst() throws Exception {
		Object canvas = canvas();
		for (int[] point : new int[][] {{0, 0}, {62, 98}, {10, 60}}) {
			set(canvas, "fieldX1", point[0]);
			set(canvas, "fieldY1", point[1]);
			set(canvas, "fieldX2", point[0]);
			set(canvas, "fieldY2", point[1]);
			// With both ends set to the same field point, projectPoints(2) must give both ends the
			// same screen point. The test checks a corner, the far corner and an inner point.
			call(canvas, "projectPoints", (byte) 2);
			assertEquals("x of " + point[0] + "," + point[1], num(canvas, "screenX1"), num(canvas, "screenX2"));
			assertEquals("y of " + point[0] + "," + point[1], num(canvas, "screenY1"), num(canvas, "screenY2"));
		}
	}

	@Test
	public void aRowTakesAnyNumberOfCrossingsInOrder() throws Exception {
		int[][] spans = new int[1][11];
		byte[][] sides = new byte[1][11];
		// Calls recordSpan twelve times on row 0 for x = 24, 22, …, 2, into rows sized 11, so the
		// method must replace row 0 with a longer one.
		for (int x = 24; x > 0; x -= 2) {
			call(canvas(), "recordSpan", spans, sides, x, 0, x, 0, 1);
		}
		// Slot 0 must hold the count, 12, and slots 1 to 12 must hold 2, 4, …, 24 in ascending
		// order with side 1 each, although they were added in descending order.
		assertEquals(12, spans[0][0]);
		for (int i = 1; i <= 12; i++) {
			assertEquals(2 * i, spans[0][i]);
			assertEquals(1, sides[0][i]);
		}
	}

	@Test
	public void aLongPathKeepsEveryPointAndARelocatedPieceTakesTheFreeCellFound() throws Exception {
		Object player = get(engine, "player");
		set(player, "pathLength", 150);
		set(player, "column", 39);
		// Starting from pathLength 150, one more point must give 151 and store column 39 at
		// path[150].
		call(player, "recordPosition");
		assertEquals(151, num(player, "pathLength"));
		assertEquals(39, ((short[][]) get(player, "path"))[150][0]);

		byte[] row = ((byte[][]) get(engine, "filled"))[50];
		Arrays.fill(row, (byte) -1);
		row[3] = (byte) 0xFE;
		// Row 50 of filled is all -1 except column 3, which is set to 0xFE. findFreeCell(0, 1, 50,
		// 0) must succeed and move piece 0 to column 24, row 50.
		assertTrue((Boolean) call(engine, "findFreeCell", 0, 1, 50, 0));
		Object piece = ((Object[]) get(engine, "pieces"))[0];
		assertEquals(24, num(piece, "column"));
		assertEquals(50, num(piece, "row"));
	}

	/** The fields of the stand-in's last "received" line. */
	private static Map<String, String> lastRequest(List<String> log) {
		String line = null;
		synchronized (log) {
			for (String each : log) {
				if (each.startsWith("received {")) {
					line = each;
				}
			}
		}
		Map<String, String> fields = new HashMap<String, String>();
		// Keeps the last line that starts with "received {". substring(10) skips that prefix and
		// the final character drops the closing brace. What remains splits into key=value pairs at
		// ", ".
		for (String field : line.substring(10, line.length() - 1).split(", ")) {
			fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		}
		return fields;
	}

	private void upload(String user, String password) throws Exception {
		set(midlet, "uploadAllowed", true);
		// After uploadAllowed is set, opens the high score table (main entry 3), chooses Upload,
		// fills the login form's user and password, and waits up to 30 seconds for the result
		// form.
		menu(3);
		waitFor("the table", screenIs(7));
		command("Upload");
		waitFor("the login form", screenIs(16));
		type(user, password);
		command("OK");
		waitFor("the result", screenIs(18), 30000);
	}

	@Test
	public void uploadSendsEachFilledRowAndTheUserAndKeepsTheServersSerial() throws Exception {
		List<String> log = new ArrayList<String>();
		server = scoreServer(url, log);
		// Only rows 0 and 1 hold scores, so rows 2 to 4 must not be sent. The name with ë checks
		// that non-ASCII text reaches the server intact.
		table(new long[] {5000, 3000, 0, 0, 0}, new int[] {2, 0, 0, 0, 0}, new int[] {7, 1, 0, 0, 0});
		((Object[]) get(midlet, "highScoreNames"))[0] = new StringBuffer("Zoë");
		upload("ann", "pw");
		assertTrue(shown(), shown().startsWith("Scores sent"));
		assertTrue(shown(), shown().endsWith(" 1 in \"Hard\""));
		Map<String, String> sent = lastRequest(log);
		assertEquals("ann", sent.get("usr"));
		assertEquals("pw", sent.get("pwd"));
		assertEquals("2", sent.get("ng"));
		assertEquals("Line Capture", sent.get("gn"));
		assertEquals("en", sent.get("lang"));
		// Each sent row carries its name, d, level and score. Stored mode 2 arrives as d 3, and
		// mode 0 as d 1.
		assertEquals("Zoë 3 7 5000", sent.get("n0") + " " + sent.get("d0") + " " + sent.get("l0") + " " + sent.get("s0"));
		assertEquals("B 1 1 3000", sent.get("n1") + " " + sent.get("d1") + " " + sent.get("l1") + " " + sent.get("s1"));
		assertFalse("an empty row is sent", sent.containsKey("n2"));
		// After the upload, the serial the server returned is kept as UTF-8 text in the
		// SerialNumber store.
		assertEquals("the serial the server gave is kept", "1", new String(records("SerialNumber").get(0), "UTF-8"));
	}
}
