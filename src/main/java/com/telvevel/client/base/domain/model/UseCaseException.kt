/*
 * Exception with an int code, NORMAL_ERROR by default or OFFLINE_ERROR, plus optional cause.
 */
package com.telvevel.client.base.domain.model

class UseCaseException(
    val msg: String,
    cause : Throwable?=null,
    val code: Int = NORMAL_ERROR,
) : java.lang.Exception(msg, cause) {

    companion object {
        const val NORMAL_ERROR = 0
        const val OFFLINE_ERROR = 1
    }

}
