package com.telvevel.client.base.domain.use_case

import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

object HttpResponseCompleter {

    @JvmStatic
    fun completeResponse(
        startIndex: Int,
        response: HttpResponse,
        endIndex: Int
    ) {
        // The finally block of an inlined request: startIndex and endIndex were its inliner
        // bounds, only the completion of the response's job is done.
        (response.coroutineContext[Job] as CompletableJob).complete()
    }
}
