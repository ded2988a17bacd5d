/*
 * Composable route that renders MemberListScreen; invoke is not declared operator, so callers must
 * write MemberListRoute.invoke(entry).
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.member.MemberListScreen

/** Shows MemberListScreen. */
internal object MemberListRoute {
    @Composable
    fun invoke(entry: NavBackStackEntry) {
        MemberListScreen()
    }
}
