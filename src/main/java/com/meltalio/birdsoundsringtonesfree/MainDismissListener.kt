/*
 * Listener for the widget guide dialog's dismiss callback that does nothing when called.
 */
package com.meltalio.birdsoundsringtonesfree

import com.meltalio.birdsoundsringtonesfree.utils.WidgetGuideDialog

class MainDismissListener : WidgetGuideDialog.DismissListener {
    override fun onDismiss() {
        // empty impl
    }
}
