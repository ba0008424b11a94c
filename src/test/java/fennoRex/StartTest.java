/*
 * Checks what a fresh start leaves behind. After Phone.start the test expects loading step 6 with
 * the title showing, the default records in the store, flags read back, texts as glyph indices,
 * and SpriteSheet cutting, recolouring and mirroring frames. The sprite tests draw a frame into a
 * blank 24 by 24 image. They compare its ARGB pixels with pixels read straight from the PNG or
 * with each other.
 */
package fennoRex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
	private PMIDlet midlet;

	@Before
	public void start() {
		midlet = Phone.start();
	}

	@Test
	public void loadingEndsOnTheTitle() {
		assertEquals(6, midlet.step);
		assertEquals(0, midlet.menu.state);
		// assertSame: the title is text 16's own array, not a copy.
		assertSame(PMIDlet.textResource.strings[16], GameScreen.titleBytes);
	}

	@Test
	public void storeDefaultsAreWrittenOnceAndReadBack() {
		// Record 3 holds the five scores, records 4 to 8 the names, and record 2 the continue
		// level.
		assertArrayEquals(new int[] {50000, 25000, 10000, 5000, 2500}, RecordStore.loadInts(3, 5));
		for (int i = 4; i <= 8; i++) assertArrayEquals(new byte[] {13, 10, 27}, RecordStore.loadBytes(i, 3));
		assertArrayEquals(new byte[] {0}, RecordStore.loadBytes(2, 1));
		// flags[0] starts as SoundManager.enabled, so a phone without MIDI players starts with
		// sound off.
		assertArrayEquals(new boolean[] {SoundManager.enabled, false, false}, PMIDlet.flags);

		// 0x12345678 is written as bytes 12, 34, 56, 78, high first; -1 becomes four 0xFF bytes,
		// and loadInts rebuilds it with & 0xFF and shifts.
		RecordStore.saveInts((byte) 3, new int[] {7, -1, 0x12345678, 0, 1});
		// The store already holds the records, so created stays false and nothing is overwritten.
		new RecordStore(8);
		assertFalse(RecordStore.created);
		assertArrayEquals(new int[] {7, -1, 0x12345678, 0, 1}, RecordStore.loadInts(3, 5));
	}

	@Test
	public void flagsAreReadBackAfterARestart() {
		// Sound off in the pause menu, then a level cleared, which saves the continue flag.
		GameBoard world = Phone.play(midlet);
		Phone.press(midlet, Phone.RIGHT_SOFT, 54, 53, 52, 53);
		// Setting stats[3] to 0 is expected to clear the level, reaching state 4.
		world.stats[3] = 0;
		Phone.waitFor(() -> GameScreen.state == 4);
		Phone.press(midlet, Phone.LEFT_SOFT);
		PMIDlet again = Phone.restart(midlet);
		assertNotSame(midlet, again);
		// Sound stays off and the continue flag is set, both read back from record 1.
		assertArrayEquals(new boolean[] {false, false, true}, PMIDlet.flags);
	}

	@Test
	public void textsBecomeGlyphs() {
		// EXIT GAME? : letters from 10, a space is 100, ? the first mark after the letters.
		assertArrayEquals(new byte[] {14, 33, 18, 29, 100, 16, 10, 22, 14, 36}, PMIDlet.textResource.getText((byte) 13));
		// Text 58 begins with a space, glyph 100.
		assertArrayEquals(new byte[] {100, 28, 14, 12, 24, 23, 13, 28}, PMIDlet.textResource.strings[58]);
		// An empty line becomes a zero-length text.
		assertEquals(0, PMIDlet.textResource.strings[8].length);
	}

	@Test
	public void spriteSheetCutsRowByRow() throws Exception {
		Image sheet = Image.createImage("/fennoRex/png/bk0.png");
		// Six frames a row; with heights 20 and 24, the second row starts at 24.
		SpriteSheet blocks = new SpriteSheet("bk0", 36, 6, 24, 24, null, null, false, null);
		// Frame 13, six a row, is row 2, column 1: x = 1 * 24 = 24, y = 2 * 24 = 48.
		assertArrayEquals(pixels(sheet, 24, 48, 24, 24), drawn(blocks, 13, 0, 24, 24));
		SpriteSheet uneven = new SpriteSheet("bk0", 0, 2, 24, 0, null, new byte[] {20, 24, 24}, false, null);
		// Frame 2, two a row, is the first of row 1: x 0, y 24.
		assertArrayEquals(pixels(sheet, 0, 24, 24, 24), drawn(uneven, 2, 0, 24, 24));
	}

	@Test
	public void spriteSheetRecoloursAndMirrors() throws Exception {
		Image sheet = Image.createImage("/fennoRex/png/bk0.png");
		byte[] sizes = new byte[36];
		for (int i = 0; i < 36; i++) sizes[i] = 24;
		// The last frame's first pixel (bank 5, red, its edge) is the colour that turns blue.
		int edge = pixels(sheet, 0, 120, 1, 1)[0], otherEdge = pixels(sheet, 0, 0, 1, 1)[0];
		SpriteSheet recoloured = new SpriteSheet("bk0", 36, 6, 24, 24, sizes, sizes, false, new int[] {0xFF0000FF});
		// Frame 30 is row 5, column 0, at y = 5 * 24 = 120, where edge was read.
		assertEquals(0xFF0000FF, drawn(recoloured, 30, 0, 1, 1)[0]);
		assertEquals(otherEdge, drawn(recoloured, 0, 0, 1, 1)[0]);
		// The two edge colours differ, so frame 0 keeping its own shows that only the one listed
		// colour is replaced.
		assertNotEquals(edge, otherEdge);

		// Layer -1 draws the frame mirrored left to right; glyph 7 is not symmetric.
		SpriteSheet font = new SpriteSheet("font0", 40, 40, 8, 10, null, null, true, null);
		int[] plain = drawn(font, 7, 0, 8, 10), mirrored = drawn(font, 7, -1, 8, 10);
		assertFalse(java.util.Arrays.equals(plain, mirrored));
		// Each pixel at x in the mirrored frame matches the plain one at 7 - x.
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 8; x++) assertEquals(plain[y * 8 + x], mirrored[y * 8 + 7 - x]);
	}

	private static int[] drawn(SpriteSheet sheet, int frame, int layer, int w, int h) {
		Image image = Image.createImage(24, 24);
		Graphics g = image.getGraphics();
		// Layer as given; anchor 0 puts the frame's corner at (0, 0).
		sheet.drawFrame(g, frame, 0, 0, layer, (byte) 0);
		return pixels(image, 0, 0, w, h);
	}

	private static int[] pixels(Image image, int x, int y, int w, int h) {
		int[] argb = new int[w * h];
		// A scan length of w packs the rows, so pixel (x, y) is at index y * w + x.
		image.getRGB(argb, 0, w, x, y, w, h);
		return argb;
	}
}
