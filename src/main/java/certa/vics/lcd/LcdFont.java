package certa.vics.lcd;

import java.util.HashMap;
import java.util.Map;

/**
 * Character generator of a character LCD: maps Unicode characters to the one-byte codes the
 * controller's display shows, and holds the dot glyph of each code for drawing in the IDE.
 */
public abstract class LcdFont {
	/** Glyph width and height in dots. */
	public final int width, height;
	/**
	 * glyphs[code][row]: the dots of one glyph row, the leftmost dot in bit (width - 1); null for
	 * codes the font does not draw.
	 */
	protected final int[][] glyphs = new int[256][];
	/** Unicode character to code. */
	protected final Map<Character, Byte> codes = new HashMap<Character, Byte>();

	protected LcdFont(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** True if the font has a code for the character. */
	public boolean canDisplay(char c) {
		return codes.containsKey(c);
	}

	/** The LCD code of the character; a character the font lacks is shown as '?'. */
	public byte utf8CharToByte(char c) {
		Byte b = codes.get(c);
		return (b != null) ? b : codes.get('?');
	}

	/**
	 * Writes the codes of the string into the whole buffer: the string is cut at buf.length and a
	 * shorter one is padded with the code of the space.
	 */
	public void encodeString(String s, byte[] buf) {
		for (int i = 0; i < buf.length; i++)
			buf[i] = utf8CharToByte((i < s.length()) ? s.charAt(i) : ' ');
	}

	/** The dot rows of the glyph of a code (0..255), or null if the font does not draw it. */
	public int[] getGlyph(int code) {
		return glyphs[code & 0xFF];
	}
}
