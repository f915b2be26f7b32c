package app.security;

import java.io.IOException;

/**
 * Just a wrapper for an IOException, which indicates an end of stream.
 */

public class StreamEndException extends IOException {
}
