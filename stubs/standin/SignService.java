// Stand-in for the bank's signing service (not available here): signs a message with the merchant's
// key and opens the bank's signed messages; the request's Content-Type says which.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SignService implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		byte[] request = Bank.read(exchange);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if ("INFOSEC_SIGN/1.0".equals(type)) {
			reply.write(("<sign>" + Keys.signMessage(Keys.MERCHANT, request) + "</sign>").getBytes("US-ASCII"));
		} else if ("INFOSEC_VERIFY_SIGN/1.0".equals(type)) {
			byte[] message = Keys.openMessage(Keys.PAYGATE, new String(request, "US-ASCII").trim());
			if (message == null) {
				reply.write("<error>signature does not verify</error>".getBytes("US-ASCII"));
			} else {
				reply.write("<sic>".getBytes("US-ASCII"));
				reply.write(message);
				reply.write("</sic>".getBytes("US-ASCII"));
			}
		} else {
			reply.write(("<error>unknown Content-Type " + type + "</error>").getBytes("US-ASCII"));
		}
		Bank.reply(exchange, "text/plain", reply.toByteArray());
	}
}
