/*
 * Gives package m0 the name LoggerFactory for the shared logging facade.
 */
package m0

typealias LoggerFactory = logging.LoggerFactory
