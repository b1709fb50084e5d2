/*
 * Keeps one Otto event bus, shared by every getInstance caller.
 */
package com.evrorio.android.util;

import com.squareup.otto.Bus;

public class BusUtils {

	private static final Bus BUS = new Bus();
	
	public static Bus getInstance() {
		return BUS;
	}

}
