package com.telvevel.client.base.util

import com.google.gson.Gson
import com.telvevel.client.base.domain.model.RemoteDeviceInfo
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.core.ByteReadPacket
import org.junit.Assert.assertEquals
import org.junit.Test

class GsonSerializerTest {
    private val serializer = GsonSerializer(Gson())

    @Test
    fun readsGenericListsIntoElementsAndWritesJson() {
        val body = ByteReadPacket("""[{"nas_id":"n1","locale":"http://10.0.0.2:8080"}]""".toByteArray())
        @Suppress("UNCHECKED_CAST")
        val list = serializer.read(typeInfo<List<RemoteDeviceInfo>>(), body) as List<RemoteDeviceInfo>
        assertEquals("n1", list.single().nasId)
        assertEquals("http://10.0.0.2:8080", list.single().local)
        val out = serializer.write(list.single(), ContentType.Application.Json) as TextContent
        assertEquals(list.single(), Gson().fromJson(out.text, RemoteDeviceInfo::class.java))
    }
}
