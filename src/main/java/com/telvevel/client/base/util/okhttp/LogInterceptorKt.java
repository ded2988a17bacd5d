/*
 * Holds a private compile-time constant that sets logging to off.
 */
package com.telvevel.client.base.util.okhttp;

public final class LogInterceptorKt
{
	private static final boolean LOG_ENABLE = false;
}
