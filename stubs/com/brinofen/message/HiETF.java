// Stand-in for the transaction platform's message body (the platform is not available here).
package com.brinofen.message;

import java.util.LinkedHashMap;

/** Values kept by name in the order first set; a null value is allowed. */
public class HiETF extends LinkedHashMap<String, String> {

	public void setChildValue(String name, String value) {
		put(name, value);
	}
}
