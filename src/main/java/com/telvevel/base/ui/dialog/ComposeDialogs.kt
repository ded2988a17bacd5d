package com.telvevel.base.ui.dialog

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import java.util.WeakHashMap

/**
 * 一个 Activity 的弹窗：每个已注册的弹窗类一个实例，绘制其中可见的。
 *
 * 第一次有弹窗显示时，在 Activity 的内容之上加一层 ComposeView 绘制弹窗；
 * 页面内的宿主（[Content]）也可绘制，同时有多个宿主时只由最后进入的那个绘制。
 */
class ComposeDialogs(private val activity: Activity) {

    private val instances = HashMap<Class<*>, BaseDialog<*>>()
    private val hosts = mutableStateListOf<Any>()
    private var attached = false

    /** 已注册的每个弹窗类在本 Activity 的实例，按注册顺序 */
    val allDialogs: List<BaseDialog<*>>
        get() = registered.map { clazz ->
            instances.getOrPut(clazz) {
                (clazz.getDeclaredConstructor().newInstance() as BaseDialog<*>).also { it.host = this }
            }
        }

    /** 绘制可见的弹窗 */
    @Composable
    fun Content() {
        val token = remember { Any() }
        DisposableEffect(token) {
            hosts.add(token)
            onDispose { hosts.remove(token) }
        }
        if (hosts.lastOrNull() !== token) return
        allDialogs.forEach { it.Content() }
    }

    /** 在 Activity 的内容之上加一层绘制弹窗 */
    internal fun attach() {
        if (attached) return
        attached = true
        activity.runOnUiThread {
            activity.addContentView(
                ComposeView(activity).apply { setContent { this@ComposeDialogs.Content() } },
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
    }

    companion object {
        private val registered = mutableListOf<Class<*>>(LoadingDialog::class.java)
        private val byActivity = WeakHashMap<Activity, ComposeDialogs>()

        /** 注册弹窗类（须有无参构造），之后每个 Activity 各得一个实例 */
        fun registerDialog(clazz: Class<*>) {
            if (clazz !in registered) registered += clazz
        }

        internal fun of(activity: Activity) = synchronized(byActivity) {
            byActivity.getOrPut(activity) { ComposeDialogs(activity) }
        }
    }
}

fun Activity.getDialogs(): ComposeDialogs = ComposeDialogs.of(this)

@JvmName("dialogsOf")
fun getDialogs(activity: Activity): ComposeDialogs = ComposeDialogs.of(activity)

val Activity.dialogs: ComposeDialogs
    @JvmName("dialogs") get() = ComposeDialogs.of(this)

/** 当前 Activity 的弹窗，不在 Activity 中时为 null */
object localDialogs {
    val current: ComposeDialogs?
        @Composable @ReadOnlyComposable get() = (LocalContext.current as? Activity)?.getDialogs()
}
