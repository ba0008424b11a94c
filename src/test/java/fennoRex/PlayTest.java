package fennoRex;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {
	private PMIDlet midlet;

	@Before
	public void start() {
		midlet = Phone.start();
	}

	@Test
	public void preloadAndIntroThenPlay() {
		Phone.press(midlet, 53, 53);
		assertEquals(13, GameScreen.state);
		Phone.waitFor(() -> GameScreen.state == 10);
		GameBoard world = Phone.world(midlet);
		assertEquals(16, world.stats[3]);
		Phone.press(midlet, Phone.RIGHT_SOFT);
		assertEquals(5, GameScreen.state);
		assertTrue(midlet.gameCanvas.timer.running);
		assertTrue(world.stats[6] > 60 && world.stats[6] <= 67);
	}

	@Test
	public void thePieceMovesTurnsAndDrops() {
		GameBoard world = Phone.play(midlet);
		int column = world.headColumn;
		Phone.press(midlet, Phone.LEFT);
		assertEquals(column - 1, world.headColumn);
		Phone.press(midlet, 54, 54);
		assertEquals(column + 1, world.headColumn);
		int bottom = world.pieceColors[0], top = world.pieceColors[1];
		Phone.press(midlet, 53);
		assertArrayEquals(new int[] {top, bottom}, world.pieceColors);

		// Held 8 drops the piece a row a frame, 1 point a row, and each landed cell scores 4.
		Phone.hold(midlet, 56, true);
		Phone.waitFor(() -> world.cellColors[column + 1][11] != -1);
		Phone.hold(midlet, 56, false);
		assertEquals(top, world.cellColors[column + 1][11]);
		assertEquals(bottom, world.cellColors[column + 1][10]);
		assertTrue(world.stats[1] > 8);
		Phone.waitFor(() -> !world.boostActive);
	}

	@Test
	public void timeCountsDownStopsInPauseAndRefills() {
		GameBoard world = Phone.play(midlet);
		int before = GameClock.timeLeft;
		Phone.pause(2100);
		assertTrue(GameClock.timeLeft <= before - 2);
		Phone.press(midlet, Phone.LEFT_SOFT);
		int paused = GameClock.timeLeft;
		Phone.pause(1500);
		assertEquals(paused, GameClock.timeLeft);
		Phone.press(midlet, 53);
		assertEquals(5, GameScreen.state);

		// At 0 it gains 30, and the next landing pushes a conveyor row up.
		GameClock.timeLeft = 0;
		Phone.waitFor(() -> GameClock.timeLeft >= 29);
		Phone.hold(midlet, 56, true);
		Phone.waitFor(() -> world.cellColors[0][11] == -3);
		Phone.hold(midlet, 56, false);
		for (int column = 0; column < GameBoard.columnCount; column++) assertEquals(-3, world.cellColors[column][11]);
	}

	@Test
	public void pauseMenuSoundQuitAndExit() {
		Phone.play(midlet);
		Phone.press(midlet, Phone.RIGHT_SOFT);
		assertEquals(0, GameScreen.state);
		assertFalse(midlet.gameCanvas.timer.running);
		Phone.press(midlet, 54, 53);
		assertFalse(PMIDlet.flags[0]);
		assertFalse(RecordStore.readBooleans(1, 3)[0]);

		// MAIN MENU asks first: the left soft key goes back, the right one quits.
		Phone.press(midlet, 54, 53);
		assertEquals(8, GameScreen.state);
		Phone.press(midlet, Phone.LEFT_SOFT);
		assertEquals(0, GameScreen.state);
		Phone.press(midlet, 53, Phone.RIGHT_SOFT);
		assertEquals(2, midlet.menu.state);

		Phone.play(midlet);
		Phone.press(midlet, Phone.LEFT_SOFT, 52, 53);
		assertEquals(7, GameScreen.state);
		Phone.press(midlet, 53);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void aClearedLevelLoadsTheNext() {
		GameBoard world = Phone.play(midlet);
		world.stats[3] = 0;
		Phone.waitFor(() -> GameScreen.state == 4);
		int score = world.stats[1];
		Phone.press(midlet, Phone.LEFT_SOFT);
		Phone.waitFor(() -> GameScreen.state == 10);
		assertEquals(1, GameScreen.levelIndex);
		assertEquals(22, world.stats[3]);
		assertEquals(score, world.stats[1]);
		assertArrayEquals(new byte[] {1}, RecordStore.loadBytes(2, 1));
		assertTrue(RecordStore.readBooleans(1, 3)[2]);
		Phone.press(midlet, 53);
		assertEquals(79, world.stats[6]);
	}

	@Test
	public void gameOverPutsTheScoreInTheTable() {
		// The cell that lands scores 4 more. A tie lands below the equal entry, the last drops.
		assertEquals(2, gameOver(24996));
		assertArrayEquals(new int[] {50000, 25000, 25000, 10000, 5000}, RecordStore.loadInts(3, 5));
		Phone.press(midlet, 53, 48);
		// A score below the table leaves it as it is and opens the menu.
		assertEquals(2, midlet.menu.state);
		assertEquals(-1, gameOver(0));
		assertArrayEquals(new int[] {50000, 25000, 25000, 10000, 5000}, RecordStore.loadInts(3, 5));
	}

	// A game that ends with this score; gives the table row it took.
	private int gameOver(int score) {
		Phone.endGame(midlet, Phone.play(midlet), score);
		Phone.press(midlet, Phone.LEFT_SOFT);
		assertEquals(GameScreen.highScoreRank == -1 ? 2 : 10, midlet.menu.state);
		return GameScreen.highScoreRank;
	}
}
