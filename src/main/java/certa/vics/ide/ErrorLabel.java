package certa.vics.ide;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Red validation message, shown and hidden by its panel.
 */
public class ErrorLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public ErrorLabel(String text) {
		super(text);
		setForeground(Color.RED);
	}
}
