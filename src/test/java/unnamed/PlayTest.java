/*
 * Plays real games through the Phone helpers and checks the engine's fields as play goes: capture
 * percent and score, lives, level advance with its saved game, and pause. @Before puts each test
 * on the main menu of a fresh phone, and @After stops the MIDlet. Pieces are pinned or aimed by
 * writing their fields directly. The engine state is polled by number: 1 for play, 2 for pause, 5
 * after a lost life and -1 at the game's end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of play: capture, lives, a cleared level and its saved game, pause. */
public class PlayTest {

	@Before
	public void phone() throws Exception {
		atMenu();
	}

	@After
	public void off() throws Exception {
		stop();
	}

	/**
	 * With piece 0 parked at 50,50, the line drawn straight up from the player's start splits the
	 * field, and the side without the piece is taken.
	 */
	@Test
	public void lineAcrossTheFieldCapturesTheSideWithoutPieces() throws Exception {
		newGame(0);
		Object engine = engine();
		assertEquals(0, num(engine, "percent"));
		park(50, 50);
		cut(UP);
		// the player drew from (32, 98) to the top: columns 1..31 of 61 are taken
		long percent = num(engine, "percent");
		assertTrue("percent " + percent, percent >= 45 && percent <= 55);
		// The score must equal percent squared over two. For example, 50 percent gives 1250.
		assertEquals(percent * percent / 2, num(engine, "score"));
		assertEquals(1, num(engine, "state"));
	}

	@Test
	public void pieceOnTheLineCostsALifeAndThreeEndTheGame() throws Exception {
		newGame(0);
		Object engine = engine();
		assertEquals(3, num(engine, "lives"));
		lineHit();
		assertEquals(2, num(engine, "lives"));
		// After a lost life the level restarts with nothing captured.
		waitFor("the level again", stateIs(1));
		assertEquals("the level starts over", 0, num(engine, "percent"));
		lineHit();
		lineHit();
		waitFor("the end of the game", stateIs(-1));
		// no points: no high score, back to the menu
		waitFor("the main menu", screenIs(2));
	}

	/**
	 * pieceCount is raised to 2 so that a second piece takes part, and piece 1 is pinned like
	 * piece 0 while the line is drawn.
	 */
	@Test
	public void twoPiecesOnTheLineInOneFrameCostOneLife() throws Exception {
		newGame(0);
		final Object engine = engine();
		final Object player = get(engine, "player");
		set(engine, "pieceCount", 2);
		Object[] pieces = (Object[]) get(engine, "pieces");
		park(50, 50);
		set(pieces[1], "moveDelay", 1000000);
		key(UP);
		waitFor("a line", new Condition() {
			public boolean holds() throws Exception {
				// Waiting until the player is above row 70 gives a line that already crosses row
				// 90, where the pieces are placed.
				return num(player, "row") < 70;
			}
		});
		// The pause freezes play while both pieces are placed one column either side of the line
		// at row 90. They are sent diagonally toward each other and upward, so both reach the line
		// in the same frame after the resume.
		key(LEFT_SOFT);
		waitFor("pause", stateIs(2));
		int column = (int) num(player, "column");
		for (int i = 0; i < 2; i++) {
			set(pieces[i], "column", column - 1 + 2 * i);
			set(pieces[i], "row", 90);
			call(pieces[i], "setVelocity", 1 - 2 * i, -1);
			set(pieces[i], "moveDelay", 0);
		}
		key(LEFT_SOFT);
		waitFor("a life lost", stateIs(5));
		// The sleep gives a second hit time to register before the test checks that only one life
		// was lost.
		Thread.sleep(300);
		assertEquals(2, num(engine, "lives"));
	}

	@Test
	public void clearedLevelIsSavedAndContinuedAfterARestart() throws Exception {
		newGame(0);
		Object engine = engine();
		// Parked at column 60, the piece stays right of both lines. After cut(UP), cutAt runs the
		// player right along the border to column 46 and cuts down.
		park(60, 50);
		cut(UP);
		// the second line takes columns 32..46 too: past level 1's 70 percent
		cutAt(RIGHT, 46, DOWN);
		assertTrue("percent " + num(engine, "percent"), num(engine, "percent") >= 70);
		waitFor("level 2", new Condition() {
			public boolean holds() throws Exception {
				return num(engine(), "level") == 2;
			}
		});
		long score = num(engine, "score");
		long lives = num(engine, "lives");
		toMenu();
		// restart() exits and starts again. The saved game turns main entry 0 into Continue, which
		// must resume level 2 with the same score and lives.
		restart();
		assertEquals("Continue", ((String[]) get(canvas(), "mainMenuItems"))[0]);
		menu(0);
		waitFor("play", stateIs(1));
		engine = engine();
		assertEquals(2, num(engine, "level"));
		assertEquals(score, num(engine, "score"));
		assertEquals(lives, num(engine, "lives"));
	}

	@Test
	public void pauseHoldsThePlayUntilResumedAndTheRightSoftKeyLeavesForTheMenu() throws Exception {
		newGame(0);
		Object engine = engine();
		final Object piece = ((Object[]) get(engine, "pieces"))[0];
		// LEFT_SOFT toggles pause. For 500 ms the piece must keep its cell, and after the resume
		// it must move again.
		key(LEFT_SOFT);
		waitFor("pause", stateIs(2));
		long column = num(piece, "column");
		long row = num(piece, "row");
		Thread.sleep(500);
		assertEquals(column, num(piece, "column"));
		assertEquals(row, num(piece, "row"));
		key(LEFT_SOFT);
		waitFor("play", stateIs(1));
		final long before = num(piece, "column");
		waitFor("the piece moving", new Condition() {
			public boolean holds() throws Exception {
				return num(piece, "column") != before;
			}
		});
		// RIGHT_SOFT during play goes to the main menu and sets the engine's stopped flag.
		key(RIGHT_SOFT);
		waitFor("the main menu", screenIs(2));
		assertEquals(1, num(engine, "stopped"));
	}
}
