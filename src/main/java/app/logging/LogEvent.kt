package app.logging

/**
 * A recorded log call.
 */
interface LogEvent
