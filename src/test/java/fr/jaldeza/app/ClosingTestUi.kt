package fr.jaldeza.app

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

// Reads and drives a Compose screen through its semantics, as a user would: by the texts shown.

internal fun idleUi() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

private fun View.composeRoot(): ViewRootForTest? =
    this as? ViewRootForTest ?: (this as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() }
    }

private fun SemanticsNode.tree(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.tree() }

private fun SemanticsNode.ownTexts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

private fun ComponentActivity.nodes(): Sequence<SemanticsNode> {
    idleUi()
    val root = window.decorView.composeRoot() ?: error("no Compose content")
    return root.semanticsOwner.unmergedRootSemanticsNode.tree()
}

internal fun ComponentActivity.screenTexts(): List<String> = nodes().flatMap { it.ownTexts() }.toList()

/** The innermost node carrying [action] whose subtree shows a text containing [text]. */
private fun <T> ComponentActivity.nodeWith(action: androidx.compose.ui.semantics.SemanticsPropertyKey<T>, text: String): SemanticsNode =
    nodes().filter { node -> node.config.getOrNull(action) != null && node.tree().any { n -> n.ownTexts().any { text in it } } }
        .lastOrNull() ?: error("nothing to act on shows \"$text\"; screen: ${screenTexts()}")

internal fun ComponentActivity.click(text: String) {
    nodeWith(SemanticsActions.OnClick, text).config[SemanticsActions.OnClick].action!!()
    idleUi()
}

internal fun ComponentActivity.type(label: String, value: String) {
    nodeWith(SemanticsActions.SetText, label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    idleUi()
}
