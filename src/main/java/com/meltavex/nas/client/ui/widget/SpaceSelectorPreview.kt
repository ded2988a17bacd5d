/*
 * Shows SpaceSelector filling its BoxScope parent, built from two sample UserSpace values, with
 * the first also passed on its own and no-op callbacks.
 */
package com.meltavex.nas.client.ui.widget

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.telvevel.client.base.domain.model.UserSpace

@Composable
fun BoxScope.SpaceSelectorPreview() {
    val personal = UserSpace("个人空间")
    val shared = UserSpace("共享空间")
    SpaceSelector(
        Modifier.fillMaxSize(),
        true,
        personal,
        { _ -> },
        { },
        listOf(personal, shared)
    )
}
