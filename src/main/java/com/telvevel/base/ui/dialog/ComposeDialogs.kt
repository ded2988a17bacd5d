/*
 * Per-Activity registry and drawing layer for dialogs. The companion keeps the registered dialog
 * classes and a weak map with one ComposeDialogs per Activity. allDialogs creates each dialog by
 * reflection on first read and sets this object as its host. The first attach lays a full-size
 * ComposeView over the Activity content to draw every dialog, and adds a back callback that routes
 * presses to the topmost visible dialog.
 */
package com.telvevel.base.ui.dialog

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import com.telvevel.base.util.common.addBackPressCallback
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * 一个 Activity 的弹窗：每个已注册的弹窗类一个实例。
 *
 * 弹窗都画在 Activity 内容之上的一层 ComposeView 里，这一层在第一次有弹窗显示（或页面内放了宿主 [Content]）时加上。
 */
class ComposeDialogs(activity: Activity) {

    /** 弱引用：按 Activity 存放的表不能因此留住已销毁的 Activity */
    private val activityRef = WeakReference(activity)

    /**
     * Filled by allDialogs, with one reused instance per class for this Activity.
     */
    private val instances = HashMap<Class<*>, BaseDialog<*>>()
    /**
     * Once set, later attach calls return early, so only one layer and one back callback are
     * added.
     */
    private var attached = false

    /** 已注册的每个弹窗类在本 Activity 的实例，按注册顺序 */
    val allDialogs: List<BaseDialog<*>>
        get() = registered.map { clazz ->
            instances.getOrPut(clazz) {
                (clazz.getDeclaredConstructor().newInstance() as BaseDialog<*>).also { it.host = this }
            }
        }

    /** 页面内的宿主：确保本 Activity 的弹窗层已加上 */
    @Composable
    fun Content() {
        // SideEffect runs after every successful composition, and attach returns early after the
        // first call.
        SideEffect { attach() }
    }

    /** 在 Activity 的内容之上加一层绘制弹窗 */
    internal fun attach() {
        val activity = activityRef.get()
        if (attached || activity == null) return
        // The flag is set before posting to the UI thread, so calls that arrive before the posted
        // block runs add no second layer.
        attached = true
        activity.runOnUiThread {
            // 有弹窗显示时返回键先交给最上面的弹窗
            activity.addBackPressCallback(Int.MAX_VALUE, "ComposeDialogs") {
                // Registration order is drawing order, so the last visible dialog in the list is
                // the one on top.
                val top = allDialogs.lastOrNull { it.visible }
                top?.onBackPressed()
                // The lambda yields true whenever some dialog is visible, even if that dialog
                // ignored the press.
                top != null
            }
            // All dialogs share one ComposeView drawn in list order. Later-registered dialogs
            // overlay earlier ones, and LoadingDialog, registered first, sits lowest.
            activity.addContentView(
                ComposeView(activity).apply { setContent { allDialogs.forEach { it.Content() } } },
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
    }

    companion object {
        private val registered = mutableListOf<Class<*>>(LoadingDialog::class.java)
        /**
         * Keys are held weakly. ComposeDialogs keeps only a WeakReference to its Activity, so a
         * map value does not keep its own key reachable.
         */
        private val byActivity = WeakHashMap<Activity, ComposeDialogs>()

        /** 注册弹窗类（须有无参构造），之后每个 Activity 各得一个实例 */
        fun registerDialog(clazz: Class<*>) {
            // A class that is already registered is not added again.
            if (clazz !in registered) registered += clazz
        }

        /**
         * WeakHashMap is not thread-safe, so every lookup locks on it.
         */
        internal fun of(activity: Activity) = synchronized(byActivity) {
            byActivity.getOrPut(activity) { ComposeDialogs(activity) }
        }
    }
}

fun Activity.getDialogs(): ComposeDialogs = ComposeDialogs.of(this)

/**
 * Without its own JVM name, this would clash with the extension above, which also compiles to a
 * static getDialogs(Activity).
 */
@JvmName("dialogsOf")
fun getDialogs(activity: Activity): ComposeDialogs = ComposeDialogs.of(activity)

val Activity.dialogs: ComposeDialogs
    /**
     * The JVM name keeps this getter from clashing with the getDialogs extension.
     */
    @JvmName("dialogs") get() = ComposeDialogs.of(this)

/** 当前 Activity 的弹窗，不在 Activity 中时为 null */
object localDialogs {
    // Only a Context that is itself an Activity counts. A wrapped Activity context gives null.
    val current: ComposeDialogs?
        @Composable @ReadOnlyComposable get() = (LocalContext.current as? Activity)?.getDialogs()
}
