// Stand-in for the transaction platform's message log (the platform is not available here).
package com.brinofen.bank.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgLogUtil {

	/** Appends a timestamped line to logFile; a null logFile writes nothing. */
	public static void info(String logFile, String text) throws IOException {
		if (logFile == null) {
			return;
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
		try {
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text + "\n");
		} finally {
			out.close();
		}
	}
}
