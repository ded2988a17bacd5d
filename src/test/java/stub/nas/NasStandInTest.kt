package stub.nas

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telvevel.protocol.model.NasDeviceInfoRemote
import com.telvevel.protocol.model.RemoteData
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.GroupedRemoteFileData
import com.telvevel.protocol.model.response.LoginInfo
import com.telvevel.protocol.model.response.LoginParam
import com.telvevel.protocol.model.response.RemoteAlbum
import com.telvevel.protocol.model.response.RemoteFile
import com.telvevel.protocol.model.response.SmsParam
import java.nio.file.Files
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class NasStandInTest {
    private val gson = Gson()
    private val http = OkHttpClient()
    private lateinit var nas: NasStandIn
    private var token: String? = null

    @Before
    fun start() {
        nas = NasStandIn(Files.createTempDirectory("nas").toFile()).start(announce = false)
    }

    @After
    fun stop() = nas.stop()

    private fun call(method: String, path: String, body: Any? = null, headers: Map<String, String> = emptyMap()): okhttp3.Response {
        val content = when (body) {
            null -> if (method == "GET") null else ByteArray(0).toRequestBody()
            is ByteArray -> body.toRequestBody()
            else -> gson.toJson(body).toRequestBody("application/json".toMediaType())
        }
        val request = Request.Builder().url(nas.origin + path).method(method, content)
        token?.let { request.header("Authorization", it) }
        headers.forEach { (k, v) -> request.header(k, v) }
        return http.newCall(request.build()).execute()
    }

    private inline fun <reified T> api(method: String, path: String, body: Any? = null): RemoteData<T> =
        gson.fromJson(call(method, path, body).body!!.string(), object : TypeToken<RemoteData<T>>() {}.type)

    private fun register(user: String, pwdMd5: String) {
        call("GET", "/verify_pic?key=k1").close()
        val tr = (nas.verifyGap("k1")!! / 0.75 * 0.8).toInt()
        assertEquals(200, api<Any>("POST", "/send_sms_code", SmsParam("13800000000", "k1", tr)).code)
        val code = nas.smsCode("13800000000")
        token = api<LoginInfo>("POST", "/login", LoginParam(user, pwdMd5, "13800000000", code)).data!!.token
    }

    @Test
    fun registrationNeedsTheSlideAndTheSmsCodeThenLoginChecksThePassword() {
        assertEquals("", api<NasDeviceInfoRemote>("GET", "/device/info").data!!.admin)
        // an unregistered device wants phone and code
        assertNotEquals(200, api<LoginInfo>("POST", "/login", LoginParam("alice", "aa")).code)
        call("GET", "/verify_pic?key=k0").close()
        val wrongTr = ((nas.verifyGap("k0")!! / 0.75 * 0.8) + NasPictures.WIDTH * 0.2).toInt()
        val slid = api<Any>("POST", "/send_sms_code", SmsParam("13800000000", "k0", wrongTr))
        assertEquals(400, slid.code)
        assertEquals("图片验证失败", slid.msg)

        register("alice", "aa")
        assertEquals("alice", api<NasDeviceInfoRemote>("GET", "/device/info").data!!.admin)

        val wrong = api<LoginInfo>("POST", "/login", LoginParam("alice", "bb"))
        assertEquals(401, wrong.code)
        assertEquals("账号或密码错误", wrong.msg)
        val right = api<LoginInfo>("POST", "/login", LoginParam("alice", "aa"))
        assertEquals(200, right.code)
        assertEquals(nas.port, right.data!!.device!!.httpPort)
    }

    @Test
    fun uploadsAreListedWithSizeAndMd5PagedGroupedAndKeptInAlbums() {
        register("alice", "aa")
        val bytes = listOf("one", "two!", "three").map { it.toByteArray() }
        val times = listOf(1_600_000_000L, 1_700_000_000L, 1_700_000_100L)
        for (i in 0..2) {
            val put = call("PUT", "/share_alice/MobileBackup/IMG_$i.jpg?file_create_time=${times[i]}", bytes[i])
            assertEquals(201, put.code)
        }
        // conflict_rule 0 keeps the device's copy, 2 writes beside it; both answer 201
        assertEquals(201, call("PUT", "/share_alice/MobileBackup/IMG_0.jpg?conflict_rule=0", "x".toByteArray()).code)
        assertEquals(201, call("PUT", "/share_alice/Other/IMG_0.jpg", "y".toByteArray()).code)
        assertEquals(201, call("PUT", "/share_alice/Other/IMG_0.jpg?conflict_rule=2", "z".toByteArray()).code)

        val dav = call("PROPFIND", "/share_alice/MobileBackup/", headers = mapOf("Depth" to "1")).body!!.string()
        assertTrue(dav.contains("<D:href>/share_alice/MobileBackup/IMG_0.jpg</D:href>"))
        assertTrue(dav.contains("<D:getcontentlength>3</D:getcontentlength>"))
        assertTrue(dav.contains("\"${NasApi.md5("one".toByteArray())}\""))
        assertTrue(call("PROPFIND", "/share_alice/Other/", headers = mapOf("Depth" to "1")).body!!.string()
            .contains("<D:href>/share_alice/Other/IMG_0%281%29.jpg</D:href>"))

        val first = api<List<RemoteFile>>("GET", "/user/media?space=/share_alice/MobileBackup&page=0&page_size=2").data!!
        val last = api<List<RemoteFile>>("GET", "/user/media?space=/share_alice/MobileBackup&page=1&page_size=2").data!!
        assertEquals(listOf("IMG_2.jpg", "IMG_1.jpg"), first.map { it.path.substringAfterLast('/') })
        assertEquals(1, last.size)
        assertEquals(NasApi.md5("one".toByteArray()), last[0].fileMd5)
        assertEquals(times[0] * 1000, last[0].uploadTime)
        val years = api<List<GroupedRemoteFileData>>(
            "GET", "/user/media?space=/share_alice/MobileBackup&group_type=${GroupType.YEAR.value}"
        ).data!!
        assertEquals(listOf(2023 to 2, 2020 to 1), years.map { it.year to it.count })

        val album = api<RemoteAlbum>("POST", "/user/album/info", mapOf("name" to "trip", "key" to "/share_alice")).data!!
        val paths = first.map { it.path } + "/share_alice/missing.jpg"
        val added = api<Int>("POST", "/user/media/upload", mapOf("file_path" to paths, "album_id" to "${album.id}"))
        assertEquals(2, added.data)
        api<Any>("POST", "/file/path", mapOf("file_path" to listOf(first[0].path), "target" to "/Other"))
        val albums = api<List<RemoteAlbum>>("GET", "/user/album/list?space=share_alice&contain_recently=false").data!!
        val trip = albums.single { it.id == album.id }
        assertEquals(2, trip.count)
        assertEquals("/share_alice/Other/IMG_2.jpg", trip.list!![0].path)
    }
}
