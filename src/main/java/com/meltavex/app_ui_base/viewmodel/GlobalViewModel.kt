/*
 * Holds app-wide consent state by comparing a stored agreement value with the app's version code.
 * When the user has agreed, either at construction or through agree, it initialises third-party
 * SDKs. A companion flag makes this happen at most once per process.
 */
package com.meltavex.app_ui_base.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import androidx.core.content.edit

import com.meltavex.app_ui_base.domain.use_case.CheckUpGradeUseCase
import com.tendcloud.tenddata.TCAgent
import com.telvevel.base.app.BaseLauncher

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import g.AppContextHolder
import utils.StringUtils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import logging.LoggerFactory

@HiltViewModel
@SuppressLint("StaticFieldLeak")
class GlobalViewModel @Inject constructor(
    private val context: Context,
    private val sp: SharedPreferences,
    val checkUpGradeUseCase: CheckUpGradeUseCase
) : BaseViewModel() {

    private val _agreement = MutableStateFlow<Boolean?>(null)
    val agreement: StateFlow<Boolean?> = _agreement
    /**
     * Uses the version code as text, or -1 when the package name is empty or the lookup throws
     * NameNotFoundException.
     */
    private val appVersion: String = AppContextHolder.getApp().packageName.let { packageName ->
        val code = if (StringUtils.isEmpty(packageName)) {
            -1
        } else
            try {
                AppContextHolder.getApp().packageManager.getPackageInfo(packageName, 0)?.versionCode ?: -1
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                -1
            }
        code.toString()
    }

    init {
        // An agreement stored under an older version code no longer matches, so after an app
        // update agreement is false until agree is called again.
        _agreement.value = (sp.getString("SP_KEY_AGREEMENT", null) == appVersion).also {
            if (it) {
                initSdkAfterAgreeInfoGuide()
            }
        }
    }

    private fun initSdkAfterAgreeInfoGuide() {
        // The flag lives in the companion, so a second GlobalViewModel instance does not
        // initialise the SDKs again.
        if (!initSdk) {
            initSdk = true
            LoggerFactory.getLogger("GLOBAL").error("初始化相关sdk")
            TCAgent.init(context)
            BaseLauncher.getAndRemoteLazyInit("amap_sdk")?.invoke(context)
        }
    }

    fun agree() {
        // 重置版本号
        sp.edit {
            putString("SP_KEY_AGREEMENT", appVersion)
        }
        _agreement.value = true
        initSdkAfterAgreeInfoGuide()
    }

    companion object {
        var initSdk = false
    }
}
