package app.bank;

import java.awt.EventQueue;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The .ets file: a Java serialization stream of the version id, the splash
 * image bytes (or null) and the QuestionBank.
 */
public class DefaultArchiveFormat extends TestArchive {
	public static final String SERIALID = "2_0";
	private volatile QuestionBank bank;

	public QuestionBank getBank() {
		return bank;
	}

	private ObjectInputStream open(String fileName) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName));
		in.readObject(); // the version id
		setInitdata(in.readObject());
		return in;
	}

	private void read(ObjectInputStream in) throws Exception {
		try {
			bank = (QuestionBank) in.readObject();
			bank.updateMapForQuestionsWithNoSection();
		} finally {
			in.close();
		}
	}

	/** reads the splash image now and the bank on another thread; the listener hears of it on the event thread */
	public TestArchive load1(String fileName) throws Exception {
		final ObjectInputStream in = open(fileName);
		setPercentdone(10);
		new Thread("bank loader") {
			public void run() {
				try {
					read(in);
					setPercentdone(100);
				} catch (Exception e) {
					e.printStackTrace();
					setError(true);
				}
				EventQueue.invokeLater(() -> setDone(true));
			}
		}.start();
		return this;
	}

	public TestArchive loadComplete(String fileName) throws Exception {
		read(open(fileName));
		setDone(true);
		return this;
	}

	public void save1(QuestionBank bank, String fileName) throws Exception {
		ImageInfo splash = (ImageInfo) bank.getImgs().get(bank.getMetaData().getSplashimageid());
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName))) {
			out.writeObject(SERIALID);
			out.writeObject(splash == null ? null : splash.getData());
			out.writeObject(bank);
		}
	}
}
