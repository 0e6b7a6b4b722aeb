package io.raldavio.smb.utils.exceptions;

/**
 * Thrown when an object can't be turned into JSON or back.
 */
public class SerializationException extends Exception {

    public SerializationException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so its stack trace stays with this exception.
     */
    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
