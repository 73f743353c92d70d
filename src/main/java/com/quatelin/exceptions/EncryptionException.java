package com.quatelin.exceptions;

/**
 * An exception thrown when an encryption or decryption process fails.
 */
public class EncryptionException extends Exception {
    /**
     * Thrown when an encryption or decryption step fails.
     */
    public EncryptionException() {
        super();
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }

    public EncryptionException(String message) {
        super(message);
    }

}
