package com.telvevel.base.model

/**
 * Load state of a screen or a task, held in a StateFlow.
 */
sealed class State

object StateIdle : State()

/**
 * Running. total and complete are counters for batches; 0 when unknown.
 */
class StateProgress(val total: Long = 0, val complete: Long = 0) : State()

/**
 * Finished. A batch ends in StateComplete; one task that finished well is a StateSuccess.
 */
open class StateComplete : State()

class StateSuccess : StateComplete()

/**
 * Failed. tag tells failures apart, message is shown to the user.
 */
class StateFailed(val tag: String? = null, val message: String = "") : State()
