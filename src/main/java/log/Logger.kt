package log

typealias LoggerFactory = logging.LoggerFactory

/**
 * Receiver of log lines by level.
 */
interface LogWriter {
    fun logError(message: String?, error: Throwable?)

    fun logDebug(message: String?)

    fun logInfo(message: String?)

    fun getName(): String?
}

/**
 * Marks a log entry for filtering.
 */
interface LogMarker
