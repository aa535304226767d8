package fr.jaldeza.app

import android.app.Activity
import android.content.DialogInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class OperationalChecksTest {
    private val server = JaldezaServerStandIn(listOf(JaldezaServerStandIn.Device("tablette-1", "jeton-1", "societe-1", "Ambulances Test"))).start()
    private val service = ActiveAmbuService(
        id = "service-1", equipage = "Paul MARTIN", vehicle = ServiceVehicle("ASSU 12", "AB-123-CD", "Type B"),
        startedAt = "17/12/2026 07:00",
    )

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(SERVER_URL_PROPERTY)
    }

    private fun Activity.waitFor(text: String) {
        repeat(150) {
            if (hasText(text)) return
            Thread.sleep(100)
            idle()
        }
        assertTrue(text, hasText(text))
    }

    @Test
    fun checksOpenAnomaliesUploadTheirPdfAndAFailedSendWaitsInTheCentreDesEnvois() {
        val host = ScreenTestHost(BilanData(), "controle_vehicule")
        securePrefs(host.activity).edit().putString("tablet_device_id", "tablette-1").putString("tablet_token", "jeton-1").commit()
        server.useFromThisJvm()
        host.show {
            when (host.screen.value) {
                "controle_vehicule" -> OperationalVehicleControlScreen(host.activity, service) {}
                "controle_materiel" -> OperationalMaterialControlScreen(host.activity, service, {}, {})
                "anomalies" -> OperationalAnomaliesScreen(host.activity) {}
                "envois_attente" -> EnvoisEnAttenteScreen(host.activity) {}
            }
        }
        val ui = host.activity
        listOf("Documents véhicule", "Éclairage", "Feux prioritaires", "Avertisseur sonore", "Carburant", "Propreté", "Carrosserie")
            .forEach(ui::click)
        ui.type("Contrôle validé par", "Paul")
        ui.click("VALIDER LE CONTRÔLE VÉHICULE")
        assertTrue(ui.hasText("Contrôle enregistré : 1 anomalie(s) ouverte(s)."))

        host.screen.value = "controle_materiel"
        idle()
        ui.click("Oxygène disponible vérifié")
        ui.click("ENREGISTRER LE CONTRÔLE MATÉRIEL")
        assertTrue(latestMaterialControlFor(ui, "ASSU 12", "AB-123-CD", "service-1") != null)

        host.screen.value = "anomalies"
        idle()
        assertTrue(ui.hasText("Pneumatiques : non conforme ou non contrôlé"))
        assertTrue(ui.hasText("Oxygène : détendeur / débilitre non vérifié"))
        assertTrue(!ui.hasText("Oxygène : disponibilité non confirmée"))

        host.screen.value = "controle_materiel"
        idle()
        ui.click("ENVOYER LE CONTRÔLE MATÉRIEL + VÉHICULE")
        ui.waitFor("Contrôle matériel et véhicule reçu par le portail Matériel et ajouté à l'historique.")
        val upload = server.uploads.single()
        assertEquals("material_vehicle_control", upload.metadata!!.getString("controlType"))
        assertEquals("AB-123-CD", upload.metadata!!.getString("registration"))

        // Network gone: the send is kept for later.
        server.stop()
        ui.click("ENVOYER LE CONTRÔLE MATÉRIEL + VÉHICULE")
        ui.waitFor("Réseau indisponible : contrôle conservé dans le Centre des envois.")

        host.screen.value = "envois_attente"
        idle()
        assertTrue(ui.hasText("1 envoi(s) en attente."))
        assertTrue(ui.hasText("Contrôle matériel et véhicule — ASSU 12 AB-123-CD"))
        ui.click("Retirer")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ui.hasText("Envoi retiré de la file d'attente."))
        assertTrue(readPending(ui).isEmpty())
    }
}
