/*
 * Dagger module that, on construction, registers the library's six dialog classes with
 * ComposeDialogs and provides an UpGradeManager built from the injected Context. The registration
 * sits in init, so it runs as soon as the component creates this module.
 */
package com.meltavex.app_ui_base.di

import android.content.Context
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.dialog.BottomActionDialog
import com.meltavex.app_ui_base.dialog.InputDialog
import com.meltavex.app_ui_base.dialog.PermissionDialog
import com.meltavex.app_ui_base.dialog.PersonalInformationGuideDialog
import com.meltavex.app_ui_base.dialog.UpgradeDialog
import com.meltavex.app_ui_base.util.upgrade.UpGradeManager
import com.telvevel.base.ui.dialog.ComposeDialogs
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule {

    init {
        // 本库的弹窗随模块创建注册, 早于 App 自身弹窗的注册
        ComposeDialogs.registerDialog(AlertDialog::class.java)
        ComposeDialogs.registerDialog(InputDialog::class.java)
        ComposeDialogs.registerDialog(PermissionDialog::class.java)
        ComposeDialogs.registerDialog(BottomActionDialog::class.java)
        ComposeDialogs.registerDialog(PersonalInformationGuideDialog::class.java)
        ComposeDialogs.registerDialog(UpgradeDialog::class.java)
    }

    /**
     * Singleton scope makes the component build one UpGradeManager and hand that same instance to
     * each injection point.
     */
    @Provides
    @Singleton
    fun provideUpgradeManager(context: Context): UpGradeManager = UpGradeManager(context)
}
