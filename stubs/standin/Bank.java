// Stand-in for the bank (not available here): its pay gateway over http and https, its signing
// service and its bank front, on 127.0.0.1 only, answering from what they get with the keys that
// stubs/keys.sh makes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Bank {

	/** Bank PAY_PORT PAY_TLS_PORT SIGN_PORT FRONT_PORT (0 takes a free port). */
	public static void main(String[] args) throws Exception {
		for (HttpServer server : start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				Integer.parseInt(args[3]))) {
			System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
		}
	}

	/** Starts the servers; the caller stops them. */
	public static HttpServer[] start(int payPort, int payTlsPort, int signPort, int frontPort) throws Exception {
		PayGateway gateway = new PayGateway();
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", payTlsPort), 0);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(Keys.load("tls.jks"), Keys.PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		tls.setHttpsConfigurator(new HttpsConfigurator(context));
		return new HttpServer[] { serve(HttpServer.create(new InetSocketAddress("127.0.0.1", payPort), 0), gateway),
				serve(tls, gateway), serve(HttpServer.create(new InetSocketAddress("127.0.0.1", signPort), 0), new SignService()),
				serve(HttpServer.create(new InetSocketAddress("127.0.0.1", frontPort), 0), new BankFront()) };
	}

	private static HttpServer serve(HttpServer server, HttpHandler handler) {
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static byte[] read(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
