package fennoRex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's texts as glyph indices of the bitmap fonts, one text a line of a plain text file.
 */
public class TextResource {
	/**
	 * Glyphs: digits 0-9 are 0-9, letters A-Z 10-35, then these marks; 100 is a space, drawn as
	 * the font's last (blank) frame.
	 */
	public static final String MARKS = "?<>";
	public byte[][] strings;

	public TextResource(String path, boolean packed) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try {
			InputStream in = getClass().getResourceAsStream(path);
			for (int c = in.read(); c != -1; c = in.read()) file.write(c);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] chars = file.toByteArray();
		int lines = 1;
		for (int i = 0; i < chars.length; i++) if (chars[i] == '\n') lines++;
		strings = new byte[lines][];
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int n = 0;
		for (int i = 0; i <= chars.length; i++) {
			if (i == chars.length || chars[i] == '\n') {
				strings[n++] = line.toByteArray();
				line.reset();
			} else if (chars[i] != '\r') {
				line.write(glyph((char) chars[i]));
			}
		}
	}

	private static int glyph(char c) {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'A' && c <= 'Z') return c - 'A' + 10;
		int mark = MARKS.indexOf(c);
		return mark < 0 ? 100 : 36 + mark;
	}

	public byte[] getText(byte id) {
		return strings[id];
	}
}
