package app.security;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 text of bytes, in lines of 76 characters.
 */
public class Base64Encoder extends TextEncoder {
	protected int getBytesPerAtom() {
		return 3;
	}

	protected int getBytesPerLine() {
		return 57;
	}

	protected void encodeAtom(OutputStream aStream, byte[] buffer, int start, int length) throws IOException {
		byte[] atom = new byte[length];
		System.arraycopy(buffer, start, atom, 0, length);
		aStream.write(Base64.getEncoder().encode(atom));
	}

	public String encode(byte[] bytes) {
		return encodeBytesToLatin1(bytes);
	}
}
