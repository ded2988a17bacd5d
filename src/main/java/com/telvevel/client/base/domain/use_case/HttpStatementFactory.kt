package com.telvevel.client.base.domain.use_case

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement

object HttpStatementFactory {

    @JvmStatic
    fun createStatement(
        builder: HttpRequestBuilder,
        client: HttpClient,
        startRange: Int,
        typeParameter: String
    ): HttpStatement {
        // startRange and typeParameter were the inliner's reified-type marks; the statement needs
        // neither.
        val statement = HttpStatement(builder, client)
        return statement
    }
}
