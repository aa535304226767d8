/*
 * Edits the patient's identity and the person to contact. Every field writes a copy of the bilan
 * with one property changed through onBilanChange. On a new focus request key the cursor goes to
 * Nom, but only while the name is blank. The typed birth date is turned into an age in months,
 * which is shown under that field. The screen's back and next actions both return through onBack,
 * so only the button at the end leads on to onNext.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight

@Composable
fun PatientScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    fieldFocusRequestKey: Long,
) {
    val nameFocus = remember { FocusRequester() }
    // A new draft (new key) with no name yet puts the cursor on the name; an identity already
    // typed is not interrupted by the keyboard.
    LaunchedEffect(fieldFocusRequestKey) {
        // runCatching keeps a failed focus request, such as one made before the field is attached,
        // from crashing the screen. The cursor simply stays where it was.
        if (bilan.nom.isBlank()) runCatching { nameFocus.requestFocus() }
    }
    // Computed again at each composition from the typed birth date and the bilan date. When no age
    // comes out, the result is null and the field shows no warning.
    val ageMonths = calculateAgeInMonths(bilan.dateNaissance, bilan.date)
    // Both navigation slots get onBack, labelled "RETOUR À L'ACCUEIL". Moving on to the constantes
    // happens only through the button at the end of the form.
    FormScreen("PATIENT", "Identité et personne à prévenir", onBack, onBack, "RETOUR À L'ACCUEIL") {
        // The focus requester is attached to this first Nom field only, not to the Nom of the
        // person to contact further down.
        Field("Nom", bilan.nom, { onBilanChange(bilan.copy(nom = it)) }, Modifier.focusRequester(nameFocus))
        Field("Prénom", bilan.prenom, { onBilanChange(bilan.copy(prenom = it)) })
        // Below 24 months the age shows in months, and from 24 months on in whole years by integer
        // division. For example, 18 gives "18 mois", and 30 gives 30 / 12 = "2 ans".
        Field(
            "Date de naissance",
            bilan.dateNaissance,
            { onBilanChange(bilan.copy(dateNaissance = it)) },
            placeholder = "jj/mm/aaaa",
            warning = ageMonths?.let { "Âge : ${if (it < 24) "$it mois" else "${it / 12} ans"} — ${vitalAgeProfile(it)}" }.orEmpty()
        )
        // A blank sexe is passed as null, so neither choice shows as selected until one is tapped.
        ChoiceGroup("Sexe", listOf("Homme", "Femme"), bilan.sexe.takeIf(String::isNotBlank)) {
            onBilanChange(bilan.copy(sexe = it))
        }
        Field("Adresse", bilan.adresse, { onBilanChange(bilan.copy(adresse = it)) }, minLines = 2)
        Field("Téléphone", bilan.telephone, { onBilanChange(bilan.copy(telephone = it)) })
        Field("N° de sécurité sociale", bilan.numeroSecuriteSociale, { onBilanChange(bilan.copy(numeroSecuriteSociale = it)) })
        // The three fields below repeat the labels Nom, Prénom and Téléphone, but they write the
        // personneAPrevenir properties, not the patient's.
        Text("Personne à prévenir", color = uiText, fontWeight = FontWeight.Bold)
        Field("Nom", bilan.personneAPrevenirNom, { onBilanChange(bilan.copy(personneAPrevenirNom = it)) })
        Field("Prénom", bilan.personneAPrevenirPrenom, { onBilanChange(bilan.copy(personneAPrevenirPrenom = it)) })
        Field("Téléphone", bilan.personneAPrevenirTelephone, { onBilanChange(bilan.copy(personneAPrevenirTelephone = it)) })
        // The identity is recorded on the route sheet before the constantes open.
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth()) { Text("SUIVANT : CONSTANTES") }
    }
}
