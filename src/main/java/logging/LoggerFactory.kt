package logging

import android.util.Log

/**
 * Logger of one tag; writes to logcat.
 */
class TagLogger(val tag: String) {
    fun e(msg: String?) {
        Log.e(tag, msg.orEmpty())
    }

    fun e(t: Throwable?, msg: String?) {
        Log.e(tag, msg.orEmpty(), t)
    }

    fun error(msg: String?) = e(msg)

    fun error(t: Throwable?, msg: String?) = e(t, msg)

    fun errorWithCause(t: Throwable?, msg: String?) = e(t, msg)

    fun exception(t: Throwable?, msg: String?) = e(t, msg)

    fun logError(t: Throwable?, msg: String?) = e(t, msg)

    fun info(msg: String?) {
        Log.i(tag, msg.orEmpty())
    }

    fun logMessage(msg: String?) = info(msg)

    fun debug(msg: String?) {
        Log.d(tag, msg.orEmpty())
    }

    fun log(msg: String?) = debug(msg)
}

/**
 * The app's logger facade. Logger, AppLog, AppLogger and the loggers of the packages
 * logger, log and m0 are other names of this object.
 */
object LoggerFactory {
    fun getLogger(tag: String) = TagLogger(tag)

    fun tag(tag: String) = getLogger(tag)

    fun get(tag: String) = getLogger(tag)

    fun of(tag: String) = getLogger(tag)

    fun logger(tag: String) = getLogger(tag)

    fun getNetLogger(tag: String) = getLogger(tag)

    val errorLogger = getLogger("ERROR")
}

typealias Logger = LoggerFactory

typealias AppLog = LoggerFactory

typealias AppLogger = LoggerFactory
