package certa.vics.ide;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell label with a fixed alignment and horizontal padding. Font and colours are reset from
 * the table on every call, null shows as empty, and "&lt;html&gt;" text gives its real
 * multi-line preferred size.
 */
public class IdeTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	protected final int padding;

	public IdeTableCellRenderer(int horizontalAlignment, int padding) {
		this.padding = padding;
		setHorizontalAlignment(horizontalAlignment);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setBorder(new CompoundBorder(getBorder(), new EmptyBorder(0, padding, 0, padding)));
		return this;
	}
}
