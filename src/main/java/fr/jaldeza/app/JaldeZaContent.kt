/*
 * Picks and draws the active screen inside a parent column, based on a route string kept in shared
 * state. A caller builds one JaldeZaContent from its state holders and calls it as a composable.
 * invoke maps the route to one screen composable and gives it the current bilan value plus
 * callbacks. Save callbacks are built from the bilan, the draft autosave flag, the active service,
 * the context and the secure preferences, so edits are handed back to the same shared holders.
 * Navigation callbacks receive the route holder itself, and a route with no matching branch leaves
 * the area empty.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Keeps no state of its own: every field is a state holder or dependency owned by the caller. It
 * stores the MutableState objects rather than their values, so the callbacks built in invoke get
 * the caller's own holders and not snapshots. Because it implements the composable function type,
 * an instance can be passed or called anywhere a composable lambda is expected.
 */
internal class JaldeZaContent(
    private val columnScope: ColumnScope,
    private val currentScreen: MutableState<String>,
    private val context: Context,
    private val scoresEnabled: Boolean,
    private val bilan: MutableState<BilanData>,
    private val draftAutosaveArmed: MutableState<Boolean>,
    private val activeService: MutableState<ActiveAmbuService>,
    private val appSecurePrefs: SharedPreferences,
    private val appliedThemeConfig: MutableState<AmbuThemeConfig>,
    private val previewThemeConfig: MutableState<AmbuThemeConfig?>
) : @Composable () -> Unit {
    /**
     * Reads currentScreen.value, bilan.value and the other state values during composition.
     * Compose therefore recomposes this call whenever any of them changes, and the route is
     * matched again on each pass, so writing a new string into currentScreen is enough to switch
     * screens.
     */
    @Composable
    override fun invoke() {
                // The ColumnScope receiver is needed because Modifier.weight is an extension that
                // exists only inside a column's scope.
                with(columnScope) {
                    // weight(1f) makes the box take the vertical space left over by the column's
                    // unweighted children. TopStart pins each screen to the top-left corner
                    // instead of centering short content.
                    Box(
                        modifier = Modifier.fillMaxSize().weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Exam sub-routes and the allergies route are rendered by the clinical hub
                        val renderScreen = when {
                            // Any route that starts with the "examen:" prefix, whatever its
                            // suffix, collapses to "examen" so that one branch serves every exam
                            // sub-route. The full route string is still read again inside that
                            // branch.
                            currentScreen.value.startsWith("examen:") -> "examen"
                            // "allergies" has no branch of its own and reuses the clinical hub.
                            // Without this mapping it would reach the else branch and draw
                            // nothing.
                            currentScreen.value == "allergies" -> "examen"
                            else -> currentScreen.value
                        }
                        // Each branch passes the current bilan snapshot, a save callback built
                        // from the five shared objects, and navigation callbacks. The navigation
                        // callbacks are wrapped in remember keyed on the currentScreen holder,
                        // which is the same object on every recomposition, so they are created
                        // once and reused while the route value changes. The save callbacks, and
                        // patientClear, missionFinish, exportShare and apparencePreview, are not
                        // remembered and are rebuilt on every recomposition. patientClear,
                        // missionFinish, brouillonsSave and exportShare also receive the route
                        // holder. The "scores" branch draws nothing when scoresEnabled is false,
                        // and any route not listed falls to else -> Unit, leaving an empty box.
                        // apparenceSelect uses remember with no key, so it is built once for this
                        // call site.
                        when (renderScreen) {
                            "accueil" -> AccueilScreen(bilan.value, accueilSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { accueilSelect(currentScreen) }, activeService.value)
                            "patient" -> PatientScreen(bilan.value, patientSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { patientBack(currentScreen) }, patientClear(context, bilan, currentScreen))
                            "xabcde" -> XabcdeScreen(bilan.value, xabcdeSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { xabcdeBack(currentScreen) }, scoresEnabled)
                            "scores" -> if (scoresEnabled) ScoresScreen(bilan.value, scoresSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { scoresBack(currentScreen) })
                            "constantes" -> ConstantesScreen(bilan.value, constantesSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { constantesBack(currentScreen) }, remember(currentScreen) { constantesNext(currentScreen) }, remember(currentScreen) { constantesSelect(currentScreen) })
                            "avc" -> AvcScreen(bilan.value, avcSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { avcBack(currentScreen) }, remember(currentScreen) { avcNext(currentScreen) })
                            "ple" -> PLEScreen(bilan.value, pleSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { pleBack(currentScreen) }, remember(currentScreen) { pleNext(currentScreen) })
                            "ts" -> TSScreen(bilan.value, tsSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { tsBack(currentScreen) }, remember(currentScreen) { tsNext(currentScreen) })
                            "oxygenotherapie" -> OxygenotherapieScreen(bilan.value, oxygenSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { oxygenBack(currentScreen) }, remember(currentScreen) { oxygenNext(currentScreen) })
                            "arret_cardiaque" -> ArretCardiaqueScreen(bilan.value, arretSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { arretBack(currentScreen) }, remember(currentScreen) { arretNext(currentScreen) })
                            "convulsions" -> ConvulsionScreen(bilan.value, convulsionsSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { convulsionsBack(currentScreen) }, remember(currentScreen) { convulsionsNext(currentScreen) })
                            "traumatisme" -> TraumatismeScreen(bilan.value, traumaSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { traumaBack(currentScreen) }, remember(currentScreen) { traumaNext(currentScreen) })
                            "transport" -> TransportScreen(bilan.value, transportSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { transportBack(currentScreen) }, remember(currentScreen) { transportNext(currentScreen) }, remember(currentScreen) { transportAdd(currentScreen) }, remember(currentScreen) { transportClear(currentScreen) })
                            "synthese" -> SyntheseScreen(bilan.value, remember(currentScreen) { syntheseBack(currentScreen) }, remember(currentScreen) { syntheseNext(currentScreen) }, remember(currentScreen) { syntheseFinish(currentScreen) })
                            "synthese_samu" -> SamuFactualSummaryScreen(bilan.value, remember(currentScreen) { samuBack(currentScreen) }, remember(currentScreen) { samuChange(currentScreen) })
                            "qualite" -> QualityDashboardScreen(context, remember(currentScreen) { qualityBack(currentScreen) })
                            "chronologie_detail" -> InterventionChronologyScreen(bilan.value, chronologySave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { chronologyBack(currentScreen) })
                            "envois_attente" -> EnvoisEnAttenteScreen(context, remember(currentScreen) { enviosBack(currentScreen) })
                            "diagnostic" -> DiagnosticScreen(context, bilan.value, remember(currentScreen) { diagnosticBack(currentScreen) }, remember(currentScreen) { diagnosticSelect(currentScreen) })
                            "materiel" -> MaterielScreen(bilan.value, materielSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { materielBack(currentScreen) }, remember(currentScreen) { materielNext(currentScreen) })
                            "mission" -> MissionScreen(bilan.value, missionSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { missionBack(currentScreen) }, missionFinish(context, bilan, draftAutosaveArmed, activeService, appSecurePrefs, currentScreen))
                            "brouillons" -> BrouillonsScreen(context, brouillonsSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs, currentScreen), remember(currentScreen) { brouillonsBack(currentScreen) })
                            "historique" -> HistoriqueScreen(context, remember(currentScreen) { historiqueBack(currentScreen) })
                            "service" -> ServiceManagementScreen(context, activeService.value, serviceSave(activeService, bilan, context, draftAutosaveArmed, appSecurePrefs), remember(currentScreen) { serviceBack(currentScreen) }, remember(currentScreen) { serviceOpen(currentScreen) }, remember(currentScreen) { serviceClose(currentScreen) }, remember(currentScreen) { serviceReset(currentScreen) })
                            "export" -> ExportScreen(context, bilan.value, exportSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { exportBack(currentScreen) }, remember(currentScreen) { exportChange(currentScreen) }, exportShare(context, activeService, bilan, currentScreen))
                            "photos" -> PhotosScreen(context, bilan.value, photosSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { photosBack(currentScreen) }, remember(currentScreen) { photosAdd(currentScreen) })
                            "apparence" -> ThemeGalleryScreen(appliedThemeConfig.value, previewThemeConfig.value?.themeId, remember { apparenceSelect(appliedThemeConfig, previewThemeConfig) }, apparencePreview(appSecurePrefs, appliedThemeConfig, previewThemeConfig), remember(currentScreen) { apparenceBack(currentScreen) })
                            "patient_absent" -> PatientAbsentScreen(bilan.value, absentSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { absentBack(currentScreen) }, remember(currentScreen) { absentNext(currentScreen) })
                            "refus_transport" -> RefusTransportScreen(bilan.value, refusSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { refusBack(currentScreen) }, remember(currentScreen) { refusNext(currentScreen) })
                            "signature" -> SignatureScreen(bilan.value, signatureSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { signatureBack(currentScreen) }, remember(currentScreen) { signatureNext(currentScreen) })
                            "anomalies" -> OperationalAnomaliesScreen(context, remember(currentScreen) { anomaliesBack(currentScreen) })
                            "autres_modules" -> OtherModulesScreen(context, activeService.value, remember(currentScreen) { otherModulesBack(currentScreen) }, remember(currentScreen) { otherModulesChange(currentScreen) })
                            "feuille_route" -> RouteSheetScreen(context, bilan.value, remember(currentScreen) { routeBack(currentScreen) })
                            "controle_vehicule" -> OperationalVehicleControlScreen(context, activeService.value, remember(currentScreen) { vehicleBack(currentScreen) })
                            "controle_materiel" -> OperationalMaterialControlScreen(context, activeService.value, remember(currentScreen) { materielControlBack(currentScreen) }, remember(currentScreen) { materielControlNext(currentScreen) })
                            "constantes_series" -> VitalSeriesScreen(context, bilan.value, vitalSeriesSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { vitalSeriesBack(currentScreen) })
                            "historique_service" -> ServiceHistoryScreen(context, remember(currentScreen) { serviceHistoryBack(currentScreen) })
                            "obstetrique" -> ObstetriqueScreen(bilan.value, obstetriqueSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { obstetriqueBack(currentScreen) }, remember(currentScreen) { obstetriqueNext(currentScreen) })
                            "examen", "secours_personne", "gynecologie" -> {
                                // The raw route is used here rather than renderScreen, so the
                                // theme lookup sees the full string: an "examen:" route with its
                                // suffix, "allergies", "secours_personne" or "gynecologie".
                                // Passing renderScreen instead would turn every exam sub-route and
                                // "allergies" into plain "examen" before the lookup.
                                val selectedTheme = clinicalThemeIdFromRoute(currentScreen.value)
                                // The hub receives the resolved theme id along with a remembered
                                // select callback. Its save, back and next callbacks follow the
                                // same pattern as the other screens, so a selection made in the
                                // hub goes through the shared route holder like any other
                                // navigation.
                                ClinicalHubScreen(bilan.value, clinicalSave(context, draftAutosaveArmed, bilan, activeService, appSecurePrefs), remember(currentScreen) { clinicalBack(currentScreen) }, remember(currentScreen) { clinicalNext(currentScreen) }, remember(currentScreen) { clinicalSelect(currentScreen) }, selectedTheme)
                            }
                            else -> Unit
                        }
                    }
                }
    }
}
