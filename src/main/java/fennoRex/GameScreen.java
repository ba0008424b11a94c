/*
 * Runs the in-game screen as a state machine held in the static byte state. handleKey routes
 * input: while playing (state 5) the keys -6 and -7 pause into the option menu (state 0), and
 * other keys are stored in GameClock.pressedKey. Outside play, the keys call selectOption,
 * confirmOrBack, updateState or moveSelectionUp. renderState paints the board and then drawMenu's
 * overlay for the current state. enterPreload starts state 13, where drawPreload builds the board
 * over several repaints and then moves to the level intro (state 10), which selectOption turns
 * back into play.
 */
package fennoRex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
	public static int counter = 0;
	private final PMIDlet midlet;
	private GameBoard world;
	private final int optionCount = 5;
	private byte[][] optionLabels = new byte[optionCount][];
	private boolean[] optionEnabled = new boolean[optionCount];
	private int selected = 0;
	public static final byte[] hintBytes = PMIDlet.textResource.getText((byte) 17);
	public static final byte[] titleBytes = PMIDlet.textResource.getText((byte) 16);
	/**
	 * Values used here: 0 option menu, 1 game over with rows collapsing, 4 level cleared, 5
	 * playing, 7 exit prompt, 8 return-to-menu prompt, 10 level intro, 11 banner redraw, 13
	 * preload.
	 */
	public static byte state;
	private Image backgroundImage;
	public static int tally;
	public static int levelIndex;
	private int loadStep = 0;
	/**
	 * Index where the last score was inserted into the high-score table, or -1 when it did not
	 * qualify; updateState reads it to decide whether to open the score screen.
	 */
	public static int highScoreRank = -1;
	public static boolean showBackdrop = false;

	/**
	 * Option 0 is always enabled, so the wrapping selection loops in updateState and
	 * moveSelectionUp always find an option to stop on. Option 1 needs audio and option 2 is
	 * disabled.
	 */
	public GameScreen(PMIDlet midlet) {
		this.midlet = midlet;
		optionLabels = new byte[optionCount][];
		optionLabels[0] = PMIDlet.textResource.getText((byte) 0);
		optionLabels[1] = PMIDlet.textResource.getText(PMIDlet.flags[0] ? (byte) 4 : (byte) 5);
		optionLabels[2] = PMIDlet.textResource.getText(PMIDlet.flags[1] ? (byte) 6 : (byte) 7);
		optionLabels[3] = PMIDlet.textResource.getText((byte) 37);
		optionLabels[4] = PMIDlet.textResource.getText((byte) 9);
		optionEnabled = new boolean[optionCount];
		for (byte i = 0; i < optionCount; i++) {
			optionEnabled[i] = true;
		}

		optionEnabled[1] = PMIDlet.audioEnabled;
		optionEnabled[2] = false;
	}

	/**
	 * Gameplay movement is ignored while the board is animating. releaseKey clears the stored key
	 * before each sideways move, so that key is used up by this call.
	 */
	public void handleNavKey(int key) {
		if (!world.animating) {
			switch (key) {
			case Canvas.KEY_NUM4:
				releaseKey(key);
				if (!world.moveCursor(-1, 0)) {
					releaseKey(key);
				}
				break;
			case Canvas.KEY_NUM5:
				world.rotatePiece();
				releaseKey(key);
				break;
			case Canvas.KEY_NUM6:
				releaseKey(key);
				if (!world.moveCursor(1, 0)) {
					releaseKey(key);
				}
				break;
			// While the piece can still move down, boostActive stays on and the stored key is
			// kept. When the move fails, both are cleared.
			case Canvas.KEY_NUM8:
				if (!world.moveCursor(0, 1)) {
					releaseKey(key);
					world.boostActive = false;
				} else {
					world.boostActive = true;
				}
				break;
			}

		}
	}

	public void releaseKey(int key) {
		GameClock.pressedKey = 0;
		world.boostActive = false;
	}

	private final void drawMenu(Graphics g) {
		byte[] backLabel = PMIDlet.textResource.strings[14];
		byte[] enterLabel = PMIDlet.textResource.strings[15];
		// The clip is reset to the full 240x320 screen because board painting may have narrowed
		// it. The backdrop frame is inset 7 px left and right and 10 px top and bottom.
		g.setClip(0, 0, 240, 320);
		if (showBackdrop && state != 1 && state != 4) {
			world.drawFrame(g, GameBoard.boardX + 7, GameBoard.boardY + 10,
					GameBoard.boardWidth - 14, GameBoard.boardHeight - 20);
		}

		switch (state) {
		case 0:
			// The sound and flag labels are rebuilt on each paint so that a toggle in selectOption
			// shows up at once.
			optionLabels[1] = PMIDlet.textResource.getText(
					PMIDlet.flags[0] ? (byte) 4 : (byte) 5);
			optionLabels[2] = PMIDlet.textResource.getText(
					PMIDlet.flags[1] ? (byte) 6 : (byte) 7);
			byte[] emptyBytes = new byte[0];
			GameCanvas.drawText(
					g,
					GameCanvas.concat(optionLabels[selected], emptyBytes, true),
					120, 213, (byte) 17,
					GameCanvas.defaultFont);
			GameCanvas.drawText(
					g,
					PMIDlet.textResource.getText((byte) 11),
					120, 160,
					(byte) 17,
					GameCanvas.titleFont);
			GameCanvas.drawSoftKeys(g, null, backLabel);
			break;
		case 1:
			GameCanvas.drawText(
					g,
					PMIDlet.textResource.getText((byte) 12),
					120, 160,
					(byte) 17, GameCanvas.titleFont);
			GameCanvas.drawSoftKeys(g, backLabel, null);
			break;
		case 4:
			// The backdrop is turned on only after the board's clear animation has finished.
			if (!showBackdrop && !world.animating) {
				showBackdrop = true;
			}

			GameCanvas.drawText(
					g,
					PMIDlet.textResource.getText((byte) 42),
					120, 160,
					(byte) 18,
					GameCanvas.titleFont);
			GameCanvas.drawText(
					g,
					PMIDlet.textResource.getText((byte) 44),
					120, 166,
					(byte) 16,
					GameCanvas.titleFont);
			GameCanvas.drawSoftKeys(g, backLabel, null);
			break;
		case 7:
			GameCanvas.drawText(g, PMIDlet.textResource.strings[13],
					120, 160,
					(byte) 17, GameCanvas.defaultFont);
			GameCanvas.drawSoftKeys(g, enterLabel, backLabel);
			break;
		case 8:
			GameCanvas.drawText(g, PMIDlet.textResource.strings[38],
					120, 160,
					(byte) 17, GameCanvas.defaultFont);
			GameCanvas.drawSoftKeys(g, enterLabel, backLabel);
			break;
		default:
			break;
		}

	}

	/**
	 * Acts on the highlighted option in state 0, runs the exit action of states 7 and 8, and
	 * starts play from the level intro (state 10).
	 */
	private final void selectOption() {
		switch (state) {
		case 0:
			switch (selected) {
			case 0:
				state = 5;
				showBackdrop = false;
				midlet.gameCanvas.timer.running = true;
				midlet.gameCanvas.timer.repaintLoop = false;
				world.visible = true;
				break;
			case 1:
				PMIDlet.flags[0] = !PMIDlet.flags[0];
				RecordStore.saveFlags((byte) 1, PMIDlet.flags);
				break;
			case 3:
				state = 8;
				break;
			case 4:
				state = 7;
			}
			break;
		case 7:
		case 8:
			updateState();
			break;
		case 10:
			state = 5;
			GameCanvas.setBanner(null);
			midlet.gameCanvas.timer.running = true;
			// The time limit grows 12 per level, e.g. levelIndex 0 gives 67 and levelIndex 2 gives
			// 91, which matches the figure shown on the intro screen.
			midlet.gameCanvas.timer.reset(0, (levelIndex + 1) * 12 + 55);
			world.stats[6] = GameClock.timeLeft;
			// The music cycles every four levels: levelIndex % 4 values 0, 1, 2 and 3 give tracks
			// 2, 3, 4 and 5.
			int bar = levelIndex % 4;
			int track;
			if (bar == 0) {
				track = 2;
			} else if (bar == 1) {
				track = 3;
			} else if (bar == 2) {
				track = 4;
			} else {
				track = 5;
			}
			PMIDlet.soundManager.playLoop((byte) track, 0);
		}

	}

	/**
	 * On game over this records the score; on level clear it saves progress and preloads the next
	 * level; in states 7 and 8 it returns to the option menu.
	 */
	private final void confirmOrBack() {
		switch (state) {
		case 1:
			highScoreRank = -1;
			PMIDlet.scores = RecordStore.loadInts(3, 5);
			// Finds the first stored score that is strictly lower, so a tie does not enter the
			// table. For example, with [50,40,30,20,10] a score of 35 gets rank 2.
			for (int i = 0; i < PMIDlet.scores.length; i++) {
				if (world.stats[1] > PMIDlet.scores[i]) {
					highScoreRank = i;
					break;
				}
			}
			if (highScoreRank != -1) {
				// Shifts lower entries down one place and drops the last one. The example above
				// becomes [50,40,35,30,20].
				for (int i = PMIDlet.scores.length - 1; i > highScoreRank; i--) {
					PMIDlet.scores[i] = PMIDlet.scores[i - 1];
				}

				PMIDlet.scores[highScoreRank] = world.stats[1];
				RecordStore.saveInts((byte) 3, PMIDlet.scores);
			}
			state = 8;
			updateState();
			break;
		case 4:
			PMIDlet.flags[2] = true;
			RecordStore.saveFlags((byte) 1, PMIDlet.flags);
			levelIndex = levelIndex + 1;
			// The level is kept as a single byte and is saved only when it is higher than the
			// stored one, so the record holds the furthest level reached.
			byte[] levelRecord = {(byte) levelIndex};
			byte storedLevel = RecordStore.loadBytes(2, 1)[0];
			if (levelRecord[0] > storedLevel) {
				RecordStore.saveBytes((byte) 2, levelRecord);
			}

			loadStep = 0;
			state = 13;
			break;
		case 7:
		case 8:
			state = 0;
		}

	}

	private final void updateState() {
		switch (state) {
		case 0:
			// Moves the selection forward, wraps from 5 back to 0 and skips disabled options.
			do {
				selected = selected + 1;
				if (selected == optionCount) {
					selected = 0;
				}
			} while (!optionEnabled[selected]);
			break;
		case 7:
			midlet.exitApp();
			break;
		case 8:
			// Drops the board, builds a fresh main menu and, if a score was ranked, switches to
			// the score mode with menu state 10.
			try {
				world = null;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			System.gc();
			GameCanvas.setBanner(null);
			midlet.menu = new MenuScreen(midlet, true);
			midlet.gameCanvas.elapsed = 0;
			midlet.menu.state = 2;
			midlet.menu.refresh();
			if (highScoreRank != -1) {
				GameCanvas.setMode((byte) 2);
				midlet.menu.state = 10;
				midlet.gameCanvas.timer.repaintLoop = false;
			}

			midlet.gameCanvas.repaint();
			PMIDlet.soundManager.play((byte) 0);
			break;
		case 11:
			GameCanvas.redrawPending = true;
		}

	}

	// No action is bound to this key.
	private final void pressDown() {
	}

	private final void moveSelectionUp() {
		switch (state) {
		case 0:
			// Moves the selection backward, wraps from -1 to 4 and skips disabled options.
			do {
				selected = selected - 1;
				if (selected < 0) {
					selected = optionCount - 1;
				}
			} while (!optionEnabled[selected]);
			break;
		default:
			break;
		}

	}

	// No action is bound to this key.
	private final void pressUp() {
	}

	public void handleKey(int key) {
		if (state == 5) {
			// Pausing sets repaintLoop and stops the timer so that the menu is redrawn over a
			// frozen board.
			if (key == -6 || key == -7) {
				selected = 0;
				state = 0;
				showBackdrop = true;
				midlet.gameCanvas.timer.repaintLoop = true;
				midlet.gameCanvas.timer.running = false;
				world.visible = true;
				midlet.gameCanvas.repaint();
			} else if (key != Canvas.KEY_NUM0) {
				// Key 0 is ignored during play. Any other key goes to GameClock.pressedKey and
				// hides the backdrop.
				midlet.gameCanvas.timer.repaintLoop = false;
				showBackdrop = false;
				GameClock.pressedKey = key;
			}
		} else {
			if (key == -6) {
				confirmOrBack();
			} else if (key == -7 || key == 8) {
				selectOption();
			}

			// Number keys act after the soft-key checks. In state 0, key 6 moves the selection
			// forward, while in states 7 and 8 it runs their exit action.
			switch (key) {
			case Canvas.KEY_NUM2:
				pressUp();
				break;
			case Canvas.KEY_NUM4:
				moveSelectionUp();
				break;
			case Canvas.KEY_NUM5:
				selectOption();
				break;
			case Canvas.KEY_NUM6:
				updateState();
				break;
			case Canvas.KEY_NUM8:
				pressDown();
			}

			midlet.gameCanvas.repaint();
		}
	}

	public void renderState(Graphics g) {
		switch (state) {
		case 0:
		case 4:
		case 5:
		case 7:
		case 8:
			try {
				world.paint(g);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			drawMenu(g);
			break;
		case 1:
			// While the board has not overflowed, rows are collapsed on every seventh clock tick,
			// which paces the game-over animation.
			if (!world.overflowed
					&& GameClock.ticks % 7L == 0L) {
				world.collapseRows();
			}

			// Paint failures are printed and ignored so that the overlay still draws.
			try {
				world.paint(g);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			drawMenu(g);
			break;
		case 10:
			// The intro shows two figures: (levelIndex+1)*6+10, e.g. 16 on the first level, and
			// the time limit (levelIndex+1)*12+55. The floating title is started only once for
			// each redrawPending.
			byte[] space = {100};
			GameCanvas.drawBackground(g);
			if (GameCanvas.redrawPending) {
				GameCanvas.redrawPending = false;
				GameCanvas.setBanner(null);
				GameCanvas.showFloatingText(120, -50, 120, 31, -1,
                        GameCanvas.concat(GameCanvas.concat(PMIDlet.textResource.strings[78],
                                        new byte[]{100}, false), GameCanvas.numberToText(levelIndex + 1,
                                        1), false), 0xDDDDDD, (byte) 16, 18);
			}

			byte[] timeLabel = GameCanvas.concat(GameCanvas.numberToText(
					(levelIndex + 1) * 12 + 55, 0),
					PMIDlet.textResource.strings[58], false);
			GameCanvas.drawText(
					g,
					GameCanvas.concat(
							GameCanvas.concat(
									GameCanvas.numberToText((levelIndex + 1) * 6 + 10, 0),
									space, false),
							PMIDlet.textResource.strings[76], false),
                    120, 160,
					(byte) 18,
					GameCanvas.defaultFont);
			GameCanvas.drawText(g, timeLabel, 120,
					166,
					(byte) 16,
					GameCanvas.defaultFont);
			GameCanvas.drawOverlay(g);
			break;
		case 13:
			drawPreload(g);
			break;
		default:
			break;
			}

	}

	/**
	 * Must run before the first preload paint: it sets state 13 and resets loadStep. It also
	 * releases the main menu, and the background image stays null if it fails to load.
	 */
	public void enterPreload() {
		showBackdrop = true;
		GameCanvas.redrawPending = true;
		midlet.gameCanvas.timer.running = true;
		loadStep = 0;
		state = 13;
		midlet.menu = null;

		try {
			backgroundImage = Image
					.createImage("/fennoRex/png/trama.png");
		} catch (IOException e) {
			backgroundImage = null;
		}

	}

	/**
	 * Spreads loading over repaints: step 0 creates or resets the board, steps 1 to 8 call
	 * world.loadStep, and step 9 switches to the level intro.
	 */
	private void drawPreload(Graphics g) {
		boolean flashBorder = false;

		if (this.loadStep < 1) {
			midlet.gameCanvas.timer.running = false;
			System.out.println("empieza precarga");
			if (this.world == null) {
				this.world = new GameBoard();
				this.world.stats[1] = 0;
			} else {
				this.world.reset();
			}
		} else if (this.loadStep < 9) {
			this.world.loadStep();
		} else {
			System.out.println("se acabo precarga");
			this.midlet.gameCanvas.timer.repaintLoop = false;
			GameCanvas.redrawPending = true;
			this.state = 10;
		}

		// loadStep stops growing at 10, so the bar keeps its last width once the intro has taken
		// over.
		if (this.loadStep < 10) {

			++this.loadStep;
			System.gc();
			GameCanvas.drawBackground(g);
			int barX = 20;
			g.setColor(0x5C5AA9);
			if (flashBorder) {
				g.setColor(0xFF0000);
			}

			g.fillRect(barX, 134, 200, 53);
			g.setColor(0);
			g.drawRect(barX, 134, 200, 53);
			int barHeight = 8;
			int step = 595;
			// The fill width is 595*loadStep >> 5. For example, step 1 gives 18 px and step 10
			// gives 185 px of the 186 px track.
			int progressWidth = step * this.loadStep;
			int textHeight = GameCanvas.defaultFont.frameHeight
					+ barHeight + 6;
			// The label and bar are centred as a block in the 53 px panel, and the bar sits one
			// font line below the block's top.
			int barY = 134 + (53 - textHeight >> 1) + 6 + GameCanvas.defaultFont.frameHeight;
			GameCanvas.drawText(g, PMIDlet.textResource.strings[39],
					120, barY - 6,
					(byte) 18, GameCanvas.defaultFont);
			g.setColor(0x999999);
			g.fillRect(27, barY, 186, 8);
			g.setColor(0xFFFFFF);
			g.fillRect(27, barY, progressWidth >> 5, 8);
			this.midlet.gameCanvas.timer.repaintLoop = false;
			showBackdrop = false;
		}

		if (this.midlet.gameCanvas.timer.repaintLoop) {
			this.midlet.gameCanvas.repaint();
		}

	}
}
