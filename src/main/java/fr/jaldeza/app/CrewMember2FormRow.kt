/*
 * Lays out three cells of a row editing the second crew member, all backed by one shared
 * MutableState: last name and first name fields at weight 1 and a qualification dropdown at weight
 * 0.7. Each edit stores a copy of the member with one property changed, which Compose then
 * observes.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Row for the second crew member: last name, first name and qualification.
 */
@Composable
fun RowScope.CrewMember2FormRow(
    member2: MutableState<ServiceCrewMember>,
) {
    val nom = member2.value.nom
    // Keyed on member2, so the lambda is rebuilt only when a different state holder is passed, not
    // on every recomposition.
    val onNomChange: (String) -> Unit = remember(member2) {
        { value: String -> member2.value = member2.value.copy(nom = value) }
    }
    Field("Nom \u00e9quipier 2", nom, onNomChange, Modifier.weight(1.0f))

    val prenom = member2.value.prenom
    val onPrenomChange: (String) -> Unit = remember(member2) {
        { value: String -> member2.value = member2.value.copy(prenom = value) }
    }
    Field("Pr\u00e9nom", prenom, onPrenomChange, Modifier.weight(1.0f))

    Column(Modifier.weight(0.7f)) {
        // Show the matching choice label, or the raw role when it has none
        val selected = serviceCrewRoleChoice(member2.value.role) ?: member2.value.role
        val onRoleChange: (String) -> Unit = remember(member2) {
            { value: String -> member2.value = member2.value.copy(role = value) }
        }
        ServiceStringDropdown("Qualification", selected, SERVICE_CREW_ROLE_CHOICES, onRoleChange)
    }
}
