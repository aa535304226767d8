/*
 * Runs the operational checks for one active service. A vehicle check with one item left unticked
 * opens an anomaly, and a partial material check opens oxygen anomalies. An upload from a tablet
 * that is not activated fails without being queued. A PDF queued directly then appears in the
 * pending list, opens in a PDF viewer and is removed after confirmation. Screens switch by setting
 * host.screen and then calling idle().
 */
package fr.jaldeza.app

import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class OperationalChecksTest {
    /**
     * The vehicle name, plate and service id of this fixture are the keys the latest…ControlFor
     * lookups use below.
     */
    private val service = ActiveAmbuService(
        id = "service-1", equipage = "Paul MARTIN", vehicle = ServiceVehicle("ASSU 12", "AB-123-CD", "Type B"),
        startedAt = "17/12/2026 07:00",
    )


    @Test
    fun checksOpenAnomaliesAndAKeptSendIsListedPreviewedAndRemoved() {
        val host = ScreenTestHost(BilanData(), "controle_vehicule")
        host.show {
            when (host.screen.value) {
                "controle_vehicule" -> OperationalVehicleControlScreen(host.activity, service) {}
                "controle_materiel" -> OperationalMaterialControlScreen(host.activity, service, {}, {})
                "anomalies" -> OperationalAnomaliesScreen(host.activity) {}
                "envois_attente" -> EnvoisEnAttenteScreen(host.activity) {}
            }
        }
        val ui = host.activity
        // Seven items are ticked and the tyres are left out, giving the single open anomaly
        // reported and later listed as "Pneumatiques".
        listOf("Documents véhicule", "Éclairage", "Feux prioritaires", "Avertisseur sonore", "Carburant", "Propreté", "Carrosserie")
            .forEach(ui::click)
        ui.type("Contrôle validé par", "Paul")
        ui.click("VALIDER LE CONTRÔLE VÉHICULE")
        assertTrue(ui.hasText("Contrôle enregistré : 1 anomalie(s) ouverte(s)."))

        host.screen.value = "controle_materiel"
        idle()
        // Only availability is confirmed, so the regulator anomaly is listed while the
        // availability one is absent.
        ui.click("Oxygène disponible vérifié")
        ui.click("ENREGISTRER LE CONTRÔLE MATÉRIEL")
        val material = latestMaterialControlFor(ui, "ASSU 12", "AB-123-CD", "service-1")!!
        val vehicle = latestVehicleControlFor(ui, "ASSU 12", "AB-123-CD", "service-1")!!

        host.screen.value = "anomalies"
        idle()
        assertTrue(ui.hasText("Pneumatiques : non conforme ou non contrôlé"))
        assertTrue(ui.hasText("Oxygène : détendeur / débilitre non vérifié"))
        assertTrue(!ui.hasText("Oxygène : disponibilité non confirmée"))

        // The tablet is not activated: the upload is refused, and such a refusal is not kept.
        host.screen.value = "controle_materiel"
        idle()
        ui.click("ENVOYER LE CONTRÔLE MATÉRIEL + VÉHICULE")
        ui.waitFor("Envoi impossible : tablette non activée")
        assertTrue(readPending(ui).isEmpty())

        // A send that failed for the network is kept as the upload keeps it.
        val pdf = createOperationalMaterialVehiclePdf(ui, material, vehicle)!!
        val metadata = OperationalUploadMetadata("material_vehicle_control", "ASSU 12", "AB-123-CD", vehicle.createdAt, "Paul", 2)
        assertTrue(queuePendingPdf(ui, pdf, "material", operationalControlBilan(vehicle.createdAt, "ASSU 12", "Contrôle"), metadata).queued)
        pdf.delete()

        host.screen.value = "envois_attente"
        idle()
        assertTrue(ui.hasText("1 envoi(s) en attente."))
        assertTrue(ui.hasText("Contrôle matériel et véhicule — ASSU 12 AB-123-CD"))
        ui.click("Voir")
        // The started activity carries the viewer intent in EXTRA_INTENT, as a chooser does, so
        // the inner intent is checked.
        val viewer = shadowOf(ui).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)

        ui.click("Retirer")
        // Removal waits for the confirmation dialog; pressing its positive button completes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ui.hasText("Envoi retiré de la file d'attente."))
        assertTrue(readPending(ui).isEmpty())
    }
}
