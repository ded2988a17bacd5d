/*
 * Adapts a Gson instance to Ktor's JsonSerializer. read turns the whole response body into an
 * object of the requested type, and write turns a value into JSON text tagged with the given
 * content type.
 */
package com.telvevel.client.base.util

import com.google.gson.Gson
import io.ktor.client.features.json.JsonSerializer
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.core.Input
import io.ktor.utils.io.core.readText

internal class GsonSerializer constructor(
    private val gson: Gson
) : JsonSerializer {

    override fun read(
        type: TypeInfo,
        body: Input
    ): Any {
        // The body is read fully into a String before parsing, and reifiedType carries generic
        // arguments, so types such as List<T> keep their element type.
        return gson.fromJson(body.readText(), type.reifiedType)
    }


    override fun write(data: Any, contentType: ContentType): OutgoingContent {
        return TextContent(
            gson.toJson(data),
            contentType
        )
    }
}
