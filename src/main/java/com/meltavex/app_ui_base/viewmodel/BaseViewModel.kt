/*
 * Tracks, in one shared companion map, the route and instance hash that each view model class was
 * last recorded under.
 */
package com.meltavex.app_ui_base.viewmodel

import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel() {

    init {
        // 标记 vm 创建地方
        hashCode()
    }

    override fun onCleared() {
        super.onCleared()
        record[javaClass.name]?.let {
            // Only the recorded instance removes its entry, so clearing an older duplicate leaves
            // a newer record intact.
            if (it.instanceHash == hashCode()) {
                record.remove(javaClass.name)
            }
        }
    }

    companion object {
        fun clear() {
            record.clear()
        }

        // 简单 vm 单例管理
        val record = mutableMapOf<String, RecordInfo>()

        data class RecordInfo(
            val screen: String,
            val instanceHash: Int
        )
    }
}
