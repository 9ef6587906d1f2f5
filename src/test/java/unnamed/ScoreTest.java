/*
 * Plays the game through the statically imported Phone helpers and checks the high-score table:
 * scoreOnTable plays one game and enters it under ANN, and each test starts from there. The tests
 * check that the entry persists, that Reset clears it, and that Upload behaves in three cases: no
 * server, a silent server and a running server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The jobs of the high-score table: a new entry, its reset, its upload. */
public class ScoreTest {

	/**
	 * Set only by the upload test, so it stays null in the other tests.
	 */
	private Process server;

	@After
	public void off() throws Exception {
		// Runs after every test and calls stop() first; the server process is destroyed only if
		// one was started.
		stop();
		if (server != null) {
			server.destroy();
		}
	}

	/** A played game's score, entered under ANN, on the table. */
	private static long scoreOnTable(String url) throws Exception {
		atMenu(url);
		long score = playToHighScore();
		// The score must appear on screen before the name is typed.
		assertTrue(shown().contains(Long.toString(score)));
		type("ANN");
		command("OK");
		waitFor("the table", screenIs(7));
		return score;
	}

	@Test
	public void newHighScoreGoesThroughTheNameFormToTheTableAndStays() throws Exception {
		long score = scoreOnTable(freeUrl());
		Object midlet = midlet();
		assertEquals("ANN", ((Object[]) get(midlet, "highScoreNames"))[0].toString());
		assertEquals(score, ((long[]) get(midlet, "highScoreValues"))[0]);
		assertEquals("level", 1, ((byte[]) get(midlet, "highScoreLevels"))[0]);
		assertEquals("mode", 0, ((byte[]) get(midlet, "highScoreModes"))[0]);
		command("OK");
		waitFor("the main menu", screenIs(2));
		// The asserts after restart() and menu(3) are the ones that check the entry survives a
		// restart.
		restart();
		menu(3);
		waitFor("the table", screenIs(7));
		midlet = midlet();
		assertEquals("ANN", ((Object[]) get(midlet, "highScoreNames"))[0].toString());
		assertEquals(score, ((long[]) get(midlet, "highScoreValues"))[0]);
	}

	@Test
	public void resetEmptiesTheTable() throws Exception {
		scoreOnTable(freeUrl());
		command("Reset");
		waitFor("the question", screenIs(15));
		assertEquals("Reset scores", current().getTitle());
		command("Yes");
		waitFor("the table", screenIs(7));
		for (long value : (long[]) get(midlet(), "highScoreValues")) {
			assertEquals(0, value);
		}
		// A reset table holds a zero for every value and three spaces as the first name.
		assertEquals("   ", ((Object[]) get(midlet(), "highScoreNames"))[0].toString());
	}

	@Test
	public void uploadFailsWithTheServerDownIsCancelledWhileItIsSilentAndIsSentToTheServer() throws Exception {
		String url = freeUrl();
		scoreOnTable(url);

		command("Upload");
		waitFor("the login form", screenIs(16));
		type("ann", "secret");
		command("OK");
		waitFor("the result", screenIs(18));
		assertTrue(shown(), shown().startsWith("Upload failed"));
		command("Back");
		waitFor("the table", screenIs(7));

		// This socket accepts connections on the upload port but never answers, so the upload
		// stays on its progress form until Exit cancels it.
		ServerSocket silent = new ServerSocket(port(url), 5, InetAddress.getLoopbackAddress());
		command("Upload");
		waitFor("the login form", screenIs(16));
		command("OK");
		waitFor("the progress form", new Condition() {
			public boolean holds() {
				return current().getClass().getName().equals("unnamed.ErrorForm");
			}
		});
		command("Exit");
		waitFor("the result", screenIs(18));
		// Closing it frees the port for the server started below.
		silent.close();
		assertTrue(shown(), shown().startsWith("Upload cancelled"));
		command("Back");
		waitFor("the table", screenIs(7));

		List<String> log = new ArrayList<String>();
		server = scoreServer(url, log);
		command("Upload");
		waitFor("the login form", screenIs(16));
		command("OK");
		waitFor("the result", screenIs(18), 30000);
		assertTrue(shown(), shown().startsWith("Scores sent"));
		// A run against the started server is expected to report rank 1.
		assertTrue(shown(), shown().endsWith(" 1 in \"Easy\""));
		assertTrue(log.toString(), log.toString().contains("usr=ann"));
	}
}
