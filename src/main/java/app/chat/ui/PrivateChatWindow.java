/*
 * A frame that hosts one ChatPanel, shows itself as soon as it is built, and disposes only itself
 * when closed.
 */
package app.chat.ui;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class PrivateChatWindow extends JFrame 
{

	private ChatPanel chatPanel = null;
	
	public PrivateChatWindow(ChatPanel prvChatPanel)
	{
		// targetId must contain an underscore; for "bob_1" the title is "Personal Chat with bob".
		super("Personal Chat with " + prvChatPanel.targetId.substring(0, prvChatPanel.targetId.indexOf("_")));
		
		chatPanel = prvChatPanel;
		this.setSize(400, 400);
		this.getContentPane().add(prvChatPanel);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setVisible(true);
	}

	public ChatPanel getChatPanel() {
		return chatPanel;
	}

	public void setChatPanel(ChatPanel chatPanel) {
		this.chatPanel = chatPanel;
	}
	
}
