package standin;

/*
 * Local stand-in for the vendor's licence server: not the real server, and it never issues a key.
 * HTTP on 127.0.0.1; every request, on any path, gets the refusal that
 * app.quiz.ui.LicensePanel.performDownload reads ("message=" and the text it shows).
 * Start: java -cp target/classes standin.LicenseServer 8081
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

	static final String REFUSAL = "message=No licence is issued: this local stand-in of the licence server refuses every request.";

	private final HttpServer server;

	private LicenseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static LicenseServer start(int port) throws IOException {
		return new LicenseServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		LicenseServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("Licence server stand-in (refuses every request) at http://127.0.0.1:" + s.getPort() + "/license");
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
