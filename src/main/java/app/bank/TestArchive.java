package app.bank;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

/**
 * Base of the test archive formats. Picks the format of an archive file from
 * its serial string and loads it, optionally reporting progress to a listener.
 */
public abstract class TestArchive
  {
  /**
   * These fields are volatile so that values set by a loading thread are seen by other threads
   * reading them.
   */
  private volatile int percentdone;
  private volatile boolean done;
  private volatile Object initdata;
  private volatile boolean error;
  private volatile ProgressListener progressMonitor;
  volatile static TestArchive loadedInstance;

  /**
   * Method to load a given archive
   * 
   * @param fileName the file name to load
   * @param ml the listener to notify of progress, or null to load in a go
   * @return The TestArchive object instance we have just created
   * @throws Exception Whatever
   */
  public static TestArchive load(String fileName, ProgressListener ml) throws Exception
    {
    FileInputStream fin = new FileInputStream(fileName);
    String serialid;
    try
      {
      ObjectInputStream oin = new ObjectInputStream(fin);
      // The filter lets only a String through. A null class means a check of depth or array
      // length, which is left undecided. Any other first object is rejected, and the exception
      // reaches the caller after the file is closed.
      oin.setObjectInputFilter(info ->
        {
        Class<?> c = info.serialClass();
        if (c == null)
          return ObjectInputFilter.Status.UNDECIDED;
        return c == String.class ? ObjectInputFilter.Status.ALLOWED
            : ObjectInputFilter.Status.REJECTED;
        });
      serialid = (String) oin.readObject();
      }
    finally
      {
      // Only the serial string is read here. The chosen format is given the file name and reads
      // the file on its own.
      fin.close();
      }
    TestArchive ta = null;
    // The match is by prefix, so "1_0" followed by anything picks ArchiveFormat10. An unmatched
    // string falls back to the default format.
    if (serialid.startsWith("1_0"))
      {
      ta = new ArchiveFormat10();
      }
    else if (serialid.startsWith("1_1"))
      {
      ta = new ArchiveFormat11();
      }
    else
      {
      ta = new DefaultArchiveFormat();
      }
    ta.setTestListener(ml);
    // Without a listener, the whole archive is loaded in one call.
    if (ml == null)
      return ta.loadComplete(fileName);
    else
      return ta.load1(fileName);
    }

  /**
   * Method to load a given archive
   * 
   * @param fileName the file name to load
   * @return The TestArchive object instance we have just created
   * @throws Exception Whatever
   */
  public static TestArchive load(String fileName) throws Exception
    {
    return load(fileName, null);
    }

  /**
   * Method to save the given bank into a file with the given file name in the
   * default archive format
   * 
   * @param bank the QuestionBank to save
   * @param fileName the file Name to save
   * @param serialId The requested version of the saved file, not used
   * @throws Exception Thrown if any Exception occurs
   */
  public static void save(QuestionBank bank, String fileName, String serialId)
    throws Exception
    {
    // serialId does not choose the format. Files are always written with DefaultArchiveFormat.
    new DefaultArchiveFormat().save1(bank, fileName);
    }

  /**
   * @return The question bank that was load()ed into this instance
   */
  public abstract QuestionBank getBank();

  /**
   * Method to perform the load operation, reporting progress to the listener
   * 
   * @param fileName the file name to load
   * @return TestArchive The instance of the archive created
   */
  public abstract TestArchive load1(String fileName) throws Exception;

  /**
   * Like load1, but this loads the entire test in a go.
   * 
   * @param fileName the file name to load the archive from
   * @return TestArchive The instance of the archive created
   */
  public abstract TestArchive loadComplete(String fileName) throws Exception;

  /**
   * @param bank The QuestionBank to save
   * @param fileName The File name to save saved in
   */
  public abstract void save1(QuestionBank bank, String fileName)
    throws Exception;

  /**
   * @return The progress at which the test is loaded as percent value
   */
  public int getPercentdone()
    {
    return percentdone;
    }

  /**
   * @param percentdone The percentdone to set.
   */
  protected void setPercentdone(int percentdone)
    {
    this.percentdone = percentdone;
    // The listener is called on the thread that sets the progress, on every call.
    if (this.progressMonitor != null)
      progressMonitor.progressed(this.percentdone);
    }

  /**
   * @return True if the archive has been completed loaded
   */
  public boolean isDone()
    {
    return done;
    }

  /**
   * @param done The done to set.
   */
  protected void setDone(boolean done)
    {
    this.done = done;
    // Only a change to true notifies the listener.
    if (done && this.progressMonitor != null)
      progressMonitor.done(this);
    }

  /**
   * @return The initdata object that the loader thread can use for initializing
   */
  public Object getInitdata()
    {
    return initdata;
    }

  /**
   * @param initdata The initdata to set.
   */
  public void setInitdata(Object initdata)
    {
    this.initdata = initdata;
    }

  /**
   * @return True if an error occured in the loading process
   */
  public boolean isError()
    {
    return error;
    }

  /**
   * @param error The error to set.
   */
  public void setError(boolean error)
    {
    this.error = error;
    }

  /**
   * @return The progress monitor assigned to this instance
   */
  public ProgressListener getTestListener()
    {
    return progressMonitor;
    }

  /**
   * Sets the instance of the progress listener to be notified when progress
   * happens in the loading operation
   * 
   * @param progressMonitor The progresslistener
   */
  public void setTestListener(ProgressListener progressMonitor)
    {
    this.progressMonitor = progressMonitor;
    }

  /**
   * Small manual check with buttons to save and to load a test archive
   */
  public static void main(String[] args) throws Exception
    {
    final JFrame frame = new JFrame("asdf");
    frame.setSize(400, 400);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JButton loadButton = new JButton("Load");
    loadButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent event)
        {
        try
          {
          TestArchive.loadedInstance = TestArchive.load("c:\\temp\\test.ets", new ProgressListener()
            {
            ProgressMonitor monitor = new ProgressMonitor(frame, "Operation in progress...", "", 0, 100);

            public void progressed(int percent)
              {
              monitor.setProgress(percent);
              }

            public void done(TestArchive archive)
              {
              System.out.println("Load done");
              // Setting a value at or above the maximum of 100 closes the ProgressMonitor.
              monitor.setProgress(101);
              QuestionBank bank = archive.getBank();
              System.out.println(bank.getMetaData().getBankname());
              }
            });
          }
        catch (Exception e)
          {
          e.printStackTrace();
          }
        }
      });
    JButton saveButton = new JButton("Save");
    saveButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent event)
        {
        QuestionBank bank = new QuestionBank();
        bank.getMetaData().setBankname("test 123");
        try
          {
          TestArchive.save(bank, "c:\\temp\\test.ets", "1_0");
          }
        catch (Exception e)
          {
          e.printStackTrace();
          }
        }
      });
    // "North" and "South" are BorderLayout constraint names for the frame's content pane.
    frame.add(saveButton, "North");
    frame.add(loadButton, "South");
    frame.setVisible(true);
    }

  }
