package certa.vics.ide;

/**
 * Red error line inside a dialog; its text is set before it is shown.
 */
public class DialogErrorLabel extends ErrorLabel {
	private static final long serialVersionUID = 1L;

	public DialogErrorLabel(String text) {
		super(text);
	}
}
