// Stands in for the NAS device's WebDAV share on the API's origin: PROPFIND (depth 0/1), MKCOL,
// PUT (201, parents made, or 507 while refused, conflict_rule/album_id/file_create_time honoured), GET with
// ranges and thumbnails, DELETE, MOVE and COPY, all on the files of the folder it is given.
package stub.nas

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URI
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal class NasDav(private val nas: NasStandIn) {
    private val none = ByteArray(0)

    fun handle(ex: HttpExchange) {
        val f = nas.fileOf(ex.requestURI.path.ifEmpty { "/" }) ?: return ex.send(403, none, null)
        when (ex.requestMethod) {
            "OPTIONS" -> {
                ex.responseHeaders.set("DAV", "1")
                ex.responseHeaders.set("Allow", "OPTIONS, PROPFIND, MKCOL, PUT, GET, HEAD, DELETE, MOVE, COPY")
                ex.send(200, none, null)
            }
            "PROPFIND" -> propfind(ex, f)
            "MKCOL" -> ex.send(
                when {
                    f.exists() -> 405
                    f.parentFile?.isDirectory != true -> 409
                    f.mkdir() -> 201
                    else -> 500
                }, none, null
            )
            "PUT" -> put(ex, f)
            "GET", "HEAD" -> get(ex, f)
            "DELETE" -> ex.send(if (!f.exists()) 404 else if (f.deleteRecursively()) 204 else 500, none, null)
            "MOVE", "COPY" -> transfer(ex, f)
            else -> ex.send(405, none, null)
        }
    }

    /** Every property is sent whatever the body asks for; depth 0 is the resource alone. */
    private fun propfind(ex: HttpExchange, f: File) {
        ex.requestBody.readBytes()
        if (!f.exists()) return ex.send(404, none, null)
        // A missing Depth header is read as depth 1 here, while WebDAV treats a PROPFIND without
        // Depth as infinity, and "infinity" also lists only the direct children.
        val children = if (f.isDirectory && ex.requestHeaders.getFirst("Depth") != "0") {
            f.listFiles().orEmpty().filter { it.name != ".nas" }.sortedBy { it.name }
        } else emptyList()
        val xml = (listOf(f) + children).joinToString(
            "", """<?xml version="1.0" encoding="utf-8"?><D:multistatus xmlns:D="DAV:">""", "</D:multistatus>"
        ) { response(it) }
        ex.send(207, xml.toByteArray(), "application/xml; charset=utf-8")
    }

    private fun response(f: File): String {
        val path = nas.pathOf(f).let { if (f.isDirectory && !it.endsWith("/")) "$it/" else it }
        val modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC))
        val props = if (f.isDirectory) "<D:resourcetype><D:collection/></D:resourcetype>" else "<D:resourcetype/>" +
            "<D:getcontentlength>${f.length()}</D:getcontentlength>" +
            "<D:getcontenttype>${NasMedia.mimeOf(f.name)}</D:getcontenttype>" +
            "<D:getetag>\"${nas.media.remoteFile(f).fileMd5}\"</D:getetag>"
        val name = f.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return "<D:response><D:href>${NasMedia.encode(path)}</D:href><D:propstat><D:prop>" +
            "<D:displayname>$name</D:displayname><D:getlastmodified>$modified</D:getlastmodified>$props" +
            "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>"
    }

    /**
     * Answers 201 whenever the file is there afterwards. conflict_rule 0 keeps an existing file,
     * 2 writes "name(n).ext" beside it, 1 or none replaces it; file_create_time (seconds) becomes
     * the file's date and album_id puts it into that album.
     */
    private fun put(ex: HttpExchange, requested: File) {
        if (requested.isDirectory) return ex.send(405, none, null)
        nas.holdUploads?.await(30, java.util.concurrent.TimeUnit.SECONDS)
        if (nas.refuseUploads) return ex.requestBody.readBytes().let { ex.send(507, none, null) }
        val c = Call(ex, nas)
        val rule = c.str("conflict_rule")?.toIntOrNull()
        var f = requested
        if (f.exists() && rule == 0) {
            ex.requestBody.readBytes()
            return ex.send(201, none, null)
        }
        if (f.exists() && rule == 2) {
            val ext = f.extension.let { if (it.isNotEmpty()) ".$it" else "" }
            f = generateSequence(1) { it + 1 }.map { File(requested.parentFile, "${requested.nameWithoutExtension}($it)$ext") }
                .first { !it.exists() }
        }
        f.parentFile.mkdirs()
        ex.requestBody.use { input -> f.outputStream().use { input.copyTo(it) } }
        c.str("file_create_time")?.toLongOrNull()?.let { f.setLastModified(if (it < 100_000_000_000) it * 1000 else it) }
        c.str("album_id")?.toLongOrNull()?.let { id ->
            synchronized(nas.state) {
                nas.state.albums.firstOrNull { it.id == id }?.paths?.run { nas.pathOf(f).let { if (it !in this) add(it) } }
                nas.save()
            }
        }
        // An existing file that was replaced also gets 201, where HTTP answers 200 or 204 for a
        // modified resource.
        ex.send(201, none, null)
    }

    /** A file, a byte range of it, or with ?thumbnail its small picture. */
    private fun get(ex: HttpExchange, f: File) {
        if (!f.isFile) return ex.send(404, none, null)
        if (Call(ex, nas).str("thumbnail") != null) return ex.send(200, NasPictures.thumbnail(f), "image/png")
        val len = f.length()
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it.trim()) }
        val start = range?.groupValues?.get(1)?.toLong() ?: 0
        val end = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(len - 1) ?: (len - 1)
        ex.responseHeaders.set("Content-Type", NasMedia.mimeOf(f.name))
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        range?.let { ex.responseHeaders.set("Content-Range", "bytes $start-$end/$len") }
        val count = end - start + 1
        // A start past the end of the file still gets 206 with no body, where HTTP answers an
        // unsatisfiable range with 416.
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (ex.requestMethod == "HEAD" || count <= 0) -1 else count)
        if (ex.requestMethod == "HEAD" || count <= 0) return
        f.inputStream().use { input ->
            input.skip(start)
            val buf = ByteArray(64 * 1024)
            var left = count
            while (left > 0) {
                val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }

    /** MOVE or COPY to the Destination header; Overwrite: F refuses an existing target. */
    private fun transfer(ex: HttpExchange, f: File) {
        if (!f.exists()) return ex.send(404, none, null)
        val dest = ex.requestHeaders.getFirst("Destination")?.let { nas.fileOf(URI(it).path) }
            ?: return ex.send(400, none, null)
        val existed = dest.exists()
        when {
            existed && ex.requestHeaders.getFirst("Overwrite") == "F" -> return ex.send(412, none, null)
            dest.parentFile?.isDirectory != true -> return ex.send(409, none, null)
        }
        if (existed) dest.deleteRecursively()
        // COPY ignores the Depth header and always copies a folder with everything under it, where
        // WebDAV lets Depth 0 copy the collection alone.
        if (ex.requestMethod == "COPY") {
            f.copyRecursively(dest)
        } else synchronized(nas.state) {
            if (!f.renameTo(dest)) return ex.send(500, none, null)
            nas.media.moved(nas.pathOf(f), nas.pathOf(dest))
            nas.save()
        }
        ex.send(if (existed) 204 else 201, none, null)
    }
}
