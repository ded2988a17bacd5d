package com.telvevel.client.base.domain.use_case

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement

import kotlin.jvm.internal.Intrinsics

object HttpStatementFactory {

    @JvmStatic
    fun createStatement(
        builder: HttpRequestBuilder,
        client: HttpClient,
        startRange: Int,
        typeParameter: String
    ): HttpStatement {
        val statement = HttpStatement(builder, client)
        // Marks a reified type operation for the inliner
        Intrinsics.reifiedOperationMarker(startRange, typeParameter)
        return statement
    }
}
