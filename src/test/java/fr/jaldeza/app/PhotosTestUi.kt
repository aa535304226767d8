/*
 * Drives a Compose screen hosted in a Robolectric activity through its semantics tree. The helpers
 * find the ViewRootForTest under the window's decor view, flatten its unmerged semantics nodes and
 * match them by their text. Each action looks the tree up again, calls the node's semantics
 * action, then idles the main looper so recomposition and posted work run before the next
 * assertion. openPhotosScreen builds the activity, captures one draft write generation and wires
 * the photos screen's callbacks to a bilan state that the test owns.
 */
package fr.jaldeza.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/** Reads and drives a Compose screen through its semantics, as a person would by its labels. */
internal class PhotosTestUi(private val activity: Activity) {
    /**
     * Depth-first search over the view hierarchy. It returns the first view that is a
     * ViewRootForTest, or null when the window holds no Compose root.
     */
    private fun root(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(): List<SemanticsNode> {
        val owner = root(activity.window.decorView) ?: error("Aucun contenu Compose")
        val all = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps each text and each clickable in its own node. click and tick
        // depend on this to move from a text up to its clickable parent or across to its siblings.
        walk(owner.semanticsOwner.unmergedRootSemanticsNode)
        return all
    }

    /**
     * Joins all the texts of a node with spaces. A node without a Text property gives an empty
     * string, which texts() then drops.
     */
    private fun SemanticsNode.text(): String =
        config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ", transform = AnnotatedString::text)

    fun texts(): List<String> = nodes().map { it.text() }.filter(String::isNotEmpty)

    /** What the text fields hold. */
    fun fieldValues(): List<String> = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /**
     * Advances the paused main looper's clock by 200 ms and runs whatever falls due in that
     * window.
     */
    fun idle() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

    /** Clicks the nearest clickable ancestor of the first text that starts with [label]. */
    fun click(label: String) {
        // The match is by case-sensitive prefix, and the first node in tree order wins. When
        // nothing matches, the error lists every text on the screen.
        var node: SemanticsNode? = nodes().firstOrNull { it.text().startsWith(label) } ?: error("Pas de « $label » dans ${texts()}")
        // Climbs the parents until one carries OnClick, because a label is often a child of the
        // clickable row or button.
        while (node != null && !node.config.contains(SemanticsActions.OnClick)) node = node.parent
        // A null here means no node from the text up to the root was clickable.
        checkNotNull(node) { "« $label » n'est pas cliquable" }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Ticks the box placed just before the [index]-th text equal to [label]. */
    fun tick(label: String, index: Int = 0) {
        // An exact match here, unlike click. index picks among repeated labels: index 1 is the
        // second text equal to label.
        val text = nodes().filter { it.text() == label }.getOrNull(index) ?: error("Pas de « $label »")
        val siblings = checkNotNull(text.parent).children
        // Keeps only the siblings before the text and takes the last clickable one, the nearest
        // box before the label. It throws when no clickable sibling precedes the text.
        val box = siblings.subList(0, siblings.indexOfFirst { it.id == text.id }).last { it.config.contains(SemanticsActions.OnClick) }
        box.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the text field labelled [label] (its [index]-th occurrence). */
    fun type(label: String, value: String, index: Int = 0) {
        fun SemanticsNode.subtreeTexts(): List<String> = listOf(text()) + children.flatMap { it.subtreeTexts() }
        // A node matches when it accepts SetText and the label is the whole text of some node in
        // its own subtree, where a text field's label sits.
        val field = nodes().filter { node ->
            node.config.contains(SemanticsActions.SetText) && label in node.subtreeTexts()
        }.getOrNull(index) ?: error("Pas de champ « $label »")
        // Sets the field's whole content through its SetText action rather than through key
        // presses.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Lets worker threads finish, running the main looper meanwhile. */
    fun waitUntil(seconds: Int = 60, condition: () -> Boolean) {
        // The deadline is in real time, because the condition depends on worker threads and not on
        // the looper's clock.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds.toLong())
        while (!condition()) {
            if (System.nanoTime() > end) fail("Délai dépassé ; écran : ${texts()}")
            // The real sleep lets other threads make progress between looper steps.
            Thread.sleep(50)
            // Small steps: the screen's own timeouts run on the looper's clock.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
    }
}

/** The photos screen as the router shows it, with the router's commit actions on [bilan]. */
internal fun openPhotosScreen(bilan: androidx.compose.runtime.MutableState<BilanData>): Pair<androidx.activity.ComponentActivity, PhotosTestUi> {
    val activity = org.robolectric.Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
    // One generation serves the whole screen. The append and ECG commit actions receive it as a
    // value, while the review, withdraw and rotate actions read it from activeGeneration.
    val generation = draftWriteFence.capture()
    val activeGeneration = androidx.compose.runtime.mutableStateOf(generation)
    activity.setContent {
        PhotosScreen(
            context = activity,
            bilan = bilan.value,
            onBilanChange = { bilan.value = it },
            onBack = {},
            onNext = {},
            onAppendPhoto = AppendCapturedPhotoToBilan(generation, activity, bilan),
            onCommitEcgPages = CommitEcgPagesAction(generation, activity, bilan),
            onSaveEcgReview = SaveEcgReviewToBilan(activity, bilan, activeGeneration),
            onRemoveEcgReview = WithdrawEcgReviewFromBilan(activity, bilan, activeGeneration),
            onRotatePhoto = RotatePhotoInBilan(activity, bilan, activeGeneration),
        )
    }
    // Idled once so the first composition has run before the test reads the screen.
    return activity to PhotosTestUi(activity).also { it.idle() }
}
