/*
 * Renders a bilan's local field-change history and lets the crew attach a reason to a tracked
 * field that is still empty. Events from fieldTraceEvents are listed in reversed order and paged
 * ten at a time. Each event can be expanded to show its declared author, the photo or medical
 * document its reference points to, and per-field before and after values. Justifications go
 * through justifyMissingField, and only a returned bilan reaches onChange, so a failure leaves the
 * caller's data unchanged.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

@Composable fun FieldTracePanel(bilan: BilanData,onChange:(BilanData)->Unit){
    // Paging, the expanded event and the draft justification are keyed on missionTrackingId, so
    // switching mission resets them; menu and error are not keyed and survive such a switch.
    var shown by remember(bilan.missionTrackingId) { mutableStateOf(10) }; var opened by remember(bilan.missionTrackingId){mutableStateOf<String?>(null)}
    var justify by remember(bilan.missionTrackingId){mutableStateOf(false)}; var field by remember(bilan.missionTrackingId){mutableStateOf("")}; var reason by remember(bilan.missionTrackingId){mutableStateOf("")}; var menu by remember{mutableStateOf(false)}; var error by remember{mutableStateOf("")}
    fieldTraceWarnings(bilan).forEach { w -> Text(w) }
    // A failure while reading events yields an empty history instead of breaking the panel.
    val events=runCatching{fieldTraceEvents(bilan).asReversed()}.getOrElse{emptyList()}
    Text("Historique local des champs suivis : identité, mission, chronologie, PLET et principales constantes. Les anciennes données restent sans auteur ni date inventés. L'équipage est un auteur déclaré, non authentifié.")
    TextButton({justify=!justify}){Text("Compléter le champ manquant", color=CritiqueNoir)}
    if(justify){
        Text("Facultatif : une justification ne remplace pas une valeur et ne lève aucune condition de clôture.")
        // The dropdown offers only the fields missingTraceFields reports now; the button shows the
        // prompt whenever field has no label, as with the initial empty string.
        val missing=missingTraceFields(bilan); Box { TextButton({menu=true}){Text(traceFieldLabels[field]?:"CHOISIR LE CHAMP")}; DropdownMenu(menu,{menu=false}){missing.forEach{f->DropdownMenuItem(text={Text(f)},onClick={field=f;menu=false})}} }
        OutlinedTextField(reason,{reason=it.take(2000)},label={Text("Pourquoi ce champ reste vide ? (obligatoire)")})
        // Enabled only while the chosen field is still missing and a reason is typed; on success
        // the reason is cleared but field is kept, and on failure the exception message, or a
        // fallback, is shown.
        TextButton(onClick={runCatching{justifyMissingField(bilan,field,reason)}.onSuccess{onChange(it);reason="";error=""}.onFailure{error=it.message?:"Justification non enregistrée. Données précédentes conservées."}},enabled=field in missing&&reason.isNotBlank()){Text("Enregistrer la justification",fontWeight=FontWeight.Bold)}
        if(error.isNotBlank()) Text(error)
        val reasons=runCatching{activeMissingFieldReasons(bilan)}
        reasons.onSuccess{it.forEach{(f,r)->Text("${traceFieldLabels[f]} : $r")}}
        if(reasons.isFailure) Text("Justifications illisibles conservées. La saisie du bilan reste possible.")
    }
    events.take(shown).forEach{ event->
        val changes=event.getJSONArray("changes"); val id=event.getString("id")
        // Only one event is expanded at a time: tapping the open one collapses it, and tapping
        // another replaces it.
        TextButton({opened=if(opened==id)null else id}){Text("${event.getString("at")} • ${event.getString("source")} • ${changes.length()} champ(s)")}
        if(opened==id){ Text("Auteur déclaré : ${event.optString("actor").ifBlank{"Non renseigné"}}"); val ref=event.optString("reference")
            // A reference of the form photo:<path> is matched against bilan.photos by path; a
            // document: reference is matched by document id on the next line.
            val photo=ref.takeIf{it.startsWith("photo:")}?.removePrefix("photo:")?.let{p->bilan.photos.firstOrNull{it.path==p}}; if(photo!=null) Text("Original conservé : ${photo.category} • ${photo.dateTime}")
            val document=ref.takeIf{it.startsWith("document:")}?.removePrefix("document:").let{d->(getMedicalDocuments(bilan)?:emptyList()).firstOrNull{it.id==d}}
            if(document!=null) Text("Source conservée : ${document.documentType} • ${document.confirmedAt}")
            for(index in 0 until changes.length()){val c=changes.getJSONObject(index); Text(traceFieldLabels[c.getString("field")]?:""); Text("Avant : ${c.getString("before").ifBlank{"Non renseigné"}}"); Text("Après : ${c.getString("after").ifBlank{"Non renseigné"}}")}
        }
    }
    // With 25 events, shown goes 10, then 20, then 30, and the button disappears once shown is no
    // longer below 25.
    if(events.size>shown) TextButton({shown+=10}){Text("VOIR 10 ÉVÉNEMENTS DE PLUS", fontWeight=FontWeight.Bold,color=RoyalBleu)}
}
