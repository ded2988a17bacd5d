// Stands in for the sardine-android WebDAV client (not served), under the name WebDavClient calls
// it: each call is one WebDAV request sent through the app's OkHttpClient (so its auth header).
package n

import com.thegrizzlylabs.sardineandroid.model.Propfind
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Element

class a_2(private val client: OkHttpClient) {

    /** PROPFIND: the resource itself first, then its children down to depth. A missing path gives an empty list. */
    fun e(url: String, depth: Int, propfind: Propfind): List<m.a_2> {
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\">" +
                (if (propfind.allprop != null) "<D:allprop/>" else "<D:propname/>") + "</D:propfind>"
        val request = Request.Builder().url(url).header("Depth", depth.toString())
            .method("PROPFIND", body.toRequestBody("text/xml; charset=utf-8".toMediaType())).build()
        client.newCall(request).execute().use { response ->
            if (response.code == 404) return emptyList()
            if (!response.isSuccessful) throw IOException("PROPFIND $url -> ${response.code}")
            val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(response.body!!.byteStream())
            val responses = doc.getElementsByTagNameNS("DAV:", "response")
            return (0 until responses.length).map { i ->
                val res = responses.item(i) as Element
                val href = res.getElementsByTagNameNS("DAV:", "href").item(0).textContent.trim()
                val collection = res.getElementsByTagNameNS("DAV:", "collection").length > 0
                val type = res.getElementsByTagNameNS("DAV:", "getcontenttype").item(0)?.textContent?.trim()
                m.a_2(href, m.a_2.Props(if (collection) m.a_2.DIRECTORY else type ?: ""))
            }
        }
    }

    /** MKCOL */
    fun b(url: String) = c(Request.Builder().url(url).method("MKCOL", null).build())

    /** COPY */
    fun a(from: String, to: String) =
        c(Request.Builder().url(from).method("COPY", null).header("Destination", to).build())

    /** MOVE */
    fun d(from: String, to: String) =
        c(Request.Builder().url(from).method("MOVE", null).header("Destination", to).build())

    /** Sends the request; a status outside 2xx throws. */
    fun c(request: Request) {
        client.newCall(request).execute().use {
            if (!it.isSuccessful) throw IOException("${request.method} ${request.url} -> ${it.code}")
        }
    }
}
