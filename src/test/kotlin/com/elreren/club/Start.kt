package com.elreren.club

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric against the club server, with a picture of its first
 * screen. Run by `mvn test -Dtest=Start`; `-Dclub.base=URL` points it at a running server instead of
 * starting stubs/club_server.py.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    private val base = System.getProperty("club.base")?.takeIf { it.isNotBlank() }
        ?.also { Api.base = it } ?: ClubServer.start()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        try {
            rule.waitUntil(10_000) { !Session.restoring }
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            val out = File("target/start.png")
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MainActivity is running against $base; its first screen is in ${out.absolutePath}")
        } finally {
            ClubServer.stop()
        }
    }
}
