// Stand-in for the transaction platform's exception (the platform is not available here).
package com.brinofen.exception;

public class HiException extends Exception {

	public HiException(String code, String arg) {
		super(code + ": " + arg);
	}

	public HiException(Throwable cause) {
		super(cause);
	}
}
