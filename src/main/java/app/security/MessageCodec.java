package app.security;

import java.io.IOException;

/**
 * Base64 text of the chat's messages.
 */
public class MessageCodec {
	public static String encode(byte[] data) {
		return new Base64Encoder().encode(data);
	}

	public static byte[] decode(String s) throws IOException {
		return new Base64Decoder().decode(s);
	}
}
