/*
 * Builds the first-run upload record table for the current account by matching local media files
 * to the device's remote upload history by MD5. The single invoke entry point first checks that
 * read-storage permission is declared and granted. It then returns early if a per-account
 * SharedPreferences flag is already set. Otherwise it scans local media and fetches the remote
 * record list in parallel, hashes each local file on a shared 30-thread pool, and turns each
 * hashed file into a FileUpdateRecord. Finally it saves the flag and a last-sync time before
 * writing the records to the repository.
 */
package com.telvevel.client.base.domain.use_case

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.util.Pair
import androidx.core.content.ContextCompat
import com.telvevel.base.util.file.getInputStreamMd5s
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.FileUpdateRecord
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository
import com.telvevel.protocol.model.RemoteData
import com.telvevel.protocol.model.response.RemoteFile
import f.PermissionGroups
import g.AppContextHolder
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import m0.LoggerFactory

class InitUserUploadRecordUseCase(
    private val context: Context,
    private val sharedPreferences: SharedPreferences,
    private val httpClient: HttpClient,
    private val fileUpdateRecordRepository: FileUpdateRecordRepository,
    private val scanLocalMediaFilesUseCase: ScanLocalMediaFilesUseCase,
    private val deviceAPHolder: DeviceAPHolder
) {

    companion object {
        const val TAG = "InitURUseCase"
        /**
         * Held in the companion, so every instance and every concurrent call shares the same 30
         * threads for hashing.
         */
        private val DISPATCHER: ExecutorCoroutineDispatcher =
            Executors.newFixedThreadPool(30).asCoroutineDispatcher()
    }

    suspend operator fun invoke(
        device: NasDeviceInfoInClient?
    ): Unit = withContext(Dispatchers.IO) {
        // Without a current account or a device, the call returns Unit and does nothing.
        val currentAccount = deviceAPHolder.currentAccount ?: return@withContext
        val account = currentAccount.account
        device ?: return@withContext

        // 检查读取存储权限（需在清单中声明且已授予）
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        val requestPermissions = ArrayList<String>()
        val deniedPermissions = ArrayList<String>()
        val packageName = AppContextHolder.getApp().packageName
        val packageManager = AppContextHolder.getApp().packageManager
        // If the package lookup fails, this list is empty, so every checked permission counts as
        // undeclared and the method returns at the permission check.
        val manifestPermissions: List<String> = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions?.asList() ?: emptyList()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            emptyList()
        }
        for (permission in permissions) {
            // The branches match group names such as "STORAGE". READ_EXTERNAL_STORAGE is a full
            // permission string, so it takes the else branch and is checked on its own.
            val group: Array<String> = when (permission) {
                "LOCATION" -> PermissionGroups.LOCATION
                "SENSORS" -> PermissionGroups.SENSORS
                "STORAGE" -> PermissionGroups.STORAGE
                "SMS" -> PermissionGroups.SMS
                "PHONE" -> if (Build.VERSION.SDK_INT < 26) {
                    PermissionGroups.PHONE_BELOW_O
                } else {
                    PermissionGroups.PHONE
                }
                "ACTIVITY_RECOGNITION" -> PermissionGroups.ACTIVITY_RECOGNITION
                "CONTACTS" -> PermissionGroups.CONTACTS
                "CALENDAR" -> PermissionGroups.CALENDAR
                "MICROPHONE" -> PermissionGroups.MICROPHONE
                "CAMERA" -> PermissionGroups.CAMERA
                else -> arrayOf(permission)
            }
            var isDeclared = false
            for (groupPermission in group) {
                if (manifestPermissions.contains(groupPermission)) {
                    requestPermissions.add(groupPermission)
                    isDeclared = true
                }
            }
            // A permission counts as declared if any member of its group is in the manifest. Only
            // the declared members are later tested for a grant.
            if (!isDeclared) {
                deniedPermissions.add(permission)
                Log.e("PermissionUtils", "U should add the permission of $permission in manifest.")
            }
        }
        val permissionPair = Pair.create(requestPermissions, deniedPermissions)
        // Both conditions are required: no permission is undeclared, and each declared permission
        // is granted.
        val hasStoragePermission = permissionPair.second.isEmpty() &&
            permissionPair.first.all {
                ContextCompat.checkSelfPermission(AppContextHolder.getApp(), it) ==
                    PackageManager.PERMISSION_GRANTED
            }
        if (!hasStoragePermission) {
            LoggerFactory.getLogger(TAG)
                .e("初始化文件同步记录，无读取权限，跳过")
            return@withContext
        }

        try {
            val clientId = device.netInfo.id
            // Both keys carry the account, so each account on the same install runs its own
            // first-time sync.
            val fileMarkKey = "KEY_FIRST_FILE_MARK_$account"
            val lastMediaAsyncKey = "KEY_LAST_MEDIA_ASYNC_TIME_$account"
            val mark = sharedPreferences.getBoolean(fileMarkKey, false)
            if (mark) {
                // 存在标识，不为首次，直接return，不执行
                LoggerFactory.getLogger(TAG)
                    .e("非初始化，跳过文件记录同步")
                return@withContext
            }
            LoggerFactory.getLogger(TAG)
                .e("初始化，开始文件记录同步")
            val localMediaDeferred = async(Dispatchers.IO) {
                scanLocalMediaFilesUseCase.invoke()
            }
            val repDeferred = async(Dispatchers.IO) {
                val url = deviceAPHolder.currentHost.value + "/file/record"
                val rep: RemoteData<List<RemoteFile>> = httpClient.get(url)
                rep
            }
            // The remote result is awaited first. If the method then returns early, the local scan
            // child still belongs to this scope, so withContext waits for it to finish.
            val rep = repDeferred.await()
            LoggerFactory.getLogger(TAG)
                .e("文件记录初始化请求成功 -> rep:${rep.data?.size}")
            val remoteFileInfoList = rep.data
            // A non-200 code and a null or empty list both return before the flag is written, so a
            // later call tries again.
            if (rep.code != 200 || remoteFileInfoList.isNullOrEmpty()) {
                LoggerFactory.getLogger(TAG)
                    .e("请求文件信息记录(code: ${rep.code}, msg:${rep.msg}, size:${rep.data?.size})，跳过文件记录同步")
                return@withContext
            }

            val localFileCount = localMediaDeferred.await()
            var lastFileAsyncTime: Long = -1
            var endAsyncFlag = false
            // An entry is null when the media has no uri or the stream cannot be opened. Since map
            // keeps order, index i still refers to localFileCount[i].
            val md5s = localFileCount.map {
                async(DISPATCHER) {
                    it.uri?.let {
                        context.contentResolver.openInputStream(it)?.let { ips ->
                            getInputStreamMd5s(ips)
                        }
                    }
                }
            }.map { it.await() }
            val items = localFileCount.mapIndexedNotNull { index, mediaData ->
                val md5 = md5s[index]
                if (md5 == null) {
                    LoggerFactory.getLogger(TAG).e("无法获取文件md5")
                    return@mapIndexedNotNull null
                }
                val fileInfo = remoteFileInfoList.firstOrNull { it.fileMd5 == md5 }
                // The flag latches at the first hashed file with no remote match. For files A
                // (match, time 100), B (no match) and C (match, time 300), lastFileAsyncTime ends
                // at 100, yet C's record still gets uploadTime 300.
                if (!endAsyncFlag && fileInfo == null) {
                    endAsyncFlag = true
                }
                if (endAsyncFlag || fileInfo == null) {
                    //结束收集
                } else {
                    if (fileInfo.uploadTime > lastFileAsyncTime) {
                        lastFileAsyncTime = fileInfo.uploadTime
                    }
                }
                // An unmatched file gets uploadTime -1 and a null path.
                FileUpdateRecord(
                    clientId,
                    account,
                    mediaData.uri.toString(),
                    md5,
                    fileInfo?.uploadTime ?: -1,
                    fileInfo?.path,
                    getCurrentTime(),
                    getCurrentTime()
                )
            }
            sharedPreferences.edit().apply {
                // The time is stored only when a file before the first unmatched one had a
                // positive upload time. The done flag is set in every case.
                if (lastFileAsyncTime > 0) {
                    putLong(lastMediaAsyncKey, lastFileAsyncTime)
                }
                putBoolean(fileMarkKey, true)
                apply()
            }
            // The preferences are applied before this insert. If the insert throws, the catch
            // below logs the error, and later calls still skip because the flag is already set.
            this@InitUserUploadRecordUseCase.fileUpdateRecordRepository.addFileRecord(items.toTypedArray())
            // Only matched records are counted, since unmatched ones carry an uploadTime of -1.
            LoggerFactory.getLogger(TAG)
                .e("文件记录初始化成功 -> 同步记录数:${items.filter { it.uploadTime > 0 }.size}")
        } catch (e: Exception) {
            // Any exception lands here, including a failed HTTP request. If it happens before the
            // preferences edit, the flag stays unset.
            LoggerFactory.errorLogger.e(e, "文件记录初始化失败")
        }
    }
}
