package certa.vics.ide.archive;

import certa.vics.lcd.LcdDisplay;
import certa.vics.lcd.LcdFont;
import certa.vics.lcd.fonts.Cyrillic5x8;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws an archive row's message, an ArchiveItemView, as its two lines on a small LCD.
 */
public class LcdTextCellRenderer extends LcdDisplay implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	/**
	 * Pixel height of the LCD, for the table's row height.
	 */
	int lcdHeight;

	public LcdTextCellRenderer() {
		super(new Cyrillic5x8(), 8, 2);
		params.pixelWidth = 2;
		params.pixelHeight = 2;
		params.pixelGap = 0;
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		lcdHeight = getPreferredSize().height;
	}

	public void initLcd(LcdFont font, int cols, int rows) {
		setLcdFont(font);
		setLcdSize(cols, rows);
		lcdHeight = getPreferredSize().height;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		ArchiveItemView ai = (value instanceof ArchiveItemView) ? (ArchiveItemView) value : null;
		setText(0, ai != null ? ai.text.get(0) : "");
		setText(1, ai != null ? ai.text.get(1) : "");
		Color bg = isSelected ? table.getSelectionBackground() : table.getBackground();
		params.backgroundColor = bg;
		params.pixelOffColor = bg;
		params.pixelOnColor = isSelected ? table.getSelectionForeground() : table.getForeground();
		return this;
	}

	/**
	 * The margins around the LCD take the cell's background too.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(params.backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}
}
