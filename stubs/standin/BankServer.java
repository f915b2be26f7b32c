package standin;

/*
 * Local stand-in for the question-bank vendor's server: not the real server, a small working replacement written
 * from what the viewer sends and reads (app.security.App, app.ui.MainFrame2, and in app.quiz.ui SessionController,
 * QuestionBankFrame, ResultsTabs, UpdateCheckPanel). HTTP on 127.0.0.1. It keeps what it is sent and answers from
 * it: version checks (viewer and banks), bank files for the update, question ids for dynamic tests, submitted test
 * results, tests synched to the web version, average scores and real exam scores, discussed questions, licence
 * reports. As a stand-in for the vendor's licence function it always refuses: it records each licence report and answers
 * that the order is blocked (the viewer then shows that answer and ends), and it never issues a key. Posted data is
 * decrypted with the bank's private key.
 *
 * Start: java -cp "target/classes:target/lib/*" standin.BankServer 8082 bank.key [datadir] [key=value ...]
 *   bank.key  made by `SecurityUtil gen bank.key`; the bank's bankpublickey is that pair's public key (the second
 *             key it prints, or SecurityUtil.encodeKey(SecurityUtil.loadKeyPair("bank.key").getPublic())).
 *   datadir   optional: bankserver.properties there and the key=value arguments give
 *               etsviewer=1.1              the newest ETS Viewer version (major.minor)
 *               <bankid>=2.0               the newest version of a bank
 *               <bankid>.file=bank-2.0.ets its .ets file in datadir, served at /ETSServer/files/bank-2.0.ets
 *               <bankid>.qids=q1,q2,...    question ids for the bank's dynamic tests
 *               <bankid>.test.<name>=q1,.. question ids for the dynamic test of that criteria name
 *             a dynamic test's parameter noq (or count) picks that many of them at random, in their order;
 *             what it receives is kept in datadir/<kind>.txt (results, synch, exams, topics, licences; tab-separated
 *             lines, read back at start); without datadir it is kept in memory only.
 * A bank points at it with serverurl = http://127.0.0.1:8082/ETSServer/ETSServlet and updateurl =
 * http://127.0.0.1:8082/ETSServer/files/<bankid>.url (whose body is the address of <bankid>.file) or the .ets address;
 * the viewer's own update URL is the same serverurl.
 */

import app.security.SecurityUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class BankServer {

	public static final String PATH = "/ETSServer/ETSServlet";
	public static final String FILES = "/ETSServer/files/";
	static final String[] KINDS = { "results", "synch", "exams", "topics", "licences" };

	private final HttpServer server;
	private final PrivateKey key;
	private final File dir; // null: kept in memory only
	private final Properties conf = new Properties();
	// kind -> rows; every row starts with the bank id
	private final Map<String, List<String[]>> store = new HashMap<String, List<String[]>>();

	private BankServer(int port, String keyFile, File dir, String... settings) throws Exception {
		key = SecurityUtil.loadKeyPair(keyFile).getPrivate();
		this.dir = dir;
		File props = dir == null ? null : new File(dir, "bankserver.properties");
		if (props != null && props.isFile()) {
			try (Reader r = Files.newBufferedReader(props.toPath(), StandardCharsets.UTF_8)) {
				conf.load(r);
			}
		}
		for (String s : settings) {
			int eq = s.indexOf('=');
			if (eq > 0)
				conf.setProperty(s.substring(0, eq), s.substring(eq + 1));
		}
		for (String kind : KINDS) {
			List<String[]> rows = new ArrayList<String[]>();
			File f = dir == null ? null : new File(dir, kind + ".txt");
			if (f != null && f.isFile()) {
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
					rows.add(line.split("\t", -1));
			}
			store.put(kind, rows);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.createContext(FILES, this::serveFile);
		server.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. dir may be null; settings are key=value. */
	public static BankServer start(int port, String keyFile, File dir, String... settings) throws Exception {
		return new BankServer(port, keyFile, dir, settings);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: java standin.BankServer <port> <keyfile> [datadir] [key=value ...]");
			return;
		}
		boolean hasDir = args.length > 2 && args[2].indexOf('=') < 0;
		BankServer s = start(Integer.parseInt(args[0]), args[1], hasDir ? new File(args[2]) : null,
				Arrays.copyOfRange(args, hasDir ? 3 : 2, args.length));
		System.out.println("Bank server stand-in at http://127.0.0.1:" + s.getPort() + PATH);
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		if ("POST".equals(ex.getRequestMethod())) {
			Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
			try {
				reply = post(form.get("bankid"), params(SecurityUtil.decrypt(form.get("data"), key), false));
			} catch (Exception e) {
				reply = "status=false;message=The request could not be read with this server's key: " + e;
			}
		} else {
			try {
				reply = get(params(ex.getRequestURI().getRawQuery(), true), base(ex));
			} catch (Exception e) {
				reply = "Error: " + e;
			}
		}
		send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), reply.startsWith("<html") ? "text/html" : "text/plain");
	}

	/** The bank files: <bankid>.url answers the address of <bankid>.file; an .ets file is sent from datadir. */
	private void serveFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(FILES.length());
		byte[] body = null;
		if (name.endsWith(".url")) {
			String file = conf.getProperty(name.substring(0, name.length() - 4) + ".file");
			if (file != null)
				body = (base(ex) + FILES + file).getBytes(StandardCharsets.UTF_8);
		} else if (dir != null && name.endsWith(".ets") && name.indexOf('/') < 0 && name.indexOf('\\') < 0) {
			File f = new File(dir, name);
			if (f.isFile())
				body = Files.readAllBytes(f.toPath());
		}
		if (body == null)
			send(ex, 404, ("Not found: " + name).getBytes(StandardCharsets.UTF_8), "text/plain");
		else
			send(ex, 200, body, "application/octet-stream");
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + getPort());
	}

	/** a=b&c=d; the viewer's encrypted queries are not URL-encoded, so they are read as they are */
	private static Map<String, String> params(String s, boolean decode) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String p : s == null ? new String[0] : s.split("&")) {
			int eq = p.indexOf('=');
			if (p.length() > 0)
				m.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : decode ? URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8) : p.substring(eq + 1));
		}
		return m;
	}

	// ---- GET commands: src=etsviewer&cmd=...

	synchronized String get(Map<String, String> q, String base) {
		String bankid = q.get("bankid");
		String cmd = String.valueOf(q.get("cmd"));
		switch (cmd) {
		case "checkupdate":
			return checkUpdate(bankid, q.get("majorversion") + "." + q.get("minorversion"), base);
		case "gettopics":
			StringBuilder topics = new StringBuilder();
			int n = 0;
			for (String[] t : rows("topics", bankid)) {
				if (t[1].startsWith(String.valueOf(q.get("qidprefix"))))
					topics.append(++n).append(':').append(t[2]).append(':').append(t[1]).append(" END_TITLE\r\n\r\n");
			}
			return topics.toString();
		case "discuss":
			String[] topic = null;
			for (String[] t : rows("topics", bankid))
				topic = t[1].equals(q.get("qid")) ? t : topic;
			if (topic == null)
				add("topics", bankid, q.get("qid"), "1");
			else
				topic[2] = String.valueOf(number(topic[2]) + 1);
			save("topics");
			return "<html><body><h3>Discussion of question " + esc(q.get("qid")) + "</h3><p>Question bank " + esc(bankid)
					+ ". This question's topic has been opened " + (topic == null ? "1" : topic[2])
					+ " time(s); the viewers of this bank now flag it as discussed.</p></body></html>";
		case "getavgscores":
			if ("submitscores".equals(q.get("xcmd"))) {
				add("exams", bankid, q.get("orderid"), q.get("useremail"), q.get("avgscore"), q.get("examscore"), now(), q.get("etsiid"), q.get("mcip"));
				return "Thank you. Your exam score (" + q.get("examscore") + "%) and your average test score (" + q.get("avgscore")
						+ "%) are stored.";
			}
			return averageScores(bankid, q.get("orderid"), base);
		case "pc":
			add("licences", bankid, q.get("orderid"), q.get("email"), q.get("useremail"), now());
			return "true;true;Order " + q.get("orderid") + " is blocked: this licence server stand-in refuses every order.";
		default:
			return "Error: unknown command " + cmd;
		}
	}

	/** true;message when a newer version than major.minor is known for the id (a bank id, or etsviewer), else false;message */
	private String checkUpdate(String id, String current, String base) {
		String newest = conf.getProperty(String.valueOf(id));
		if (newest == null)
			return "false;This server knows no newer version.";
		int[] n = version(newest), c = version(current);
		if (n[0] < c[0] || n[0] == c[0] && n[1] <= c[1])
			return "false;Version " + n[0] + "." + n[1] + " is the newest.";
		String file = conf.getProperty(id + ".file");
		return "true;Version " + n[0] + "." + n[1] + " is available" + (file == null ? "." : " at " + base + FILES + file);
	}

	private String averageScores(String bankid, String orderid, String base) {
		StringBuilder h = new StringBuilder("<html><body><h3>Average scores of the tests of " + esc(bankid) + "</h3>");
		Map<String, int[]> tests = new TreeMap<String, int[]>(); // test -> {results, sum, best}
		for (String[] r : rows("results", bankid)) {
			int[] t = tests.computeIfAbsent(r[3], k -> new int[3]);
			int score = number(r[4]);
			t[0]++;
			t[1] += score;
			t[2] = Math.max(t[2], score);
		}
		if (tests.isEmpty())
			h.append("<p>No test results have been received for this question bank yet.</p>");
		else
			h.append("<table border=1><tr><th>Test</th><th>Results received</th><th>Average score</th><th>Best score</th></tr>");
		for (Map.Entry<String, int[]> t : tests.entrySet()) {
			int[] v = t.getValue();
			h.append("<tr><td>" + esc(t.getKey().replace("|", " / ")) + "</td><td>" + v[0] + "</td><td>" + v[1] / v[0] + "%</td><td>" + v[2] + "%</td></tr>");
		}
		h.append(tests.isEmpty() ? "" : "</table>").append("<h3>Your tests on the web version</h3>");
		int mine = 0;
		for (String[] r : rows("synch", bankid)) {
			if (r[1].equals(String.valueOf(orderid)))
				h.append(mine++ == 0 ? "<table border=1><tr><th>Environment</th><th>Test</th><th>Attempt</th><th>Score</th><th>Finished</th></tr>" : "")
						.append("<tr><td>" + esc(r[3]) + "</td><td>" + esc(r[4]) + "</td><td>" + esc(r[5]) + "</td><td>" + esc(r[6]) + "%</td><td>" + esc(r[7]) + "</td></tr>");
		}
		h.append(mine == 0 ? "<p>None copied yet (Tools &gt; Synch Web Version).</p>" : "</table>");
		int exams = 0, avg = 0, real = 0;
		for (String[] r : rows("exams", bankid)) {
			exams++;
			avg += number(r[3]);
			real += number(r[4]);
		}
		if (exams > 0)
			h.append("<p>Real exam scores submitted: " + exams + ". Their average test score: " + avg / exams + "%, their average exam score: " + real / exams + "%.</p>");
		h.append("<p><a href=\"" + base + PATH + "?src=etsviewer&cmd=getavgscores&xcmd=submitscores\">Submit your real exam score</a></p>");
		return h.append("</body></html>").toString();
	}

	// ---- POST commands: bankid, majorversion, minorversion and data = the encrypted actualcmd=...&...

	synchronized String post(String bankid, Map<String, String> p) throws Exception {
		String cmd = String.valueOf(p.get("actualcmd"));
		cmd = cmd.substring(cmd.lastIndexOf('.') + 1);
		String orderid = p.get("orderid");
		switch (cmd) {
		case "GetDynamicTestCommand":
			String test = p.get("testname");
			List<String> qids = new ArrayList<String>(Arrays.asList(
					conf.getProperty(bankid + ".test." + test, conf.getProperty(bankid + ".qids", "")).trim().split("[,\\s]+")));
			qids.remove("");
			if (qids.isEmpty())
				return "status=false;message=No questions are kept for the test " + test + " of " + bankid + ".";
			int noq = number(p.containsKey("noq") ? p.get("noq") : String.valueOf(p.get("count")));
			if (noq > 0 && noq < qids.size()) {
				List<String> picked = new ArrayList<String>(qids);
				Collections.shuffle(picked);
				qids.retainAll(new HashSet<String>(picked.subList(0, noq)));
			}
			return "status=true;message=" + qids.size() + " questions;data=" + String.join(",", qids);
		case "SubmitTestResultCommand":
			StringBuilder answers = new StringBuilder();
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (e.getKey().startsWith("qid_"))
					answers.append(e.getKey().substring(4)).append('=').append(e.getValue()).append(' ');
			}
			add("results", bankid, orderid, p.get("useremail"), p.get("testname"), p.get("score"), now(), answers.toString().trim());
			return "status=true;message=The result of " + p.get("testname") + " is stored.";
		case "SynchWebCommand":
			// the web version's copy of the tests is replaced: data = Base64 of a serialized ArrayList of HashMaps
			List<String[]> synch = store.get("synch");
			synch.removeIf(r -> r[0].equals(String.valueOf(bankid)) && r[1].equals(String.valueOf(orderid)));
			String data = p.get("data");
			int copied = 0;
			if (data != null && data.length() > 0 && !"null".equals(data)) {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(SecurityUtil.decodeBase64(data)));
				in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;!*"));
				for (Object o : (List<?>) in.readObject()) {
					Map<?, ?> m = (Map<?, ?>) o;
					Object finished = m.get("finishedAt");
					add("synch", bankid, orderid, m.get("userid"), m.get("testenvname"), m.get("mockname"), m.get("attemptName"),
							m.get("finalscore"), finished instanceof Date ? format((Date) finished) : "in progress", m.get("sectionScores"));
					copied++;
				}
			}
			save("synch");
			return "status=true;message=" + copied + " test(s) copied to the web version.";
		default:
			return "status=false;message=Unknown command " + cmd;
		}
	}

	// ---- the store

	private List<String[]> rows(String kind, String bankid) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] r : store.get(kind)) {
			if (r[0].equals(String.valueOf(bankid)))
				rows.add(r);
		}
		return rows;
	}

	private void add(String kind, Object... fields) {
		String[] row = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
			row[i] = String.valueOf(fields[i]).replaceAll("[\t\r\n]", " ");
		store.get(kind).add(row);
		save(kind);
	}

	private void save(String kind) {
		if (dir == null)
			return;
		List<String> lines = new ArrayList<String>();
		for (String[] r : store.get(kind))
			lines.add(String.join("\t", r));
		try {
			Files.write(new File(dir, kind + ".txt").toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.out.println("Unable to save " + kind + " : " + e);
		}
	}

	private static int[] version(String v) {
		String[] p = (v + ".0").split("\\.");
		return new int[] { number(p[0]), number(p[1]) };
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) { // null or not a number
			return 0;
		}
	}

	private static String now() {
		return format(new Date());
	}

	private static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
