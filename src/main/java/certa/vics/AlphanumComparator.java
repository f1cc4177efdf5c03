/*
 * Orders objects by their toString text, walking both strings in step. Digit runs compare by value
 * with leading zeros dropped, and other characters compare ignoring case. When every compared part
 * matches, the string with more characters left over sorts later.
 */
package certa.vics;

import java.util.Comparator;

/** Natural order of toString(): runs of digits are compared as numbers, so "x2" < "x10". */
public class AlphanumComparator implements Comparator<Object> {
	@Override
	public int compare(Object o1, Object o2) {
		String s1 = o1.toString(), s2 = o2.toString();
		int i1 = 0, i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			char c1 = s1.charAt(i1), c2 = s2.charAt(i2);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = digitsEnd(s1, i1), e2 = digitsEnd(s2, i2);
				String n1 = s1.substring(i1, e1).replaceFirst("^0+(?=.)", "");
				String n2 = s2.substring(i2, e2).replaceFirst("^0+(?=.)", "");
				// A shorter stripped run is the smaller number, e.g. "9" against "10" gives 1 - 2
				// = -1; runs of equal length compare as text, which then matches numeric order.
				int r = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (r != 0)
					return r;
				i1 = e1;
				i2 = e2;
			}
			else {
				int r = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
				if (r != 0)
					return r;
				i1++;
				i2++;
			}
		}
		return (s1.length() - i1) - (s2.length() - i2);
	}

	private static int digitsEnd(String s, int i) {
		while (i < s.length() && Character.isDigit(s.charAt(i)))
			i++;
		return i;
	}
}
