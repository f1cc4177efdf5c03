package certa.vics.lcd;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import certa.vics.compiler.WindowString;
import certa.vics.lcd.fonts.Cyrillic5x8;

public class Cyrillic5x8Test {
	private final LcdFont font = new Cyrillic5x8();

	// A window title as the compiler builds it: ASCII at its codes, Cyrillic look-alikes at the
	// Latin codes, other letters at the Cyrillic generator codes, '_' as space, cut at 8 bytes.
	@Test
	public void windowTitleIsEncodedAndCut() {
		byte[] b = new WindowString("Аб Д1_яЁzz", font, 8).Bytes;
		assertArrayEquals(new byte[] {'A', (byte) 0xB2, ' ', (byte) 0xE0, '1', ' ', (byte) 0xC7, (byte) 0xA2}, b);
	}

	// The program ID buffer is zero-filled: a short ID must end in spaces, not 0 codes; a
	// character the LCD lacks becomes '?'.
	@Test
	public void shortStringPaddedWithSpacesAndUnknownIsQuestionMark() {
		byte[] b = new byte[6];
		font.encodeString("Ок€", b);
		assertArrayEquals(new byte[] {'O', (byte) 0xBA, '?', ' ', ' ', ' '}, b);
		assertFalse(font.canDisplay('€'));
	}

	// Every character the font maps is drawn by a glyph of 8 rows of 5 dots; letters and signs
	// are not blank, and no two codes share a glyph (a copy slip in the table).
	@Test
	public void everyMappedCodeHasItsOwnGlyph() {
		Set<Integer> codes = new HashSet<Integer>();
		Set<String> shapes = new HashSet<String>();
		int mapped = 0;
		for (char c = 0; c < 0xFFFF; c++) {
			if (!font.canDisplay(c))
				continue;
			mapped++;
			int code = font.utf8CharToByte(c) & 0xFF;
			int[] g = font.getGlyph(code);
			assertNotNull("glyph of " + c, g);
			assertEquals(8, g.length);
			int dots = 0;
			for (int row : g) {
				assertTrue("glyph of " + c, row >= 0 && row < 32);
				dots |= row;
			}
			assertTrue("blank glyph of " + c, c == ' ' || dots != 0);
			if (codes.add(code))
				assertTrue("same glyph again: " + c, shapes.add(java.util.Arrays.toString(g)));
		}
		// ASCII 0x20..0x7E and the 66 letters of the Russian alphabet
		assertEquals(95 + 66, mapped);
		assertEquals(95 + 47, codes.size());
	}
}
