// Stand-in for the transaction platform's logger (the platform is not available here): lines go to stderr.
package com.brinofen.hilog4j;

public class Logger {

	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isErrorEnabled() {
		return true;
	}

	public void info(String text) {
		System.err.println("[" + name + "] INFO " + text);
	}

	public void error(String text, Throwable t) {
		System.err.println("[" + name + "] ERROR " + text + " " + t);
	}
}
