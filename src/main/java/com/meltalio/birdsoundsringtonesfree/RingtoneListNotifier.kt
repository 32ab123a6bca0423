/*
 * Runnable that writes the given ringtone back through the DAO when run; with a null DAO it does
 * nothing.
 */
package com.meltalio.birdsoundsringtonesfree

import com.meltalio.birdsoundsringtonesfree.data.Ringtone
import com.meltalio.birdsoundsringtonesfree.data.RingtoneDao

internal class RingtoneListNotifier(
    private val dao: RingtoneDao?,
    private val ringtone: Ringtone
) : Runnable {
    override fun run() {
        dao?.update(ringtone)
    }
}
