/*
 * Click handler that closes the given AlertDialog whenever the view it is attached to is tapped.
 */
package com.meltalio.birdsoundsringtonesfree

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DialogDismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
