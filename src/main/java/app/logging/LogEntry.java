/*
 * Queued log record holding only its source, which QueueLogger sets.
 */
package app.logging;

import logger.LogSource;

public class LogEntry implements LogEvent {
    public LogSource source;
}
