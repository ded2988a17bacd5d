/*
 * Opens the member detail screen with the entry's page_type argument, which is null only when the
 * entry has no arguments bundle.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.meltavex.nas.client.ui.member.MemberDetailScreen

/**
 * 成员页面
 */
internal object ComposableSingletonsApplicationPage2 {
    @Composable
    fun invoke(
        it: NavBackStackEntry
    ) {
        MemberDetailScreen(pageType = it.arguments?.getInt("page_type"))
    }
}
