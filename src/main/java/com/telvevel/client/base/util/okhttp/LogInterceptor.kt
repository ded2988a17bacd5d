/*
 * OkHttp interceptor that passes each request down the chain unchanged and returns the response as
 * it is; bodyToString can render a request body as UTF-8 text.
 */
package com.telvevel.client.base.util.okhttp

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

class LogInterceptor : Interceptor {
    companion object {
        /**
         * Mutable and shared by every instance through the companion object.
         */
        var TAG = "NETWORK_HTTP"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // proceed hands the request to the next interceptor or the network; without it no response
        // would exist to return.
        val response = chain.proceed(request)
        return response
    }

    private fun bodyToString(body: RequestBody?):String {
        return try {
            val buffer = Buffer()
            // A null body gives an empty string, and an IOException while copying gives a fixed
            // message instead of propagating.
            if (body == null) ""
            else {
                body.writeTo(buffer)
                buffer.readUtf8()
            }
        } catch (e: IOException) {
            "did not work"
        }
    }
}
