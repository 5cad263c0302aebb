// Stand-in for the transaction platform's message context (the platform is not available here).
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

public class HiMessageContext {

	private HiMessage currentMsg;

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public HiMessageContext(HiMessage msg) {
		currentMsg = msg;
	}

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public void setCurrentMsg(HiMessage msg) {
		currentMsg = msg;
	}

	public Object getProperty(String type, String name) {
		return properties.get(type + "." + name);
	}

	public void setProperty(String type, String name, Object value) {
		properties.put(type + "." + name, value);
	}
}
