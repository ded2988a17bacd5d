package com.telvevel.client.base.domain.use_case

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.complete

import kotlin.jvm.internal.InlineMarker

object HttpResponseCompleter {

    @JvmStatic
    fun completeResponse(
        startIndex: Int,
        response: HttpResponse,
        endIndex: Int
    ) {
        // Bounds an inlined finally block
        InlineMarker.finallyStart(startIndex)
        response.complete()
        InlineMarker.finallyEnd(endIndex)
    }
}
