/*
 * Routes screens through the Navigation library with parameters encoded into the route, and passes
 * results back through the previous entry's saved state. navigateTo raises the shared animation
 * flag before every navigation. The web-page helpers route to the common web screen with a title
 * and a page URL from AppServer.
 */
package com.meltavex.app_ui_base.util

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.telvevel.base.ui.widget.navgator.localNavigator

/**
 * 页面切换控制
 */
object AppPageController {
    // 页面切换动画进行中, 为 true 时屏蔽触摸; 返回栈变化后由 AppPage 复位
    val animState = mutableStateOf(false)
}

@Composable
fun getNavController(): NavHostController? = localNavigator.current

/**
 * 按参数生成路由: path 中的 "{name}" 占位直接替换, 其余参数以 query 形式追加; 值为 null 的参数不传, 由目标页取默认值
 */
fun BaseScreen.routeWith(params: Map<String, Any?>?): String {
    // For path detail/{id} and params id=5, tab="a b", name=null, the result is
    // detail/5?tab=a%20b: id fills its placeholder, null is skipped and tab becomes a query pair.
    var route = path
    val query = mutableListOf<String>()
    params?.forEach { (name, value) ->
        if (value == null) return@forEach
        val encoded = Uri.encode(value.toString())
        if (route.contains("{$name}")) {
            route = route.replace("{$name}", encoded)
        } else {
            query += "$name=$encoded"
        }
    }
    if (query.isEmpty()) return route
    // A path that already holds a query gets the extra pairs appended after &.
    return route + (if (route.contains('?')) "&" else "?") + query.joinToString("&")
}

/**
 * 页面跳转
 * @param clearBackStack 是否清空返回栈
 */
fun NavController?.navigateTo(
    path: BaseScreen,
    params: Map<String, Any?>? = null,
    clearBackStack: Boolean = false
) {
    val controller = this ?: return
    AppPageController.animState.value = true
    controller.navigate(path.routeWith(params)) {
        if (clearBackStack) {
            // Pops everything up to and including the graph root, leaving the new screen alone on
            // the stack.
            popUpTo(controller.graph.id) { inclusive = true }
        }
    }
}

/**
 * 带结果返回上一页, 结果由上一页通过 [getResult] 取出
 */
fun NavController?.backWithResult(result: Map<String, Any?>) {
    val controller = this ?: return
    // Results are written before popping so the previous entry has them when it resumes. With no
    // previous entry the results are dropped, but the pop still happens.
    controller.previousBackStackEntry?.savedStateHandle?.let { handle ->
        result.forEach { (key, value) -> handle[key] = value }
    }
    controller.popBackStack()
}

/**
 * 取出下一页带回的结果, 取出后即移除, 只消费一次
 */
fun <T> NavController?.getResult(key: String): T? =
    this?.currentBackStackEntry?.savedStateHandle?.remove<T>(key)

private fun openWebPage(navController: NavController?, title: String, page: String) {
    navController.navigateTo(
        ApplicationScreen.COMMON_PAGE_WEB.info,
        mapOf("title" to title, "web_url" to AppServer.webPage(page))
    )
}

fun navigateToAgreement(navController: NavController?) = openWebPage(navController, "用户协议", "agreement")

fun navigateToPrivacy(navController: NavController?) = openWebPage(navController, "隐私条款", "privacy")

fun navigateToPersonInfoManagement(navController: NavController?) =
    openWebPage(navController, "个人信息管理", "person_info")

fun navigateToPermission(navController: NavController?) = openWebPage(navController, "申请使用权限", "permission")
