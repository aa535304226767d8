/*
 * Provides on-device French voice dictation as a composable: a button asks for the microphone
 * permission, the permission callback starts an offline SpeechRecognizer, and the recognized text
 * opens an editable review dialog before it reaches onConfirmed. Each start takes a token from
 * AsyncResultFence, paired with its scope. Every asynchronous callback checks that token, so
 * results from a stopped or earlier session, or from another scope, are ignored. stopInternal is
 * the shared reset path, used on lifecycle stop, disposal, failures and before each new start.
 */
package fr.jaldeza.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@Composable
fun LocalBilanDictation(scope: String, label: String = "Dicter le bilan", onConfirmed: (String)->Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Callbacks created earlier read these holders, so a result goes to the latest onConfirmed and
    // is checked against the current scope, not the scope captured when the callback was built.
    val confirmed = rememberUpdatedState(onConfirmed)
    val currentScope = rememberUpdatedState(scope)
    val fence = remember { AsyncResultFence() }
    // Holds the token and scope of a permission request in flight. While it is non-null and not
    // listening, the button is disabled, so a second request cannot start.
    val pendingPermission = remember { mutableStateOf<Pair<Long,String>?>(null) }
    val recognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }
    val listening = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Keyed on scope, so a change of scope drops any proposal still awaiting review.
    val proposal = remember(scope) { mutableStateOf<String?>(null) }
    // Computed once. Below API 31, or if the check throws, dictation counts as unavailable and the
    // button stays disabled.
    val available = remember { Build.VERSION.SDK_INT >= 31 && runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }.getOrDefault(false) }

    // Cancels the fence first, so callbacks still queued from the destroyed recognizer fail their
    // token check. It then clears the proposal and releases the recognizer.
    fun stopInternal() {
        fence.cancel()
        proposal.value = null
        recognizer.value?.cancel(); recognizer.value?.destroy(); recognizer.value = null; listening.value = false
    }
    // Keyed on owner and scope, so a scope change disposes the old effect, which stops any session
    // in progress.
    DisposableEffect(owner, scope) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) stopInternal() }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer); stopInternal() }
    }
    val permission = androidx.activity.compose.rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pendingScope = pendingPermission.value
        pendingPermission.value = null
        // The grant is dropped if no request is pending, if the scope changed meanwhile, if the
        // token is no longer accepted, or if the screen is not started, for example when the user
        // left during the prompt. The answer of the system's prompt comes before the screen resumes.
        if (pendingScope == null || pendingScope.second != currentScope.value || !fence.accepts(pendingScope.first, currentScope.value) || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            stopInternal(); return@rememberLauncherForActivityResult
        }
        if (!granted) { stopInternal(); message.value = "Microphone non autorisé. La saisie reste disponible."; return@rememberLauncherForActivityResult }
        if (Build.VERSION.SDK_INT >= 31 && available) {
            runCatching {
                val token = pendingScope.first
                val instance = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                instance.setRecognitionListener(object : RecognitionListener {
                    // Progress callbacks only check accepts. onError and onResults call finish and
                    // do nothing when it returns false.
                    override fun onReadyForSpeech(params: Bundle?) { if (fence.accepts(token, currentScope.value)) { listening.value = true; message.value = "Écoute locale en cours…" } }
                    override fun onBeginningOfSpeech() {}; override fun onRmsChanged(rmsdB: Float) {}; override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() { if (fence.accepts(token, currentScope.value)) message.value = "Finalisation de la dictée…" }
                    override fun onError(error: Int) { if (!fence.finish(token, currentScope.value)) return; listening.value = false; message.value = "Dictée locale indisponible ou non comprise ($error). Aucun envoi vers Internet." }
                    // Takes the top hypothesis. Text over 12,000 characters is rejected whole
                    // rather than cut: 12,001 characters leaves proposal null and shows the
                    // too-long message.
                    override fun onResults(results: Bundle?) { if (!fence.finish(token, currentScope.value)) return; listening.value = false; val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull(); proposal.value = text?.takeIf { it.length <= 12_000 }
                        message.value = if (text != null && text.length > 12_000) "Dictée trop longue : aucun texte tronqué ni inséré. Reprends par passages plus courts." else if (!proposal.value.isNullOrBlank()) "Relire avant insertion." else "Aucun texte reconnu."
                    }
                    override fun onPartialResults(partialResults: Bundle?) {}; override fun onEvent(eventType: Int, params: Bundle?) {}
                })
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { putExtra(RecognizerIntent.EXTRA_LANGUAGE,"fr-FR"); putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,true) }
                // Any exception from creating or starting the recognizer goes to onFailure, which
                // resets everything.
                instance.startListening(intent); listening.value = true; recognizer.value = instance
            }.onFailure { stopInternal(); message.value = "Dictée locale non disponible. Utilisez le clavier." }
        }
    }
    // While listening with a live recognizer, stopListening asks for final results, which arrive
    // later through onResults. With no recognizer yet (still awaiting permission), a press resets
    // instead. When idle, a new token is taken and listening is set before the prompt, so the
    // button shows the stop label.
    OutlinedButton(onClick = {
        if (listening.value) { if (recognizer.value == null) stopInternal() else { runCatching { recognizer.value?.stopListening() }.onFailure { stopInternal() }; message.value = "Finalisation de la dictée…" } }
        else if (pendingPermission.value == null && scope.isNotBlank()) { stopInternal(); pendingPermission.value = fence.start(scope) to scope; listening.value = true; permission.launch(Manifest.permission.RECORD_AUDIO) }
    }, enabled = available && (listening.value || pendingPermission.value == null)) { Text(if (listening.value) "ARRÊTER LA DICTÉE" else label) }
    if (!available) Text("Dictée hors ligne non disponible sur cet appareil ; aucun service Internet utilisé.", color = Color.White)
    if (message.value.isNotBlank()) Text(message.value, color = Color.White)
    val text = proposal.value
    if (text != null) {
        // Edits are kept only up to 12,000 characters. Insérer passes the edited text and is
        // disabled when it is blank; dismissing or pressing Annuler discards it.
        AlertDialog({ proposal.value=null }, { TextButton({ confirmed.value(text); proposal.value=null }, enabled=text.isNotBlank()) { Text("Insérer") } }, dismissButton={ TextButton({ proposal.value=null }) { Text("Annuler") } }, title={ Text("Dictée à relire") }, text={ Column { Text("Vérifier les négations, les noms et les nombres."); OutlinedTextField(text, { if (it.length<=12_000) proposal.value=it }) } })
    }
}
