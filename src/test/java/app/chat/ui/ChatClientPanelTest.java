package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.quiz.ui.ViewerStartTest;
import app.bank.SampleBank;
import app.quiz.ui.AppPreferences2;
import app.quiz.ui.ResultsTabs;
import app.ui.ActionRequest;
import app.ui.NodeKind;
import standin.ChatServer;

/**
 * The community chat against the chat server stand-in on a free port: clients made as the viewer's Community Chat
 * tab and ChatClientPanel's own start make them, driven through their buttons, lists and panes (under Xvfb).
 * Modal dialogs are answered by a watcher: the name prompt, the file chooser (cancelled or given chatFile) and
 * notices (OK, their text kept).
 */
public class ChatClientPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ChatServer server;
	String url;
	final List<JFrame> frames = new ArrayList<JFrame>();
	final List<ChatClientPanel> clients = new ArrayList<ChatClientPanel>();
	final List<String> notices = new ArrayList<String>();
	volatile File chatFile; // null: the chooser is cancelled
	volatile boolean watching = true;

	@Before
	public void setUp() throws Exception {
		server = ChatServer.start(0);
		url = "http://127.0.0.1:" + server.getPort() + ChatServer.PATH;
		AppPreferences2.getInstance().preferences.remove("ets_chat_file");
		ViewerStartTest.watch(ChatClientPanelTest.this::answerDialogs, () -> watching, 200);
	}

	@After
	public void tearDown() throws Exception {
		watching = false;
		for (ChatClientPanel c : clients) c.reset();
		SwingUtilities.invokeAndWait(() -> frames.forEach(JFrame::dispose));
		server.stop();
	}

	void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing()) continue;
			JFileChooser chooser = find(w, JFileChooser.class);
			if (chooser != null) {
				if (chatFile == null) {
					chooser.cancelSelection();
				} else {
					chooser.setSelectedFile(chatFile);
					chooser.approveSelection();
				}
				continue;
			}
			JOptionPane pane = find(w, JOptionPane.class);
			JTextField field = find(w, JTextField.class);
			if (field != null) field.setText("alice smith");
			if (pane != null) synchronized (notices) {
				notices.add(String.valueOf(pane.getMessage()));
			}
			JButton ok = button(w, "OK");
			if (ok != null) ok.doClick();
		}
	}

	static <T extends Component> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	static JButton button(Component c, String text) {
		if (c instanceof JButton && text.equals(((AbstractButton) c).getText())) return (JButton) c;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JButton b = button(child, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	static boolean waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 250; i++) { // the client polls every 15 s
			if (c.call()) return true;
			Thread.sleep(100);
		}
		return false;
	}

	JFrame show(JComponent c) throws Exception {
		JFrame f = new JFrame("Chat");
		frames.add(f);
		SwingUtilities.invokeAndWait(() -> {
			f.getContentPane().add(c);
			f.setSize(700, 450);
			f.setVisible(true);
		});
		return f;
	}

	/** a client as ChatClientPanel's own start makes it, in the sample bank's room */
	ChatClientPanel client(String name) throws Exception {
		ChatClientPanel c = new ChatClientPanel(SampleBank.BANKID, name, url, null);
		clients.add(c);
		show(c);
		assertTrue(waitFor(() -> text(c.mainChat).contains("Welcome to ETS Community Chat, " + name + ".")));
		return c;
	}

	static String text(ChatPanel p) throws Exception {
		return p.outputPane.getDocument().getText(0, p.outputPane.getDocument().getLength());
	}

	static void send(ChatPanel p, String message) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			p.inputPane.setText(message);
			button(p, "Send").doClick();
		});
	}

	/** a double click in the middle of the area that where gives on the event thread */
	static void doubleClick(JComponent c, Callable<Rectangle> where) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				Rectangle r = where.call();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
						r.x + r.width / 2, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static JTabbedPane tabs(ChatClientPanel c) {
		return find(c.chatView, JTabbedPane.class);
	}

	static int count(String s, String part) {
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void viewerTabAndOwnStartLogInToTheBankRoomAndSeeEachOther() throws Exception {
		ResultsTabs tabs = new ResultsTabs(SampleBank.create(new File(tmp.getRoot(), "chat.ets").getPath(),
				"chatserverurl=" + url), null);
		show(tabs);
		ActionRequest r = new ActionRequest();
		r.set(null, NodeKind.CHAT);
		SwingUtilities.invokeAndWait(() -> tabs.showTab(r, null)); // asks the name; the watcher answers
		ChatClientPanel alice = find(tabs, ChatClientPanel.class);
		clients.add(alice);
		assertEquals("Alice Smith_" + InetAddress.getLocalHost().getHostAddress(), alice.clientId);
		assertEquals(SampleBank.BANKID, alice.room);
		assertTrue(waitFor(() -> text(alice.mainChat).contains("Welcome to ETS Community Chat, Alice Smith.")));

		ChatClientPanel bob = client("Bob");
		assertTrue(waitFor(() -> "2 User(s)".equals(bob.userCountLabel.getText())));
		assertEquals("Alice Smith", String.valueOf(bob.userList.getModel().getElementAt(0)));
		assertEquals("Bob", String.valueOf(bob.userList.getModel().getElementAt(1)));

		assertEquals("1 User(s)", alice.userCountLabel.getText());
		SwingUtilities.invokeAndWait(alice.refreshButton::doClick);
		assertTrue(waitFor(() -> "2 User(s)".equals(alice.userCountLabel.getText())));
		assertEquals("Bob", String.valueOf(alice.userList.getModel().getElementAt(1)));
	}

	@Test
	public void roomMessageReachesTheOtherClientAndNotBackToTheSender() throws Exception {
		ChatClientPanel ann = client("Ann"), ben = client("Ben");
		send(ann.mainChat, "hello room");
		assertTrue(text(ann.mainChat).endsWith("Ann:hello room\r\n"));
		assertTrue(waitFor(() -> text(ben.mainChat).contains("Ann:hello room")));
		send(ben.mainChat, "hello Ann");
		assertTrue(waitFor(() -> text(ann.mainChat).contains("Ben:hello Ann")));
		assertEquals(1, count(text(ann.mainChat), "hello room"));
		assertEquals(1, count(text(ben.mainChat), "hello room"));
		assertFalse(text(ben.mainChat), text(ben.mainChat).contains("Unable to"));

		send(ann.mainChat, new String(new char[501]).replace('\0', 'x'));
		assertTrue(waitFor(() -> notices.contains("Message size is 501. Can't accept more than 500. ")));
	}

	@Test
	public void privateMessageReachesOnlyItsAddresseeWhoAcceptsItFromTheNotice() throws Exception {
		ChatClientPanel amy = client("Amy"), bea = client("Bea"), cid = client("Cid");
		SwingUtilities.invokeAndWait(amy.refreshButton::doClick);
		assertTrue(waitFor(() -> amy.userList.getModel().getSize() == 3));
		doubleClick(amy.userList, () -> amy.userList.getCellBounds(1, 1)); // Bea
		JTabbedPane amyTabs = tabs(amy);
		assertEquals("Bea", amyTabs.getTitleAt(amyTabs.getSelectedIndex()));
		ChatPanel toBea = (ChatPanel) amyTabs.getSelectedComponent();
		send(toBea, "just for you");
		send(amy.mainChat, "marker"); // queued after the private message

		String notice = "Amy has sent a private message to you. Double click here to accept.";
		assertTrue(waitFor(() -> text(bea.mainChat).contains("Amy:marker") && text(cid.mainChat).contains("Amy:marker")));
		assertTrue(text(bea.mainChat).contains(notice));
		assertFalse(text(bea.mainChat).contains("just for you"));
		assertFalse(text(cid.mainChat).contains("private message"));
		assertEquals(1, tabs(cid).getTabCount());

		// a later line of the chat's own does not accept it; the notice does
		JTabbedPane beaTabs = tabs(bea);
		ChatPanel main = bea.mainChat;
		SwingUtilities.invokeAndWait(() -> {
			try {
				main.appendMessage("ETS CHAT", "a later notice");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		int later = text(main).indexOf("a later notice");
		doubleClick(main.outputPane, () -> main.outputPane.modelToView(later));
		assertEquals(1, beaTabs.getTabCount());
		doubleClick(main.outputPane, () -> main.outputPane.modelToView(text(main).indexOf(notice) + 5));
		assertEquals(2, beaTabs.getTabCount());
		assertEquals("Amy", beaTabs.getTitleAt(1));
		assertTrue(text((ChatPanel) beaTabs.getComponentAt(1)).contains("Amy:just for you"));

		// the private tab closes, the main tab refuses
		SwingUtilities.invokeAndWait(beaTabs::validate); // lays out the tabs' close buttons
		JButton[] close = new JButton[2];
		for (Component c : beaTabs.getComponents()) {
			for (int i = 0; i < 2; i++) {
				if (c instanceof JButton && beaTabs.getBoundsAt(i).contains(c.getLocation())) close[i] = (JButton) c;
			}
		}
		SwingUtilities.invokeAndWait(close[1]::doClick);
		assertEquals(1, beaTabs.getTabCount());
		try {
			SwingUtilities.invokeAndWait(close[0]::doClick);
		} catch (InvocationTargetException vetoed) {
		}
		assertEquals(1, beaTabs.getTabCount());
		assertEquals("Main Chat", beaTabs.getTitleAt(0));
	}

	@Test
	public void messagesAreSavedToTheChosenFileAndClearedFromThePane() throws Exception {
		ChatClientPanel cal = client("Cal");
		send(cal.mainChat, "first line");
		SwingUtilities.invokeAndWait(button(cal.mainChat, "Save Messages")::doClick); // chooser cancelled: nothing saved
		assertEquals("none", AppPreferences2.getInstance().preferences.get("ets_chat_file", "none"));

		chatFile = new File(tmp.getRoot(), "chat.txt");
		SwingUtilities.invokeAndWait(button(cal.mainChat, "Save Messages")::doClick);
		String saved = new String(Files.readAllBytes(chatFile.toPath()));
		assertTrue(saved, saved.startsWith("ETS CHAT:Welcome to ETS Community Chat, Cal."));
		assertTrue(saved, saved.endsWith("Cal:first line\r\n"));
		assertTrue(notices.contains("Messages saved to :\r\n" + chatFile.getCanonicalPath()));

		SwingUtilities.invokeAndWait(button(cal.mainChat, "Clear Messages")::doClick);
		assertEquals("", text(cal.mainChat));
		chatFile = null; // the file is remembered: no chooser
		send(cal.mainChat, "second line");
		SwingUtilities.invokeAndWait(button(cal.mainChat, "Save Messages")::doClick);
		assertEquals(saved + "Cal:second line\r\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "chat.txt").toPath())));
	}

	@Test
	public void privateChatWindowIsTitledWithThePartnersName() throws Exception {
		PrivateChatWindow[] w = new PrivateChatWindow[1];
		SwingUtilities.invokeAndWait(() -> frames.add(w[0] = new PrivateChatWindow(new ChatPanel("Amy_10.0.0.1", "Bea Brown_10.0.0.2", null))));
		assertEquals("Personal Chat with Bea Brown", w[0].getTitle());
	}
}
