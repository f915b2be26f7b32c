/*
 * A Swing panel for one conversation, with a read-only styled output pane above an input pane and
 * three buttons. Send passes the input text to the client and then echoes it locally.
 * appendMessage and appendStyledMessage colour each line and also add its plain text to
 * messageLog. Save appends that log to a file taken from preferences or picked by the user, then
 * empties it. Clear empties only the visible pane. Appends look up styles by name, so initStyles
 * must run on the document before any append.
 */
package app.chat.ui;

import app.security.App;
import app.security.AppSettings;
import app.ui.BasePanel;
import app.ui.UiFactory;
import app.quiz.ui.AppPreferences2;
import app.quiz.ui.MainFrame2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Observable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class  ChatPanel extends BasePanel implements ActionListener
{
	JTextPane outputPane=UiFactory.createStyledTextPane();
	JTextPane inputPane=UiFactory.createStyledTextPane();
	private JButton sendButton=UiFactory.createLinkButton("Send");
	private JButton clearButton=UiFactory.createLinkButton("Clear Messages");
	private JButton saveButton=UiFactory.createLinkButton("Save Messages");
	
	private String localId="none";
	//senderName is the part of localUserId before the first "_"
	private String senderName="Anonymous";
	String targetId="none";
	private ChatClientPanel client;
	/**
	 * Plain text of every line appended since the last successful save, with no styles; Clear does
	 * not touch it.
	 */
	private StringBuilder messageLog=new StringBuilder();
	
	public ChatPanel(String localUserId, String targetId, ChatClientPanel client)
	{
		super();
		this.client=client;
		localId=localUserId;
		// localUserId must contain an underscore, so for "guest_asdf" senderName becomes "guest".
		senderName=localId.substring( 0, localId.indexOf("_") );
		this.targetId=targetId;
		buildUi();
		sendButton.addActionListener(this);		
		clearButton.addActionListener(this);
		saveButton.addActionListener(this);
	}                                       
                                             
	private void buildUi()              
	{                                       
		outputPane.setEditable(false);
		initStyles(outputPane.getStyledDocument());
		
		Dimension size=new Dimension(200,300);
		this.setMinimumSize(size);
		
		JSplitPane split=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		JScrollPane outputScroll=new JScrollPane(outputPane);
		outputScroll.setMinimumSize(size);
		
		split.add(outputScroll, JSplitPane.TOP);
		
		JPanel bottomRightPanel=new JPanel();
		bottomRightPanel.setLayout(new BorderLayout());
		bottomRightPanel.add(new JScrollPane(inputPane), BorderLayout.CENTER);

		Box box=Box.createVerticalBox();
		box.setBackground(Color.white);
		box.add(sendButton);
		box.add(saveButton);
		box.add(clearButton);
		
		bottomRightPanel.add(box,BorderLayout.EAST);

		split.add(bottomRightPanel, JSplitPane.BOTTOM);
		
		// A weight of 1 gives all extra height to the output pane when the split grows.
		split.setResizeWeight(1);
		this.setLayout(new BorderLayout());
		this.add(split);
	}

	@Override
	public void update(Observable arg0, Object arg1)
	{
		
	}
	
	public static void runDemo(String[] args)
	{
		JFrame frame=new JFrame("Chat Panel");
		frame.setSize(400, 400);
		// With a null client, Send ends in the general catch of sendMessage and shows an error
		// dialog.
		frame.getContentPane().add(new ChatPanel("guest_asdf", "asdf",null));
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// All three buttons share this listener, so the event source picks the action.
		if(e.getSource()==sendButton)
		{
			sendMessage();
		}
		
		else if(e.getSource()==clearButton)
		{
			clearMessages();
		}
		
		else if(e.getSource()==saveButton)
		{
			saveMessages();
		}
		
	}

	private void saveMessages()
	{
		File file=null;
		AppPreferences2 prefs=AppPreferences2.getInstance();
		// "none" is the default for a missing key and is treated like no stored file.
		String fileName=prefs.preferences.get("ets_chat_file", "none");
		
		if(fileName != null && !fileName.equals("none"))
		{
			file=new File(fileName);
			// A stored path that no longer exists falls back to asking the user.
			if(!file.exists())
			{
				file=null;
			}
		}
		
		if(file==null)
		{
			// If the user picks nothing this stays null and nothing is written.
			file=App.selectFile(MainFrame2.NotificationDisplay, AppSettings.SettingKey.CHATFILE);
			// If getCanonicalPath throws, the preference is not updated but the save still goes
			// ahead.
			try
			{
				if(file != null)
					prefs.preferences.put("ets_chat_file", file.getCanonicalPath());
			}
			catch(IOException ex) 
			{
			
			}
		}

		if( file != null )
		{
			try
			{
				// Append mode, so repeated saves to the same file add to it instead of replacing
				// it.
				FileWriter writer=new FileWriter(file, true);
				writer.append( messageLog.toString() );
				writer.flush();
				writer.close();
				//clear messageLog so next time only unsaved messages are written
				messageLog.delete(0, messageLog.length());
				JOptionPane.showMessageDialog(this, "Messages saved to :\r\n" + file.getCanonicalPath(), "ETS Alert", JOptionPane.INFORMATION_MESSAGE );
			}
			catch(Exception e)
			{
				// On failure messageLog is kept, so the same lines are written on the next save.
				JOptionPane.showMessageDialog(this, "Unable to save to file. Cause : " + e.getMessage(), "ETS Error Message", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void sendMessage()
	{
		String msg=inputPane.getText();
		// Empty input does nothing.
		if( msg != null && msg.length() > 0 )
		{
			// 500 characters is accepted, 501 is refused, and the text stays in the input pane.
			if( msg.length()  > 500 )
			{
				JOptionPane.showMessageDialog(this, "Message size is " + msg.length() + ". Can't accept more than 500. ", "ETS Alert" , JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			try
			{
				// The client is called first, so if it throws, the message is not echoed and the
				// input is not cleared.
				client.sendMessage(targetId, inputPane.getText());
				appendMessage(senderName, inputPane.getText());
				inputPane.setText("");
			}
			catch(ChatException ce)
			{
				try
				{
					// The failure shows as a green "ETS Chat" line carrying one extra attribute,
					// keyed by Integer 2, whose value is the exception.
					appendStyledMessage("ETS Chat", "Unable to send message : " + ce.getMessage(), new Integer(2), ce);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(this, "Unable to send message : " + ex, "ETS Error Message", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	public void appendMessage(String username, String message) throws Exception
	{
		StyledDocument doc=outputPane.getStyledDocument();

		// Any name starting with "ETS" is shown as a bold green notice on a single line.
		if( username.startsWith("ETS") )
		{
			doc.insertString( doc.getLength(), username + ":" + message + "\r\n", doc.getStyle("green") );
		}
		else if(senderName==username)
		{
			doc.insertString( doc.getLength(), username + ":", doc.getStyle("blue") );
			doc.insertString( doc.getLength(), message + "\r\n", doc.getStyle("bold") );
		}
		else
		{
			doc.insertString( doc.getLength(), username + ":", doc.getStyle("red") );
			doc.insertString( doc.getLength(), message + "\r\n", null);
		}
		// Moving the caret to the end scrolls the pane to the newest line.
		outputPane.setCaretPosition( outputPane.getDocument().getLength() );
		messageLog.append(username + ":" + message + "\r\n");
		
	}
	
	public void appendStyledMessage(String username, String message, Object key, Object value) throws Exception
	{
		StyledDocument doc=outputPane.getStyledDocument();
		//a copy: the shared green style must not carry the notice's attribute to later lines
		SimpleAttributeSet style=new SimpleAttributeSet(doc.getStyle("green"));
		style.addAttribute(key, value);
		doc.insertString( doc.getLength(), username + ":" + message + "\r\n", style );
		messageLog.append(username + ":" + message + "\r\n");
		outputPane.setCaretPosition( outputPane.getDocument().getLength() );
	}
	
	/**
	 * Removes only the displayed text; unsaved lines stay in messageLog and Save still writes
	 * them.
	 */
	private void clearMessages()
	{
		outputPane.setText("");
	}
	
	private void initStyles(StyledDocument doc)
	{
		Style defaultStyle=StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
		Style regularStyle=doc.addStyle("regular", defaultStyle);
		// The font is set on the shared default style, and regular and every style below it
		// inherit it.
		StyleConstants.setFontFamily(defaultStyle, "SansSerif");
		
		// Each named style derives from regular and adds only its own attribute.
		Style style=doc.addStyle("italic", regularStyle);
		StyleConstants.setItalic(style, true);
		
		style=doc.addStyle("bold", regularStyle);
		StyleConstants.setBold(style, true);
		
		style=doc.addStyle("red", regularStyle);
		StyleConstants.setForeground(style, Color.red);

		style=doc.addStyle("blue", regularStyle);
		StyleConstants.setForeground(style, Color.blue);
		
		// Green is bold and dark green, and it is the base that appendStyledMessage copies.
		style=doc.addStyle("green", regularStyle);
		StyleConstants.setForeground(style, new Color(38,94,34));
		StyleConstants.setBold(style, true);
	}
	
}
