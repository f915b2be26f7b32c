/*
 * Provides RSA helpers on the JCE with the Bouncy Castle provider registered: key pair generation,
 * Base64 key import and export, and RSA/ECB/PKCS1Padding encryption and decryption of byte arrays,
 * strings and streams. Input longer than one RSA block is cut into fixed-size chunks, each sent
 * through its own doFinal, and the ciphertext blocks are joined; the decrypting side reads back
 * one modulus-length block at a time. Key files hold two writeUTF strings, private key first and
 * then public key, as written by main's gen command and read by loadKeyPair. A Swing panel and a
 * command-line main drive these helpers against files.
 */
package app.security;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SecurityUtil {

	protected static final String ALGORITHM = "RSA";

	static {
		// Appends the Bouncy Castle provider once, when the class is first initialized, before any
		// method here can run.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM);
		// A fixed 2048-bit modulus, so every ciphertext block these keys produce is 256 bytes.
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/**
	 * Returns the RSA modulus size in bytes, rounding the bit count up: a 2048-bit modulus gives
	 * (2048 + 7) / 8 = 256. This equals the length of one ciphertext block, so decryption can read
	 * exactly one block per doFinal. Keys that are not RSAKey get the caller's fallback.
	 */
	private static int blockLength(Key key, int fallback) {
		if (key instanceof RSAKey) {
			return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		}
		return fallback;
	}

	public static KeyPair generateKeyPair(int keySize) throws NoSuchAlgorithmException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM);
		kpg.initialize(keySize);
		return kpg.generateKeyPair();
	}

	/**
	 * This just does what decrypt2 does, but with the public key loaded
	 * from the given Base64 string.
	 *
	 * @param data
	 * @param key
	 */
	public static byte[] decrypt(byte[] data, String key) throws Exception {
		// Goes straight to the single-block decrypt, so data must be one ciphertext block no
		// longer than the modulus; multi-block data needs the stream overloads.
		PublicKey publicKey = loadPublicKey(key);
		return decrypt(data, publicKey);
	}




	/**
	 * Encrypt using the given key
	 * @param data
	 * @param key
	 * @return
	 */
	public static byte[] encrypt(byte[] data, Key key) throws GeneralSecurityException
	{
		// A single doFinal, so with PKCS#1 v1.5 padding taking 11 bytes, data may hold at most the
		// modulus length minus 11 bytes, which is 245 for a 2048-bit key. The output is one
		// modulus-length block.
		byte[] cipherText = null;
	  // Get an cipher object for the RSA algorithm
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	  // Initialize the cipher for encryption
		cipher.init(Cipher.ENCRYPT_MODE, key);
	  // Encrypt the plain text using the given key
		cipherText = cipher.doFinal(data);
		return cipherText;
	  }

	public static String encrypt(String data, Key key) throws IOException, GeneralSecurityException
	{
		String result = null;
		byte[] cipherText;
		byte[] cipherData;

		// UTF-8 bytes; decrypt(String, Key) decodes with the same charset, so text round-trips.
		cipherData = data.getBytes("UTF8");

		// Under 100 bytes fits in one RSA block and is encrypted directly; anything longer goes
		// through the chunking stream encrypt. In both cases the result is Base64: with a 2048-bit
		// key, 40 bytes become one 256-byte block and 250 bytes become three.
		if (cipherData.length < 100) {
			cipherText = encrypt(cipherData, key);
			result = encodeBase64(cipherText);
		} else {
			ByteArrayInputStream bais = new ByteArrayInputStream(cipherData);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			encrypt(bais, baos, key);
			cipherText = baos.toByteArray();
			result = encodeBase64(cipherText);
		}

		return result;
	  }



	public static byte[] decrypt2(byte[] data, String key) throws Exception
	{
		byte[] decryptedBytes = null;

		// Parses a Base64 PKCS#8 private key; as in decrypt(byte[], Key), data must be a single
		// block.
		PrivateKey privateKey = loadPrivateKey(key);
		decryptedBytes = decrypt(data, privateKey);

		return decryptedBytes;
	}

	/**
	 * Decrypt encrypted content in the passed stream and return it as a stream
	 *
	 * @param is
	 * @param key
	 */
	public static InputStream decrypt(InputStream is, String key) throws Exception {
		// The whole stream is decrypted into memory before it is wrapped, so is has already been
		// read to the end when this returns.
		PrivateKey privateKey = loadPrivateKey(key);
		byte []bytes = decrypt(is, privateKey);
		return new ByteArrayInputStream(bytes);
	}

	public static byte[] decrypt(InputStream bais, Key key) throws Exception {
		// For RSA keys blockLength ignores this choice and returns the modulus size; only other
		// keys get 64 bytes, when their encoding is under 100 bytes, or 128 bytes otherwise.
		boolean weak = (key.getEncoded().length < 100);
		int bufferSize = blockLength(key, (weak) ? 64 : 128);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		// available() only sizes the list's initial capacity; reading still continues until read
		// returns -1.
		int nBytes = bais.available();

		ArrayList<byte[]> encList = new ArrayList<byte[]>(
		nBytes / bufferSize);

		byte[] inputBuffer = new byte[bufferSize];
		int nRead;

		cipher.init(Cipher.DECRYPT_MODE, key);

		// Every read must deliver exactly one whole ciphertext block, because each chunk goes
		// through its own doFinal; truncate shortens the array only when fewer bytes came back.
		while ((nRead = bais.read(inputBuffer)) != -1) {
		byte[] cipherText = cipher.doFinal(truncate(inputBuffer, nRead));
		encList.add(cipherText);
		}

		// The plaintext chunks vary in length and their total is unknown until all blocks are
		// decrypted, so a second pass sums them and copies them, in order, into one array.
		nBytes = 0;

		for (byte[] ct : encList)
		nBytes += ct.length;

		byte[] cipherTextBytes = new byte[nBytes];
		int offset = 0;

		for (byte[] ct : encList) {
		nRead = ct.length;
		System.arraycopy(ct, 0, cipherTextBytes, offset, nRead);
		offset += nRead;
		}

		return cipherTextBytes;
	}



	/**
	 * One doFinal on one block; a padding or key mismatch surfaces as an exception from doFinal.
	 */
	public static byte[] decrypt(byte[] data, Key key) throws Exception
	{
		byte[] decryptedBytes = null;

		Cipher cipher = null;

		// Get the RSA cipher
		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Initialize the cipher to decrypt mode
		cipher.init(Cipher.DECRYPT_MODE, key);

		// Do the decription
		decryptedBytes = cipher.doFinal( data );

		return decryptedBytes;
	}

	/**
	 * Reads modulus-sized blocks, or 128 bytes for a key that is not RSAKey, and writes each
	 * decrypted chunk straight to baos, so only one block is held at a time. baos is neither
	 * flushed nor closed here.
	 */
	public static void decrypt(InputStream bais, OutputStream baos, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		byte[] inputBuffer = new byte[blockLength(key, 128)];
		int nRead;

		cipher.init(Cipher.DECRYPT_MODE, key);

		while ((nRead = bais.read(inputBuffer)) != -1) {
		byte[] cipherText = cipher.doFinal(truncate(inputBuffer, nRead));
		baos.write(cipherText);
		}

	}


	/**
	 * Decrypt content sent via the Base64 encoding
	 * @param base64Encoded
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(String base64Encoded, Key key) throws Exception {
		byte[] data;
		byte[] decrypted;
		String content = null;

		 data = decodeBase64(base64Encoded);

		// Under 100 bytes is decrypted as one block. A ciphertext from a 2048-bit key is 256
		// bytes, so it always takes the stream path, which also copes with a single block.
		if (data.length < 100) {
			decrypted = decrypt(data, key);
			content = new String(decrypted, "UTF8");
		} else {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			decrypt(bais, baos, key);
			decrypted = baos.toByteArray();
			content = new String(decrypted, "UTF8");
		}

		return content;
	}

	/**
	 * Base64 of the key's default encoding, X.509 for an RSA public key and PKCS#8 for a private
	 * one, which are the formats loadPublicKey and loadPrivateKey parse.
	 */
	public static String encodeKey(Key key) {
		byte []bytes = key.getEncoded();
		return new Base64Encoder().encode(bytes);
	}

	/**
	 * Throws if the text is not Base64 PKCS#8 RSA; for example, a public key string passed here
	 * fails in generatePrivate.
	 */
	public static PrivateKey loadPrivateKey(String value) throws Exception {
		PrivateKey privateKey;

		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

		Base64Decoder decoder = new Base64Decoder();
		byte []bytes = decoder.decode(value);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);

		privateKey = keyFactory.generatePrivate(keySpec);

		return privateKey;
	}

	public static PublicKey loadPublicKey(String value) throws Exception {
		PublicKey publicKey;

		Base64Decoder decoder = new Base64Decoder();
		byte []bytes = decoder.decode(value);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		publicKey = keyFactory.generatePublic(keySpec);

		return publicKey;
	}

	/**
	 * Round-trips a short fixed string through encrypt with k and decrypt with p. The result is
	 * false for any exception, a mismatched pair included, and for a decryption that differs from
	 * the original.
	 */
	public static boolean verifyKeyPair(PublicKey k, PrivateKey p) {
		try {
			String original = "teststr123";
			String encrypted = encrypt(original, k);
			String decrypted = decrypt(encrypted, p);
			if (original.equals(decrypted)) {
				return true;
			}
		} catch (Exception x) {
			// Do nothing....
		}
		return false;
	}

	public static String encodeBase64(byte []data) {
		return new Base64Encoder().encode(data);
	}

	public static byte[] decodeBase64(String s) throws IOException {
		return new Base64Decoder().decode(s);
	}

	public static void encrypt(InputStream bais, OutputStream baos, Key key) throws IOException, GeneralSecurityException {
		// Chunks under 100 bytes keep within the per-block limit: a 2048-bit public key encodes to
		// fewer than 630 bytes and gets 53-byte chunks, while its longer PKCS#8 private key gets
		// 100-byte chunks. 53 is the PKCS#1 limit for a 512-bit modulus (64 - 11). With 100-byte
		// chunks, 250 bytes of input are split 100, 100, 50 and produce 768 bytes of ciphertext
		// under a 2048-bit key.
		boolean weak = (key.getEncoded().length < 630);
		int bufferSize = (weak) ? 53 : 100;
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		byte[] inputBuffer = new byte[bufferSize];
		int nRead;

		cipher.init(Cipher.ENCRYPT_MODE, key);
		cipher.getBlockSize();

		while ((nRead = bais.read(inputBuffer)) != -1) {
		byte[] cipherText = cipher.doFinal(truncate(inputBuffer, nRead));
		baos.write(cipherText);
		}
	}


	/**
	 * Makes no copy when the buffer was filled, so the result may be the read buffer itself and
	 * holds valid data only until the next read.
	 */
	public static byte []truncate(byte []original, int n) {
	  byte []bytes = null;
	  if (original.length == n) {
	 bytes = original;
	  } else {
	 bytes = new byte[n];
	 System.arraycopy(original, 0, bytes, 0, n);
	  }
	  return bytes;
	}

       /**
        * Reads the private key string and then the public one, the order main's gen command writes
        * them in; a file that stores them the other way round fails in loadPrivateKey.
        */
       public static KeyPair loadKeyPair(String $fileName) throws Exception {
         try (DataInputStream dis = new DataInputStream(new FileInputStream($fileName))) {
         PrivateKey privateKey = loadPrivateKey(dis.readUTF());
         PublicKey publicKey = loadPublicKey(dis.readUTF());

         return new KeyPair(publicKey, privateKey);
         }
       }

       /**
        * Closing the wrapper also closes the caller's stream, but only on success; if either key
        * fails to parse, the exception leaves it open.
        */
       public static KeyPair loadKeyPair(InputStream $is) throws Exception {
         DataInputStream dis = new DataInputStream($is);
         PrivateKey privateKey = loadPrivateKey(dis.readUTF());
         PublicKey publicKey = loadPublicKey(dis.readUTF());
         dis.close();

         return new KeyPair(publicKey, privateKey);
       }

       /**
        * A form for file-based RSA work: two text fields name the files, text areas hold Base64
        * keys and a message, and every button is routed through actionPerformed.
        */
       public static class SecurityPanel extends JPanel implements ActionListener {
     /**
      * fromField names the plain file and toField the encrypted file: the encrypt buttons read
      * from and write to, and the decrypt buttons read to and write from.
      */
     JTextField fromField = new JTextField();
     JTextField toField = new JTextField();
     JTextArea publicKeyArea = new JTextArea();
     JTextArea privateKeyArea = new JTextArea();
     JTextArea messageArea = new JTextArea();
     JButton generateButton = new JButton("Generate");
     JButton encryptButton = new JButton("Encrypt");
     JButton decryptButton = new JButton("Decrypt");
     JButton browseButton = new JButton("Browse");
     JButton clearButton = new JButton("Clear");
     JButton revEncryptButton = new JButton("Rev Enc");
     JButton revDecryptButton = new JButton("Rev Dec");
     JButton loadKeysButton = new JButton("Load Keys");
     JButton encryptBase64Button = new JButton("Encrypt Base 64 String");
     JButton decryptBase64Button = new JButton("Decrypt Base 64 String");

     public SecurityPanel() {
       generateButton.addActionListener(this);
       encryptButton.addActionListener(this);
       decryptButton.addActionListener(this);
       revEncryptButton.addActionListener(this);
       revDecryptButton.addActionListener(this);
       browseButton.addActionListener(this);
       clearButton.addActionListener(this);
       loadKeysButton.addActionListener(this);
           encryptBase64Button.addActionListener(this);
           decryptBase64Button.addActionListener(this);

       // Labels sit in column 0 with no weight, and inputs span columns 1 to 3 and take spare
       // width; the key areas and the message area also take spare height. The message area sits
       // in row 5 under its label in row 4, not beside it.
       setLayout(new GridBagLayout());
       GridBagConstraints gc = new GridBagConstraints();

       gc.gridx = 0;
       gc.gridy = 0;
       gc.gridwidth = 1;
       gc.gridheight = 1;
       gc.weightx = 0;
       gc.weighty = 0;
       gc.insets = new Insets(5,5,5,5);
       gc.fill = gc.NONE;

       add(new JLabel("From :"), gc);

       gc = new GridBagConstraints();

       gc.gridx = 1;
       gc.gridy = 0;
       gc.gridwidth = 3;
       gc.gridheight = 1;
       gc.weightx = 1;
       gc.weighty = 0;
       gc.insets = new Insets(5,5,5,5);
       gc.fill = gc.HORIZONTAL;

       add(fromField, gc);

       gc = new GridBagConstraints();

       gc.gridx = 0;
       gc.gridy = 1;
       gc.gridwidth = 1;
       gc.gridheight = 1;
       gc.weightx = 0;
       gc.weighty = 0;
       gc.insets = new Insets(5,5,5,5);
       gc.fill = gc.NONE;

       add(new JLabel("To :"), gc);

       gc = new GridBagConstraints();

       gc.gridx = 1;
       gc.gridy = 1;
       gc.gridwidth = 3;
       gc.gridheight = 1;
       gc.weightx = 1;
       gc.weighty = 0;
       gc.insets = new Insets(5,5,5,5);
       gc.fill = gc.HORIZONTAL;

       add(toField, gc);

       gc = new GridBagConstraints();

       gc.gridx = 0;
       gc.gridy = 2;
       gc.gridwidth = 1;
       gc.gridheight = 1;
       gc.weightx = 0;
       gc.weighty = 0;
       gc.insets = new Insets(5,5,5,5);
       gc.fill = gc.NONE;

       add(new JLabel("Public Key :"), gc);

       gc = new GridBagConstraints();

       gc.gridx = 1;
       gc.gridy = 2;
       gc.gridwidth = 3;
       gc.gridheight = 1;
       gc.weightx = 1;
       gc.weighty = 1;
       gc.insets = new Insets(5,5,5,5);
       gc.fill = gc.BOTH;

       add(publicKeyArea, gc);

       gc = new GridBagConstraints();

       gc.gridx = 0;
       gc.gridy = 3;
       gc.gridwidth = 1;
       gc.gridheight = 1;
       gc.weightx = 0;
       gc.weighty = 0;
       gc.insets = new Insets(5,5,5,5);
       gc.fill = gc.NONE;

       add(new JLabel("Private Key :"), gc);

       gc = new GridBagConstraints();

       gc.gridx = 1;
       gc.gridy = 3;
       gc.gridwidth = 3;
       gc.gridheight = 1;
       gc.weightx = 1;
       gc.weighty = 1;
       gc.insets = new Insets(5,5,5,5);
       gc.fill = gc.BOTH;

       add(privateKeyArea, gc);

           gc = new GridBagConstraints();

           gc.gridx = 0;
           gc.gridy = 4;
           gc.gridwidth = 1;
           gc.gridheight = 1;
           gc.weightx = 0;
           gc.weighty = 0;
           gc.insets = new Insets(5,5,5,5);
           gc.fill = gc.NONE;

           add(new JLabel("String to encrypt/decrypt:"), gc);

           gc = new GridBagConstraints();

           gc.gridx = 1;
           gc.gridy = 5;
           gc.gridwidth = 3;
           gc.gridheight = 1;
           gc.weightx = 1;
           gc.weighty = 1;
           gc.insets = new Insets(5,5,5,5);
           gc.fill = gc.BOTH;

           add(messageArea, gc);

       // Zero rows with three columns lets rows grow as needed: the nine buttons fill three rows.
       JPanel buttonPanel = new JPanel();
       buttonPanel.setLayout(new GridLayout(0,3));

           gc = new GridBagConstraints();

           gc.gridx = 0;
           gc.gridy = 6;
           gc.gridwidth = 4;
           gc.gridheight = 1;
           gc.weightx = 1;
           gc.weighty = 0;
           gc.insets = new Insets(5,5,5,5);
           gc.fill = gc.BOTH;

           add(buttonPanel, gc);

       buttonPanel.add(generateButton);
       buttonPanel.add(encryptButton);
       buttonPanel.add(revEncryptButton);
       buttonPanel.add(decryptButton);
       buttonPanel.add(revDecryptButton);
       buttonPanel.add(clearButton);
           buttonPanel.add(loadKeysButton);
           buttonPanel.add(encryptBase64Button);
           buttonPanel.add(decryptBase64Button);

     }

     /**
      * Dispatches by comparing the event source with each button; failures are printed as stack
      * traces and are not shown in the form.
      */
     public void actionPerformed(ActionEvent evt) {
       if (evt.getSource() == generateButton) {
         try {
           KeyPair kp = generateKeyPair();
           publicKeyArea.setText(encodeKey(kp.getPublic()));
           privateKeyArea.setText(encodeKey(kp.getPrivate()));
         } catch (Exception x) {
           x.printStackTrace();
         }
       } else if (evt.getSource() == encryptButton) {
         // Encrypts the fromField file with the public key into the toField file;
         // try-with-resources closes both files even when encrypt throws.
         try {
           PublicKey pub = loadPublicKey(publicKeyArea.getText());
           try (FileInputStream fis = new FileInputStream(fromField.getText());
                FileOutputStream fos = new FileOutputStream(toField.getText())) {
             encrypt(fis, fos, pub);
           }
         } catch (Exception x) {
           x.printStackTrace();
         }
       } else if (evt.getSource() == decryptButton) {
         // Reads the encrypted toField file and writes the plaintext over the fromField file.
         try {
           PrivateKey pri = loadPrivateKey(privateKeyArea.getText());
           try (FileInputStream fis = new FileInputStream(toField.getText());
                FileOutputStream fos = new FileOutputStream(fromField.getText())) {
             decrypt(fis, fos, pri);
           }
         } catch (Exception x) {
           x.printStackTrace();
         }
       } else if (evt.getSource() == revEncryptButton) {
         // Rev Enc encrypts with the private key, so only Rev Dec, which decrypts with the public
         // key, reads its output back; main's enc and dec commands use the same pairing.
         try {
           PrivateKey pri = loadPrivateKey(privateKeyArea.getText());
           try (FileInputStream fis = new FileInputStream(fromField.getText());
                FileOutputStream fos = new FileOutputStream(toField.getText())) {
             encrypt(fis, fos, pri);
           }
         } catch (Exception x) {
           x.printStackTrace();
         }
       } else if (evt.getSource() == revDecryptButton) {
         try {
           PublicKey pub = loadPublicKey(publicKeyArea.getText());
           try (FileInputStream fis = new FileInputStream(toField.getText());
                FileOutputStream fos = new FileOutputStream(fromField.getText())) {
             decrypt(fis, fos, pub);
           }
         } catch (Exception x) {
           x.printStackTrace();
         }

       } else if (evt.getSource() == loadKeysButton) {
         try {
           // A null file skips loading and keeps the keys currently shown.
           File file = App.selectFile(null, AppSettings.SettingKey.TEMPFILE);
           if (file != null) {
             KeyPair pair = loadKeyPair(file.getCanonicalPath());
             publicKeyArea.setText(encodeKey(pair.getPublic()));
             privateKeyArea.setText(encodeKey(pair.getPrivate()));
           }
         } catch (Exception x) {
           x.printStackTrace();
         }
       } else if (evt.getSource() == clearButton) {
         // Clears only the key areas; the file names and the message text stay.
         publicKeyArea.setText("");
         privateKeyArea.setText("");
       } else if (evt.getSource() == encryptBase64Button) {
           // Replaces the message with Base64 ciphertext made with the private key; Decrypt Base
           // 64 String reverses it with the public key.
           try {
         PrivateKey privateKey = loadPrivateKey(privateKeyArea.getText());
         String encrypted = encrypt(messageArea.getText(), privateKey);
         messageArea.setText(encrypted);
           } catch (Exception x) {
         x.printStackTrace();
           }
       } else if (evt.getSource() == decryptBase64Button) {
           try {
         PublicKey publicKey = loadPublicKey(publicKeyArea.getText());
         String decrypted = decrypt(messageArea.getText(), publicKey);
         messageArea.setText(decrypted);
           } catch (Exception x) {
         x.printStackTrace();
           }
       }
     }
       }

       /**
        * With no arguments it opens the panel in a window. Otherwise the first argument picks a
        * command and the rest are positional file names that are not checked, so a missing one
        * throws ArrayIndexOutOfBoundsException.
        */
       public static void main(String []args) throws Exception {
         if (args.length == 0) {
           JFrame frame = new JFrame("Security Util");
           frame.setDefaultCloseOperation(frame.EXIT_ON_CLOSE);
           frame.setSize(600,550);
           frame.add(new SecurityPanel());
           frame.setVisible(true);
           return;
         } else if (args[0].equals("gen")) {
           // Prints the private key and then the public key, and writes them in that same order to
           // the key file when one is given.
           KeyPair pair = generateKeyPair();
           System.out.println(encodeKey(pair.getPrivate()));
           System.out.println(encodeKey(pair.getPublic()));
           if (args.length > 1) { // the key file that enc and dec read
             DataOutputStream dos = new DataOutputStream(new FileOutputStream(args[1]));
             dos.writeUTF(encodeKey(pair.getPrivate()));
             dos.writeUTF(encodeKey(pair.getPublic()));
             dos.close();
           }
           return;
         } else if (args[0].equals("enc")) {
           // enc encrypts with the private key and dec decrypts with the public key, so only dec
           // with the same key file reads enc output back.
           KeyPair pair = loadKeyPair(args[1]);
           InputStream is = new FileInputStream(args[2]);
           OutputStream os = new FileOutputStream(args[3]);
           os.flush();
           encrypt(is, os, pair.getPrivate());
           is.close();
           os.close();
         } else if (args[0].equals("dec")) {
           KeyPair pair = loadKeyPair(args[1]);
           InputStream is = new FileInputStream(args[2]);
           OutputStream out = new FileOutputStream(args[3]);
           // The whole decrypted content is built in memory before it is written.
           out.write(decrypt(is, pair.getPublic()));
           is.close();
           out.close();
         } else if (args[0].equals("test")) {
           // A round trip with a fresh key pair that is never saved: args[1] is encrypted into
           // args[2], which is then read back and decrypted into args[3], matching args[1] when
           // both steps succeed.
           KeyPair pair = generateKeyPair();
           InputStream is = new FileInputStream(args[1]);
           OutputStream os = new FileOutputStream(args[2]);
           encrypt(is, os, pair.getPrivate());
           is.close();
           os.close();

           is = new FileInputStream(args[2]);
           os = new FileOutputStream(args[3]);

           os.write(decrypt(is, pair.getPublic()));
           is.close();
           os.close();
         } else if (args[0].equals("loadkey")) {
           // Opens the key file twice and each time parses only its first string, the private key,
           // printing each parsed key.
           String keyFile = args.length > 1 ? args[1] : "c:\\temp\\scmad.key";
           DataInputStream dis = new DataInputStream(new FileInputStream(keyFile));
           PrivateKey privateKey = loadPrivateKey(dis.readUTF());
           System.out.println("Able to load private key :" + privateKey);
           dis.close();
           dis = new DataInputStream(new FileInputStream(keyFile));
           privateKey = loadPrivateKey(dis.readUTF());
           System.out.println("Able to load private key :" + privateKey);
           dis.close();
         } else {
           // Any unrecognized command prints the usage line and returns.
           System.out.println("Usage : java SecurityUtil [gen [<keyfile>] | enc <keyfile> <in> <out> | dec <keyfile> <in> <out> | test <in> <encrypted> <out> | loadkey [<keyfile>]]");
           return;
         }
       }

}
