// Stand-in for the bank's pay gateway (not available here): accepts pay requests signed with the
// merchant's key, answers them signed with the pay gateway's key, and serves the reconciliation file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class PayGateway implements HttpHandler {

	private static final String XML = "<?xml version='1.0' encoding='GBK'?>";

	/** The reply Plain of each accepted payment. */
	private final List<String> payments = new ArrayList<String>();

	private int serial;

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String request = new String(Bank.read(exchange), "GBK");
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			Map<String, String> form = fields(request, "&");
			String plain = URLDecoder.decode(String.valueOf(form.get("Plain")), "ISO-8859-1");
			if (verified(plain, URLDecoder.decode(String.valueOf(form.get("Signature")), "ISO-8859-1"))) {
				Bank.reply(exchange, "text/plain; charset=GBK", file(fields(plain, "\\|")).getBytes("GBK"));
			} else {
				error(exchange, "EGW0001", "signature does not verify");
			}
			return;
		}
		String transName = StringUtils.substringBetween(request, "<transName>", "</transName>");
		String plain = StringUtils.substringBetween(request, "<Plain>", "</Plain>");
		String signature = StringUtils.substringBetween(request, "<Signature>", "</Signature>");
		if (transName == null || plain == null || signature == null) {
			error(exchange, "EGW0002", "packet cannot be read");
		} else if (!verified(plain, signature)) {
			error(exchange, "EGW0001", "signature does not verify");
		} else {
			Map<String, String> fields = fields(plain, "\\|");
			String reply = "TranAbbr=IPER|AcqSsn=" + String.format("%012d", ++serial) + "|MercDtTm="
					+ value(fields, "MercDtTm") + "|TermSsn=" + value(fields, "TermSsn") + "|RespCode=00|TermCode="
					+ value(fields, "TermCode") + "|MercCode=" + value(fields, "MercCode") + "|TranAmt="
					+ value(fields, "TranAmt") + "|SettDate=" + new SimpleDateFormat("yyyyMMdd").format(new Date());
			payments.add(reply);
			String packet = XML + "<packet><transName>" + transName + "</transName><Plain>" + reply
					+ "</Plain><Signature>" + Keys.toHex(Keys.sign(Keys.PAYGATE, reply.getBytes("GBK"))) + "</Signature></packet>";
			Bank.reply(exchange, "text/xml; charset=GBK", packet.getBytes("GBK"));
		}
	}

	/** One line a payment of the merchant settled on OSttDate: the values of its reply Plain. */
	private String file(Map<String, String> query) {
		StringBuilder file = new StringBuilder();
		for (String payment : payments) {
			Map<String, String> fields = fields(payment, "\\|");
			if (value(fields, "MercCode").equals(query.get("MercCode"))
					&& value(fields, "SettDate").equals(query.get("OSttDate"))) {
				file.append(StringUtils.join(fields.values(), '|')).append("\r\n");
			}
		}
		return file.toString();
	}

	private static boolean verified(String plain, String signature) {
		try {
			return Keys.verify(Keys.MERCHANT, plain.getBytes("GBK"), Keys.fromHex(signature));
		} catch (Exception e) { // not hex
			return false;
		}
	}

	private static void error(HttpExchange exchange, String code, String message) throws IOException {
		String packet = XML + "<packet><ErrorCode>" + code + "</ErrorCode><ErrorMsg>" + message + "</ErrorMsg></packet>";
		Bank.reply(exchange, "text/xml; charset=GBK", packet.getBytes("GBK"));
	}

	/** name=value pairs, in order; a name without '=' has an empty value. */
	private static Map<String, String> fields(String text, String separator) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String field : text.split(separator)) {
			int equals = field.indexOf('=');
			if (equals > 0) {
				fields.put(field.substring(0, equals), field.substring(equals + 1));
			} else if (field.length() > 0) {
				fields.put(field, "");
			}
		}
		return fields;
	}

	private static String value(Map<String, String> fields, String name) {
		return StringUtils.defaultString(fields.get(name));
	}
}
