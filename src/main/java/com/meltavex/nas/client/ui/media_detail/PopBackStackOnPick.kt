/*
 * Pops the navigation back stack once, and does nothing if the controller is null.
 */
package com.meltavex.nas.client.ui.media_detail

import androidx.navigation.NavController

fun popBackStackOnPick(controller: NavController?) {
    controller?.popBackStack()
}
