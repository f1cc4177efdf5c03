package certa.vics.ide.archive;

import certa.vics.ide.variables.VariableRef;

import java.util.ArrayList;

/**
 * One archive row: the bool variable (null for an empty row) and the two LCD lines of its message.
 */
public class ArchiveItemView {
	VariableRef var;
	final ArrayList<String> text = new ArrayList<String>(2);

	public ArchiveItemView(VariableRef var, String line1, String line2) {
		this.var = var;
		text.add(line1);
		text.add(line2);
	}
}
