package app.chat.ui;

import app.ui.BlinkingTabbedPane;
import app.ui.TabCloseListener;
import app.ui.ClosableTabbedPane;
import app.ui.UiFactory;
import app.chat.ui.ChatClientPanel.ChatMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * Tabs of chat panels. The main chat is keyed by mainChatKey and private chats by sender id.
 */
public class ChatTabsPanel extends JPanel implements TabCloseListener
{
	private BlinkingTabbedPane tabs;
	private HashMap<String, ChatPanel> panelsByKey=new HashMap<String, ChatPanel>(8);
	private ChatClientPanel client;
	private String localUserId;
	private String mainChatKey;
	ChatPanel mainChatPanel;

	//Attribute key that marks the clickable private message notice in the main chat
	private static final Integer MESSAGE_ATTRIBUTE=1;
	/**
	 * Messages from senders without an open tab, per sender id, in arrival order.
	 */
	HashMap<String, ArrayList<ChatMessage> > pendingMessages=new HashMap();
	
	public ChatTabsPanel(String mainChatKey, String localUserId, ChatClientPanel parent)
	{
		this.mainChatKey=mainChatKey;
		this.localUserId=localUserId;
		client=parent;
		this.setFocusTraversalKeys( 
			KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, UiFactory.defaultForwardKeys );
		this.setFocusTraversalKeys( 
			KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, UiFactory.defaultBackwardKeys );
		
		tabs=new ClosableTabbedPane();
		this.setLayout(new BorderLayout());
		this.add(tabs,BorderLayout.CENTER);

		tabs.setCloseListener(this);
		// The main chat is opened first, so it is tab 0, which removeTab refuses.
		mainChatPanel=openTab("*ALL*_" + mainChatKey);
		mainChatPanel.outputPane.addMouseListener(new DoubleClickListener());
	}

	public ChatPanel openTab(String key)
	{
		// The key also serves as the room, so an "*ALL*" prefix selects the main chat.
		ChatPanel panel=getOrCreatePanel(key,key);
		tabs.setSelectedComponent(panel);
		return panel;
	}
	
	public void receiveMessage(ChatMessage msg)
	{
		//A private message from a sender without an open tab is queued and
		//announced in the main chat; double-clicking the notice opens the tab
		if(!msg.room.startsWith("*ALL*") && panelsByKey.get(msg.senderId) == null)
		{
			// Sender ids must contain "_".
			String senderName=msg.senderId.substring( 0, msg.senderId.indexOf("_") );

			try 
			{
				//only display once if more PMs from the same sender arrive
				if( pendingMessages.get( msg.senderId ) == null )
				{
					mainChatPanel.appendStyledMessage("ETS CHAT",  
						senderName +
						" has sent a private message to you. Double click here to accept.", MESSAGE_ATTRIBUTE, msg);
				}
				queueMessage(msg);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			ChatPanel panel=getOrCreatePanel(msg.senderId, msg.room);
			try 
			{
				panel.appendMessage( msg.senderId.substring( 0,  msg.senderId.indexOf("_") ), msg.text);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A new panel is added as a tab but not selected.
	 */
	private ChatPanel getOrCreatePanel(String senderId, String room)
	{
		ChatPanel panel=null;
		String key=null;
	
		if(room.startsWith("*ALL*")) {key=mainChatKey;}
		else{ key=senderId; }
		
		panel=panelsByKey.get(key);
		
		if(panel==null) //Has to be a new message for main chat or PM
		{
			if(room.startsWith("*ALL*")) 
			{
				panel=createPanel(mainChatKey);
				tabs.add("Main Chat", panel);
			}
			else
			{
				panel=createPanel(senderId);
				tabs.add( senderId.substring( 0 , senderId.indexOf("_") ), panel);
			}
			panelsByKey.put(key, panel);
		}
		
		return panel;
	}
	
	private ChatPanel createPanel(String targetId)
	{
		return new ChatPanel(localUserId, targetId, client);
	}

	@Override
	public void removeTab(int index, Component component)
	{
		// Tab 0 is the main chat and may not be closed.
		if(index==0)
		{
			throw new RuntimeException();
		}

		// Removing through the iterator avoids ConcurrentModificationException. The next message
		// from that sender creates a fresh tab.
		Iterator<String> iter=panelsByKey.keySet().iterator();
		
		while(iter.hasNext())
		{
			if(panelsByKey.get(iter.next()) == component)
			{
				iter.remove();
			}
		}
	}
	

	public void queueMessage(ChatMessage msg)
	{
		ArrayList<ChatMessage> tabMessages = pendingMessages.get(msg.senderId);
		if( tabMessages == null )
		{
			tabMessages = new ArrayList();
			pendingMessages.put( msg.senderId, tabMessages );
		}
		tabMessages.add(msg);
	}
	
	public class DoubleClickListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Single clicks are ignored.
			if( e.getClickCount() <= 1 ) return;
			
			try
			{
				StyledDocument doc = (StyledDocument)mainChatPanel.outputPane.getDocument();
				Element elem = doc.getCharacterElement(mainChatPanel.outputPane.viewToModel(e.getPoint()));
				AttributeSet attributes = elem.getAttributes();
				
				//A notice carries the message it announces; open the sender's tab
				//and replay all queued messages of that sender
				ChatMessage msg = (ChatMessage)attributes.getAttribute( MESSAGE_ATTRIBUTE );
				if( msg != null)
				{
					// The queue is removed and the tab is created before replay, so receiveMessage
					// appends to the tab instead of queuing again. Later messages can then raise a
					// new notice.
					ArrayList<ChatMessage> tabMessages = pendingMessages.remove(msg.senderId);
					if( tabMessages != null )
					{
						getOrCreatePanel(msg.senderId, msg.room);
						for(ChatMessage tabUserMsg: tabMessages)
						{
							receiveMessage(tabUserMsg);
						}
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}		
	}

}
