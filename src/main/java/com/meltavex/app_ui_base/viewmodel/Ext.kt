/*
 * Composable helpers that let screens share one view model per class across the navigation back
 * stack. getViewModel looks up the recorded route for the class. With no record, it creates an
 * instance scoped to the current entry and records it; otherwise it resolves the recorded entry
 * and gets the view model from that owner through Hilt. createViewModel is the fallback when the
 * recorded entry is gone. Both functions write BaseViewModel.record, which onCleared later prunes.
 */
package com.meltavex.app_ui_base.viewmodel

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel

import com.meltavex.app_ui_base.util.getNavController

import logging.LoggerFactory

/**
 * vm 记录的过程中, vmName 作为唯一标识
 */
@Composable
inline fun <reified VM : ViewModel> createViewModel(vmName: String, currentRoute: String, trace: Boolean): VM? {
    // Creation failures are caught and turned into null, so callers get null instead of an
    // exception.
    val vm = runCatching {
        hiltViewModel<VM>()
    }.getOrNull()
    if (vm == null) {
        if (trace) {
            LoggerFactory.getLogger("VMInstanceManager").error("create $vmName failed")
        }
        return null
    }
    // Overwrites any existing record for vmName, so the current route becomes the owner that is
    // looked up next time.
    BaseViewModel.record[vmName] =
        BaseViewModel.Companion.RecordInfo(screen = currentRoute, instanceHash = vm.hashCode())
    if (trace) {
        LoggerFactory.getLogger("VMInstanceManager")
            .error("create view model($vmName: ${vm.hashCode()}) in $currentRoute")
    }
    return vm
}

/**
 * 对于当前页面应用的是记录机制
 * @param allowCreateNoExist vm 不存在时是否允许创建, 默认允许
 * @param trace 是否输出日志
 */
@Composable
inline fun <reified VM : ViewModel> getViewModel(
    allowCreateNoExist: Boolean = true,
    trace: Boolean = false
): VM? {
    val controller = getNavController() ?: return null
    val vmName = VM::class.java.name
    val record = BaseViewModel.record[vmName]
    val currentBackStackEntry = controller.currentBackStackEntry
    val currentRoute = currentBackStackEntry?.destination?.route
    if (currentRoute == null) {
        if (trace) LoggerFactory.getLogger("VMInstanceManager").error("current route is null")
        return null
    }
    if (record == null) {
        if (!allowCreateNoExist) {
            if (trace) LoggerFactory.getLogger("VMInstanceManager").error("$vmName not exist")
            return null
        }
        val vm = runCatching<VM> {
            hiltViewModel<VM>()
        }.getOrNull()
        if (vm == null) {
            if (trace) LoggerFactory.getLogger("VMInstanceManager").error("create $vmName failed")
            return null
        }
        BaseViewModel.record[vmName] =
            BaseViewModel.Companion.RecordInfo(screen = currentRoute, instanceHash = vm.hashCode())
        if (trace) {
            LoggerFactory.getLogger("VMInstanceManager")
                .error("create view model($vmName: ${vm.hashCode()}) in $currentRoute")
        }
        return vm
    } else {
        val vmOwner = try {
            // Throws when the recorded route is not on the back stack, which sends control to the
            // catch branch.
            controller.getBackStackEntry(record.screen)
        } catch (e: Exception) {
            if (trace) LoggerFactory.getLogger("VMInstanceManager")
                .errorWithCause(e, "get $vmName error in $currentRoute, get entry error")
            // 记录的页面已不在栈中, 在当前页面重新创建
            return createViewModel<VM>(vmName, currentRoute, trace)
        }
        // 检查下 vmOwner 是否存在且处于可查目的
        if (vmOwner.maxLifecycle == Lifecycle.State.DESTROYED) {
            if (trace) LoggerFactory.getLogger("VMInstanceManager")
                .error("get $vmName error in $currentRoute, lifecycle is destroy")
            // Returns null here rather than recreating, unlike the missing-entry case above.
            return null // 目标 vm 不存在
        }
        // Passing the recorded entry as owner yields the instance held by that entry, so callers
        // on other routes receive the same view model.
        val vm = runCatching { hiltViewModel<VM>(vmOwner) }
        if (trace) LoggerFactory.getLogger("VMInstanceManager")
            .error("get $vmName: ${vm.hashCode()} from $record")
        return vm.getOrNull()
    }
}
