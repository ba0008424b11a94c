/*
 * Drives MenuScreen through the emulated phone, pressing keys with Phone.press and reading
 * menu.state, GameScreen statics or the record store afterwards. Digit keys arrive as their codes:
 * 48 is 0, 50 is 2, 52 is 4, 53 is 5, 54 is 6, 56 is 8. The options cycle NEW GAME, CONTINUE, HIGH
 * SCORES, ABOUT, EXIT, and CONTINUE is skipped while PMIDlet.flags[2] is false.
 */
package fennoRex;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	/**
	 * The three glyphs a fresh store gives every row of the table.
	 */
	private static final byte[] DAR = {13, 10, 27};
	private PMIDlet midlet;

	@Before
	public void start() {
		midlet = Phone.start();
	}

	@Test
	public void aKeyOnTheTitleOpensTheMenu() {
		Phone.press(midlet, 48);
		assertEquals(2, midlet.menu.state);
	}

	@Test
	public void newGameStartsLevelOne() {
		// The d-pad's centre (FIRE) chooses as 5 does.
		Phone.press(midlet, 53, Phone.FIRE);
		assertNull(midlet.menu);
		Phone.waitFor(() -> GameScreen.state == 10);
		assertEquals(0, GameScreen.levelIndex);
		// stats[5] is expected to be one more than levelIndex: 1 here, 4 after continuing at level
		// 3.
		assertEquals(1, Phone.world(midlet).stats[5]);
	}

	@Test
	public void continueIsOfferedOnlyAfterALevelWasCleared() {
		// 6 then 5 skips CONTINUE and opens the high scores; a key goes back.
		Phone.press(midlet, 53, 54, 53);
		assertEquals(10, midlet.menu.state);
		Phone.press(midlet, 48);
		assertEquals(2, midlet.menu.state);

		// Sets the continue flag and the stored level directly, instead of clearing a level.
		PMIDlet.flags[2] = true;
		RecordStore.saveBytes((byte) 2, new byte[] {3});
		// selected is still 2 from the earlier visit; 4 adds 4 modulo 5, giving 1, CONTINUE, which
		// the flag no longer skips.
		Phone.press(midlet, 52, 53);
		Phone.waitFor(() -> GameScreen.state == 10);
		assertEquals(3, GameScreen.levelIndex);
		assertEquals(4, Phone.world(midlet).stats[5]);
	}

	@Test
	public void highScoresShowTheTable() {
		Phone.press(midlet, 53, 54, 53);
		assertEquals(10, midlet.menu.state);
		assertArrayEquals(new int[] {50000, 25000, 10000, 5000, 2500}, PMIDlet.scores);
		for (byte[] name : PMIDlet.scoreNames) assertArrayEquals(DAR, name);
	}

	@Test
	public void aNewHighScoreTakesInitialsAndIsKept() {
		// Rows named AAA to EEE, so it can be seen which names move down.
		for (int i = 0; i < 5; i++) RecordStore.saveBytes((byte) (4 + i), name(10 + i));
		GameBoard world = Phone.play(midlet);
		// 30000 falls between 50000 and 25000, so it takes row 1.
		Phone.endGame(midlet, world, 30000);
		int score = world.stats[1];
		Phone.press(midlet, Phone.LEFT_SOFT);
		assertEquals(10, midlet.menu.state);
		assertEquals(1, GameScreen.highScoreRank);
		// 2 turns A to B, 6 moves on, 8 turns A to Z, 5 confirms.
		Phone.press(midlet, 50, 54, 56, 53);
		assertEquals(-1, GameScreen.highScoreRank);
		Phone.press(midlet, 48);
		assertEquals(2, midlet.menu.state);

		// The same in-memory store survives the restart, so the table read back is the one saved
		// by 5.
		PMIDlet again = Phone.restart(midlet);
		assertArrayEquals(new int[] {50000, score, 25000, 10000, 5000}, PMIDlet.scores);
		// AAA stays, the new name is BZA, and BBB, CCC, DDD move down one row.
		assertArrayEquals(name(10), PMIDlet.scoreNames[0]);
		assertArrayEquals(new byte[] {11, 35, 10}, PMIDlet.scoreNames[1]);
		for (int i = 2; i < 5; i++) assertArrayEquals(name(9 + i), PMIDlet.scoreNames[i]);
		Phone.press(again, 53, 54, 53);
		assertEquals(10, again.menu.state);
	}

	private static byte[] name(int letter) {
		return new byte[] {(byte) letter, (byte) letter, (byte) letter};
	}

	@Test
	public void aboutShowsAndReturns() {
		// 6 twice moves from NEW GAME to ABOUT, option 3.
		Phone.press(midlet, 53, 54, 54, 53);
		assertEquals(3, midlet.menu.state);
		Phone.press(midlet, 48);
		assertEquals(2, midlet.menu.state);
	}

	@Test
	public void exitEndsTheMidlet() {
		// 4 on NEW GAME wraps round to EXIT.
		Phone.press(midlet, 53, 52, 53);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
