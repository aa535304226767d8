/*
 * Picks and draws the screen for the current route inside the app's main column, using a route
 * name stored in shared state. The string in currentScreen is first normalised to a route key,
 * then a single when expression calls the matching screen composable. Each screen gets the current
 * bilan value along with callback objects built from the same shared holders: bilan,
 * activeService, currentScreen, appSecurePrefs and the draft generation. Navigation works by
 * callbacks writing a new name into currentScreen. Compose then recomposes this function and the
 * when picks a different branch. The whole screen tree is wrapped in a key on draftGeneration, so
 * changing the draft rebuilds it from scratch.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The parameter-count rule is silenced because every screen callback is built here from these
 * shared holders rather than passed in ready-made. The holders come in two forms. draftGeneration
 * arrives as a plain Long, read once per composition. activeDraftGeneration arrives as a
 * MutableState. The photo ECG and rotation callbacks and the draft and send actions get the
 * holder, so they can read a later generation. Most form-update callbacks get only the Long that
 * was current when this composition ran.
 */
@Suppress("LongParameterList")
@Composable
internal fun ColumnScope.JaldeZaAppContent(
    draftGeneration: Long,
    currentScreen: MutableState<String>,
    context: Context,
    scoresEnabled: Boolean,
    bilan: MutableState<BilanData>,
    activeService: MutableState<ActiveAmbuService?>,
    appSecurePrefs: SharedPreferences,
    appliedThemeConfig: MutableState<AmbuThemeConfig>,
    previewThemeConfig: MutableState<AmbuThemeConfig?>,
    showDraftDialog: MutableState<Boolean>,
    activeDraftGeneration: MutableState<Long>,
) {
    // weight(1f) only exists in ColumnScope. It makes this Box take whatever height the sibling
    // children of the enclosing Column leave free, and fillMaxSize stretches it across that space.
    // The chosen screen is therefore laid out within that remaining area and does not push the
    // column's other children aside.
    Box(modifier = Modifier.fillMaxSize().weight(1f)) {
        // key groups its content by draftGeneration. When the number changes, for example from 3
        // to 4, Compose drops everything remembered inside this block and composes it again as new
        // content. That includes the remembered PreviewThemeConfig in the "apparence" branch and
        // any state the screens keep internally. Moving state into or out of this block changes
        // whether it survives a draft switch. The patient screen also gets draftGeneration as
        // fieldFocusRequestKey.
        key(draftGeneration) {
            // "express" opens the home screen; exam sub-routes and allergies share the clinical hub
            val route = when {
                // Trace of the mapping: "express" becomes "accueil", so it draws AccueilScreen
                // exactly as "accueil" does. Only the local route changes; currentScreen itself
                // still holds "express". Any name not matched by these two checks passes through
                // unchanged. For example, "ple" stays "ple" and selects the PLEScreen branch
                // below.
                currentScreen.value == "express" -> "accueil"
                // Any value with the "examen:" prefix collapses to "examen", such as "examen:x" or
                // even the bare "examen:". So does "allergies". ClinicalHubScreen is then drawn,
                // but its sectionId comes from clinicalThemeIdFromRoute applied to the raw
                // currentScreen.value, not to route. That is why the suffix or the "allergies"
                // name still reaches the hub. "secours_personne" and "gynecologie" are not
                // rewritten here, yet they land in the same hub branch.
                currentScreen.value.startsWith("examen:") || currentScreen.value == "allergies" -> "examen"
                else -> currentScreen.value
            }
            // This when is a statement with no else branch. A route that matches no case, or
            // "scores" while scoresEnabled is false, composes nothing, and the Box stays empty.
            // Some branches read currentScreen.value again instead of route. "oxygenotherapie" and
            // "constantes" share ConstantesScreen, and only the raw value sets showOxygen. The
            // callback objects are created anew on every recomposition, except the remembered one
            // in "apparence". In the "compte_rendu" branch, loadVitalSnapshots runs during
            // composition each time that branch recomposes.
            when (route) {
                "accueil" ->
                    AccueilScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onOpenSection = SetCurrentScreen(currentScreen),
                        activeService = activeService.value
                    )
                "apparence" ->
                    ThemeGalleryScreen(
                        config = appliedThemeConfig.value,
                        previewTheme = previewThemeConfig.value?.themeId,
                        onPreviewTheme = remember { PreviewThemeConfig(appliedThemeConfig, previewThemeConfig) },
                        onApplyPendingTheme = ApplyThemeConfig(appSecurePrefs, appliedThemeConfig, previewThemeConfig),
                        onBack = NavigateToAutresModules(currentScreen)
                    )
                "assistance" ->
                    SupportScreen(
                        context = context,
                        assistanceUrl = SERVER_URL,
                        onOpenArchive = OpenSupportArchive(context),
                        onBack = NavigateToAutresModules(currentScreen)
                    )
                "autres_modules" ->
                    OtherModulesScreen(
                        context = context,
                        activeService = activeService.value,
                        onBack = OpenAccueilScreen(currentScreen),
                        onOpenSection = SetCurrentScreenFromOtherModules(currentScreen)
                    )
                "service" ->
                    ServiceManagementScreen(
                        context = context,
                        activeService = activeService.value,
                        onServiceChange = ApplyActiveService(activeService, bilan, draftGeneration, appSecurePrefs, context),
                        onOpenHistory = OpenServiceHistoryScreen(currentScreen),
                        onOpenVehicleControl = OpenVehicleControlScreen(currentScreen),
                        onOpenMaterialControl = OpenMaterialControlScreen(currentScreen),
                        onBack = OpenAccueilScreen(currentScreen)
                    )
                "controle_materiel" ->
                    OperationalMaterialControlScreen(
                        context = context,
                        activeService = activeService.value,
                        onOpenService = OpenServiceScreen(currentScreen),
                        onBack = NavigateToAutresModules(currentScreen)
                    )
                "controle_vehicule" ->
                    OperationalVehicleControlScreen(
                        context = context,
                        activeService = activeService.value,
                        onOpenService = OpenServiceScreen(currentScreen)
                    )
                "anomalies" ->
                    OperationalAnomaliesScreen(context = context, onOpenService = OpenServiceScreen(currentScreen))
                "historique_service" ->
                    ServiceHistoryScreen(context = context, onOpenService = OpenServiceScreen(currentScreen))
                "qualite" ->
                    QualityDashboardScreen(context = context, onOpenSection = SetCurrentScreen(currentScreen))
                "mission" ->
                    MissionScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenAccueilScreen(currentScreen),
                        onChronologyStep = ChronologyStepAction(context, bilan, draftGeneration, activeService, appSecurePrefs, currentScreen)
                    )
                "patient" ->
                    PatientScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenAccueilScreen(currentScreen),
                        onNext = RecordBilanThenConstantes(context, bilan, currentScreen),
                        fieldFocusRequestKey = draftGeneration
                    )
                "oxygenotherapie", "constantes" ->
                    ConstantesScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromConstantes(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToPatient(currentScreen),
                        onNext = NavigateToAvcFromConstantes(currentScreen),
                        onAddVitalSign = NavigateToConstantesSeries(currentScreen),
                        showOxygen = currentScreen.value == "oxygenotherapie",
                    )
                "constantes_series" ->
                    VitalSeriesScreen(
                        context = context,
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToConstantesFromSeries(currentScreen),
                    )
                "chronologie_detail" ->
                    InterventionChronologyScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromChronology(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToAccueilFromChronology(currentScreen)
                    )
                "compte_rendu" ->
                    MissionReportScreen(
                        bilan = bilan.value,
                        snapshots = loadVitalSnapshots(context, bilan.value),
                        onChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToSynthese(currentScreen),
                    )
                "avc" ->
                    AvcScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromAvc(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToConstantesFromAvc(currentScreen),
                        onNext = NavigateToConvulsions(currentScreen)
                    )
                "convulsions" ->
                    ConvulsionScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromConvulsions(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToAvcFromConvulsions(currentScreen),
                        onNext = NavigateToExamenFromConvulsions(currentScreen)
                    )
                "arret_cardiaque" ->
                    ArretCardiaqueScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromArretCardiaque(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToConstantesFromArretCardiaque(currentScreen),
                        onNext = NavigateToExamenFromArretCardiaque(currentScreen)
                    )
                "examen", "secours_personne", "gynecologie" ->
                    ClinicalHubScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromClinicalHub(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToAccueilFromClinicalHub(currentScreen),
                        onPhysicalExamClick = OpenTraumatismeScreen(currentScreen),
                        onModuleClick = SetCurrentScreen(currentScreen),
                        sectionId = clinicalThemeIdFromRoute(currentScreen.value)
                    )
                "scores" ->
                    if (scoresEnabled) ScoresScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenAccueilScreenFromScores(currentScreen)
                    )
                "xabcde" ->
                    XabcdeScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenAccueilScreenFromXabcde(currentScreen),
                        scoresEnabled = scoresEnabled
                    )
                "traumatisme" ->
                    TraumatismeScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenExamenScreen(currentScreen),
                        onNext = OpenMaterielScreen(currentScreen)
                    )
                "materiel" ->
                    MaterielScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromMateriel(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenTraumatismeScreenFromMateriel(currentScreen),
                        onNext = OpenPleScreen(currentScreen)
                    )
                "ple" ->
                    PLEScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromPle(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenMaterielScreenFromPle(currentScreen),
                        onNext = OpenTsScreen(currentScreen),
                        onAddPle = PletSynthesisCommit(draftGeneration, currentScreen, showDraftDialog, bilan, context, activeService, appSecurePrefs)
                    )
                "ts" ->
                    TSScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenPleScreenFromTs(currentScreen),
                        onNext = OpenPhotosScreen(currentScreen)
                    )
                "photos" ->
                    PhotosScreen(
                        context = context,
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenTsScreenFromPhotos(currentScreen),
                        onNext = NavigateToTransport(currentScreen),
                        onAppendPhoto = AppendCapturedPhotoToBilan(draftGeneration, context, bilan),
                        onCommitEcgPages = CommitEcgPagesAction(draftGeneration, context, bilan),
                        onSaveEcgReview = SaveEcgReviewToBilan(context, bilan, activeDraftGeneration),
                        onRemoveEcgReview = WithdrawEcgReviewFromBilan(context, bilan, activeDraftGeneration),
                        onRotatePhoto = RotatePhotoInBilan(context, bilan, activeDraftGeneration),
                    )
                "obstetrique" ->
                    ObstetriqueScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenExamenScreen(currentScreen),
                        onNext = NavigateToTransport(currentScreen)
                    )
                "transport" ->
                    TransportScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = OpenPhotosScreen(currentScreen),
                        onRefusClick = OpenRefusTransportScreen(currentScreen),
                        onRouteSheetClick = OpenRouteSheetScreen(currentScreen),
                        onPatientAbsentClick = OpenPatientAbsentScreen(currentScreen)
                    )
                "refus_transport" ->
                    RefusTransportScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToTransport(currentScreen),
                        onPatientAbsentClick = OpenPatientAbsentScreen(currentScreen)
                    )
                "patient_absent" ->
                    PatientAbsentScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToTransport(currentScreen),
                        onRouteSheetClick = OpenRouteSheetScreen(currentScreen)
                    )
                "synthese" ->
                    SyntheseScreen(
                        bilan = bilan.value,
                        onBack = OpenAccueilScreen(currentScreen),
                        onExportClick = OpenExportScreen(currentScreen),
                        onSignatureClick = OpenSignatureScreen(currentScreen)
                    )
                "feuille_route" ->
                    RouteSheetScreen(
                        context = context,
                        bilan = bilan.value,
                        onBack = OpenAccueilScreen(currentScreen)
                    )
                "signature" ->
                    SignatureScreen(
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = NavigateToSynthese(currentScreen),
                        onExportClick = OpenExportScreen(currentScreen)
                    )
                "export" ->
                    ExportScreen(
                        context = context,
                        bilan = bilan.value,
                        onBilanChange = UpdateBilanFromForm(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onOpenCompteRendu = OpenMissionReportScreen(currentScreen),
                        onBack = NavigateToSynthese(currentScreen),
                        onSendSuccessMessage = SendSuccessAction(context, draftGeneration, activeService, activeDraftGeneration, bilan, appSecurePrefs, currentScreen),
                        draftGeneration = draftGeneration,
                        onOpenDrafts = OpenDraftsAction(context, appSecurePrefs, activeService, activeDraftGeneration, bilan, currentScreen)
                    )
                "historique" ->
                    HistoriqueScreen(context = context, onBack = NavigateToAutresModules(currentScreen))

                "envois_attente" ->
                    EnvoisEnAttenteScreen(context = context, onBack = NavigateToAutresModules(currentScreen))

                "diagnostic" ->
                    DiagnosticScreen(
                        context = context,
                        bilan = bilan.value,
                        onBack = NavigateToAutresModules(currentScreen),
                        onNavigate = SetCurrentScreen(currentScreen)
                    )

                "brouillons" ->
                    BrouillonsScreen(
                        context = context,
                        onNewPatient = StartNewPatientAction(activeDraftGeneration, bilan, activeService, appSecurePrefs, context, currentScreen),
                        onOpenDraft = OpenSavedDraftAction(context, activeService, activeDraftGeneration, bilan, appSecurePrefs, currentScreen),
                        onBack = OpenAccueilScreen(currentScreen)
                    )
            }
        }
    }
}
