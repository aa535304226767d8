/*
 * Row content that shows only the catalogue medication's name as text; the RowScope it receives
 * goes unused.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class MedicineLabel(private val medicine: CatalogMedication) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(medicine.name)
    }
}
