package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;

import org.junit.Test;

public class SecurityUtilTest {

	@Test
	public void generatedKeysEncryptAndDecryptBothWays() throws Exception {
		File keyFile = File.createTempFile("ets", ".key");
		keyFile.deleteOnExit();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			SecurityUtil.main(new String[] { "gen", keyFile.getPath() });
		} finally {
			System.setOut(out);
		}
		KeyPair pair = SecurityUtil.loadKeyPair(keyFile.getPath());
		assertTrue(printed.toString().contains(SecurityUtil.encodeKey(pair.getPublic())));

		String text = "Name=Viewer User\nValid Till=01 Jan 2099\n" + "x".repeat(300);
		// licence keys: the vendor's private key encrypts, the bank's public key decrypts
		assertEquals(text, SecurityUtil.decrypt(SecurityUtil.encrypt(text, pair.getPrivate()), pair.getPublic()));
		// data for the server: the bank's public key encrypts, the server's private key decrypts
		assertEquals(text, SecurityUtil.decrypt(SecurityUtil.encrypt(text, pair.getPublic()), pair.getPrivate()));
	}
}
