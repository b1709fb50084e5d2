/*
 * Builds inclusive lists of consecutive numbers, as Integer values or decimal strings, counting up
 * or down depending on the order of the two ends.
 */
package com.evrorio.android.util;

import java.util.ArrayList;
import java.util.List;

public class NumberRange {

	/**
	 * Both ends are inclusive and the list counts down when from >= to: (5, 3) gives [5, 4, 3],
	 * and (2, 2) gives [2].
	 */
	public static List<Integer> createIntegerList(int from, int to) {
		List<Integer> list = new ArrayList<Integer>();
		if (from < to) {
			for (int i = from; i <= to; i++) {
				list.add(i);
			}
		} else {
			for (int i = from;i >= to; i--) {
				list.add(i);
			}
		}
		return list;
	}

	/**
	 * Follows the same ordering rules as createIntegerList, converting each number with
	 * String.valueOf: (3, 1) gives ["3", "2", "1"].
	 */
	public static List<String> createStringList(int from, int to) {
		List<String> list = new ArrayList<String>();
		if (from < to) {
			for (int i = from; i <= to; i++) {
				list.add(String.valueOf(i));
			}
		} else {
			for (int i = from;i >= to; i--) {
				list.add(String.valueOf(i));
			}
		}
		return list;
	}
}
