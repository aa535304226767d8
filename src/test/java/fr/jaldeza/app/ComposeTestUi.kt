package fr.jaldeza.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Reads and drives a Compose screen through its semantics, as a user would through the screen. */
internal fun idle() {
    kickUiDispatcher()
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
}

// Robolectric drops the main looper's pending messages between the tests of a class, and Compose's UI
// dispatcher (one per JVM) would then wait for its dropped callback for ever: its callback is run again.
private fun kickUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
    (callback as Runnable).run()
    (callback as Choreographer.FrameCallback).doFrame(System.nanoTime())
}

internal fun composeRoot(view: View): ViewRootForTest? = when (view) {
    is ViewRootForTest -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
    else -> null
}

internal fun Activity.nodes(): List<SemanticsNode> {
    idle()
    val all = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        all += node
        node.children.forEach(::walk)
    }
    // Dialogs (the oxygen one) draw in windows of their own.
    val windows = listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
    windows.mapNotNull(::composeRoot).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return all
}

private fun SemanticsNode.ownTexts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

internal fun SemanticsNode.shows(matches: (String) -> Boolean): Boolean = ownTexts().any(matches) || children.any { it.shows(matches) }

internal fun Activity.texts(): List<String> = nodes().flatMap { it.ownTexts() }

internal fun Activity.hasText(text: String): Boolean = nodes().any { text in it.ownTexts() }

// The deepest node with the action whose own subtree shows the text (else a text holding it, as a label
// after an icon): a button or chip, not the page.
private fun Activity.target(text: String, hasAction: (SemanticsNode) -> Boolean): SemanticsNode {
    val actionable = nodes().filter(hasAction)
    return actionable.lastOrNull { it.shows { shown -> shown == text } } ?: actionable.lastOrNull { it.shows { shown -> text in shown } }
        ?: error("nothing to act on shows \"$text\"; screen: ${texts()}")
}

/** Whether the control showing [text] can be pressed: a disabled one keeps its click action in the semantics. */
internal fun Activity.enabled(text: String): Boolean =
    SemanticsProperties.Disabled !in target(text) { SemanticsActions.OnClick in it.config }.config

/** Work on other threads (export, upload, server calls): waits until [text] is shown. */
internal fun Activity.waitFor(text: String) {
    repeat(150) {
        if (hasText(text)) return
        Thread.sleep(100)
    }
    error("\"$text\" never shown: ${texts()}")
}

internal fun Activity.click(text: String) {
    val node = target(text) { SemanticsActions.OnClick in it.config }
    // A disabled control keeps its action in the semantics; a user cannot press it.
    check(SemanticsProperties.Disabled !in node.config) { "\"$text\" is disabled" }
    node.config[SemanticsActions.OnClick].action!!()
    idle()
}

/** Types into the field whose label is the given text. */
internal fun Activity.type(label: String, value: String) {
    target(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    idle()
}

// FileProvider keeps the roots of the first test's data folder, and Robolectric gives each test a new one.
internal fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
