package com.calvitro.kernel.utils.stream;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.calvitro.kernel.utils.KernelUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.core.io.InputStreamSource;

/**
 * A closeable {@link InputStream}.
 *
 * Normally input stream is left opened when it gets fully read. To fix that if one needs to close any connection
 * underlying the stream {@link CloseableInputStream}  must be created. It will close its {@link Closeable} after
 * full reading of underlying {@link InputStream}.
 *
 * Main advantage is that one does not need to wrap in a try blocks because it is guaranteed to keep the connection
 * closed.
 *
 */
public class CloseableInputStream extends InputStream implements Runnable {

    /**
     * The initial status.
     */
    private static final int INIT_STATUS = 0;

    /**
     * The busy status.
     */
    private static final int BUSY_STATUS = 1;

    /**
     * The closed / disposed status.
     */
    private static final int CLOSED_STATUS = 2;

    /**
     * The source {@link InputStream}.
     */
    private final InputStreamSource source;

    /**
     * The status.
     */
    private final AtomicInteger status = new AtomicInteger(INIT_STATUS);

    /**
     * Closed when the stream is fully read or closed.
     */
    private Closeable closeable;

    /**
     * The underlying stream, opened on first access.
     */
    private InputStream in;

    /**
     * Instantiates a new closeable input stream.
     *
     * @param source
     *            the source
     */
    public CloseableInputStream(final InputStreamSource source) {
        super();

        // A null source fails here with NullPointerException instead of on first read.
        Preconditions.checkNotNull(source);
        this.source = source;
    }

    /**
     * Instantiates a new closeable input stream.
     *
     * @param source
     *            the source
     * @param closeable
     *            the {@link Closeable}
     */
    public CloseableInputStream(final InputStreamSource source, final Closeable closeable) {
        this(source);

        Preconditions.checkNotNull(closeable);
        this.closeable = closeable;
    }

    /**
     * Reads the next byte, closing this stream once the end is reached.
     *
     * @return the byte read, or -1 at the end of the stream
     * @throws IOException
     */
    @Override
    public int read() throws IOException {
        try {
            switch (status.get()) {
                case INIT_STATUS:
                    // The first access moves INIT to BUSY and opens the source lazily. The status
                    // only ever moves forward: 0, 1, 2.
                    status.incrementAndGet();
                    in = source.getInputStream();
                    break;
                case BUSY_STATUS:
                    break;
                default:
                    // After close, read reports end of stream instead of throwing.
                    return -1;
            }

            final int ret = in.read();
            if (ret == -1) {
                // Reaching the end releases the closeable without the caller having to call close.
                close();
            }

            return ret;
        } catch (final Exception e) {
            // The stream is closed first. IOException and unchecked exceptions are rethrown; any
            // other checked exception falls through to -1.
            closePropagate(e);
            return -1;
        }

    }

    /**
     * Returns the available byte count, closing this stream on a negative count.
     *
     * @return the number of available bytes
     * @throws IOException
     */
    @Override
    public int available() throws IOException {
        try {
            switch (status.get()) {
                case INIT_STATUS:
                    status.incrementAndGet();
                    in = source.getInputStream();
                    break;
                case BUSY_STATUS:
                    break;
                default:
                    // Unlike read, available throws once the stream is closed.
                    throw new IOException("media stream closed");
            }

            final int available = in.available();
            // A negative count is taken as the end and closes the stream, so a later read returns -1.
            if (available < 0) {
                close();
            }

            return available;
        } catch (final Exception e) {
            closePropagate(e);
            return 0;
        }
    }

    /**
     * Marks this stream closed and closes the underlying stream and the {@link Closeable} on the first call.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        // getAndSet makes close idempotent: only the first transition out of INIT or BUSY closes
        // the underlying stream and the closeable.
        if (status.getAndSet(CLOSED_STATUS) <= BUSY_STATUS) {
            if (in != null) {
                KernelUtils.closeQuietly(in);
            }
            if (closeable != null) {
                KernelUtils.closeQuietly(closeable);
            }
        }
    }

    /**
     * Method to close the underlying stream and to propagate a genuine exception.
     *
     * @param e
     *            the exception
     * @throws IOException
     *             if the given exception is an {@link IOException}
     */
    void closePropagate(final Exception e) throws IOException {
        close();
        Throwables.propagateIfPossible(e, IOException.class);
    }

    /**
     * Closes this stream.
     */
    @Override
    public void run() {
        // Lets the stream be handed over as a close callback. An IOException is rethrown wrapped
        // in an unchecked exception.
        try {
            close();
        } catch (final IOException e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Gets the status of this stream.
     *
     * @return the status
     */
    public int status() {
        return status.get();
    }

    /**
     * Sets {@link Closeable} to be closed after input stream reaches end.
     * @param closeable the closeable
     */
    public void setCloseable(Closeable closeable) {
        // Null is accepted here; close then skips the closeable.
        this.closeable = closeable;
    }
}
