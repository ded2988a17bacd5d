package m0

import logging.TagLogger

typealias LoggerFactory = logging.LoggerFactory

/**
 * Short names of the logger facade: a(tag) gives a logger with a(msg), e(msg) and b(t, msg).
 */
object a_2 {
    fun a(tag: String) = ShortLogger(logging.LoggerFactory.getLogger(tag))

    class ShortLogger(private val logger: TagLogger) {
        fun a(msg: String?) = logger.info(msg)

        fun e(msg: String?) = logger.e(msg)

        fun b(t: Throwable?, msg: String?) = logger.e(t, msg)
    }
}
