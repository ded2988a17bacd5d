/*
 * Runs UpGradeManager.checkUpgrade on the IO dispatcher, so callers on the main thread can await
 * the result without blocking it.
 */
package com.meltavex.app_ui_base.domain.use_case

import com.meltavex.app_ui_base.util.upgrade.UpGradeManager
import com.meltavex.app_ui_base.util.upgrade.UpgradeInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CheckUpGradeUseCase(private val upGradeManager: UpGradeManager) {

    /**
     * 有新版本时返回版本信息
     */
    suspend operator fun invoke(): UpgradeInfo? = withContext(Dispatchers.IO) {
        upGradeManager.checkUpgrade()
    }
}
