package com.evrorio.android.util;

import java.util.ArrayList;
import java.util.List;

public class NumberRange {

	/**
	 * Both ends are inclusive and the list counts down when min >= max: (5, 3) gives [5, 4, 3],
	 * and (2, 2) gives [2].
	 */
	public static List<Integer> createIntegerList(int min, int max) {
		List<Integer> list = new ArrayList<Integer>();
		if (min < max) {
			for (int i = min; i <= max; i++) {
				list.add(i);
			}
		} else {
			for (int i = min;i >= max; i--) {
				list.add(i);
			}
		}
		return list;
	}

	/**
	 * Same order and bounds as createIntegerList, as strings.
	 */
	public static List<String> createStringList(int min, int max) {
		List<String> list = new ArrayList<String>();
		if (min < max) {
			for (int i = min; i <= max; i++) {
				list.add(String.valueOf(i));
			}
		} else {
			for (int i = min;i >= max; i--) {
				list.add(String.valueOf(i));
			}
		}
		return list;
	}
}
