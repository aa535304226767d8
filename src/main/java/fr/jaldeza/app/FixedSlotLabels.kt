/*
 * Holds fixed button and dialog contents as composable lambdas, grouped into one object per
 * screen. Each RowScope lambda fits the content slot of Material buttons, which lay their children
 * out in a row, so a caller can pass a value directly as button content. Each value is stored in
 * an object, so its lambda is created once, when the object is first used, and that same instance
 * is handed out on every use. No state is shared and no call order is required.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Unlike the other labels, this one sets its own color and font size.
 */
internal object Trauma3dScreenLabels {
  internal val duplicateButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "DUPLIQUER",
      color = TraumaCyan,
      fontSize = 11.sp,
    )
  }
}
internal object PhoneInterfaceLabels {
  internal val homeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Accueil")
  }
  internal val menuButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "☰ Menu")
  }
  internal val correctTimesButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "VOIR / CORRIGER LES HORAIRES",
      fontSize = 16.sp,
    )
  }
}
internal object PatientInsuranceCaptureLabels {
  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Fermer")
  }
}
/**
 * The values here are numbered instead of named. Some texts repeat, such as OUVRIR, PARTAGER and
 * NON, and each repeat is a separate lambda instance.
 */
internal object MedicalDocumentUiLabels {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(text = "PERSONNALISER LE THÈME")
  }
  internal val lambda_2: @Composable RowScope.() -> Unit = {
    Text(text = "PHOTOGRAPHIER")
  }
  internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(text = "IMPORTER DES PHOTOS")
  }
  internal val lambda_4: @Composable RowScope.() -> Unit = {
    Text(text = "ANALYSER ET CLASSER TOUTES LES PAGES")
  }
  internal val lambda_5: @Composable RowScope.() -> Unit = {
    Text(text = "OUVRIR")
  }
  internal val lambda_6: @Composable RowScope.() -> Unit = {
    Text(text = "PARTAGER")
  }
  internal val lambda_7: @Composable RowScope.() -> Unit = {
    Text(text = "OUVRIR")
  }
  /**
   * Icon, spacer and text go inside RowScope, so they are placed left to right, with an 8 dp gap
   * between the icon and the label.
   */
  internal val lambda_8: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Edit, contentDescription = "Modifier")
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "RENOMMER PAR IA")
  }
  internal val lambda_9: @Composable RowScope.() -> Unit = {
    Text(text = "PARTAGER")
  }
  internal val lambda_10: @Composable RowScope.() -> Unit = {
    Text(text = "SUPPRIMER")
  }
  internal val lambda_11: @Composable RowScope.() -> Unit = {
    Text(text = "ARCHIVER")
  }
  internal val lambda_12: @Composable RowScope.() -> Unit = {
    Text(text = "NON")
  }
  /**
   * This value has no RowScope receiver, so it can be called from any composable scope. It shows a
   * dialog that has only a title, and its dismiss and button callbacks are empty.
   */
  internal val lambda_13: @Composable () -> Unit = {
    AlertDialog(
      onDismissRequest = {},
      confirmButton = {},
      dismissButton = {},
      title = {
        Text(text = "Supprimer le document")
      },
    )
  }
  internal val lambda_14: @Composable RowScope.() -> Unit = {
    Text(text = "NON")
  }
}
internal object MainActivityLabels {
  internal val configureServiceButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "CONFIGURER LE SERVICE")
  }
  internal val laterButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "PLUS TARD")
  }
}
