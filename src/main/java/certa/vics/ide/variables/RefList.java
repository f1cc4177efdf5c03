package certa.vics.ide.variables;

import java.util.ArrayList;

/**
 * The places that use a variable, each marked as reading or writing it.
 */
public class RefList<T> {
	private final ArrayList<T> items = new ArrayList<T>();
	private final ArrayList<Boolean> writes = new ArrayList<Boolean>();

	public void add(T item, boolean write) {
		items.add(item);
		writes.add(write);
	}

	public boolean isUsed() {
		return !items.isEmpty();
	}

	public boolean isWritten() {
		return writes.contains(Boolean.TRUE);
	}

	public void clear() {
		items.clear();
		writes.clear();
	}
}
