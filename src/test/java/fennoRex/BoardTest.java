/*
 * Checks GameBoard's rules on a board the test builds itself, while Phone.start keeps the emulated
 * game running beside it. Each test sets cell colours and states by hand, lands a piece in column
 * 2 through land, then reads the cleared cells, counts, stats and GameScreen.state. A cell counts
 * as cleared when its colour is -1 and its state is below -300. The bonus test reaches the private
 * spawnPiece by reflection. The top-row test also runs loadStep and paints on an off-screen image
 * so the clearing plays out.
 */
package fennoRex;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The board's rules, on a board of its own beside the running game's. */
public class BoardTest {
	private GameBoard board;

	@Before
	public void start() {
		Phone.start();
		board = new GameBoard();
	}

	// Sets settled cells, then lands a piece (bottom colour first) at the foot of column 2.
	private void land(int[][] cells, int bottom, int top) {
		for (int[] cell : cells) {
			board.cellColors[cell[0]][cell[1]] = cell[2];
			board.cellStates[cell[0]][cell[1]] = 5;
		}
		board.pieceColors[0] = bottom;
		board.pieceColors[1] = top;
		board.headColumn = 2;
		board.headRow = 11;
		while (board.cellColors[2][board.headRow] != -1) board.headRow--;
		// moveCursor(0, 1) must refuse the step down, which is the landing the test then inspects.
		assertFalse(board.moveCursor(0, 1));
	}

	private boolean cleared(int column, int row) {
		return board.cellColors[column][row] == -1 && board.cellStates[column][row] < -300;
	}

	@Test
	public void aLineOfThreeClearsAndALineOfTwoDoesNot() {
		land(new int[][] {{1, 11, 0}}, 0, 1);
		assertEquals(0, board.cellColors[1][11]);
		assertEquals(0, board.cellColors[2][11]);
		// Column 2 now holds rows 10 and 11, so the colour-3 bottom lands in row 9, between the
		// two colour-3 cells, and makes three in a row.
		land(new int[][] {{1, 9, 3}, {3, 9, 3}}, 3, 4);
		assertTrue(cleared(1, 9) && cleared(2, 9) && cleared(3, 9));
		assertEquals(0, board.cellColors[1][11]);
		assertEquals(3, board.clearedCount);
	}

	@Test
	public void aDiagonalLineClears() {
		// The bottom colour 4 lands at (2, 11), ending the diagonal from (0, 9) through (1, 10).
		land(new int[][] {{0, 9, 4}, {1, 10, 4}, {0, 11, 1}, {1, 11, 2}}, 4, 5);
		assertTrue(cleared(0, 9) && cleared(1, 10) && cleared(2, 11));
		assertEquals(1, board.cellColors[0][11]);
	}

	@Test
	public void theBonusPieceClearsItsColour() throws Exception {
		// Rows 10 and 11 full; a high level makes the next piece a bonus one.
		for (int column = 0; column < GameBoard.columnCount; column++) {
			board.cellColors[column][10] = column % 3;
			board.cellColors[column][11] = 3 + column % 3;
			board.cellStates[column][10] = board.cellStates[column][11] = 5;
		}
		GameScreen.levelIndex = 300;
		Method spawn = GameBoard.class.getDeclaredMethod("spawnPiece");
		spawn.setAccessible(true);
		// Called twice while the level is high, then the level goes back to 0.
		spawn.invoke(board);
		spawn.invoke(board);
		GameScreen.levelIndex = 0;
		// The piece's colours are 0, yet (0, 10), colour 0, stays: what clears is colour 2, the
		// colour the piece lands on.
		land(new int[0][], 0, 0);
		// Column 2 sits on colour 2: every settled cell of it is cleared, the others stay.
		assertTrue(cleared(2, 10));
		assertTrue(cleared(2, 9));
		assertEquals(0, board.cellColors[0][10]);
		assertEquals(1, board.cellColors[1][10]);
		assertEquals(3, board.cellColors[0][11]);
	}

	@Test
	public void aRowPushedPastTheTopEndsTheGame() {
		GameScreen.state = 5;
		board.collapseRows();
		assertEquals(5, GameScreen.state);
		assertEquals(-3, board.cellColors[4][11]);
		// With a settled colour in row 1, the second push after it sets state 1.
		board.cellColors[1][1] = 2;
		board.collapseRows();
		assertEquals(5, GameScreen.state);
		board.collapseRows();
		assertEquals(1, GameScreen.state);
		assertFalse(board.overflowed);
		for (int i = 0; i < 10; i++) board.collapseRows();
		assertTrue(board.overflowed);
	}

	@Test
	public void aLineInTheTopRowClearsAndIsDrawnAway() {
		land(new int[][] {{1, 0, 5}, {3, 0, 5}, {2, 2, 0}, {2, 3, 1}, {2, 4, 0}, {2, 5, 1}, {2, 6, 0}, {2, 7, 1}, {2, 8, 0},
				{2, 9, 1}, {2, 10, 0}, {2, 11, 1}}, 4, 5);
		assertTrue(cleared(1, 0) && cleared(2, 0) && cleared(3, 0));
		// Eight load steps and fifteen frames painted on a 240 by 320 image let the clear play
		// out; the bottom cell of the piece, colour 4 in row 1, stays.
		for (int step = 0; step < 8; step++) board.loadStep();
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int frame = 0; frame < 15; frame++) board.paint(g);
		assertEquals(13, board.stats[3]);
		assertEquals(4, board.cellColors[2][1]);
	}
}
