/*
 * Swing helpers for the IDE: yes/no prompts, keyboard binding of actions, split-pane and toolbar
 * styling, popup buttons, LCD preview setup and table column reordering. BorderedPanel is a titled
 * panel whose caption colours follow keyboard focus. Every panel shares one static reference to
 * the focused panel, so when focus moves, both the old and the new panel get focusChanged.
 * IdeDialog is a modal dialog that uses the main frame's input context.
 */
package certa.vics.ide;

import certa.vics.Utils;
import certa.vics.ide.ui.WindowView;
import certa.vics.lcd.LcdDisplay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.im.InputContext;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class IdeUtils {
	public static boolean confirmDialog(Object msg) {
		// With a null parent the prompt is not tied to any window. Only Yes returns true; No or
		// closing the prompt returns false.
		return JOptionPane.showConfirmDialog(null, msg, "Внимание", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public static void bindActions(JComponent c, ActionsBundle actions) {
		InputMap imap = c.getInputMap();
		ActionMap amap = c.getActionMap();

		// getInputMap() is the focused-component map. The action object itself is the key that
		// links the input map to the action map, and actions with no accelerator are skipped.
		for(IdeAction a : actions.list) {
			if (a.accelerator != null) {
				imap.put(a.accelerator, a);
				amap.put(a, a);
			}
		}
	}

	public static void setupDivider(JSplitPane split) {
		split.setBorder(null);
		split.setDividerSize(8);
		SplitPaneUI ui = split.getUI();
		// The divider's own border is only reachable through the basic split-pane UI.
		if (ui instanceof BasicSplitPaneUI) {
			((BasicSplitPaneUI) ui).getDivider().setBorder(null);
		}
	}

	public static JComponent addMargins(JComponent c, int top, int left, int bottom, int right) {
		// The empty border wraps outside the existing one, so margins of 4 on each side add 4
		// pixels outside the current border.
		c.setBorder(new CompoundBorder(new EmptyBorder(top, left, bottom, right), c.getBorder()));
		return c;
	}

	public static JToolBar newToolBar() {
		JToolBar tb = new JToolBar() {
			private static final long serialVersionUID = 1L;

			@Override
			public void addSeparator() {
				// Every plain addSeparator call gets a fixed 16x28 gap.
				addSeparator(new Dimension(16, 28));
			}
		};
		tb.setFloatable(false);
		tb.setRollover(true);
		// Zero gaps pack the buttons tightly from the left.
		tb.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		return tb;
	}

	public static JButton newPopupButton(final JPopupMenu popup, String imageFile, String toolTip) {
		JButton button = new JButton();
		button.setFocusable(false);
		button.setIcon(Utils.loadImageIcon(imageFile));
		button.setToolTipText(toolTip);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The popup opens on press, at the cursor position within the button.
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		return button;
	}

	public static MouseListener createOnClickFocuser(Component target) {
		return new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				target.requestFocusInWindow();
			}
		};
	}

	public abstract static class BorderedPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		protected JPanel bar;
		protected JLabel text;
		protected JPanel contents;
		protected MyLineBorder border;
		protected MouseListener focuser = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				titleClicked();
			}
		};
		/**
		 * Static and shared by every BorderedPanel, so at most one of them is drawn in active
		 * colours.
		 */
		private static BorderedPanel focusedPanel;

		public BorderedPanel(JPanel contents, String title) {
			super(new BorderLayout());
			this.border = new MyLineBorder();
			this.contents = contents;

			this.bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			this.text = new JLabel(title);
			bar.add(text);
			// super.add is needed here because this class's add(comp, constraints) redirects into
			// contents.
			super.add(bar, BorderLayout.PAGE_START);
			super.add(contents, BorderLayout.CENTER);
			setBorder(border);

			// Every panel starts in inactive colours until updateFocus claims focus for it.
			unfocus();

			bar.addMouseListener(focuser);
			contents.addMouseListener(focuser);
		}

		public void titleClicked() {
		}

		protected abstract void focusChanged();

		/**
		 * Subclass components added with constraints go into the contents panel below the title
		 * bar.
		 */
		@Override
		public void add(Component comp, Object constraints) {
			contents.add(comp, constraints);
		}

		public void setTitle(String text) {
			this.text.setText(text);
		}

		private void unfocus() {
			bar.setBackground(SystemColor.inactiveCaption);
			this.border.setLineColor(SystemColor.inactiveCaptionBorder);
			text.setForeground(SystemColor.inactiveCaptionText);
		}

		public void updateFocus(Component focusOwner) {
			// Acts only when the focus owner lies inside contents and this panel is not already
			// focused. Focus moving to a component outside any panel leaves the last panel active.
			if (contents.isAncestorOf(focusOwner) && focusedPanel != this) {
				BorderedPanel prev = focusedPanel;
				focusedPanel = this;
				bar.setBackground(SystemColor.activeCaption);
				this.border.setLineColor(SystemColor.activeCaption);
				text.setForeground(SystemColor.activeCaptionText);
				// The previous panel is unfocused and notified before this panel's own
				// focusChanged runs.
				if (prev != null) {
					prev.unfocus();
					prev.focusChanged();
				}
				focusChanged();
			}
		}

		public boolean isFocused() {
			return focusedPanel == this;
		}
	}

	static class MyLineBorder extends LineBorder {
		private static final long serialVersionUID = 1L;

		public MyLineBorder() {
			super(Color.BLACK, 1);
		}

		public void setLineColor(Color color) {
			// lineColor is LineBorder's protected field, so the colour changes without creating a
			// new border.
			this.lineColor = color;
		}
	}

	public static class IdeDialog extends JDialog {
		private static final long serialVersionUID = 1L;

		public IdeDialog(JFrame parent, String title) {
			super(parent, title, true);
		}

		@Override
		public InputContext getInputContext() {
			// Requires MainFrame.instance to exist; text input in the dialog then goes through the
			// main frame's input context.
			return MainFrame.instance.getInputContext();
		}
	}

	public static LcdDisplay createLcd(Color background, Color foreground) {
		// Character grid size and font come from WindowView.LCD.
		LcdDisplay lcd = new LcdDisplay(WindowView.LCD.font, WindowView.LCD.columnsCount, WindowView.LCD.rowsCount);
		lcd.params.pixelWidth = 2;
		lcd.params.pixelHeight = 2;
		lcd.params.pixelGap = 0;
		lcd.params.backgroundColor = (background != null) ? background : SystemColor.text;
		// Unlit pixels take the background colour, so only lit pixels are visible.
		lcd.params.pixelOffColor = lcd.params.backgroundColor;
		lcd.params.pixelOnColor = (foreground != null) ? foreground : SystemColor.textText;
		// Called after the pixel parameters are set, so the size reflects the 2x2 pixels with no
		// gap.
		lcd.updateSize();
		lcd.setBorder(UIManager.getBorder("TextField.border"));
		return lcd;
	}

	/**
	 * indices[i] is the current position of the column to place at position i. For columns A, B,
	 * C, the indices {2, 0, 1} give C, A, B.
	 */
	public static void setColumnOrder(TableColumnModel columnModel, int[] indices) {
		if (columnModel.getColumnCount() != indices.length) {
			throw new IllegalArgumentException("Indices count != columns count");
		}
		// Move column data from model into new order array:
		TableColumn[] column = new TableColumn[indices.length];
		for(int i = 0; i < column.length; i++) {
			column[i] = columnModel.getColumn(indices[i]);
		}
		// Delete all columns from model:
		while(columnModel.getColumnCount() > 0) {
			columnModel.removeColumn(columnModel.getColumn(0));
		}
		// Re-add all columns in proper order:
		for(int i = 0; i < column.length; i++) {
			columnModel.addColumn(column[i]);
		}
	}
}
