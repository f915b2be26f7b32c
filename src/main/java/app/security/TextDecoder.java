package app.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;

/**
 * This class defines superclass for decoding a type of data.
 * In order to avoid writing separate classes for decoding a string and for
 * decoding a stream, we let this class take care of the body of the decoding. This
 * function uses methods that are defined by the subclasses of this class. Strings,
 * streams and bytes are all decoded through decodeStream.
 */
public abstract class TextDecoder {
    /**
         * Returns the number of bytes per atom of data that are to
         * be decoded. This number is used to determine
         * how to break the incoming stream into 
         * pieces for decoding. 
         * 
         */
    protected abstract int  getBytesPerAtom();

    /**
         * Returns the maximum nr of character to be read per line.
         * This number is used to break the data into lines.
         */
    protected abstract int  getBytesPerLine();

    /**
         * Hook which is called before the decoding starts.
         * <p>default implementation is empty
         */
    protected void decodeBufferPrefix (PushbackInputStream aStream, OutputStream bStream) throws IOException {}

    /**
         * Hook which is called after the decoding has ended.
         * <p>default implementation is empty
         */
    protected void decodeBufferSuffix (PushbackInputStream aStream, OutputStream bStream) throws IOException {}

    /**
         * Hook which is called before a line is decoded.
         * One could for example used it for reading the number of
         * atoms which are to follow as UUdecoding algorithm does.
         * @return the max number of bytes that are
         *             to be written into current line.
         * <p>default implementation returns the defaut number
         */
    protected int decodeLinePrefix(PushbackInputStream aStream, OutputStream bStream) throws IOException {
        return getBytesPerLine();
    }

    /**
         * Hook which is called after a line is decoded.
         * <p>default implementation is empty
         */
    protected void decodeLineSuffix(PushbackInputStream aStream, OutputStream bStream) throws IOException {}

    /**
         * The decoding function. Reads <code>bytesPerAtom</code> bytes from the
         * input stream and writes them properly into
         * the output stream. <code>bytesPerAtom</code> is not constant and
         * depends on the specific amount of data
         * to be read/written (which depends on the size of the current line and
         * how many bytes per atom are currently required to be
         * written to the output stream).
         */
    protected void decodeAtom(PushbackInputStream aStream, OutputStream bStream, int bytesPerAtom) throws IOException {
        throw new StreamEndException();
    } // Must be overridden.

    /**
         * Responsible for acutally reading bytes from the buffer
         * into a soon to be decoded block.
         */
    protected int readBytes(InputStream aStream, byte[] someBytes, int offset, int length)
        throws IOException {
        for (int i = 0; i < length; i++) {
            int c = aStream.read();
            if (c == -1) {
                return (i == 0)? -1 : i;
            }
            someBytes[i + offset] = (byte) c;
        }
        return length;
    }


    /**
         * Does the actual decoding. Reads the input from a stream which
         * is converted into a PushBack input stream. The decoding ends
         * when a StreamEndException is thrown.
         */
    public void decodeStream(InputStream anInputStream, OutputStream anOutputStream) throws IOException {
        int totalBytes = 0;
        PushbackInputStream aStream = new PushbackInputStream(anInputStream);
        decodeBufferPrefix(aStream, anOutputStream);
        try {
            while (true) {
                int bytesPerLine = decodeLinePrefix(aStream, anOutputStream);
                int j;
                for (j = 0; j + getBytesPerAtom() < bytesPerLine; j += getBytesPerAtom()) {
                    decodeAtom(aStream, anOutputStream, getBytesPerAtom());
                    totalBytes += getBytesPerAtom();
                }
                if (j + getBytesPerAtom() == bytesPerLine) {
                    decodeAtom(aStream, anOutputStream, getBytesPerAtom());
                    totalBytes += getBytesPerAtom();
                }
                else {
                    decodeAtom(aStream, anOutputStream, bytesPerLine - j);
                    totalBytes += (bytesPerLine - j);
                }
                decodeLineSuffix(aStream, anOutputStream);
            }
        } catch (StreamEndException e) {
            decodeBufferSuffix(aStream, anOutputStream);
        }
    }


    /**
         * Will decode a String.
         */
    public byte [] decodeString (String aString) throws IOException {
        byte [] someBytes = new byte[aString.length()];
        aString.getBytes(0, aString.length(), someBytes, 0);
        ByteArrayInputStream inStream = new ByteArrayInputStream(someBytes);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        decodeStream(inStream, outStream);
        return outStream.toByteArray();
    }

    public byte [] decodeBytes (InputStream aStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        decodeStream(aStream, outStream);
        return outStream.toByteArray();
    }


    public ByteBuffer decodeStringToBuffer (String aString) throws IOException {
        return ByteBuffer.wrap(decodeString(aString));
    }

    public ByteBuffer decodeStreamToBuffer (InputStream aStream) throws IOException {
        return ByteBuffer.wrap(decodeBytes(aStream));
    }


}
