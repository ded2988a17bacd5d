package com.meltavex.nas.client

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meltavex.nas.client.app.ClientApplication
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, and the README's start command: started from the manifest against the NAS
 * stand-in, with no device saved it goes from the splash to the device list; the texts on screen
 * are printed and the screen is written to target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class StartTest {
    @get:Rule
    val harness = AppHarness()

    @Test
    fun startsAtTheSplashAndMovesOnToTheDeviceList() {
        val scenario = harness.launch()
        harness.waitForText("添加闲云")
        // the page, then the layer the dialogs draw in
        val roots = harness.compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        println("Texts on screen:\n" + roots.flatMap(::texts).joinToString("\n") { "  $it" })
        scenario.onActivity {
            assertTrue(it.application is ClientApplication)
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/start.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
