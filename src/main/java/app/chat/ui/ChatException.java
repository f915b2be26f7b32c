/*
 * Checked exception for a failed chat send, with an optional message.
 */
package app.chat.ui;

public class ChatException extends Exception
{
	public ChatException()
	{
		
	}

	public ChatException(String message)
	{
		super(message);
	}
	
}
