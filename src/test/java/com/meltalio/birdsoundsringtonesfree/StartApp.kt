package com.meltalio.birdsoundsringtonesfree

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README), not a test: starts the app under Robolectric as Android would,
 * prints the main screen and writes it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp")
class StartApp {
  @Test
  fun start() {
    val main = Host.startMain()
    println(main.findViewById<TextView>(R.id.toolbarTitle).text)
    val list = Host.list(main)
    for (i in 0 until list.childCount) {
      val row = list.getChildAt(i)
      // Rows without a title view are skipped.
      val title = row.findViewById<TextView>(R.id.ringtoneTitle)?.text ?: continue
      println("$title  ${row.findViewById<TextView>(R.id.ringtoneTime).text}")
    }
    val screen = main.window.decorView
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    // NATIVE graphics mode is what makes draw produce real pixels here.
    screen.draw(Canvas(bitmap))
    // FileOutputStream throws when the target directory is missing.
    File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
}
