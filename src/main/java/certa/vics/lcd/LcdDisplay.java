package certa.vics.lcd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * A character LCD drawn dot by dot from the glyphs of an LcdFont. Characters are separated by
 * one empty dot column and row, and one empty dot surrounds the text.
 */
public class LcdDisplay extends JComponent {
	private static final long serialVersionUID = 1L;

	public static class Params {
		/** Size of one dot and the gap between dots, in pixels. */
		public int pixelWidth = 3, pixelHeight = 3, pixelGap = 1;
		public Color backgroundColor = new Color(0x9C, 0xC4, 0x3C);
		public Color pixelOffColor = new Color(0x90, 0xB8, 0x38);
		public Color pixelOnColor = new Color(0x20, 0x30, 0x10);
	}

	public final Params params = new Params();

	private LcdFont font;
	private int columnsCount, rowsCount;
	/** Text of each row as set. */
	private String[] texts = new String[0];
	/** The characters shown: rowsCount x columnsCount, padded with spaces. */
	private char[][] chars;

	public LcdDisplay(LcdFont font, int columnsCount, int rowsCount) {
		this.font = font;
		setLcdSize(columnsCount, rowsCount);
	}

	public LcdFont getLcdFont() {
		return font;
	}

	public void setLcdFont(LcdFont font) {
		this.font = font;
		updateSize();
	}

	public int getColumnsCount() {
		return columnsCount;
	}

	/** Changes the character grid; rows that remain keep their text. */
	public void setLcdSize(int columnsCount, int rowsCount) {
		this.columnsCount = columnsCount;
		this.rowsCount = rowsCount;
		texts = Arrays.copyOf(texts, rowsCount);
		chars = new char[rowsCount][columnsCount];
		for (int row = 0; row < rowsCount; row++) {
			if (texts[row] == null)
				texts[row] = "";
			fillRow(row);
		}
		updateSize();
	}

	public String getText(int row) {
		return texts[row];
	}

	public void setText(int row, String text) {
		texts[row] = text;
		fillRow(row);
		repaint();
	}

	/**
	 * The characters shown, [row][column]; writing into it changes the display at the next
	 * repaint.
	 */
	public char[][] getCharsBuffer() {
		return chars;
	}

	private void fillRow(int row) {
		String text = texts[row];
		for (int col = 0; col < columnsCount; col++)
			chars[row][col] = (col < text.length()) ? text.charAt(col) : ' ';
	}

	/** Applies changed params, font or size to the layout. */
	public void updateSize() {
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Insets in = getInsets();
		int sx = params.pixelWidth + params.pixelGap, sy = params.pixelHeight + params.pixelGap;
		return new Dimension(in.left + in.right + (columnsCount * (font.width + 1) + 1) * sx,
				in.top + in.bottom + (rowsCount * (font.height + 1) + 1) * sy);
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Insets in = getInsets();
		g.setColor(params.backgroundColor);
		g.fillRect(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
		int sx = params.pixelWidth + params.pixelGap, sy = params.pixelHeight + params.pixelGap;
		for (int row = 0; row < rowsCount; row++) {
			for (int col = 0; col < columnsCount; col++) {
				int[] glyph = font.getGlyph(font.utf8CharToByte(chars[row][col]));
				int x0 = in.left + (1 + col * (font.width + 1)) * sx;
				int y0 = in.top + (1 + row * (font.height + 1)) * sy;
				for (int y = 0; y < font.height; y++) {
					int dots = (glyph != null) ? glyph[y] : 0;
					for (int x = 0; x < font.width; x++) {
						boolean on = (dots & (1 << (font.width - 1 - x))) != 0;
						g.setColor(on ? params.pixelOnColor : params.pixelOffColor);
						g.fillRect(x0 + x * sx, y0 + y * sy, params.pixelWidth, params.pixelHeight);
					}
				}
			}
		}
	}
}
