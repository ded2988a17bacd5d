// Stands in for the WebDAV resource of the sardine-android client (not served), under the name
// WebDavClient calls it: one <response> of a PROPFIND multistatus.
package m

import java.net.URI

class a_2(private val href: String, val b: Props) {
    /** The properties read from the response; a is the content type. */
    class Props(val a: String)

    /** The href as the server sent it. */
    fun b(): String = href

    val path: String get() = URI.create(href).path

    val name: String get() = path.trimEnd('/').substringAfterLast('/')

    val isDirectory: Boolean get() = b.a == DIRECTORY

    companion object {
        const val DIRECTORY = "httpd/unix-directory"
    }
}
