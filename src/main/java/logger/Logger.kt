package logger

typealias LoggerFactory = logging.LoggerFactory

typealias AppLog = logging.LoggerFactory

typealias Logger = logging.LoggerFactory

/**
 * Where log entries come from.
 */
class LogSource(@JvmField var name: String)
