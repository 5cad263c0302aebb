// Stand-in for the transaction platform's log factory (the platform is not available here).
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(HiMessage msg) {
		return new Logger("message");
	}
}
