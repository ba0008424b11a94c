package fennoRex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one full-screen canvas: paints the menu or the game, hands them the keys, and draws
 * texts in the bitmap fonts.
 */
public class GameCanvas extends Canvas {
	/** Glyphs in a font sheet: digits, letters, TextResource.MARKS and the blank last frame. */
	private static final int glyphCount = 36 + TextResource.MARKS.length() + 1;
	public static SpriteSheet defaultFont, titleFont;
	public static byte state;
	public static boolean blinkOn = true, redrawPending = false;
	public int elapsed = 0;
	public final PMIDlet midlet;
	public final GameClock timer;
	// The overlay text slides from (x0, y0) to (x1, y1) over its first frames, then stays.
	private static byte[] bannerText = null;
	private static int bannerX0, bannerY0, bannerX1, bannerY1, bannerColor, bannerFrames, bannerFrame;
	private static byte bannerAnchor;

	public GameCanvas(PMIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		defaultFont = new SpriteSheet("font0", glyphCount, glyphCount, 8, 10, null, null, false, null);
		titleFont = new SpriteSheet("font1", glyphCount, glyphCount, 11, 16, null, null, false, null);
		timer = new GameClock(this);
		new Thread(timer).start();
	}

	public static void setMode(byte mode) {
		state = mode;
	}

	protected void paint(Graphics g) {
		elapsed++;
		// The blink turns every 8 frames.
		blinkOn = (elapsed & 8) != 0;
		MenuScreen menu = midlet.menu;
		if (menu != null) menu.paint(g);
		else midlet.gameScreen.renderState(g);
	}

	protected void keyPressed(int keyCode) {
		int key = toKey(keyCode);
		MenuScreen menu = midlet.menu;
		if (menu != null) menu.keyPressed(key);
		else midlet.gameScreen.handleKey(key);
	}

	protected void keyReleased(int keyCode) {
		if (midlet.menu == null && GameScreen.state == 5) midlet.gameScreen.releaseKey(toKey(keyCode));
	}

	// Digits and soft keys stay as they are; the d-pad gives the digits the screens read.
	private int toKey(int keyCode) {
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == -6 || keyCode == -7) return keyCode;
		switch (getGameAction(keyCode)) {
		case UP: return KEY_NUM2;
		case LEFT: return KEY_NUM4;
		case FIRE: return KEY_NUM5;
		case RIGHT: return KEY_NUM6;
		case DOWN: return KEY_NUM8;
		default: return keyCode;
		}
	}

	// The anchor is packed as in SpriteSheet.drawFrame: high nibble horizontal, low vertical.
	public static void drawText(Graphics g, byte[] text, int x, int y, byte anchor, SpriteSheet font) {
		int w = font.frameWidth;
		int h = (anchor >> 4) & 0xF;
		if (h == 1) x -= text.length * w / 2;
		else if (h == 2) x -= text.length * w;
		for (int i = 0; i < text.length; i++) font.drawFrame(g, text[i], x + i * w, y, 0, (byte) (anchor & 0xF));
	}

	// a then b; a marked text stands between arrows, as the option that 4 and 6 change.
	public static byte[] concat(byte[] a, byte[] b, boolean marked) {
		int m = marked ? 2 : 0;
		byte[] text = new byte[a.length + b.length + 2 * m];
		System.arraycopy(a, 0, text, m, a.length);
		System.arraycopy(b, 0, text, m + a.length, b.length);
		if (marked) {
			text[0] = 37; // <
			text[1] = text[text.length - 2] = 100;
			text[text.length - 1] = 38; // >
		}
		return text;
	}

	// The digit glyphs of value, padded with leading zeros to digits.
	public static byte[] numberToText(int value, int digits) {
		String number = String.valueOf(value);
		byte[] text = new byte[Math.max(number.length(), digits)];
		int pad = text.length - number.length();
		for (int i = pad; i < text.length; i++) text[i] = (byte) (number.charAt(i - pad) - '0');
		return text;
	}

	public static void drawSoftKeys(Graphics g, byte[] left, byte[] right) {
		if (left != null) drawText(g, left, 3, 317, (byte) 0x02, defaultFont);
		if (right != null) drawText(g, right, 237, 317, (byte) 0x22, defaultFont);
	}

	public static void setBanner(byte[] text) {
		bannerText = text;
	}

	// hold -1: the text stays until setBanner(null).
	public static void showFloatingText(int x0, int y0, int x1, int y1, int hold, byte[] text, int colour, byte anchor, int frames) {
		bannerX0 = x0;
		bannerY0 = y0;
		bannerX1 = x1;
		bannerY1 = y1;
		bannerColor = colour;
		bannerAnchor = anchor;
		bannerFrames = frames;
		bannerFrame = 0;
		bannerText = text;
	}

	public static void drawOverlay(Graphics g) {
		if (bannerText == null) return;
		if (bannerFrame < bannerFrames) bannerFrame++;
		int x = bannerX0 + (bannerX1 - bannerX0) * bannerFrame / bannerFrames;
		int y = bannerY0 + (bannerY1 - bannerY0) * bannerFrame / bannerFrames;
		g.setColor(bannerColor);
		g.fillRect(0, y - 4, 240, titleFont.frameHeight + 8);
		drawText(g, bannerText, x, y, bannerAnchor, titleFont);
	}

	public static void drawBackground(Graphics g) {
		g.setColor(0x203050);
		g.fillRect(0, 0, 240, 320);
	}
}
