/*
 * Starts the main screen through the splash and checks the seeded list: 25 ringtones from Mallard
 * to Swan, with the first row showing Mallard and a duration of 0:08.
 */
package com.meltalio.birdsoundsringtonesfree

import android.widget.TextView
import com.meltalio.birdsoundsringtonesfree.adapter.RingtoneAdapter
import com.meltalio.birdsoundsringtonesfree.data.Ringtone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Before fun setUp() = Host.reset()

  @Test
  fun splashOpensMainWithTheSeededRingtones() {
    val main = Host.startMain()
    val adapter = Host.list(main).adapter as RingtoneAdapter
    // The last adapter item is left out of the cast, so the ringtones are items 0 to itemCount -
    // 2, which gives 25.
    val titles = (0 until adapter.itemCount - 1).map { adapter.getItemAt(it) as Ringtone }
    assertEquals(25, titles.size)
    assertEquals("Mallard", titles.first().fileName)
    assertEquals("Swan", titles.last().fileName)
    val row = Host.list(main).getChildAt(0)
    assertEquals("Mallard", row.findViewById<TextView>(R.id.ringtoneTitle).text)
    assertEquals("0:08", row.findViewById<TextView>(R.id.ringtoneTime).text)
  }
}
