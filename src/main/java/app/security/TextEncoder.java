package app.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

/**
 * This class defines a superclass for encoding a type of data.
 * In order to avoid writing separate classes for encoding a string and for
 * encoding a stream, we let this class take care of the body of the encoding. This
 * function uses methods that are defined by the subclasses of this class. Bytes and
 * buffers are all encoded through encodeStream or encodeStreamLoop.
 */

public abstract class TextEncoder {
    protected PrintStream out;

    /**
         * Returns the number of bytes per atom. This number is used to determine
         * how to break the incoming stream into
         * pieces for encoding.
         */
    protected abstract int  getBytesPerAtom();

    /**
         * Returns the maximum nr of character per line.
         * This number is used to break the data into lines.
         */
    protected abstract int  getBytesPerLine();

    /**
         * Hook which is called before the encoding starts.
         * <p>Wraps the output stream in a PrintStream.
         */
    protected void initOutput(OutputStream aStream) throws IOException {
        out = new PrintStream(aStream);
    }

    /**
         * Hook which is called when the encoding is completed.
         * <p>default implementation is empty
         */
    protected void finishEncoding(OutputStream aStream) throws IOException {}

    /**
         * Hook which is called before a line is encoded, with the number
         * of bytes in that line.
         */
    protected void encodeLinePrefix(OutputStream aStream, int someBytes) throws IOException {}

    /**
         * Hook called after the line is encoded.
         * <p>One might terminate a line or write a checksum
         * in uuencoding.
         */
    protected void encodeLineSuffix(OutputStream aStream) throws IOException {
        out.println();
    }

    /**
         * The encoding function. Reads <code>bytesPerAtom</code> bytes from the
         * input stream and writes them properly into
         * the output stream. <code>bytesPerAtom</code> is not constant and
         * depends on the specific amount of data
         * to be read/written (which depends on the size of the current line and
         * how many bytes per atom are currently required to be
         * written to the output stream).
         */
    protected abstract void encodeAtom(OutputStream aStream, byte buffer[], int start
                                       , int length) throws IOException;

    /**
         * Responsible for acutally reading bytes from the buffer
         * into a soon to be encoded block.
         */
    protected int  readBlock(InputStream aStream, byte buffer[]) throws IOException {
        for (int i = 0; i < buffer.length; i++) {
            int c = aStream.read();
            if (c == -1) {
                return i;
            }
            buffer[i] = (byte) c;
        }
        return buffer.length;
    }

    /**
         * Encode bytes from the input stream, and write them in the open output stream.
         * The encoding method implemented here is basically a wrapper for any class
         * (such as this) that has the ability to translate a byte of data into a
         * character that is also pulled from the character set.
         *
         * <p> It is this way in order to unify the encoding of buffers, bytes and streams.
         */
    public void encodeStream(InputStream anInputStream, OutputStream anOutputStream) throws IOException {
        byte bytesToEncode[] = new byte[getBytesPerLine()];
        int  nrOfBytes;
        initOutput(anOutputStream);
        while (true) {
            nrOfBytes = readBlock(anInputStream, bytesToEncode);
            if (nrOfBytes == 0) {
                break;
            }
            encodeLinePrefix(anOutputStream, nrOfBytes);
            for (int j = 0; j < nrOfBytes; j += getBytesPerAtom()) {
                if (j + getBytesPerAtom() <= nrOfBytes) {
                    encodeAtom(anOutputStream, bytesToEncode, j, getBytesPerAtom());
                }
                else {
                    encodeAtom(anOutputStream, bytesToEncode, j, nrOfBytes - j);
                }
            }
            if (nrOfBytes < getBytesPerLine()) {
                break;
            }
            else {
                encodeLineSuffix(anOutputStream);
            }
        }
        finishEncoding(anOutputStream);
    }


    /**
         * Encode a buffer and write it into an outputstream.
         */
    public void encodeBytes(byte[] aBuffer, OutputStream anOutputStream) throws IOException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(aBuffer);
        encodeStream(inStream, anOutputStream);
    }

    /**
         * Encode a buffer into a String
         */
    public String encodeBytesToLatin1(byte[] buffer) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayInputStream inStream = new ByteArrayInputStream(buffer);
        try {
            encodeStream(inStream, outStream);
            return outStream.toString("8859_1");
        } catch (Exception ex) {
            throw new Error("CharacterEncoder.encode internal error");
        }
    }

    private byte[] toByteArray(ByteBuffer buffer) {
        byte[] bytes = null;
        if (buffer.hasArray()) { //check if we could use the backing byte array.
            byte[] bbytes = buffer.array();
            if (bbytes.length == buffer.capacity() &&
                bbytes.length == buffer.remaining()) {
                //yes, buffer fills the entire array.
                bytes = bbytes;
                buffer.position(buffer.limit());
            }
        }
        if (bytes == null) {
            //It wasn't heap buffer. So just read it.
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        }
        return bytes;
    }

    /**
         * Encode a Buffer and write it into an outputstream.
         */
    public void encodeBuffer(ByteBuffer buf, OutputStream anOutputStream) throws IOException {
        encodeBytes(toByteArray(buf), anOutputStream);
    }

    /**
         * Encode the buffer and return a String
         * that that corresponds to the encoded buffer.
         * @param bb the byte buffer containing the raw bytes.
         * @return the string that contains the encoded text.
         */
    public String encodeBufferToLatin1(ByteBuffer bb) {
        return encodeBytesToLatin1(toByteArray(bb));
    }



    /**
         * Another version of the encode function. Unlike encodeStream, it
         * also ends the last line with encodeLineSuffix.
         * <p>This function contains a nested loop. The outer loop is resposible for
         * breaking the incoming data into lines of the correct width.
         * <p>The inner loop breaks the line up into "atoms" and calls
         * encodeAtom for each of them.
         */

    public void encodeStreamLoop(InputStream anInputStream, OutputStream anOutputStream) throws IOException {
        byte bytesToEncode[] = new byte[getBytesPerLine()];
        int  nrOfBytes;
        initOutput(anOutputStream);
        while (true) {
            nrOfBytes = readBlock(anInputStream, bytesToEncode);
            if (nrOfBytes == 0) {
                break;
            }
            encodeLinePrefix(anOutputStream, nrOfBytes);
            for (int j = 0; j < nrOfBytes; j += getBytesPerAtom()) {
                if (j + getBytesPerAtom() <= nrOfBytes) {
                    encodeAtom(anOutputStream, bytesToEncode, j, getBytesPerAtom());
                }
                else {
                    encodeAtom(anOutputStream, bytesToEncode, j, nrOfBytes - j);
                }
            }
            encodeLineSuffix(anOutputStream);
            if (nrOfBytes < getBytesPerLine()) {
                break;
            }
        }
        finishEncoding(anOutputStream);
    }

    /**
         * Encode a buffer with encodeStreamLoop and write it into an outputstream.
         */
    public void encodeBytesLoop(byte[] aBuffer, OutputStream anOutputStream) throws IOException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(aBuffer);
        encodeStreamLoop(inStream, anOutputStream);
    }



    /**
         * Encode a buffer into a String
         */
    public String encodeBytesToString(byte[] buffer) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayInputStream inStream = new ByteArrayInputStream(buffer);
        try {
            encodeStreamLoop(inStream, outStream);
        } catch (Exception ex) {
            throw new Error("CharacterEncoder.encodeBuffer internal error");
        }
        return outStream.toString();
    }


    /**
         * Encode a buffer and write it into an outputstream.
         */
    public void encodeBufferStream(ByteBuffer buf, OutputStream anOutputStream) throws IOException {
        encodeBytesLoop(toByteArray(buf), anOutputStream);
    }

    /**
         * Encode the buffer with encodeStreamLoop and return a String
         * that that corresponds to the encoded buffer.
         * @param bb tha byte buffer containing the raw bytes.
         * @return the string that contains the encoded text.
         */
    public String encodeBufferToString(ByteBuffer bb) {
        return encodeBytesToString(toByteArray(bb));
    }
}
