package fr.jaldeza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command of the README (Robolectric is the host that stands in for the tablet): starts the server
 * stand-in on this machine, points the app at it, starts MainActivity, prints the texts of its first screen and
 * writes a PNG of it to target/start-screen.png. Run: mvn -B test -Dtest=StartMainActivity -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartMainActivity {
    @Test
    fun start() {
        val server = JaldezaServerStandIn().start()
        try {
            server.useFromThisJvm()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(5) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) }
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    node.children.flatMap { texts(it) }
            println("== First screen of JaldeZa ==")
            composeRoots(activity.window.decorView).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }.forEach { println(it) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screen written to ${png.absolutePath} ==")
        } finally {
            server.stop()
        }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> =
        listOfNotNull(view as? ViewRootForTest) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } } ?: emptyList())
}
