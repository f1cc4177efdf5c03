/*
 * Holds one schedule event as an hour, minute and value, plus an empty flag, and marks its owning
 * table modified when an edit changes it.
 */
package certa.vics.ide.schedule;

public class ScheduleCell {
	final ScheduleTableView table;
	int hour;
	int minute;
	double value;

	public ScheduleCell(ScheduleTableView table) {
		this.table = table;
	}

	public void load(int time, double value) {
		// time is packed as hour*100+minute: 930 gives 9:30, and 2575 is clamped to 23:59.
		hour = limit(time / 100, 0, 23);
		minute = limit(time % 100, 0, 59);
		this.value = value;
		this.empty = false;
	}

	private int limit(int src, int min, int max) {
		if (src > max)
			return max;
		if (src < min)
			return min;
		return src;
	}

	int makeTime() {
		return hour * 100 + minute;
	}

	String getTimeString() {
		// Pads each part to two digits, so hour 9 and minute 5 give "09:05".
		return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "")
				+ minute;
	}

	boolean empty = true;

	public void update(int newHour, int newMinute, double newValue) {
		if (empty || (newHour != hour) || (newMinute != minute)
				|| (newValue != value)) {
			hour = newHour;
			minute = newMinute;
			value = newValue;
			empty = false;
			table.markModified();
		}
	}

	public void clear() {
		empty = true;
		hour = 0;
		minute = 0;
		value = 0;
	}
}
