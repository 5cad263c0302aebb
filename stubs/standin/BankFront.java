// Stand-in for the bank front (not available here): checks a request's length and the merchant's
// signature, answers signed with the bank's key, keeps each accepted transaction and gives them all
// to the reconciliation request, whose transCode is CHKFILE.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

class BankFront implements HttpHandler {

	static final String CHKFILE = "CHKFILE";

	/** Each accepted transaction as serialNo|date|transCode|Base64 of its message|, all on one line. */
	private final StringBuilder transactions = new StringBuilder();

	private int serial;

	public synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] bytes = Bank.read(exchange);
		String request = new String(bytes, "ISO-8859-1");
		String head = StringUtils.defaultString(StringUtils.substringBetween(request, "<head>", "</head>"));
		String transCode = StringUtils.defaultString(StringUtils.substringBetween(head, "<transCode>", "</transCode>"));
		String length = StringUtils.left(request, 6);
		byte[] message = Keys.openMessage(Keys.MERCHANT,
				StringUtils.defaultString(StringUtils.substringBetween(request, "<signature>", "</signature>")));
		String reply;
		if (!length.equals(String.format("%06d", bytes.length))) {
			reply = packet(head, "EFL0001", "length " + length + " is not the " + bytes.length + " bytes received", "");
		} else if (message == null) {
			reply = packet(head, "ESG0001", "the merchant signature does not verify", "");
		} else if (CHKFILE.equals(transCode)) {
			reply = packet(head + "<endFlag>1</endFlag>", "AAAAAAA", "reconciliation file",
					"<body><file>" + transactions + "</file></body>");
		} else {
			String serialNo = String.format("%012d", ++serial);
			transactions.append(serialNo).append('|').append(new SimpleDateFormat("yyyyMMdd").format(new Date()))
					.append('|').append(transCode).append('|').append(Base64.getEncoder().encodeToString(message)).append('|');
			ByteArrayOutputStream replyMessage = new ByteArrayOutputStream();
			replyMessage.write(("serialNo=" + serialNo + "|").getBytes("US-ASCII"));
			replyMessage.write(message);
			reply = packet(head, "AAAAAAA", "accepted",
					"<body><signature>" + Keys.signMessage(Keys.PAYGATE, replyMessage.toByteArray()) + "</signature></body>");
		}
		Bank.reply(exchange, "text/xml", reply.getBytes("ISO-8859-1"));
	}

	private static String packet(String head, String returnCode, String returnMsg, String body) {
		return "<packet><head>" + head + "<returnCode>" + returnCode + "</returnCode><returnMsg>" + returnMsg
				+ "</returnMsg></head>" + body + "</packet>";
	}
}
