package standin;

/*
 * Local stand-in for the outside ETS community chat server: not the real server, a small
 * working replacement written from what app.chat.ui.ChatClientPanel sends and reads.
 * HTTP on 127.0.0.1, path /ChatServer/ChatServlet, one GET parameter msg = Base64 (lines of
 * 76 chars) of "senderId|\r\nroom|\r\ncommand|\r\narg|\r\ndata". It keeps rooms, their users
 * and a message queue per user; users that send nothing for 60 s are dropped.
 * Start: java -cp target/classes standin.ChatServer 8080
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatServer {

	public static final String PATH = "/ChatServer/ChatServlet";
	static final long IDLE_MILLIS = 60000;
	static final int MAX_TEXT = 500;

	static class User {
		long lastSeen;
		StringBuilder queue = new StringBuilder();
	}

	// room -> clientId -> user
	private final Map<String, Map<String, User>> rooms = new LinkedHashMap<String, Map<String, User>>();
	private final HttpServer server;

	private ChatServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static ChatServer start(int port) throws IOException {
		return new ChatServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Chat server stand-in at http://127.0.0.1:" + s.getPort() + PATH);
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		int status = 200;
		String[] f = parse(ex.getRequestURI().getRawQuery());
		if (f == null) {
			status = 400;
			reply = "Bad request: expected msg=<Base64 of sender|room|command|arg|data>";
		} else {
			reply = process(f[0], f[1], f[2], f[3], f[4]);
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String[] parse(String query) {
		if (query == null)
			return null;
		for (String p : query.split("&")) {
			if (p.startsWith("msg=")) {
				try {
					String text = URLDecoder.decode(p.substring(4), StandardCharsets.UTF_8);
					String[] f = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8).split("\\|\r\n", 5);
					return f.length == 5 && f[0].length() > 0 && f[1].length() > 0 ? f : null;
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		}
		return null;
	}

	synchronized String process(String sender, String room, String cmd, String arg, String data) {
		long now = System.currentTimeMillis();
		for (Iterator<Map<String, User>> r = rooms.values().iterator(); r.hasNext();) {
			Map<String, User> users = r.next();
			users.values().removeIf(u -> now - u.lastSeen > IDLE_MILLIS);
			if (users.isEmpty())
				r.remove();
		}
		Map<String, User> users = rooms.computeIfAbsent(room, k -> new LinkedHashMap<String, User>());
		User me = users.computeIfAbsent(sender, k -> new User());
		me.lastSeen = now;
		switch (cmd) {
		case "reg":
		case "msgs":
			String queued = me.queue.toString();
			me.queue.setLength(0);
			return encode(queued);
		case "users":
			return encode(String.join("|", users.keySet()));
		case "sendmsg":
			if (data.length() > MAX_TEXT)
				return "Message not sent: it is longer than " + MAX_TEXT + " characters.";
			if (arg.equals(room)) {
				String record = record(sender, "*ALL*_" + room, room, data);
				for (Map.Entry<String, User> e : users.entrySet()) {
					if (!e.getKey().equals(sender))
						e.getValue().queue.append(record);
				}
				return "s";
			}
			User to = users.get(arg);
			if (to == null)
				return "Message not sent: " + arg + " is not in this chat room.";
			to.queue.append(record(sender, room, arg, data));
			return "s";
		default:
			return "Unknown command: " + cmd;
		}
	}

	/** One message as the client reads it: sender|room|target|NNNNN text, NNNNN its length in chars. */
	private static String record(String sender, String room, String target, String text) {
		return sender + "|" + room + "|" + target + "|" + String.format("%05d", text.length()) + text;
	}

	private static String encode(String s) {
		return Base64.getMimeEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
