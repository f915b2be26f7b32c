/*
 * Abstract main window that hosts internal document frames on a desktop pane and makes itself the
 * shared static instance. The constructor routes window closing through exit(), starts a delayed
 * background update check, and calls initialize() last. exit() stores the window bounds once and
 * shuts down the controller. Recent files and each chooser's last folder are kept in the
 * application preferences. Update notices slide up from the bottom of the desktop as a temporary
 * internal frame.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import app.security.App;
import app.security.AppSettings;
import app.security.AppSettings.SettingKey;

public abstract class MainFrame2 extends JFrame {
    /**
     * Set in the constructor, so the most recently built frame wins.
     */
    public static volatile MainFrame2 instance = null;

    /**
     * Receives internal-frame events of every added document frame and new recent-file entries.
     */
    protected volatile MainMenuBar internalFrameListener;

    protected volatile ActionDispatcher controller;

    protected final JDesktopPane desktop;

    protected volatile AppSettings settings;

    /**
     * Sent with the update query.
     */
    public static volatile int majorVersion = 1;
    public static volatile int minorVersion = 0;

    public static String buildDate = "20051107";
    
    /**
     * One chooser shared by both file choosers, so it keeps the last selection between calls.
     */
    public volatile JFileChooser fileChooser = new JFileChooser();

    public static String defaultVersion = "UNKNOWN";

    /**
     * Makes exit() act only on its first call.
     */
    private volatile boolean exiting = false;
    
    public volatile String updateUrl = "https://support.example/ETSServer/ETSServlet";
    public volatile String productId = "etsviewer";
    public volatile String downloadUrl = "https://downloads.example/etsviewer/etsviewer.jar";
    public volatile String productTitle = "ETS Viewer";
    /**
     * The latest notice, replaced on each showMessage and hidden by the link handler.
     */
    volatile JInternalFrame messageFrame;
    
    /**
     * Ratio of the default label font size to 10. For example, a 12-point font gives 1.2, so
     * scale(100) returns 120.
     */
    static double fontScale = new JLabel().getFont().getSize() / 10.0;

    public MainFrame2() {
        settings = App.settings;
        instance = this;
        desktop = new JDesktopPane();
        desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
        setContentPane(desktop);
        // Closing does nothing on its own; the listener below calls exit() instead.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        WindowListener l = new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        };
      
        addWindowListener(l);
      
        ToolTipManager.sharedInstance().setInitialDelay(200);
        
        // Update check after a one-second delay, with any failure ignored.
        new Thread() {
            public void run() {
                try {
                    sleep(1000);
                    checkForUpdate();
                }catch(Exception e) {
                }
            }
        }.start();
        // Runs from the constructor, so subclass fields with initialisers are not yet set when an
        // override executes.
        initialize();
    }

    public void exit() {
        if (!exiting) {
            System.out.println("MF exiting...");
            exiting = true;
            int state = getExtendedState();
            // Bounds are saved only when the state equals none of the iconified or maximized
            // values, so the stored size is the restored one.
            if (state != ICONIFIED && state != MAXIMIZED_BOTH && 
                state != MAXIMIZED_HORIZ && state != MAXIMIZED_VERT) {
                try {
                    settings.preferences.putInt(AppSettings.mainFrameWidthKey, this.getSize().width);
                    settings.preferences.putInt(AppSettings.mainFrameHeightKey, this.getSize().height);
                    settings.preferences.putInt(AppSettings.mainFrameXKey, this.getLocation().x);
                    settings.preferences.putInt(AppSettings.mainFrameYKey, this.getLocation().y);
                } catch (Exception e) { }
            }
            System.out.println("");
            
            // Runs only on the first exit call, after the bounds are stored.
            controller.shutdown();

        }else {
            System.out.println("MF exited...");
        }
    }

    /**
     * The frame is added and shown before selection; a vetoed selection is only printed.
     */
    public void addFrame(DocumentFrame f) {
        f.addInternalFrameListener(this.internalFrameListener);
        desktop.add(f);
        f.setVisible(true);

        try {
            f.setSelected(true);
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        }
    }

    public void removeFrame(DocumentFrame f) {
        f.removeInternalFrameListener(this.internalFrameListener);
        f.setVisible(false);
        desktop.remove(f);
    }
    
    /**
     * Puts f in the drag layer at the left edge, just below the frame's bottom, then moves it up
     * one pixel every 20 ms until it sits 54 pixels above its full-height position. It stays for 7
     * seconds, slides back down and hides. Example: frame height 600 and notice height 100 give a
     * target of 446, so the rise takes 155 steps, about 3 seconds. The caller is blocked for
     * roughly 13 seconds.
     */
    public void slideInFrame(JInternalFrame f) {
        Dimension d1 = MainFrame2.instance.getSize();
        Dimension d2 = f.getSize();
        int x = 0;
        int y2 = d1.height - d2.height - 54;
        desktop.add(f,JLayeredPane.DRAG_LAYER );
        f.setLocation(x,d1.height);
        f.setVisible(true);
        for(int i=d1.height;i>=y2;i--) {
            try {
                f.setLocation(x,i);
                Thread.sleep(20);
            } catch (Exception e1) {
            }
        }
        try {
            Thread.sleep(7000);
            for(int i=y2;i<=d1.height;i++) {
                f.setLocation(x,i);
                Thread.sleep(20);
            }
            f.setVisible(false);
        } catch (Exception e) {}
    }

    /**
     * Moves s to the front of the semicolon-joined list and keeps at most maxRecentFiles entries.
     * Example: stored "a;b;c;" with limit 3 gives "d;a;b;" for s="d", and "b;a;c;" for s="b".
     * Blank entries from an empty store are skipped.
     */
    public void addRecentFile(String s) {
        String all = settings.preferences.get("recentfiles", "");

        String entries[] = all.split(";");

        int foundIndex = -1;
        for(int i=0; i<entries.length; i++) {
            String x = entries[i];
            if (x.trim().length()>0) {
            	if (x.equals(s)) {
            		foundIndex = i;
            	}
            }
        }

        // The menu bar hears only about paths not already stored.
        if (foundIndex == -1) {
            internalFrameListener.addRecentFile(s, true);
        }

        String recentFiles = "";
        int count = 0;
        ArrayList ordered = new ArrayList();
        ordered.add(s);
        for(int i=0; i<entries.length; i++) {
            String x = entries[i];
            if (x.trim().length()>0) {
            	if (!x.equals(s)) {
            		ordered.add(x);
            	}
            }
        }     
        
        for(int i=0; i<ordered.size(); i++) {
        	String x = (String)ordered.get(i);
        	count++;
        	recentFiles = recentFiles + x + ";";
        	if (count == MainMenuBar.maxRecentFiles) break;
        }
                   
        settings.preferences.put("recentfiles", recentFiles);
    }
    
    /** Asks the update server for a newer version and shows the slide-in notice if there is one; returns what the server said. */
    public String checkForUpdate() throws Exception {
    		  // Only the first semicolon field is checked. The raw reply is returned whether or
    		  // not a newer version is reported.
    		  String s = App.queryServer(updateUrl, productId, ""+majorVersion, minorVersion+"");
    		  String upd = s.split(";")[0];
    		  if (!"true".equalsIgnoreCase(upd)) return s;
    		  
  		      String msg = "<html><span style=\"font-family:verdana;font-size:10px;font-style:bold;color:#191970\">A new version of "+productTitle+" is available. Please download the new version from "+downloadUrl+
			 "<br>"+
			 "<a href='http://downloadnewversion'>Get It Now</a>  <a href='http://no'>Cancel</a></span></html>";
		      showMessage(msg, new HyperlinkListener(){
				    public void hyperlinkUpdate(HyperlinkEvent hle) {
				      if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
					        messageFrame.setVisible(false);
				        // The URL is turned into a string, so a null URL gives "null" and does not
				        // match. Only the download link opens the browser; any activated link
				        // hides the notice.
				        if ("http://downloadnewversion".equals(""+hle.getURL())) {
				          App.openUrl(downloadUrl);
				        }
				      }
				    }
    		  });
    		  return s;
      }
      
      //Will be shown sliding up at the bottom left of the desktop and will auto close within a few seconds.
      public void showMessage(String content, HyperlinkListener hl){
      	// Closable only, not resizable, maximizable or iconifiable.
      	messageFrame = new JInternalFrame("Important Message",false,true,false,false);
        ImageIcon icon = new ImageIcon(UiFactory.loadIconChecked("AboutETS.png",1).getImage());
        messageFrame.setFrameIcon(icon);
      	JScrollPane p = createMessagePane(hl, content);
      	messageFrame.getContentPane().add(p);
      	messageFrame.pack();
      	slideInFrame(messageFrame);
      	
      	// slideInFrame returns only after the slide-out, so focus is requested after the notice
      	// has gone.
      	new Thread() {
      		public void run() {
      			requestFocus();
      		}
      	}.start();
    }

  /**
   * A single preinstalled hyperlink listener is removed so that only hl reacts to clicks. If there
   * are several, they all stay.
   */
  public JScrollPane createMessagePane(HyperlinkListener hl, String content) {
    final JEditorPane pane=UiFactory.createHtmlEditorPane();
    pane.setBorder(null);
    pane.setContentType("text/html");
    pane.setEditable(false);
    pane.setText(content);
    
    pane.setPreferredSize(new Dimension(298,67));
    HyperlinkListener listeners[]=pane.getHyperlinkListeners();
    if (listeners != null) {
      if (listeners.length == 1) {
        pane.removeHyperlinkListener(listeners[0]);
      }
    }
    if (hl != null) {
      pane.addHyperlinkListener(hl);
    }
    JScrollPane pane2 = UiFactory.createScrollPane(pane);
    pane2.setBorder(null);
    return pane2;
  }
	/**
	 * Starts at the path last saved under key plus ".lastdir". Returns the canonical path and
	 * stores it. Cancel, a missing file, a directory or a canonicalisation failure give null.
	 */
	public String chooseFilePath(SettingKey key){
		String val = settings.preferences.get(key+"."+"lastdir", "");
		if (!val.equals("")) fileChooser.setSelectedFile(new File(val));
		String chosenfile = "";
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File f = fileChooser.getSelectedFile();
			if (f.exists()){
				if (f.isDirectory()) return null;
				try {
					chosenfile = f.getCanonicalPath();
					settings.preferences.put(key+"."+"lastdir",f.getCanonicalPath());
				}catch(Exception x){
					return null;
				}
			}else return null;
		}else return null;
		return chosenfile;
	}
	/**
	 * Unlike chooseFilePath, a file that does not exist comes back as chosen, without storing a
	 * folder. An existing file is returned as selected, not in canonical form.
	 */
	public File chooseFile(SettingKey key){
		String val = settings.preferences.get(key+"."+"lastdir", "");
		if (!val.equals("")) fileChooser.setSelectedFile(new File(val));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File f = fileChooser.getSelectedFile();
			if (f.exists()){
				if (f.isDirectory()) return null;
				try {
					settings.preferences.put(key+"."+"lastdir",f.getCanonicalPath());
					return f;
				} catch (Throwable t) {
					return null;
				}
			}else return f;
		}else return null;
	}
    /**
     * Truncates, so scale(5) with a ratio of 1.3 gives 6.
     */
    public static int scale(int x){
        return (int)(fontScale*x);
    }
	public void initialize(){
		App.init();
	}
}
