package fennoRex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu: 0 title, 2 options, 3 about, 10 high scores (with a new score's initials).
 */
public class MenuScreen {
	public byte state;
	private final PMIDlet midlet;
	private int selected = 0, column = 0;
	/** Texts of the options: new game, continue, high scores, about, exit. */
	private static final byte[] optionTexts = {1, 0, 2, 3, 9};

	public MenuScreen(PMIDlet midlet, boolean returning) {
		this.midlet = midlet;
		state = (byte) (returning ? 2 : 0);
	}

	public void init() {
		refresh();
		PMIDlet.soundManager.play((byte) 0);
	}

	// Reads the table from the store. With a new high score (GameScreen shifted the scores), the
	// names below its row shift down too, and its row starts as AAA.
	public void refresh() {
		PMIDlet.scores = RecordStore.loadInts(3, 5);
		for (int i = 0; i < PMIDlet.scoreNames.length; i++) PMIDlet.scoreNames[i] = RecordStore.loadBytes(4 + i, 3);
		int rank = GameScreen.highScoreRank;
		if (rank != -1) {
			for (int i = PMIDlet.scoreNames.length - 1; i > rank; i--) PMIDlet.scoreNames[i] = PMIDlet.scoreNames[i - 1];
			PMIDlet.scoreNames[rank] = new byte[] {10, 10, 10};
		}
	}

	public void paint(Graphics g) {
		GameCanvas.drawBackground(g);
		byte[][] texts = PMIDlet.textResource.strings;
		switch (state) {
		case 0:
			GameCanvas.drawText(g, GameScreen.titleBytes, 120, 120, (byte) 0x11, GameCanvas.titleFont);
			if (GameCanvas.blinkOn) GameCanvas.drawText(g, GameScreen.hintBytes, 120, 220, (byte) 0x11, GameCanvas.defaultFont);
			break;
		case 2:
			GameCanvas.drawText(g, GameScreen.titleBytes, 120, 120, (byte) 0x11, GameCanvas.titleFont);
			GameCanvas.drawText(g, GameCanvas.concat(texts[optionTexts[selected]], new byte[0], true), 120, 213, (byte) 0x11, GameCanvas.defaultFont);
			GameCanvas.drawSoftKeys(g, null, texts[14]);
			break;
		case 3:
			GameCanvas.drawText(g, texts[3], 120, 50, (byte) 0x11, GameCanvas.titleFont);
			for (int i = 18; i < 24; i++) GameCanvas.drawText(g, texts[i], 120, 100 + (i - 18) * 24, (byte) 0x11, GameCanvas.defaultFont);
			break;
		case 10:
			GameCanvas.drawText(g, texts[2], 120, 50, (byte) 0x11, GameCanvas.titleFont);
			for (int i = 0; i < PMIDlet.scores.length; i++) {
				int y = 110 + i * 30;
				GameCanvas.drawText(g, PMIDlet.scoreNames[i], 60, y, (byte) 0x01, GameCanvas.titleFont);
				GameCanvas.drawText(g, GameCanvas.numberToText(PMIDlet.scores[i], 0), 180, y, (byte) 0x21, GameCanvas.titleFont);
			}
			// The letter being entered is underlined.
			if (GameScreen.highScoreRank != -1 && GameCanvas.blinkOn) {
				g.setColor(0xFFFFFF);
				g.fillRect(60 + column * GameCanvas.titleFont.frameWidth, 110 + GameScreen.highScoreRank * 30 + 9, GameCanvas.titleFont.frameWidth, 2);
			}
			break;
		}
	}

	public void keyPressed(int key) {
		switch (state) {
		case 0:
			state = 2;
			break;
		case 2:
			// 4 and 6 cycle the options, skipping CONTINUE until a level was cleared.
			if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
				do {
					selected = (selected + (key == Canvas.KEY_NUM4 ? 4 : 1)) % optionTexts.length;
				} while (selected == 1 && !PMIDlet.flags[2]);
			} else if (key == Canvas.KEY_NUM5 || key == -7) {
				choose();
			}
			break;
		case 3:
			state = 2;
			PMIDlet.soundManager.play((byte) 0);
			break;
		case 10:
			int rank = GameScreen.highScoreRank;
			if (rank == -1) {
				state = 2;
				break;
			}
			// 2 and 8 cycle the letter (glyphs 10..35), 4 and 6 move, 5 saves the names.
			byte[] name = PMIDlet.scoreNames[rank];
			if (key == Canvas.KEY_NUM2) name[column] = (byte) (name[column] == 35 ? 10 : name[column] + 1);
			else if (key == Canvas.KEY_NUM8) name[column] = (byte) (name[column] == 10 ? 35 : name[column] - 1);
			else if (key == Canvas.KEY_NUM4) column = (column + 2) % 3;
			else if (key == Canvas.KEY_NUM6) column = (column + 1) % 3;
			else if (key == Canvas.KEY_NUM5) {
				for (int i = 0; i < PMIDlet.scoreNames.length; i++) RecordStore.saveBytes((byte) (4 + i), PMIDlet.scoreNames[i]);
				GameScreen.highScoreRank = -1;
			}
			break;
		}
	}

	private void choose() {
		switch (selected) {
		case 0:
		case 1:
			// A new game starts at level 0; continue at the level stored in record 2.
			GameScreen.levelIndex = selected == 0 ? 0 : RecordStore.loadBytes(2, 1)[0];
			midlet.gameScreen.enterPreload();
			break;
		case 2:
			state = 10;
			break;
		case 3:
			state = 3;
			PMIDlet.soundManager.play((byte) 1);
			break;
		case 4:
			midlet.exitApp();
			break;
		}
	}
}
