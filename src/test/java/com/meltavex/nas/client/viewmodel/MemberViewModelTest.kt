package com.meltavex.nas.client.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.meltavex.nas.client.domain.user_case.GetVerifyPicUseCase
import com.meltavex.nas.client.domain.user_case.SendSmsCodeUseCase
import com.meltavex.nas.client.ui.dialog.InputBottomDialog
import com.sun.net.httpserver.HttpServer
import com.telvevel.base.util.encrypt.md5
import com.telvevel.client.base.data.data_source.AppDataBase
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.data.repository.NasDeviceRepositoryImpl
import com.telvevel.client.base.di.AppModule
import com.telvevel.client.base.domain.model.DeviceAccount
import com.telvevel.client.base.domain.use_case.AddUserUseCase
import com.telvevel.client.base.domain.use_case.BindPhoneUseCase
import com.telvevel.client.base.domain.use_case.GetMemberListUseCase
import com.telvevel.client.base.domain.use_case.UpdateUserInfoUseCase
import com.telvevel.client.base.domain.use_case.UploadAvatarUseCase
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The member page's requests, sent to a NAS answering on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MemberViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gson = Gson()
    private val sp = context.getSharedPreferences("t", 0)
    private val holder = DeviceAPHolder(context, sp, gson)
    private val client = AppModule().provideHttpClient(gson, holder)
    private val db = Room.inMemoryDatabaseBuilder(context, AppDataBase::class.java).build()
    private val bodies = mutableMapOf<String, String>()
    private val answers = mutableMapOf(
        "/member" to """{"code":200,"status":1,"data":[{"account":"alice","name":"A"}]}""",
        "/user/pwd" to """{"code":200,"status":1}""",
        "/user" to """{"code":200,"status":1,"data":{"account":"bob","name":"Bob"}}""",
    )
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            bodies[exchange.requestURI.path] = exchange.requestBody.readBytes().decodeToString()
            val body = (answers[exchange.requestURI.path] ?: "").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() {
        server.stop(0)
        db.close()
    }

    /** The view model with the member list of its init already loaded. */
    private fun memberViewModel(): MemberViewModel = runBlocking {
        holder.setHost("http://localhost:${server.address.port}")
        holder.appendDevice(DeviceAccount("d1", "pw", "alice", "token-1", null), setCurrent = true)
        val vm = MemberViewModel(
            holder, GetDeviceInfoUseCase(NasDeviceRepositoryImpl(db)),
            GetMemberListUseCase(client, holder, context), UploadAvatarUseCase(client, holder, context),
            UpdateUserInfoUseCase(client, holder, context), AddUserUseCase(client, holder, context),
            BindPhoneUseCase(client, holder, context), sp,
            SendSmsCodeUseCase(client, holder, context), GetVerifyPicUseCase(client, holder, context)
        )
        repeat(200) {
            if (vm.selfMember.value == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        vm
    }

    private fun input(text: String) = InputBottomDialog.InputItem(input = MutableStateFlow(text))

    @Test
    fun changingTheOwnPasswordSendsNothingUntilTheConfirmationMatches() = runBlocking {
        val vm = memberViewModel()
        assertEquals("alice", vm.selfMember.value?.account)

        val e = assertThrows(Exception::class.java) {
            runBlocking { vm.requestModifyPwd(input("old"), input("new"), input("neu")) }
        }
        assertEquals("密码不一致", e.message)
        assertTrue("/user/pwd" !in bodies)

        vm.requestModifyPwd(input("old"), input("new"), input("new"))
        val sent = gson.fromJson(bodies["/user/pwd"], Map::class.java)
        assertEquals(mapOf("user" to "alice", "old_pwd" to "old".md5(), "new_pwd" to "new".md5()), sent)
    }

    @Test
    fun anAddedMemberIsSentWithItsOwnFieldsAndJoinsTheList() = runBlocking {
        val vm = memberViewModel()
        vm.requestAddMember(input("bob"), input("secret"), input("Bob"))

        val sent = gson.fromJson(bodies["/user"], Map::class.java)
        assertEquals(mapOf("account" to "bob", "password" to "secret", "name" to "Bob"), sent)
        assertEquals(listOf("alice", "bob"), vm.memberList.value.map { it.account })
    }
}
