// Stands in for the NAS device's JSON API (device info, login, registration by SMS code, members,
// media, albums); every answer is a RemoteData computed from the state and the files.
package stub.nas

import com.sun.net.httpserver.HttpExchange
import com.telvevel.protocol.model.NasDeviceInfoRemote
import com.telvevel.protocol.model.StorageInfoRemote
import com.telvevel.protocol.model.StoreUser
import com.telvevel.protocol.model.response.LoginInfo
import com.telvevel.protocol.model.response.LoginParam
import com.telvevel.protocol.model.response.PostAlbumParam
import com.telvevel.protocol.model.response.SmsParam
import com.telvevel.protocol.model.response.SmsVerifyParam
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

internal class NasApi(private val nas: NasStandIn) {
    val smsCodes = ConcurrentHashMap<String, String>()
    val verifyGaps = ConcurrentHashMap<String, Int>()
    @Volatile
    var lastVerifyKey = ""
    private val media get() = nas.media
    private val state get() = nas.state

    private val routes: Map<String, (Call) -> Any?> = mapOf(
        "GET /" to { _ -> null },
        "GET /device/info" to { _ -> deviceInfo() },
        "POST /login" to ::login,
        "POST /logout" to { c -> state.tokens.remove(c.token); null },
        "POST /send_sms_code" to ::sendSmsCode,
        "POST /verify_sms_code" to { c -> c.body(SmsVerifyParam::class.java).run { checkCode(phone, code) }; null },
        "GET /member" to { c -> me(c); state.users.map(::shown) },
        "POST /user" to ::addUser,
        "POST /user/info" to { c -> update(me(c).copy(name = c.str("name"))); null },
        "POST /user/pwd" to ::changePassword,
        "POST /user/bind_phone" to { c ->
            val phone = c.str("phone") ?: ""
            checkCode(phone, c.str("code"))
            update(me(c).copy(phone = phone)); null
        },
        "POST /user/avatar" to ::avatar,
        "GET /user/media" to { c -> media.list(c, me(c)) },
        "GET /user/album/list" to { c -> me(c); media.albums(c) },
        "POST /user/album/info" to { c -> me(c); media.saveAlbum(c.body(PostAlbumParam::class.java)) },
        "POST /user/album/delete" to { c ->
            me(c); media.album(c.body(PostAlbumParam::class.java).albumId).let { state.albums.remove(it) }; null
        },
        "POST /user/media/upload" to { c -> me(c); media.addToAlbum(c) },
        "POST /user/media/delete" to { c -> me(c); media.delete(c); null },
        "POST /file/path" to { c -> me(c); media.move(c); null },
    )

    /** Serves the request when it is an API call; false leaves it to WebDAV. */
    fun handle(ex: HttpExchange): Boolean {
        val path = ex.requestURI.path.replace(Regex("/+"), "/").ifEmpty { "/" }
        when ("${ex.requestMethod} $path") {
            "GET /verify_pic" -> {
                val (gap, png) = NasPictures.verifyPicture()
                Call(ex, nas).str("key")?.let { verifyGaps[it] = gap; lastVerifyKey = it }
                ex.send(200, png, "image/png")
                return true
            }
            "GET /wechat_group_qrcode_img" ->
                return true.also { ex.send(200, NasPictures.qrCode("group:${state.nasId}"), "image/png") }
        }
        val route = routes["${ex.requestMethod} $path"] ?: return false
        val c = Call(ex, nas)
        try {
            c.reply(synchronized(state) { route(c).also { nas.save() } })
        } catch (r: Refusal) {
            c.reply(null, r.code, r.message)
        }
        return true
    }

    private fun deviceInfo() = NasDeviceInfoRemote(
        id = state.identify,
        nasId = state.nasId,
        name = state.name,
        // no admin yet is sent as no admin at all, which the app reads as a device to register
        admin = state.admin.ifEmpty { null },
        address = nas.ip,
        platform = "linux",
        httpPort = nas.port,
        model = "stand-in",
        storage = listOf(StorageInfoRemote(nas.root.name, nas.root.totalSpace, nas.root.usableSpace)),
    )

    private fun me(c: Call): StoreUser = nas.account(c.token) ?: throw Refusal(401, "请先登录")

    private fun shown(u: StoreUser) =
        u.copy(isAdmin = u.account == state.admin, allow = true)

    private fun update(u: StoreUser) {
        state.users.replaceAll { if (it.account == u.account) u else it }
    }

    /** The first login on an unregistered device registers its admin with phone and SMS code. */
    private fun login(c: Call): LoginInfo {
        val p = c.body(LoginParam::class.java)
        if (p.user.isNullOrEmpty()) throw Refusal(400, "账号不能为空")
        if (state.admin.isEmpty()) {
            if (p.phone.isNullOrEmpty()) throw Refusal(400, "设备未注册，请用手机号注册")
            checkCode(p.phone!!, p.code)
            newUser(p.user, p.pwdMd5, phone = p.phone)
            state.admin = p.user
        } else if (p.pwdMd5.isNullOrEmpty() || !p.pwdMd5.equals(state.passwords[p.user], ignoreCase = true)) {
            throw Refusal(401, "账号或密码错误")
        }
        val token = UUID.randomUUID().toString()
        state.tokens[token] = p.user
        return LoginInfo(token, deviceInfo())
    }

    /**
     * tr is picture width × slider fraction × 0.8 while the piece moves by width × fraction × 0.75,
     * so the piece sits in its gap when tr is gap / 0.75 × 0.8. A key is good for one try.
     */
    private fun sendSmsCode(c: Call): Any? {
        val p = c.body(SmsParam::class.java)
        val gap = verifyGaps.remove(p.key) ?: throw Refusal(400, "图片验证码已失效，请刷新")
        if (abs(p.tr - gap / 0.75 * 0.8) > NasPictures.WIDTH * 0.05) throw Refusal(400, "图片验证失败")
        if (p.phone.isNullOrEmpty()) throw Refusal(400, "电话号码不能为空")
        val code = (100000..999999).random().toString()
        smsCodes[p.phone] = code
        NasStandIn.log("SMS code for ${p.phone}: $code")
        return null
    }

    private fun checkCode(phone: String, code: String?) {
        if (code.isNullOrEmpty() || smsCodes[phone] != code) throw Refusal(400, "验证码错误")
    }

    private fun newUser(account: String, pwdMd5: String, name: String? = account, phone: String? = null): StoreUser {
        if (state.users.any { it.account == account }) throw Refusal(400, "账号已存在")
        val u = StoreUser(id = state.nextId++, account = account, name = name ?: account, phone = phone)
        state.users.add(u)
        state.passwords[account] = pwdMd5.lowercase()
        File(nas.root, "share_$account").mkdirs()
        return u
    }

    private fun addUser(c: Call): StoreUser {
        if (me(c).account != state.admin) throw Refusal(403, "只有管理员可以添加成员")
        val account = c.str("account")?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "账号不能为空")
        val pwd = c.str("password")?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "密码不能为空")
        return shown(newUser(account, md5(pwd.toByteArray()), c.str("name")))
    }

    /** With old_pwd a user changes a password; without it the admin resets one. */
    private fun changePassword(c: Call): Any? {
        val me = me(c)
        val user = c.str("user")?.takeIf { it in state.passwords } ?: throw Refusal(400, "用户不存在")
        val newPwd = c.str("new_pwd")?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "密码不能为空")
        val old = c.str("old_pwd")
        when {
            old == null && me.account != state.admin -> throw Refusal(403, "只有管理员可以重置密码")
            old != null && !old.equals(state.passwords[user], ignoreCase = true) -> throw Refusal(400, "旧密码错误")
        }
        state.passwords[user] = newPwd.lowercase()
        return null
    }

    /** Part "avatar": the picture's bytes, or (as text/plain) the path of a picture on the device. */
    private fun avatar(c: Call): String {
        val me = me(c)
        val boundary = c.ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        val part = String(c.body, Charsets.ISO_8859_1).split("--$boundary")
            .firstOrNull { Regex("""name="?avatar"?(;|\s|$)""").containsMatchIn(it.substringBefore("\r\n\r\n")) }
            ?: throw Refusal(400, "没有头像")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val avatar = if (part.substringBefore("\r\n\r\n").contains("text/plain", ignoreCase = true)) {
            String(content, Charsets.UTF_8).also { if (nas.fileOf(it)?.isFile != true) throw Refusal(404, "文件不存在") }
        } else {
            "/.nas/avatar/${me.account}-${System.currentTimeMillis()}".also {
                nas.fileOf(it)!!.apply { parentFile.mkdirs() }.writeBytes(content)
            }
        }
        update(me.copy(avatar = avatar))
        return avatar
    }

    companion object {
        fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
