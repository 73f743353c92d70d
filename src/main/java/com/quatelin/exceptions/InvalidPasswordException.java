package com.quatelin.exceptions;

/**
 * An exception that is thrown if invalid passwords are supplied for a
 * secured connection process.
 */
public class InvalidPasswordException extends Exception {

    /**
     * serial version id
     */
    private static final long serialVersionUID = 5931656248076073290L;

    /**
     * Default Constructor
     */
    public InvalidPasswordException() {
        // No message or cause; use one of the other constructors to explain the rejected password.
        super();
    }

    /**
     * Constructor
     *
     * @param cause The cause of this exception
     */
    public InvalidPasswordException(Throwable cause) {
        // Wraps the underlying failure as its cause.
        super(cause);
    }

    /**
     * Constructor
     *
     * @param message This exception's message
     */
    public InvalidPasswordException(String message) {
        super(message);
    }

}
