package com.calvitro.kernel.media.storage.exceptions;

/**
 * Exception thrown in case of attempting to access an invalid media store path
 */
public class InvalidMediaIdException extends RuntimeException {

    /**
     * Unchecked, so media storage callers need not declare it; the fixed serial version keeps
     * serialized instances compatible when this class is recompiled.
     */
    private static final long serialVersionUID = 2694146271549037437L;

    /**
     * Creates an instance based on another throwable and an error message.
     * 
     * @param message
     *            An error message to associate with the exception.
     * @param exception
     *            Another throwable.
     */
    public InvalidMediaIdException(final String message, final Throwable exception) {
        super(message, exception);
    }

    /**
     * Creates an instance with an error message.
     * 
     * @param message
     *            An error message to associate with the exception.
     */
    public InvalidMediaIdException(final String message) {
        super(message);
    }

    /**
     * Creates an instance based on another throwable
     * 
     * @param exception
     *            Another throwable.
     */
    public InvalidMediaIdException(final Throwable exception) {
        super(exception);
    }

}
