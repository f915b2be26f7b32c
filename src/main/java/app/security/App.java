package app.security;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import app.security.AppSettings.SettingKey;
import app.ui.TextUtil;

/**
 * The program's shared services: the settings, the text to HTML conversion, the requests to the
 * servers, the file choosers and the browser.
 */
public class App {
	/** the one settings object; the start sets it */
	public static AppSettings settings;

	/** Uses the proxy stored under AppSettings.PROXY_HOST_PORT ("host:port"), or none if there is none. */
	public static void init() {
		String proxy = getPreference(AppSettings.PROXY_HOST_PORT, "");
		int colon = proxy.lastIndexOf(':');
		for (String scheme : new String[] { "http", "https" }) {
			if (colon > 0) {
				System.setProperty(scheme + ".proxyHost", proxy.substring(0, colon));
				System.setProperty(scheme + ".proxyPort", proxy.substring(colon + 1));
			} else {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	public static String getPreference(String key, String def) {
		return settings.preferences.get(key, def);
	}

	public static void setPreference(String key, String value) {
		settings.preferences.put(key, value);
	}

	// ---- text to HTML

	private static final Pattern MARKUP = Pattern.compile("<java>(.*?)</java>|<code>(.*?)</code>|///(.*?)///",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Turns the bank's plain text markup into HTML: &lt;java&gt; and &lt;code&gt; blocks become formatted source,
	 * ///.../// becomes inline code, the rest is escaped. Returns {Boolean converted, String text}: text without
	 * markup, and HTML, come back as they are and not converted.
	 */
	public static Object[] toHtml(String contextKey, String text) {
		if (text == null || text.toLowerCase().contains("<html")) {
			return new Object[] { Boolean.FALSE, text };
		}
		Matcher m = MARKUP.matcher(text);
		StringBuilder html = new StringBuilder();
		int last = 0;
		while (m.find()) {
			html.append(escapeHtml(text.substring(last, m.start())));
			String source = m.group(1) != null ? m.group(1) : m.group(2);
			if (source != null) {
				html.append(wrapInPre(TextUtil.toHtmlSource(source)));
			} else {
				html.append("<code>").append(escapeHtml(m.group(3)).replace("  ", "&nbsp; ")).append("</code>");
			}
			last = m.end();
		}
		if (last == 0) {
			return new Object[] { Boolean.FALSE, text };
		}
		html.append(escapeHtml(text.substring(last)));
		return new Object[] { Boolean.TRUE, html.toString() };
	}

	/** Plain text as HTML: the special characters escaped, line breaks kept. */
	public static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "<br>")
				.replace("\n", "<br>");
	}

	public static String wrapInPre(String text) {
		return "<pre>" + text + "</pre>";
	}

	// ---- servers

	private static HttpURLConnection connect(String url) throws IOException {
		return (HttpURLConnection) new URL(url.contains("://") ? url : "http://" + url).openConnection();
	}

	private static byte[] read(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		} finally {
			c.disconnect();
		}
	}

	private static String withQuery(String url, String query) {
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/** HTTP GET; an address without a scheme is taken as http. Returns the body. */
	public static String fetch(String url) throws IOException {
		return new String(read(connect(url)), StandardCharsets.UTF_8);
	}

	public static String fetchUrl(String url) throws IOException { return fetch(url); }
	public static String sendRequest(String url) throws IOException { return fetch(url); }

	/** Posts the bank's info and the (encrypted) data as a form; returns the body. */
	public static String postForm(String url, String bankinfo, String data) throws IOException {
		HttpURLConnection c = connect(url);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write((bankinfo + "&data=" + encode(data)).getBytes(StandardCharsets.UTF_8));
		}
		return new String(read(c), StandardCharsets.UTF_8);
	}

	/** Asks the server whether a newer version exists; the reply starts with true or false. */
	public static String queryServer(String url, String id, String major, String minor) throws IOException {
		return fetch(withQuery(url, "src=etsviewer&cmd=checkupdate&bankid=" + encode(id) + "&majorversion="
				+ encode(major) + "&minorversion=" + encode(minor)));
	}

	/** The discussion topics of the bank's questions. */
	public static String fetchTopics(String url, String bankId, String qidPrefix) throws IOException {
		return fetch(withQuery(url, "src=etsviewer&cmd=gettopics&bankid=" + encode(bankId) + "&qidprefix=" + encode(qidPrefix)));
	}

	/**
	 * Downloads the new version of the bank over the bank file; an address ending in .url names, in its
	 * body, the address of the file. Progress goes to the listener as HTML in the action command.
	 */
	public static boolean applyUpdate(String bankPath, String updateUrl, ActionListener log) throws IOException {
		String url = updateUrl;
		if (url.endsWith(".url")) {
			url = fetch(url).trim();
		}
		log.actionPerformed(new ActionEvent(App.class, 0, "Downloading " + url + " ...<br>"));
		byte[] data = read(connect(url));
		Files.write(Paths.get(bankPath), data);
		log.actionPerformed(new ActionEvent(App.class, 0, "Saved " + data.length + " bytes to " + bankPath + "<br>"));
		return true;
	}

	// ---- browser and files

	/** Opens the address in the browser, or a mailto: address in the mail program. */
	public static void openUrl(String url) {
		try {
			if (url.startsWith("mailto:")) {
				Desktop.getDesktop().mail(new URI(url));
			} else {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (Exception e) {
			System.out.println("Unable to open " + url + " : " + e);
		}
	}

	public static void openFile(String path) throws IOException {
		Desktop.getDesktop().open(new File(path));
	}

	public static void openDiscussion(String url, String bankId, String qid) {
		openUrl(withQuery(url, "src=etsviewer&cmd=discuss&bankid=" + encode(bankId) + "&qid=" + encode(qid)));
	}

	/** Writes len bytes to a file of that name in the temporary folder and opens it: {path, Throwable of opening or null}. */
	public static Object[] extractToFile(InputStream in, String name, int len) throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(in.readNBytes(len));
		}
		Throwable failure = null;
		try {
			openFile(file.getCanonicalPath());
		} catch (Throwable t) {
			failure = t;
		}
		return new Object[] { file.getCanonicalPath(), failure };
	}

	/**
	 * A file chooser that starts in, and remembers in the settings if there are any, the last folder
	 * used for the key; null if cancelled.
	 */
	private static File choose(Component parent, SettingKey key, String current, int mode) {
		String last = current != null ? current : settings == null ? "" : getPreference(key + ".lastdir", "");
		JFileChooser chooser = new JFileChooser(last.length() > 0 ? new File(last) : null);
		chooser.setFileSelectionMode(mode);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = chooser.getSelectedFile();
		if (settings != null) {
			setPreference(key + ".lastdir", f.getAbsolutePath());
		}
		return f;
	}

	public static File selectFile(Component parent, SettingKey key) {
		return choose(parent, key, null, JFileChooser.FILES_ONLY);
	}

	public static File chooseFolder(Component parent, SettingKey key) {
		return choose(parent, key, null, JFileChooser.DIRECTORIES_ONLY);
	}

	public static File chooseFolder(Component parent, SettingKey key, String current) {
		return choose(parent, key, current, JFileChooser.DIRECTORIES_ONLY);
	}

	// ---- scores

	/**
	 * The average of the first attempts of each test (the progress report's rows,
	 * Object[]{Date, Integer score, env, criteria, name}, grouped by criteria) that scored over 35%; -1 if none.
	 */
	public static int averageScore(List report) {
		HashMap first = new HashMap();
		for (Iterator i = report.iterator(); i.hasNext();) {
			Object[] row = (Object[]) i.next();
			if (row[3] == null || "".equals(row[3])) {
				continue;
			}
			Object[] seen = (Object[]) first.get(row[3]);
			if (seen == null || ((Date) row[0]).before((Date) seen[0])) {
				first.put(row[3], row);
			}
		}
		int sum = 0, count = 0;
		for (Iterator i = first.values().iterator(); i.hasNext();) {
			int score = ((Integer) ((Object[]) i.next())[1]).intValue();
			if (score > 35) {
				sum += score;
				count++;
			}
		}
		return count == 0 ? -1 : sum / count;
	}
}
