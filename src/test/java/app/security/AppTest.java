package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AppTest {

	@Test
	public void plainTextIsNotConverted() {
		String text = "Which is true if a < b?\nPick one.";
		Object[] r = App.toHtml(null, text);
		assertEquals(Boolean.FALSE, r[0]);
		assertEquals(text, r[1]);
	}

	@Test
	public void bankMarkupBecomesHtml() {
		Object[] r = App.toHtml("bank1", "Is ///a  &&  b/// valid?\n<java>int x = 1; // one\n</java>after");
		assertEquals(Boolean.TRUE, r[0]);
		assertEquals("Is <code>a&nbsp; &amp;&amp;&nbsp; b</code> valid?<br><pre><b><font color=\"#7f0055\">int</font></b>"
				+ " x = 1; <font color=\"#3f7f5f\">// one</font>\n</pre>after", r[1]);
	}

	@Test
	public void htmlIsLeftAsItIs() {
		String html = "<html><body>Is ///this/// <code>code</code>?</body></html>";
		Object[] r = App.toHtml(null, html);
		assertEquals(Boolean.FALSE, r[0]);
		assertEquals(html, r[1]);
	}

	@Test
	public void getAndFormPostReachTheServer() throws Exception {
		final String[] seen = new String[4];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ets", exchange -> {
			seen[0] = exchange.getRequestMethod();
			seen[1] = exchange.getRequestURI().getRawQuery();
			seen[2] = exchange.getRequestHeaders().getFirst("Content-Type");
			seen[3] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = (seen[0].equals("GET") ? "true;newer" : "status=ok").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		try {
			String url = "127.0.0.1:" + server.getAddress().getPort() + "/ets";
			assertEquals("true;newer", App.queryServer("http://" + url + "?orderid=7", "bank 1", "2", "0"));
			assertEquals("GET", seen[0]);
			assertEquals("orderid=7&src=etsviewer&cmd=checkupdate&bankid=bank+1&majorversion=2&minorversion=0", seen[1]);

			assertEquals("true;newer", App.fetchUrl(url + "?BankID=b"));
			assertEquals("BankID=b", seen[1]);

			assertEquals("status=ok", App.postForm("http://" + url, "bankid=b&majorversion=1", "a+b/c="));
			assertEquals("POST", seen[0]);
			assertEquals("application/x-www-form-urlencoded", seen[2]);
			assertEquals("bankid=b&majorversion=1&data=a%2Bb%2Fc%3D", seen[3]);
		} finally {
			server.stop(0);
		}
	}
}
