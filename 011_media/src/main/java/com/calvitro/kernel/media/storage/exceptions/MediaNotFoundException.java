package com.calvitro.kernel.media.storage.exceptions;

/**
 * Exception thrown in case the requested media does not exist in the media store
 */
public class MediaNotFoundException extends RuntimeException {

    /**
     * Unchecked, so media storage callers need not declare it; the fixed serial version keeps
     * serialized instances compatible when this class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance with an error message.
     * 
     * @param message
     *            An error message to associate with the exception.
     */
    public MediaNotFoundException(final String message) {
        super(message);
    }

}
