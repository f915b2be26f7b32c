package app.bank;

import java.awt.EventQueue;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The .ets file: a Java serialization stream of the version id, the splash
 * image bytes (or null) and the QuestionBank.
 */
public class DefaultArchiveFormat extends TestArchive {
	public static final String SERIALID = "2_0";
	/**
	 * the classes a bank file holds: the bank's own (app.bank) and the collections, numbers and dates it keeps them
	 * in (Object and Map.Entry are the element types of the arrays these collections read back)
	 */
	private static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter("app.bank.*;"
			+ "java.lang.String;java.lang.Enum;java.lang.Number;java.lang.Integer;java.util.Date;java.util.ArrayList;"
			+ "java.util.HashMap;java.util.HashSet;org.apache.commons.collections.set.AbstractSerializableSetDecorator;"
			+ "org.apache.commons.collections.set.ListOrderedSet;java.lang.Object;java.util.Map$Entry;!*");
	private volatile QuestionBank bank;

	public QuestionBank getBank() {
		return bank;
	}

	private ObjectInputStream open(String fileName) throws Exception {
		FileInputStream file = new FileInputStream(fileName);
		try {
			ObjectInputStream in = new ObjectInputStream(file);
			in.setObjectInputFilter(CLASSES);
			in.readObject(); // the version id
			setInitdata(in.readObject());
			return in;
		} catch (Exception e) {
			file.close();
			throw e;
		}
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
