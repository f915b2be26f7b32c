package app.security;

import java.io.IOException;

/**
 * The DataFormatException indicates that invalid input data was detected.
 */
public class DataFormatException extends IOException {

    /**
     * Constructs a DataFormatException with the specified detail message.
     * A detail message is a String that describes this particular exception.
     * @param s the String containing a detail message
     */
    public DataFormatException(String s) {
        super(s);
    }

}
