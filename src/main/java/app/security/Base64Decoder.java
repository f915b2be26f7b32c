package app.security;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Base64;

/**
 * Bytes of a Base64 text; line breaks and other white space are skipped.
 */
public class Base64Decoder extends TextDecoder {
	protected int getBytesPerAtom() {
		return 4;
	}

	protected int getBytesPerLine() {
		return 72;
	}

	protected void decodeAtom(PushbackInputStream aStream, OutputStream bStream, int bytesPerAtom) throws IOException {
		byte[] atom = new byte[4];
		int n = 0;
		for (int c; n < 4 && (c = aStream.read()) != -1;) {
			if (!Character.isWhitespace(c)) {
				atom[n++] = (byte) c;
			}
		}
		if (n == 0) {
			throw new StreamEndException();
		}
		if (n < 4) {
			throw new DataFormatException("Base64 text ends inside a group of four characters");
		}
		try {
			bStream.write(Base64.getDecoder().decode(atom));
		} catch (IllegalArgumentException e) {
			throw new DataFormatException(e.getMessage());
		}
	}

	public byte[] decode(String s) throws IOException {
		return decodeString(s);
	}
}
