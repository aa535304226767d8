package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * One generation per open draft. Work started for a draft (an import, a photo, a commit)
 * captures it, and its result is written only while it is still current.
 */
class DraftWriteFence {
    private val generation = AtomicLong(1L)

    fun capture(): Long = generation.get()

    fun isCurrent(generation: Long): Boolean = generation == this.generation.get()

    /** Another draft takes the screen (new patient, draft reopened): late writes for the old one are refused. */
    fun advance(): Long = generation.incrementAndGet()
}

val draftWriteFence = DraftWriteFence()

/** App-private preferences; anything that must be sealed goes to an .amb file instead. */
fun securePrefs(context: Context): SharedPreferences {
    // The shell calls this at start, which also binds the sealed-file key for context-less readers.
    bindStoredFileKey(context)
    return context.getSharedPreferences("jaldeza_secure_prefs", Context.MODE_PRIVATE)
}

private fun localDraftFile(context: Context): File =
    File(context.filesDir, "bilan_drafts/current.bilan.amb")

private val draftLock = Any()

/**
 * Seals the bilan as the draft a restart finds. Refused (false) once its generation is no longer
 * current, so a late write from a closed draft never replaces the open one.
 */
fun saveLocalDraft(context: Context, bilan: BilanData, generation: Long): Boolean = synchronized(draftLock) {
    if (!draftWriteFence.isCurrent(generation)) return false
    val bytes = try {
        ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(bilan) } }.toByteArray()
    } catch (e: Exception) {
        return false
    }
    try {
        writeEncryptedBytes(context, bytes, localDraftFile(context))
        true
    } catch (e: Exception) {
        false
    } finally {
        bytes.fill(0)
    }
}

/** The draft left by the last run, or null when there is none or it cannot be read. */
fun loadLocalDraft(context: Context): BilanData? = synchronized(draftLock) {
    bindStoredFileKey(context)
    val file = localDraftFile(context)
    if (!file.isFile) return null
    val bytes = try {
        readStoredFileBytes(file)
    } catch (e: Exception) {
        return null
    }
    try {
        ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as? BilanData }
    } catch (e: Exception) {
        null
    } finally {
        bytes.fill(0)
    }
}

/**
 * Shows the saved bilan. The service and prefs come along because every commit path shares this
 * shape; only the bilan state changes here.
 */
fun applyBilanState(
    bilan: MutableState<BilanData>,
    activeService: MutableState<ActiveAmbuService?>,
    prefs: SharedPreferences,
    context: Context,
    newBilan: BilanData,
) {
    bilan.value = newBilan
}

/**
 * Every edit of the bilan: saved first, so what the crew sees is what a restart finds; a failed
 * or stale save leaves the shown bilan untouched. A closed bilan is what left the tablet: it takes
 * no more change, and only another bilan ([replacesBilan], from switchOpenDraft) takes its place.
 */
fun updateBilan(
    draftGeneration: Long,
    bilan: MutableState<BilanData>,
    activeService: MutableState<ActiveAmbuService?>,
    prefs: SharedPreferences,
    context: Context,
    newBilan: BilanData,
    replacesBilan: Boolean = false,
) {
    if (bilan.value.bilanCloture && !replacesBilan) return
    // The started service's crew goes on an open bilan whose crew field is empty; one typed there stays.
    val crew = activeService.value?.crewLabel()?.takeIf { newBilan.equipage.isBlank() && !newBilan.bilanCloture }
    val saved = crew?.let { newBilan.copy(equipage = it) } ?: newBilan
    if (!saveLocalDraft(context, saved, draftGeneration)) return
    applyBilanState(bilan, activeService, prefs, context, saved)
}

/**
 * Older shell: autosave is armed once the recovered draft has been dealt with; before that an
 * edit only changes the screen, so the recovered draft on disk is kept.
 */
fun updateBilan(
    context: Context,
    draftAutosaveArmed: MutableState<Boolean>,
    bilan: MutableState<BilanData>,
    activeService: MutableState<ActiveAmbuService?>,
    prefs: SharedPreferences,
    newBilan: BilanData,
) {
    if (!draftAutosaveArmed.value) {
        applyBilanState(bilan, activeService, prefs, context, newBilan)
        return
    }
    updateBilan(draftWriteFence.capture(), bilan, activeService, prefs, context, newBilan)
}

/** Hands a worker thread's result to the main thread, where Compose state may change. */
fun runOnMainThread(context: Context, block: () -> Unit) {
    Handler(context.mainLooper ?: Looper.getMainLooper()).post(block)
}

fun updateUi(context: Context, block: () -> Unit) = runOnMainThread(context, block)
