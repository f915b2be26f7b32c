/*
 * A Swing chat panel that registers with a chat server over HTTP, polls it for messages, and keeps
 * a side list of the users in the room. Every request is a set of lines separated by pipe and
 * CRLF: sender id, room, command, target, then a payload. Each request is encoded through
 * MessageCodec, URL-encoded into a msg query parameter and sent with App.fetch, and replies are
 * decoded the same way. The constructor starts a login thread, a 15-second message poller and a
 * 5-minute user-list refresher. The volatile flags loggedIn and closed are shared by these threads
 * and decide whether polling and UI updates happen. Parsed messages go to ChatTabsPanel and may
 * raise HTML notifications, whose links come back through hyperlinkUpdate.
 */
package app.chat.ui;

import app.quiz.ui.ResultsTabs;
import app.quiz.ui.popup.NotificationDisplay;
import app.security.App;
import app.security.MessageCodec;
import app.ui.ActionRequest;
import app.ui.BasePanel;
import app.ui.NodeKind;
import app.ui.UiFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ChatClientPanel extends BasePanel implements ActionListener, HyperlinkListener {

	/**
	 * Starts empty and is replaced as a whole by updateUserList on the event thread.
	 */
	JList userList = new JList(new UserEntry[0]);
	ArrayList userEntries = new ArrayList();
	JPanel contentPanel = UiFactory.createFocusPanel();

	String userName;
	String clientId;
	/**
	 * room and roomName get the same constructor value; room is the second line of every request,
	 * and roomName is the target line of the message poll.
	 */
	String room;
	String roomName;
	String serverUrl;

	JButton preferencesButton = UiFactory.createLinkButton("Preferences");
	JButton refreshButton = UiFactory.createLinkButton("Refresh Users");
	JButton reconnectButton = UiFactory.createLinkButton("Reconnect");

	PollThread poller = new PollThread();

	JLabel userCountLabel = UiFactory.createLabel("0 User(s)");

	ChatTabsPanel chatView;

	ChatPanel mainChat;

	ResultsTabs resultsTabs;

	/**
	 * Command ids go in the third line of each request.
	 */
	public static final String CMD_SEND = "sendmsg";
	public static final String CMD_REGISTER = "reg";
	public static final String CMD_LOGOFF = "logoff";
	public static final String CMD_MESSAGES = "msgs";
	public static final String CMD_USERS = "users";

	/**
	 * Makes the "N users" notification appear at most once per panel.
	 */
	private volatile boolean userCountNotified = false;
	/**
	 * Starts true, so the poller polls even before login has finished; failures clear it, and
	 * PollThread skips its poll while it is false.
	 */
	private volatile boolean loggedIn = true;
	/**
	 * Set by reset; the worker loops exit on it, and messages are not appended once it is set.
	 */
	private volatile boolean closed = false;

	public ChatClientPanel(String roomName, String userName, String serverUrl,ResultsTabs resultsTabs) {
		this.resultsTabs = resultsTabs;
		this.userName = userName;
		// A null name, or the literal text "null", is replaced by "UNK-" plus a timestamp in the
		// pattern day, month abbreviation, two-digit year, then time.
		if (this.userName == null || "null".equalsIgnoreCase(this.userName.trim())) {
			this.userName = "UNK-" + new SimpleDateFormat("ddMMMyy-HHmmss").format(new Date());
			// Reassigns the parameter so the clientId built below uses the generated name.
			userName = this.userName;
		}
		// Reconnect stays disabled until a login or poll attempt fails.
		reconnectButton.setEnabled(false);
		try {
			this.clientId = userName + "_" + InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			this.clientId = userName + "_UNKNOWNHOST";
		}
		room = roomName;
		this.roomName = roomName;
		this.serverUrl = serverUrl;

		// The main tab is keyed "*ALL*_" plus the room name; mainChat also receives all system
		// notices.
		chatView = new ChatTabsPanel(roomName, clientId, this);
		mainChat = chatView.openTab("*ALL*_" + roomName);
		buildLayout();

		preferencesButton.addActionListener(this);
		refreshButton.addActionListener(this);
		reconnectButton.addActionListener(this);
		userList.addMouseListener(new UserListClickListener(userList));

		// login blocks on the network, so it runs off the constructing thread.
		new Thread() {
			public void run() {
				login();
			}
		}.start();
		// The poller sleeps 15 seconds before its first poll.
		poller.start();
		(new RefreshTimer()).start();
	}

	/**
	 * Places the chat tabs in the centre, the user count, list and refresh button on the east, and
	 * preferences and reconnect along the bottom.
	 */
	private void buildLayout() {
		setLayout(new BorderLayout());
		add(chatView, BorderLayout.CENTER);
		Dimension d = new Dimension(20, 100);
		JScrollPane js = new JScrollPane(userList);
		js.setPreferredSize(d);
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(userCountLabel, BorderLayout.NORTH);
		p.add(js);
		p.add(refreshButton, BorderLayout.SOUTH);
		add(p, BorderLayout.EAST);

		Box b = Box.createHorizontalBox();
		b.add(preferencesButton);
		b.add(reconnectButton);
		add(b, BorderLayout.SOUTH);
	}

	/**
	 * Synchronized on the panel, like login, sendMessage, receiveMessages and updateUserList, so
	 * these never overlap for one panel. A failed fetch or decode is swallowed and the shown list
	 * stays as it was.
	 */
	private synchronized void requestUserList() {
		/*
		 * command format :
		 * senderId|\r\n ... usual line separatore
		 * room 
		 * command id
		 * room
		 * user dummy data
		 */
		String msg = clientId + "|\r\n" 
				+ room + "|\r\n" 
				+ CMD_USERS + "|\r\n" 
				+ room + "|\r\n"  
				+ "xxx";

		String response = null;
		try {
			response = App.fetch(serverUrl + "?msg=" + URLEncoder.encode(MessageCodec.encode(msg.getBytes())));
			if (response != null) {
				updateUserList(new String(MessageCodec.decode(response)));
			}
		} catch (Exception e) {
			// ignore exception. we may have lost connection with the server.
		}
	}

	/**
	 * Entries whose id starts with our own clientId are ignored; any other entry opens a tab keyed
	 * by the full user id.
	 */
	public void openChatWith(UserEntry ue) {
		if (ue.id.startsWith(clientId))
			return;
		chatView.openTab(ue.id);
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		// Refresh runs on a new thread so the event thread does not block on the fetch.
		if (o == refreshButton) {
			new Thread() {
				public void run() {
					requestUserList();
				}
			}.start();
		} else if (o == preferencesButton) {
			// The preference is stored as the text "true" or "false" and defaults to "true".
			String current = App.getPreference("chat_shownotif", "true");
			Object choice = JOptionPane.showInputDialog(this, "Enable Message Received Notifications? (Currently, it is " + ("true".equals(current) ? "Enabled" : "Disabled") + ")", "ETS Alert", JOptionPane.INFORMATION_MESSAGE, null, new Object[] { "YES", "NO" }, "YES");
			// showInputDialog returns null when the dialog is cancelled.
			if (choice == null)
				return;
			if (choice.equals("YES")) {
				App.setPreference("chat_shownotif", "true");
			} else if (choice.equals("NO")) {
				App.setPreference("chat_shownotif", "false");
			} else {
				return;
			}
		} else if (o == reconnectButton) {
			new Thread() {
				public void run() {
					login();
				}
			}.start();
		}
	}

	/**
	 * The reply is not decoded here. A trimmed reply of "s" or a null reply counts as success, and
	 * any other reply becomes the ChatException text. Transport failures are wrapped in a
	 * ChatException as well.
	 */
	public synchronized void sendMessage(final String target, final String message) throws ChatException {
		/*
		 * command format :
		 * senderId|\r\n ... usual line separatore
		 * room 
		 * command id
		 * target user id
		 * message to be sent
		 */
		String msg = clientId + "|\r\n" 
				+ room + "|\r\n" 
				+ CMD_SEND + "|\r\n" 
				+ target + "|\r\n" 
				+ message;
		String response = null;
		try {
			response = App.fetch(serverUrl + "?msg=" + URLEncoder.encode(MessageCodec.encode(msg.getBytes())));
		} catch (Exception e) {
			throw new ChatException("Unable to get valid response : " + e.getMessage());
		}

		if (response != null && (!response.trim().equals("s"))) {
			throw new ChatException(response);
		}
	}

	public static void main(String[] args) {
		showChatWindow();
	}

	/**
	 * Passes a null resultsTabs, so every notification branch is skipped in this window.
	 */
	public static void showChatWindow() {

		JFrame f = new JFrame("Main Chat - MMM");
		f.setSize(600, 400);
		f.getContentPane().add(new ChatClientPanel("com.example.ets.scbcd.v5", "MMM MMM", "http://localhost:8080/ChatServer/ChatServlet", null));
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}

	/**
	 * Sends the register command; the decoded reply is parsed as pending messages, and then the
	 * user list is fetched. A decode or parse failure sets serror, and a fetch failure goes to the
	 * outer catch; both re-enable Reconnect.
	 */
	private synchronized void login() {
		String msg = clientId + "|\r\n" + room + "|\r\n" + CMD_REGISTER + "|\r\n" + room + "|\r\n" + "xxx";

		String response = null;
		try {
			response = App.fetch(serverUrl + "?msg=" + URLEncoder.encode(MessageCodec.encode(msg.getBytes())));
			boolean serror = false;
			if (response != null) {
				try {
					response = new String(MessageCodec.decode(response));
					receiveMessages(response);
					requestUserList();
				} catch (Exception e) {
					if (!closed)
						mainChat.appendMessage("ETS CHAT", "Unable to login to ChatServer. Message from Chat Server : " + response);
					serror = true;
				}
			}

			// A null reply also counts as a successful login.
			if (!serror) {
				loggedIn = true;
				reconnectButton.setEnabled(false);
				if (!closed)
					mainChat.appendMessage("ETS CHAT", "Welcome to ETS Community Chat, " + userName + ".\r\n" + 
							"Please note that this is a limited feature chat. It does not guarantee message delivery " + 
							"and does not accept messages greater than 500 characters.\r\n" + 
							"----------------------");
			} else {
				loggedIn = false;
				reconnectButton.setEnabled(true);
			}
		} catch (Exception e) {
			loggedIn = false;
			reconnectButton.setEnabled(true);
			try {
				if (!closed)
					mainChat.appendMessage("ETS CHAT", "Unable to connect to ChatServer. This could be because " + " the server is down or you do not have internet access. Please click on Reconnect after some time.");
			} catch (Exception ex) {
				// The dialog appears only if appending the notice itself throws.
				JOptionPane.showMessageDialog(this, "Serious problem with Chat System : " + e.getMessage() + "\r\n" + "Please contact support.", "ETS Error Message", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * The reply holds records of sender|room|target| then a five-digit length and that many
	 * characters of text, one after another. Example: "A_1|r|B_2|00005hello" gives sender "A_1",
	 * room "r", target "B_2", length 5 and text "hello". Replies shorter than 10 characters are
	 * ignored. The local room shadows the field.
	 */
	private synchronized void receiveMessages(String str) throws Exception {
		if (closed)
			return;
		if (str == null|| str.length() < 10) {
			return;
		}
		int i = str.indexOf("|");
		String senderId = null;
		String room = null;
		String targetId = null;
		String message = null;
		int strLen = str.length();
		while (i != -1) {
			// split this line.
			senderId = str.substring(0, i).trim();
			/*
			 * the next line is room
			 */
			int j = ++i;
			i = str.indexOf("|", j);
			if (i == -1)
				break;
			room = str.substring(j, i).trim();
			/*
			 * the next line is user id
			 */
			j = ++i;
			i = str.indexOf("|", j);
			if (i == -1)
				break;
			targetId = str.substring(j, i).trim();
			// a five digit length field follows, then the message text
			int len = 0;
			// A length field that cannot be parsed gives empty text and a length of 0. A length
			// that runs past the end gives empty text, and then the loop stops below.
			if (strLen >= (i + 6)) {
				try {
					len = Integer.parseInt(str.substring(i + 1, i + 6));
					message = str.substring(i + 6, i + 6 + len);
				} catch (Exception ex) {
					message = "";
				}
			} else {
				message = "";
			}
			ChatMessage cmsg = new ChatMessage();
			cmsg.room = room;
			cmsg.senderId = senderId;
			cmsg.target = targetId;
			cmsg.text = message;
			chatView.receiveMessage(cmsg);
			// Notifies only when the chat tab is not showing and the preference is "true". Shown
			// text is HTML-escaped, and the link carries the sender id so hyperlinkUpdate can
			// match its prefix.
			if (!closed && resultsTabs != null && !resultsTabs.isTabSelected(NodeKind.CHAT) && "true".equals(App.getPreference("chat_shownotif", "true"))) {
				String notif = "<html>" + "<span style=\"font-family:verdana;font-size:10px;font-style:bold;color:#191970\">" + " <a href='http://chat_msgreceived_"+escapeHtml(cmsg.senderId)+"'>" + 
						escapeHtml(cmsg.senderId.substring(0, cmsg.senderId.indexOf("_"))) + " : " + escapeHtml(cmsg.text) + "</a>" + 
				"<br><br><a href='http://chat_disablenotif'>DISABLE CHAT NOTIFICATIONS</a>" + "</span>" + "</html>";
				NotificationDisplay.show(notif, this);
			}
			// Steps past the length field and the text; the remainder becomes the new string, so
			// indices restart at 0.
			i = i + 6 + len;
			if (strLen <= i)
				break;
			str = str.substring(i);
			i = str.indexOf("|");
			strLen = str.length();
		}
	}

	/**
	 * String.valueOf turns null into "null"; five characters are escaped, e.g. "a<b" becomes
	 * "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		String in = String.valueOf(s);
		StringBuilder sb = new StringBuilder(in.length());
		for (int k = 0; k < in.length(); k++) {
			char c = in.charAt(k);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reacts only to ACTIVATED events. Message and user-count links switch the results view to the
	 * chat tab; the disable link writes "false" to the preference.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			String url = e.getURL() + "";
			if (url.startsWith("http://chat_msgreceived_") || "http://chat_interactwithusers".equals(url) ) {
				ActionRequest ar = new ActionRequest();
				ar.setData(null, NodeKind.CHAT);
				resultsTabs.showTab(ar, null);
			} else if (url.startsWith("http://chat_disablenotif")) {
				App.setPreference("chat_shownotif", "false");
				JOptionPane.showMessageDialog(this, "Chat Message Notifications are now disabled. To re-enable, go to Chat Tab and click on Preferences.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	private synchronized void updateUserList(String str) throws Exception {
		if (str == null || str.length() < 10)
			return;
		String[] userIds = str.split("\\|");
		ArrayList tmpList = new ArrayList();
		for (int i = 0; i < userIds.length; i++) {
			if (userIds[i].trim().length() > 2) {
				tmpList.add(new UserEntry(userIds[i].trim()));
			}
		}
		final Object[] users = tmpList.toArray();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				userList.setListData(users);
				userCountLabel.setText(users.length + " User(s)");
			}
		});
		// Needs more than one user, a non-null resultsTabs and the chat tab not selected, and
		// fires only once.
		if (!closed && tmpList.size() > 1 && !userCountNotified && resultsTabs != null && !resultsTabs.isTabSelected(NodeKind.CHAT)) {
			String notif = "<html>" + "<span style=\"font-family:verdana;font-size:10px;font-style:bold;color:#191970\">" + " <a href='http://chat_interactwithusers'>" + 
					tmpList.size() + " users are using this ETS file at this moment. Click here to interact with them!" + "</a>" + 
			"</span>" + "</html>";
			NotificationDisplay.show(notif, this);
			userCountNotified = true;
		}
	}

	public void update(java.util.Observable o, Object arg) {
	}

	/**
	 * Only sets the flag; each worker loop ends after its current sleep, which is up to 15 seconds
	 * for polling and up to 5 minutes for the refresh.
	 */
	@Override
	public void reset() {
		this.closed = true;
	}

	/**
	 * The display name is the text before the first underscore, or "Unknown" when there is none; a
	 * null id leaves it null.
	 */
	private class UserEntry {
		public String id;
		public String displayName;

		UserEntry(String id) {
			this.id = id;
			if (id == null)
				return;
			int i = id.indexOf("_");
			if (i == -1) {
				displayName = "Unknown";
			} else {
				displayName = id.substring(0, i);
			}
		}

		public String toString() {
			return displayName;
		}
	}

	/**
	 * Sleeps 1 to 10 whole seconds, since random times 10 plus 1 is cast into 1..10. It then sends
	 * "Random Msg : n" with the room id as target until closed, ignoring errors.
	 */
	public class RandomMessenger extends Thread {
		public void run() {
			while (!closed) {
				try {
					int i = (int) ((Math.random() * 10) + 1);
					Thread.sleep(i * 1000);
					sendMessage(room, "Random Msg : " + i);
				} catch (Exception e) {/* ignore*/ }
			}
		}
	}

	/**
	 * The first refresh comes five minutes after start; errors are ignored and the loop continues.
	 */
	public class RefreshTimer extends Thread {
		public void run() {
			while (!closed) {
				try {
					Thread.sleep(300000); // 5 mins
					requestUserList();
				} catch (Exception e) {/*ignore*/ }
			}
		}
	}

	/**
	 * Grid rows are clients*2/5 and columns are clients*3/5+1; e.g. 10 clients give 4 rows and 7
	 * columns. Fewer than 3 clients give 0 rows, so GridLayout sizes the rows from the column
	 * count. Each panel starts its own threads.
	 */
	public static void openLoadTest(int clients) {
		JFrame f = new JFrame("Server Load Test");
		int x = clients * 2 / 5;
		int y = clients * 3 / 5+1;
		f.getContentPane().setLayout(new GridLayout(x, y));
		f.setSize(800, 600);
		for (int i = 0; i < clients; i++) {
			f.getContentPane().add(new ChatClientPanel("com.example.ets.scbcd.v5", "Test " + i, "http://localhost:8080/ChatServer/ChatServlet", null));
		}
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}

	/*
	 * polls the server for messages
	 */
	class PollThread extends Thread {

		/**
		 * Daemon, so it does not keep the JVM alive.
		 */
		public PollThread() {
			this.setDaemon(true);
		}

		/**
		 * Sleeps first and skips polling while logged out; an empty reply is skipped. A decode or
		 * parse failure marks the client logged out. The middle catch handles failures inside that
		 * handler.
		 */
		public void run() {
			while (!closed) {
				try {
					Thread.sleep(15000);
					if (!loggedIn)
						continue;
					/*
					 * command format :
					 * senderId|\r\n
					 * room 
					 * command id
					 * room name
					 * user dummy data
					 */
					String msg = clientId + "|\r\n" 
							+ room + "|\r\n" 
							+ CMD_MESSAGES + "|\r\n" 
							+ roomName + "|\r\n"  
							+ "xxx";

					String response = null;

					// Sits outside the inner try so transport failures reach the outer catch,
					// which reports them and marks the client logged out.
					response = App.fetch(serverUrl + "?msg=" + URLEncoder.encode(MessageCodec.encode(msg.getBytes())));

					try {
						if (response == null || response.trim().length() <= 0) {
							continue;
						}
						try {
							response = new String(MessageCodec.decode(response));
							receiveMessages(response);
						} catch (Exception e) {
							mainChat.appendMessage("ETS CHAT", "Unable to login to ChatServer. Message from Chat Server : " + response);
							loggedIn = false;
							reconnectButton.setEnabled(true);
						}
					} catch (Exception e) {
						JOptionPane.showMessageDialog(ChatClientPanel.this, "Serious problem with Chat System : " + e.getMessage() + "\r\n" + "Please contact support.", "ETS Error Message", JOptionPane.ERROR_MESSAGE);
						reconnectButton.setEnabled(true);
						loggedIn = false;
					}
				} catch (Exception e1) {
					try {
						if (!closed)
							mainChat.appendMessage("ETS CHAT", "Unable to connect to ChatServer. This could be because " + " the server is down or you do not have internet access. Please click on Reconnect after some time.");
					} catch (Exception ex2) {
						JOptionPane.showMessageDialog(ChatClientPanel.this, "Serious problem with Chat System : " + e1.getMessage() + "\r\n" + "Please contact support.", "ETS Error Message", JOptionPane.ERROR_MESSAGE);
					}
					reconnectButton.setEnabled(true);
					loggedIn = false;
				}
			}
		}
	}

	/**
	 * Plain holder for one parsed record, handed to ChatTabsPanel.receiveMessage.
	 */
	class ChatMessage {
		public String senderId;
		public String room;
		public String target;
		public String text;
	}

	/**
	 * Only a double-click on an entry opens a private tab.
	 */
	class UserListClickListener extends MouseAdapter {
		protected JList list;

		public UserListClickListener(JList myList) {
			list = myList;
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() != 2)
				return;
			int index = list.locationToIndex(e.getPoint());
			// no entry under the click, e.g. the list is still empty
			if (index == -1)
				return;
			ListModel model = list.getModel();
			Object item = model.getElementAt(index);
			// Scrolls the clicked entry into view before opening the tab.
			list.ensureIndexIsVisible(index);
			openChatWith((UserEntry) item);
		}
	}

}
