package app.security;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class Base64Test {
	@Test
	public void bytesSurviveTheRoundTripAcrossLinesAndPadding() throws IOException {
		for (int n : new int[] { 0, 1, 2, 3, 58, 200 }) {
			byte[] data = new byte[n];
			for (int i = 0; i < n; i++) {
				data[i] = (byte) (i * 37);
			}
			String text = new Base64Encoder().encode(data);
			assertArrayEquals(data, new Base64Decoder().decode(text));
			assertArrayEquals(data, MessageCodec.decode(MessageCodec.encode(data)));
		}
		assertEquals("aGk=", new Base64Encoder().encode("hi".getBytes()));
	}

	@Test(expected = DataFormatException.class)
	public void aTruncatedTextIsRefused() throws IOException {
		new Base64Decoder().decode("aGk");
	}
}
