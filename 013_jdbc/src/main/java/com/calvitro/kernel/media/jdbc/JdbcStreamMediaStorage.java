/*
 * Replaces the parent's in-memory blob read with a stream that reads the payload straight from an
 * open database cursor, and bounds how long that cursor stays open. getMediaAsStream runs the
 * select, reads the row's metadata to learn the content length, and wraps the payload column in a
 * stream. It then schedules that stream on the shared executor, with a delay that grows with the
 * length. A closeable attached to the stream closes the cursor and cancels the scheduled task. All
 * other operations are inherited unchanged.
 */
package com.calvitro.kernel.media.jdbc;

import com.google.common.base.Throwables;
import com.calvitro.kernel.media.jdbc.util.CloseableDBCursor;
import com.calvitro.kernel.media.storage.exceptions.MediaNotFoundException;
import com.calvitro.kernel.utils.KernelUtils;
import com.calvitro.kernel.utils.stream.CloseableInputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamSource;
import org.springframework.jdbc.core.PreparedStatementCreator;

/**
 * Media jdbc storage with additonal load timeouts configuration Automatically
 * releases load connection
 */
public class JdbcStreamMediaStorage extends JdbcMediaStorageStrategy {

    private final Logger log = LoggerFactory.getLogger(JdbcStreamMediaStorage.class);
    /**
     * Created in init with coreSize threads and shared by every stream this bean returns, to run
     * their timeout tasks.
     */
    private ScheduledThreadPoolExecutor scheduler;

    /**
     * Defaults are a 5 s base timeout, a per-size factor of 1 and a single scheduler thread.
     */
    @Value("${kernel.media.jdbc.minMediaTimeoutSec:5}")
    private int minMediaTimeoutSec;
    @Value("${kernel.media.jdbc.mediaTimeoutPerMbMs:1}")
    private int mediaTimeoutPerMbMs;
    @Value("${kernel.media.jdbc.coreSize:1}")
    private int coreSize;

    @PostConstruct
    @Override
    public void init() {
        super.init();
        scheduler = new ScheduledThreadPoolExecutor(coreSize);
        // Cancelled tasks leave the queue at once instead of waiting out their delay, so streams
        // closed early do not pile up there.
        scheduler.setRemoveOnCancelPolicy(true);

    }

    @Override
    public InputStream getMediaAsStream(String tenantId, final String mediaId) {

        // The result set is later read by the labels "meta" and "payload", the same names passed
        // here. The statement's single parameter is the media id.
        final String selectSql = sqlBuilder.selectMedia("meta",
                "payload");

        final CloseableDBCursor cursor = new CloseableDBCursor(jdbcTemplate.getDataSource(),
                new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                        PreparedStatement statement = con.prepareStatement(selectSql);
                        statement.setString(1, mediaId);
                        return statement;
                    }
                });
        // From here on the cursor stays open. It is closed by resultSetForMedia on failure, or by
        // the closeable registered below.
        final Pair<ResultSet, Long> pair = resultSetForMedia(cursor);
        final CloseableInputStream inputStream = new CloseableInputStream(
                new InputStreamSource() {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        try {
                            // Reads from the cursor's current row, so the cursor must still be
                            // open when the payload is first read.
                            return pair.getLeft().getBinaryStream("payload");
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                    }
                });
        // The second term is long arithmetic, with multiplication before division. With the
        // defaults and a length of 10,000,000: 5 * 1000 + 10,000,000 * 1 / 1000 = 15,000 ms.
        final long delay = minMediaTimeoutSec * 1000
                + pair.getRight() * mediaTimeoutPerMbMs / 1_000L;
        // The closeable needs the task's future, which exists only after schedule returns. The
        // reference is filled afterwards, and the null check covers a close that happens before
        // then.
        final AtomicReference<ScheduledFuture<?>> timeoutTask = new AtomicReference<>();
        inputStream.setCloseable(new Closeable() {
            @Override
            public void close() throws IOException {
                log.warn("load timeout after:{} ms, media:{}", delay, mediaId);
                KernelUtils.closeQuietly(cursor);
                ScheduledFuture<?> task = timeoutTask.get();
                if (task != null) {
                    task.cancel(false);
                }
            }
        });
        // The stream itself is what is scheduled, so the scheduler runs it once delay milliseconds
        // have passed.
        timeoutTask.set(scheduler.schedule(inputStream, delay, TimeUnit.MILLISECONDS));
        return inputStream;
    }

    /**
     * Moves the cursor to its first row and returns it with the contentLength from the meta
     * column. The cursor is left open on success and closed on every failure, including a missing
     * row.
     */
    private Pair<ResultSet, Long> resultSetForMedia(CloseableDBCursor cursor) {
        try {
            ResultSet resultSet = cursor.getResultSet();
            if (resultSet.next()) {
                long contentLength = ((Number) unmarshall(resultSet.getString("meta"))
                        .get("contentLength")).longValue();
                return Pair.of(resultSet, contentLength);
            } else {
                throw new MediaNotFoundException("Media not found");
            }
        } catch (Exception e) {
            KernelUtils.closeQuietly(cursor);
            // Runtime exceptions, errors and MediaNotFoundException are rethrown. Other checked
            // exceptions are wrapped in a RuntimeException.
            Throwables.propagateIfPossible(e, MediaNotFoundException.class);
            throw new RuntimeException(e);
        }
    }

    public void setMinMediaTimeoutSec(int minMediaTimeoutSec) {
        this.minMediaTimeoutSec = minMediaTimeoutSec;
    }

    public void setMediaTimeoutPerMbMs(int mediaTimeoutPerMbSec) {
        this.mediaTimeoutPerMbMs = mediaTimeoutPerMbSec;
    }

    public void setCoreSize(int coreSize) {
        this.coreSize = coreSize;
    }
}
