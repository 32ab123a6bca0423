package com.meltalio.birdsoundsringtonesfree

import android.view.View
import androidx.appcompat.app.b_2

/**
 * Click listener that only dismisses the dialog it was built with.
 */
internal class DialogDismissClickListener(private val dialog: b_2) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
