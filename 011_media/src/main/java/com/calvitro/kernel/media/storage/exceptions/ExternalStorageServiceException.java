package com.calvitro.kernel.media.storage.exceptions;

/**
 * Exception thrown in case the external storage backing a media store fails
 */
public class ExternalStorageServiceException extends RuntimeException {

    /**
     * Unchecked, so media storage callers need not declare it; the fixed serial version keeps
     * serialized instances compatible when this class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance based on another throwable and an error message.
     * 
     * @param message
     *            An error message to associate with the exception.
     * @param exception
     *            Another throwable.
     */
    public ExternalStorageServiceException(final String message, final Throwable exception) {
        super(message, exception);
    }

}
