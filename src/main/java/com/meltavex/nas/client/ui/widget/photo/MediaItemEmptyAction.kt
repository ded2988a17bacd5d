/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.meltavex.nas.client.ui.widget.photo

object MediaItemEmptyAction : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
