// Stand-in for the transaction platform's message (the platform is not available here).
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

public class HiMessage {

	private final HiETF body = new HiETF();

	private final Map<String, Object> head = new HashMap<String, Object>();

	public HiMessage() {
	}

	/** A copy: the same body values and head items, in maps of its own. */
	public HiMessage(HiMessage msg) {
		body.putAll(msg.body);
		head.putAll(msg.head);
	}

	public HiETF getETFBody() {
		return body;
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public Object getHeadItem(String name) {
		return head.get(name);
	}
}
