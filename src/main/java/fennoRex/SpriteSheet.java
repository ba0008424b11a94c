/*
 * Cuts a PNG into frame images, reading frames left to right and perRow frames per row. Each row
 * advances by the height of its tallest frame. It can also build left-right mirrored copies and
 * apply a colour remap first. The memory this uses is added to a shared total. drawFrame decodes a
 * packed anchor and can paint a coloured strip beside the frame before drawing it.
 */
package fennoRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet loaded from a PNG, cropped into per-frame images.
 */
public class SpriteSheet {

	public int frameCount, frameWidth, frameHeight;
	public byte[] frameWidths, frameHeights;
	private int[] palette = null, spare = null;
	private Image[] frames = null, mirroredFrames = null;
	private boolean withMirrored;
	private final int screenWidth = 240, screenHeight = 320;
	public boolean busy = false;
	public boolean useBackdrop = false;
	private String name;
    public int[] backdropColors;
	public int backdropX = 0, backdropExtra = 0;
	public static int bytesAllocated = 0;

	public SpriteSheet(String sheetName, int count, int perRow, int fw,
			int fh, byte[] widths, byte[] heights, boolean addMirrored,
			int[] recolor) {

		System.gc();
		long freeBefore = Runtime.getRuntime().freeMemory();

		int colIdx = 0;
		int srcX = 0;
		int srcY = 0;
		int maxH = 0;

		name = sheetName;
		withMirrored = addMirrored;
		frameWidth = fw;
		frameHeight = fh;
		frameWidths = widths;
		frameHeights = heights;
		frameCount = count;

		Image sheetImg;
		try {
			sheetImg = Image.createImage("/fennoRex/png/" + sheetName + ".png");
		} catch (Exception e) {
			sheetImg = null;
		}

		// When per-frame size arrays are given, their length overrides count.
		if (frameWidths != null)
			frameCount = frameWidths.length;
		else if (frameHeights != null)
			frameCount = frameHeights.length;

		frames = new Image[frameCount];
		mirroredFrames = withMirrored ? new Image[frameCount] : null;

		// Recolouring needs both size arrays. The block at the sheet's bottom-left, sized like the
		// last frame, supplies the source colours in row-major order, and each one maps to the
		// entry at the same index in recolor.
		if (recolor != null) {
			int last = frameCount - 1;
			frameWidth = frameWidths[last];
			frameHeight = frameHeights[last];
			int[] argb = new int[frameWidth * frameHeight];
			sheetImg.getRGB(argb, 0, frameWidth, 0, sheetImg.getHeight()
					- frameHeight, frameWidth, frameHeight);
			sheetImg = recolor(sheetImg, argb, recolor);
		}

		for (int i = 0; i < frameCount; i++) {
			if (frameWidths != null)
				frameWidth = frameWidths[i];
			if (frameHeights != null)
				frameHeight = frameHeights[i];

			int[] buf = new int[frameWidth * frameHeight];
			sheetImg.getRGB(buf, 0, frameWidth, srcX, srcY, frameWidth,
					frameHeight);
			frames[i] = Image.createRGBImage(buf, frameWidth, frameHeight, true);

			if (withMirrored) {
				// The mirrored copy is the frame flipped left to right.
				int[] mirrored = mirrorRows(buf, frameWidth);
				mirroredFrames[i] = Image.createRGBImage(mirrored, frameWidth,
						frameHeight, true);
			}

			srcX += frameWidth;
			maxH = Math.max(maxH, frameHeight);
			// After perRow frames, reading restarts at x 0 below the tallest frame of the row just
			// read.
			if (colIdx < perRow - 1) {
				colIdx++;
			} else {
				srcX = 0;
				srcY += maxH;
				colIdx = 0;
				maxH = 0;
			}
		}

		sheetImg = null;
		busy = false;
		System.gc();
		// Free memory is measured after gc before and after loading, so the difference
		// approximates the bytes the frames hold.
		int used = (int) (freeBefore - Runtime.getRuntime().freeMemory());
		bytesAllocated += used;
	}

	private final Image recolor(Image src, int[] fromColors, int[] toColors) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getRGB(pixels, 0, w, 0, 0, w, h);

		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// Transparent pixels, opaque black and opaque white are never remapped. Among other
			// colours the first matching source colour wins.
			if (c == 0 || c == 0xff000000 || c == 0xffffffff)
				continue;
			try {
				for (int j = 0; j < toColors.length; j++) {
					if (c == fromColors[j]) {
						pixels[i] = toColors[j];
						break;
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	public final void drawFrame(Graphics g, int index, int x, int y, int layer,
			byte anchor) {
		drawFrameFlags(g, index, x, y, layer, anchor);
	}

	private final void drawFrameFlags(Graphics g, int index, int x, int y,
			int layer, int packed) {
		if (index < 0)
			return;
		if (index > frameCount - 1)
			index = frameCount - 1;

		// High nibble gives the horizontal anchor and low nibble the vertical one: 0 is left or
		// top, 1 is centre, 2 is right or bottom. For example, 0x21 means right and vertical
		// centre.
		byte h = (byte) ((packed >> 4) & 0xF);
		byte v = (byte) (packed & 0xF);
		int hAnchor = Graphics.LEFT, vAnchor = Graphics.TOP;

		// Also leaves frameWidth and frameHeight set to this frame's size.
		if (frameWidths != null)
			frameWidth = frameWidths[index];
		if (frameHeights != null)
			frameHeight = frameHeights[index];

		if (h == 1)
			hAnchor = Graphics.HCENTER;
		else if (h == 2)
			hAnchor = Graphics.RIGHT;

		if (v == 1)
			vAnchor = Graphics.VCENTER;
		else if (v == 2)
			vAnchor = Graphics.BOTTOM;

		// The strip uses y as the frame's bottom edge and needs both size arrays and
		// backdropColors. With right anchoring it fills from x 0 up to the frame's left edge less
		// backdropX; otherwise it starts at the right edge less backdropX and runs off screen.
		if (useBackdrop && h != 1 && v != 1) {
			int bx = x;
			g.setColor(backdropColors[index]);
			if (h == 2) {
				bx -= backdropX + frameWidths[index];
				g.fillRect(0, y - frameHeights[index], bx, frameHeights[index]
						+ backdropExtra);
			} else {
				bx += frameWidths[index] - backdropX;
				g.fillRect(bx, y - frameHeights[index], screenWidth,
						frameHeights[index] + backdropExtra);
			}

		}

		try {
			// Layer -1 selects the mirrored copy, but only when mirrored copies were built.
			if (layer == -1 && withMirrored) {
				g.drawImage(mirroredFrames[index], x, y, vAnchor | hAnchor);
			} else {
				g.drawImage(frames[index], x, y, vAnchor | hAnchor);
			}
		} catch (Exception e) {
		}
	}

	
	/**
	 * Reverses each row of a w-wide pixel array, e.g. a row [a,b,c] becomes [c,b,a].
	 */
	private final int[] mirrorRows(int[] pixels, int w) {
		int h = pixels.length / w;
		int[] mirrored = new int[pixels.length];

		for (int y = 0; y < h; y++) {
			int src = w - 1;
			int dst = 0;
			while (src > -1) {
				mirrored[y * w + dst] = pixels[y * w + src];
				--src;
				++dst;
			}
		}
		return mirrored;
	}
}
