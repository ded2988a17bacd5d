// Stands in for the NAS device's media library: the pictures and videos under the spaces, listed,
// paged, grouped and gathered into albums, with sizes, md5s and dates read from the files.
package stub.nas

import com.telvevel.protocol.model.StoreUser
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.GroupedRemoteFileData
import com.telvevel.protocol.model.response.PostAlbumParam
import com.telvevel.protocol.model.response.RemoteAlbum
import com.telvevel.protocol.model.response.RemoteFile
import java.io.File
import java.net.URLConnection
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

internal class NasMedia(private val nas: NasStandIn) {
    private val known = ConcurrentHashMap<String, Pair<Long, RemoteFile>>()
    private val state get() = nas.state

    /** The albums the device makes by itself; "recently" only when asked for. */
    private class Kind(val id: Long, val name: String, val subType: String, val test: (RemoteFile) -> Boolean)

    private val kinds = listOf(
        Kind(RECENTLY, "最近项目", "") { true },
        Kind(2, "视频", "video") { it.isVideo },
        Kind(3, "动图", "gif") { it.mimeType == "image/gif" },
        Kind(4, "截屏", "screen_shot") { "screenshot" in it.path.lowercase() },
    )

    /** Newest first; space "/share_a" or "share_a", or the user's own space and the shared one. */
    private fun files(spaces: List<String>): List<RemoteFile> = spaces.mapNotNull { nas.fileOf(it) }
        .flatMap { dir -> dir.walkTopDown().onEnter { !it.name.startsWith(".") }.filter { it.isFile }.toList() }
        .filter { !it.name.startsWith(".") && mimeOf(it.name).let { m -> m.startsWith("image/") || m.startsWith("video/") } }
        .map(::remoteFile)
        .sortedWith(compareByDescending<RemoteFile> { it.uploadTime }.thenBy { it.path })

    private fun spaces(me: StoreUser, space: String?) =
        space?.trim()?.trim('/')?.let { listOf(it) } ?: listOf("share_${me.account}", "common_share")

    /** What a file is, read again only when its date or size changed. */
    fun remoteFile(f: File): RemoteFile {
        val stamp = f.lastModified() * 31 + f.length()
        known[f.path]?.takeIf { it.first == stamp }?.let { return it.second }
        val time = f.lastModified()
        val date = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())
        val path = nas.pathOf(f)
        val size = runCatching {
            ImageIO.createImageInputStream(f).use { s ->
                ImageIO.getImageReaders(s).next().run { input = s; (getWidth(0) to getHeight(0)).also { dispose() } }
            }
        }.getOrNull()
        return RemoteFile(
            path = path,
            size = f.length(),
            mimeType = mimeOf(f.name),
            fileMd5 = NasApi.md5(f.readBytes()),
            uploadTime = time,
            thumbnailPath = encode(path) + "?thumbnail=1",
            year = date.year,
            month = date.monthValue,
            day = date.dayOfMonth,
            extra = RemoteFile.Extra(time = time, imageWidth = size?.first, imageHeight = size?.second),
        ).also { known[f.path] = stamp to it }
    }

    /** /user/media: a page (short when it is the last), all files, or groups by group_type. */
    fun list(c: Call, me: StoreUser): Any {
        val albumId = c.str("album_id")?.toLongOrNull()
        val files = albumId?.let { id ->
            state.albums.firstOrNull { it.id == id }?.let(::albumFiles)
                ?: kinds.firstOrNull { it.id == id }?.let { k -> files(spaces(me, c.str("space"))).filter(k.test) }
                ?: places().getOrNull((id - PLACES).toInt())?.let { p -> files(spaces(me, c.str("space"))).filter { state.places[it.path] == p } }
                ?: throw Refusal(404, "相册不存在")
        } ?: files(spaces(me, c.str("space")))
        c.str("group_type")?.toIntOrNull()?.let { v -> GroupType.values().firstOrNull { it.value == v } }?.let { type ->
            val key: (RemoteFile) -> List<Int?> = when (type) {
                GroupType.YEAR -> { f -> listOf(f.year) }
                GroupType.MONTH -> { f -> listOf(f.year, f.month) }
                GroupType.DAY -> { f -> listOf(f.year, f.month, f.day) }
                GroupType.ALL -> { _ -> listOf() }
            }
            // Each group carries the full date of its newest file (files come newest first).
            return files.groupBy(key).map { (_, l) ->
                GroupedRemoteFileData(l[0].year, l[0].month, l[0].day, l.size, l, false, albumId)
            }
        }
        val page = c.str("page")?.toIntOrNull() ?: return files
        val size = c.str("page_size")?.toIntOrNull() ?: 50
        return files.drop(page * size).take(size)
    }

    private fun albumFiles(a: AlbumRecord) = a.paths.mapNotNull { p -> nas.fileOf(p)?.takeIf { it.isFile } }
        .map(::remoteFile).sortedByDescending { it.uploadTime }

    /** /user/album/list: the device's own albums that have files, then the space's albums. */
    fun albums(c: Call): List<RemoteAlbum> {
        val space = c.str("space")?.trim('/') ?: ""
        val exclude = c.list("exclude_album").mapNotNull { it.toLongOrNull() }
        val files = files(listOf(space))
        val own = kinds.filter { it.id != RECENTLY || c.str("contain_recently") == "true" }
            .map { k -> files.filter(k.test).let { RemoteAlbum(k.id, k.name, it.size, it, k.subType) } }
            .filter { it.count > 0 }
        val made = state.albums.filter { it.space.trim('/') == space }
            .map { a -> albumFiles(a).let { RemoteAlbum(a.id, a.name, it.size, it, "") } }
        // One location album holding an album for each place the space's pictures were taken at.
        val byPlace = places().mapIndexed { i, p -> files.filter { state.places[it.path] == p }.let { RemoteAlbum(PLACES + i, p, it.size, it, "location") } }
            .filter { it.count > 0 }
        val location = byPlace.takeIf { it.isNotEmpty() }
            ?.let { l -> listOf(RemoteAlbum(LOCATION, "地点", l.sumOf { it.count }, l.flatMap { it.list.orEmpty() }, "location", l)) }
        return (own + location.orEmpty() + made).filter { it.id !in exclude }
    }

    private fun places() = state.places.values.distinct().sorted()

    fun album(id: Long?): AlbumRecord = state.albums.firstOrNull { it.id == id } ?: throw Refusal(404, "相册不存在")

    /** name + key creates an album in space key; name + albumId renames one. */
    fun saveAlbum(p: PostAlbumParam): RemoteAlbum? {
        val name = p.name?.takeIf { it.isNotBlank() } ?: throw Refusal(400, "相册名称不能为空")
        p.albumId?.let { album(it).name = name; return null }
        val a = AlbumRecord(state.nextId++, name, p.key ?: "", mutableListOf())
        state.albums.add(a)
        return RemoteAlbum(a.id, a.name, 0, emptyList(), "")
    }

    /** Adds the paths that name files to the album; answers how many of them it holds now. */
    fun addToAlbum(c: Call): Int {
        val a = album(c.str("album_id")?.toLongOrNull())
        return c.list("file_path").filter { p -> nas.fileOf(p)?.isFile == true }
            .onEach { if (it !in a.paths) a.paths.add(it) }.size
    }

    /** With album_id the files leave that album; without it they are deleted from the device. */
    fun delete(c: Call) {
        val paths = c.list("file_path")
        val albumId = c.str("album_id")?.toLongOrNull()
        if (albumId != null) {
            album(albumId).paths.removeAll(paths)
            return
        }
        for (p in paths) {
            if (nas.fileOf(p)?.takeIf { it.isFile }?.delete() != true) throw Refusal(404, "文件不存在: $p")
            state.albums.forEach { it.paths.remove(p) }
        }
    }

    /** Moves files into target, a folder of the device or of the files' own space. */
    fun move(c: Call) {
        val target = c.str("target") ?: throw Refusal(400, "目标路径不存在")
        for (p in c.list("file_path")) {
            val src = nas.fileOf(p)?.takeIf { it.isFile } ?: throw Refusal(404, "文件不存在: $p")
            val inSpace = target.trimStart('/').substringBefore('/').let { it == "common_share" || it.startsWith("share_") }
            val dirPath = if (inSpace) target else "/" + p.trimStart('/').substringBefore('/') + "/" + target.trimStart('/')
            val dst = File(nas.fileOf(dirPath) ?: throw Refusal(400, "目标路径不存在"), src.name)
            if (dst.exists()) throw Refusal(409, "目标文件夹已有同名文件: ${src.name}")
            dst.parentFile.mkdirs()
            if (!src.renameTo(dst)) throw Refusal(500, "移动失败: $p")
            moved(p, nas.pathOf(dst))
        }
    }

    /** Album entries follow a file or folder that moved. */
    fun moved(from: String, to: String) = state.albums.forEach { a ->
        a.paths.replaceAll { if (it == from || it.startsWith("$from/")) to + it.removePrefix(from) else it }
    }

    companion object {
        const val RECENTLY = 1L
        const val LOCATION = 5L
        /** The first place's album id; ids count up from it in the places' order. */
        const val PLACES = 50L

        fun mimeOf(name: String): String = URLConnection.guessContentTypeFromName(name)
            ?: when (name.substringAfterLast('.').lowercase()) {
                "heic", "heif" -> "image/heic"
                "mkv" -> "video/x-matroska"
                "3gp" -> "video/3gpp"
                else -> "application/octet-stream"
            }

        /** A device path with each segment URL-encoded, as the app builds file URLs. */
        fun encode(path: String) = path.split('/').joinToString("/") {
            URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }
    }
}
