/*
 * Turns settings-screen actions into changed copies of a NasSetting and saves each one through the
 * injected save use case by way of set. No setting is kept in the view model, so callers pass the
 * current setting on every call. Each handler returns early on a null setting, builds its change
 * with copy, then calls set. toggleAutoBack is the one multi-step flow: it asks for storage
 * permission when enabling, asks for confirmation when disabling, saves, then shows a toast and
 * pops the back stack.
 */
package com.meltavex.nas.client.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.navigation.NavController
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.dialog.BottomActionDialog
import com.meltavex.app_ui_base.dialog.PermissionDialog
import com.meltavex.nas.client.ui.dialog.stopAutoBackup
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.util.common.toast
import com.telvevel.base.util.permission.launchAppPermissionSetting
import com.telvevel.base.util.permission.requestPermissions
import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.domain.model.NasSetting
import com.telvevel.client.base.domain.model.UserSpace
import com.telvevel.client.base.domain.use_case.SaveDeviceSettingUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SettingViewModel @Inject constructor(
    private val saveDeviceSetting: SaveDeviceSettingUseCase
) :
    BaseViewModel() {

    /**
     * Rule 0 stamps the current time into autoBackupRuleTime; any other rule keeps the stored
     * time.
     */
    suspend fun onRuleClick(setting: NasSetting?, rule: Int) {
        setting ?: return
        set(
            setting.copy(
                autoBackupRule = rule,
                autoBackupRuleTime = if (rule == 0) getCurrentTime() else setting.autoBackupRuleTime,
            )
        )
    }

    suspend fun setBackupPath(setting: NasSetting?, path: String) {
        setting ?: return
        set(setting.copy(backupPath = path))
    }

    suspend fun onConflictClick(
        setting: NasSetting?,
        dialog: BottomActionDialog?
    ) {
        setting ?: return
        // If the dialog is null, show yields null and the when falls to the empty string. Any
        // index other than 0, 1 or 2 does the same, so takeIf drops it and nothing is saved.
        dialog?.show(
            arrayOf("跳过", "覆盖", "重命名")
        ).let {
            when (it) {
                0 -> "CONFLICT_STRATEGY_IGNORE"
                1 -> "CONFLICT_STRATEGY_REPLACE"
                2 -> "CONFLICT_STRATEGY_RENAME"
                else -> ""
            }
        }.takeIf {
            it.isNotEmpty()
        }?.run {
            setting.copy(conflictCover = this)
        }?.run {
            set(this)
        }
    }

    suspend fun onOnlyImageSwitch(
        setting: NasSetting?,
        isSwitched: Boolean
    ) {
        setting ?: return
        // Switch on stores only "image"; switch off stores "image,video".
        setting.copy(backupFileType = if (isSwitched) "image" else "image,video").run {
            set(this)
        }
    }

    suspend fun setCurrentSpace(setting: NasSetting?, currentSpace: UserSpace?) {
        setting ?: return
        currentSpace ?: return
        // 根目录的路径，修改后，跟着改一下默认备份路径
        val path = if (setting.spacePath != currentSpace.remotePath) {
            "/MobileBackup"
        } else {
            // Choosing the space that is already stored keeps the user's chosen backup path.
            setting.backupPath
        }
        setting.copy(
            spaceName = currentSpace.name,
            spacePath = currentSpace.remotePath,
            backupPath = path
        ).run {
            set(this)
        }
    }

    suspend fun toggleAutoBack(
        context: Context?,
        controller: NavController?,
        setting: NasSetting?
    ) {
        setting ?: return
        // If the context is not an Activity, the dialogs list is empty and both dialogs are null,
        // so the permission step is skipped.
        val activity = context as? Activity
        val dialogs = activity?.let { getDialogs(it)?.allDialogs } ?: listOf()
        val permissionDialog = dialogs.filterIsInstance<PermissionDialog>().firstOrNull()
        val alertDialog = dialogs.filterIsInstance<AlertDialog>().firstOrNull()

        // 1、申请权限
        if (!setting.autoBackup && activity != null) {

            val permissions = requestPermissions(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            // A single denied permission aborts the toggle. The setting-screen shortcut opens only
            // when the dialog returns true, and the method returns without saving either way.
            val denier = permissions.values.any { !it }
            if (denier) {
                permissionDialog?.display(3, true)
                    ?.takeIf {
                        it
                    }?.let {
                        launchAppPermissionSetting(activity)
                    }
                return
            }
        }

        // Taken from the state before saving, so the label names the action being done.
        val alertMessage = if (setting.autoBackup) "停用" else "启用"

        // 2、停用自动备份前需弹窗确认
        if (setting.autoBackup && alertDialog?.stopAutoBackup() != 1) {
            // A null alertDialog yields null, which is not 1, so disabling without a dialog on the
            // Activity always stops here.
            return
        }

        // 3、修改设置
        try {
            set(
                setting.copy(
                    autoBackup = !setting.autoBackup,
                    // 如果是随时备份
                    autoBackupRuleTime = if (!setting.autoBackup && setting.autoBackupRule == 0) {
                        // Only enabling with rule 0 restarts the rule time.
                        getCurrentTime()
                    } else {
                        setting.autoBackupRuleTime
                    }
                )
            )
        } catch (e: Exception) {
            context?.toast("保存失败")
            // Returning here skips the success toast and the navigation after a failed save.
            return
        }

        try {
            context?.toast("${alertMessage}成功")
            controller?.popBackStack()
        } catch (e: Exception) {
            // Reached only after the setting was already saved, so this toast can show even though
            // the save succeeded.
            context?.toast("保存失败")
        }
    }

    /**
     * Every handler saves through this single call to the use case.
     */
    suspend fun set(setting: NasSetting) {
        saveDeviceSetting(setting)
    }
}
