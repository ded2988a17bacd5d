/*
 * Logs by appending a LogEntry to the queue supplied at construction. logError, logInfo and
 * logDebug pass level codes 1, 2 and 3 to addEntry, and each entry records this logger's source.
 */
package app.logging;

import java.util.Queue;

import log.LogMarker;
import log.LogWriter;
import logger.LogSource;

public class QueueLogger implements LogWriter {

    public LogSource sourceInfo;

    public String loggerName;

    public Queue<LogEntry> entries;

    /**
     * logSource must be non-null, as its name is read here; the queue is kept by reference.
     */
    public QueueLogger(LogSource logSource, Queue<LogEntry> queue)
    {
        sourceInfo = logSource;

        loggerName = logSource.name;

        entries = queue;
    }


    public final void addEntry(int level, LogMarker marker, String message, Throwable error)
    {
        LogEntry entry = new LogEntry();

        System.currentTimeMillis();

        //TODO ignore method params, using sourceInfo instead
        entry.source = sourceInfo;

        Thread.currentThread().getName();

        // If the queue is capacity-bounded and full, add throws IllegalStateException.
        entries.add(entry);
    }

    @Override
    public void logError(String message, Throwable error) {
        addEntry(1, null, message, error);
    }

    @Override
    public void logDebug(String message) {

        addEntry(3, null, message, null);
    }

    @Override
    public void logInfo(String message) {
        addEntry(2, null, message, null);
    }

    @Override
    public String getName() {
        return loggerName;
    }
}
