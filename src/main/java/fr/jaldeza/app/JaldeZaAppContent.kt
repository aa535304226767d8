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
 * The parameters are MutableState holders rather than plain values so that the action objects
 * built below can write back into them. Examples are currentScreen for navigation and bilan for
 * record changes. The long list follows from that: every action needs the holders it updates, so
 * they are all passed through this one function.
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
    appliedThemeConfig: MutableState<AmbuThemeConfig?>,
    previewThemeConfig: MutableState<AmbuThemeConfig?>,
    showDraftDialog: MutableState<Boolean>,
    activeDraftGeneration: MutableState<Long>,
) {
    // weight(1f) is available only because this function is a ColumnScope extension. It gives the
    // Box the height the enclosing column has left after its other children. That keeps the routed
    // screen from pushing sibling content out of view.
    Box(modifier = Modifier.fillMaxSize().weight(1f)) {
        // Everything inside this block is keyed on draftGeneration. When a new generation arrives,
        // Compose throws away the whole subtree and builds it again. Any state a screen remembered
        // for the previous draft is lost, including the remembered theme-preview action below.
        // Most action objects also receive draftGeneration when they are built. The key makes sure
        // no screen keeps handing out actions built for an older generation. Removing the key
        // would let a screen keep its internal state across a switch to another draft.
        key(draftGeneration) {
            // "express" opens the home screen; exam sub-routes and allergies share the clinical hub
            val route = when {
                // The match on "express" is exact, so only that value is sent to AccueilScreen
                // here. The mapped value is local, so currentScreen still reads "express" while
                // the home screen is shown.
                currentScreen.value == "express" -> "accueil"
                // Any value with the "examen:" prefix, and "allergies", is collapsed to "examen"
                // only to choose ClinicalHubScreen. currentScreen.value itself is never rewritten.
                // The hub gets its section from clinicalThemeIdFromRoute(currentScreen.value),
                // which sees the full string. For example, "examen:xyz" selects the hub through
                // "examen", but the hub's sectionId is derived from "examen:xyz". If this mapping
                // rewrote currentScreen instead of a local value, the hub would lose its
                // sub-route.
                currentScreen.value.startsWith("examen:") || currentScreen.value == "allergies" -> "examen"
                else -> currentScreen.value
            }
            // This `when` has no else branch. A route that matches nothing leaves the weighted Box
            // empty, and so does "scores" while scoresEnabled is false. Every branch reads the
            // state values it uses, such as bilan.value and activeService.value, during
            // composition. Any write to those states therefore recomposes the screen that is
            // showing. Most action objects are built again on each pass. Only onPreviewTheme is
            // wrapped in remember, so it is created once per draft generation. Some routes share
            // one screen and are told apart inside it by the raw currentScreen.value. For example,
            // "oxygenotherapie" and "constantes" both open ConstantesScreen, with showOxygen true
            // only for the first.
            when (route) {
                "accueil" ->
                    AccueilScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction1(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onOpenSection = JaldeZaAction2(currentScreen),
                        activeService = activeService.value
                    )
                "apparence" ->
                    ThemeGalleryScreen(
                        currentThemeId = appliedThemeConfig.value,
                        previewTheme = previewThemeConfig.value?.themeId,
                        onPreviewTheme = remember { JaldeZaAction7(appliedThemeConfig, previewThemeConfig) },
                        onApplyPendingTheme = JaldeZaAction8(appSecurePrefs, appliedThemeConfig, previewThemeConfig),
                        onBack = JaldeZaAction9(currentScreen)
                    )
                "assistance" ->
                    SupportScreen(
                        context = context,
                        assistanceUrl = SERVER_URL,
                        onOpenArchive = JaldeZaAction3(context),
                        onBack = JaldeZaAction4(currentScreen)
                    )
                "autres_modules" ->
                    OtherModulesScreen(
                        context = context,
                        activeService = activeService.value,
                        onBack = JaldeZaAction5(currentScreen),
                        onOpenSection = JaldeZaAction6(currentScreen)
                    )
                "service" ->
                    ServiceManagementScreen(
                        context = context,
                        activeService = activeService.value,
                        onServiceChange = JaldeZaAction10(activeService, bilan, draftGeneration, appSecurePrefs, context),
                        onOpenHistory = JaldeZaAction11(currentScreen),
                        onOpenVehicleControl = JaldeZaAction12(currentScreen),
                        onOpenMaterialControl = JaldeZaAction13(currentScreen),
                        onBack = JaldeZaAction14(currentScreen)
                    )
                "controle_materiel" ->
                    OperationalMaterialControlScreen(
                        context = context,
                        activeService = activeService.value,
                        onOpenService = JaldeZaAction15(currentScreen),
                        onBack = JaldeZaAction16(currentScreen)
                    )
                "controle_vehicule" ->
                    OperationalVehicleControlScreen(
                        context = context,
                        activeService = activeService.value,
                        onOpenService = JaldeZaAction17(currentScreen)
                    )
                "anomalies" ->
                    OperationalAnomaliesScreen(context = context, onOpenService = JaldeZaAction18(currentScreen))
                "historique_service" ->
                    ServiceHistoryScreen(context = context, onOpenService = JaldeZaAction19(currentScreen))
                "qualite" ->
                    QualityDashboardScreen(context = context, onOpenSection = JaldeZaAction20(currentScreen))
                "mission" ->
                    MissionScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction21(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction22(currentScreen),
                        onOpenQuality = JaldeZaAction23(context, bilan, draftGeneration, activeService, appSecurePrefs, currentScreen)
                    )
                "patient" ->
                    PatientScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction24(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction25(currentScreen),
                        onPhotosClick = JaldeZaAction26(context, bilan, currentScreen),
                        fieldFocusRequestKey = draftGeneration
                    )
                "oxygenotherapie", "constantes" ->
                    ConstantesScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction27(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction28(currentScreen),
                        onHistoryClick = JaldeZaAction29(currentScreen),
                        onAddVitalSign = JaldeZaAction30(currentScreen),
                        showOxygen = currentScreen.value == "oxygenotherapie",
                    )
                "constantes_series" ->
                    VitalSeriesScreen(
                        context = context,
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction31(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction32(currentScreen),
                    )
                "chronologie_detail" ->
                    InterventionChronologyScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction33(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction34(currentScreen)
                    )
                "compte_rendu" ->
                    MissionReportScreen(
                        bilan = bilan.value,
                        vitalSigns = loadVitalSnapshots(context, bilan.value),
                        onBilanChange = JaldeZaAction35(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction36(currentScreen),
                    )
                "avc" ->
                    AvcScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction37(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction38(currentScreen),
                        onMedicalSummary = JaldeZaAction39(currentScreen)
                    )
                "convulsions" ->
                    ConvulsionScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction40(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction41(currentScreen),
                        onMedicalSummary = JaldeZaAction42(currentScreen)
                    )
                "arret_cardiaque" ->
                    ArretCardiaqueScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction43(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction44(currentScreen),
                        onMedicalSummary = JaldeZaAction45(currentScreen)
                    )
                "examen", "secours_personne", "gynecologie" ->
                    ClinicalHubScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction46(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction47(currentScreen),
                        onPhysicalExamClick = JaldeZaAction48(currentScreen),
                        onModuleClick = JaldeZaAction49(currentScreen),
                        sectionId = clinicalThemeIdFromRoute(currentScreen.value)
                    )
                "scores" ->
                    if (scoresEnabled) ScoresScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction50(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction51(currentScreen)
                    )
                "xabcde" ->
                    XabcdeScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction52(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction53(currentScreen),
                        scoresEnabled = scoresEnabled
                    )
                "traumatisme" ->
                    TraumatismeScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction54(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction55(currentScreen),
                        onSchemaClick = JaldeZaAction56(currentScreen)
                    )
                "materiel" ->
                    MaterielScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction57(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction58(currentScreen),
                        onConstantesClick = JaldeZaAction59(currentScreen)
                    )
                "ple" ->
                    PLEScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction60(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction61(currentScreen),
                        onHistoryClick = JaldeZaAction62(currentScreen),
                        onAddPle = JaldeZaAction63(draftGeneration, currentScreen, showDraftDialog, bilan, context, activeService, appSecurePrefs)
                    )
                "ts" ->
                    TSScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction64(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction65(currentScreen),
                        onHistoryClick = JaldeZaAction66(currentScreen)
                    )
                "photos" ->
                    PhotosScreen(
                        context = context,
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction67(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction68(currentScreen),
                        onHistoryClick = JaldeZaAction69(currentScreen),
                        onOpenPendingPhoto = JaldeZaAction70(draftGeneration, context, bilan),
                        onVoiceDraftReady = JaldeZaAction71(draftGeneration, context, bilan),
                        onOpenPendingVoice = JaldeZaAction72(context, bilan, activeDraftGeneration),
                        onExportPhoto = JaldeZaAction73(context, bilan, activeDraftGeneration),
                        onDeletePhotoOnDevice = JaldeZaAction74(context, bilan, activeDraftGeneration),
                    )
                "obstetrique" ->
                    ObstetriqueScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction75(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction76(currentScreen),
                        onHistoryClick = JaldeZaAction77(currentScreen)
                    )
                "transport" ->
                    TransportScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction78(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction79(currentScreen),
                        onRefusClick = JaldeZaAction80(currentScreen),
                        onRouteSheetClick = JaldeZaAction81(currentScreen),
                        onPatientAbsentClick = JaldeZaAction82(currentScreen)
                    )
                "refus_transport" ->
                    RefusTransportScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction83(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction84(currentScreen),
                        onPatientAbsentClick = JaldeZaAction85(currentScreen)
                    )
                "patient_absent" ->
                    PatientAbsentScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction86(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction87(currentScreen),
                        onRouteSheetClick = JaldeZaAction88(currentScreen)
                    )
                "synthese" ->
                    SyntheseScreen(
                        bilan = bilan.value,
                        onBack = JaldeZaAction90(currentScreen),
                        onExportClick = JaldeZaAction91(currentScreen),
                        onSignatureClick = JaldeZaAction92(currentScreen)
                    )
                "feuille_route" ->
                    RouteSheetScreen(
                        context = context,
                        bilan = bilan.value,
                        onBack = JaldeZaAction89(currentScreen)
                    )
                "signature" ->
                    SignatureScreen(
                        bilan = bilan.value,
                        onBilanChange = JaldeZaAction93(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onBack = JaldeZaAction94(currentScreen),
                        onExportClick = JaldeZaAction95(currentScreen)
                    )
                "export" ->
                    ExportScreen(
                        context = context,
                        bilan = bilan.value,
                        onExportPdf = JaldeZaAction96(draftGeneration, bilan, activeService, appSecurePrefs, context),
                        onOpenCompteRendu = JaldeZaAction97(currentScreen),
                        onBack = JaldeZaAction98(currentScreen),
                        onSendSuccessMessage = JaldeZaAction99(context, draftGeneration, activeService, activeDraftGeneration, bilan, appSecurePrefs, currentScreen),
                        draftGeneration = draftGeneration,
                        onOpenDrafts = JaldeZaAction100(context, appSecurePrefs, activeService, activeDraftGeneration, bilan, currentScreen)
                    )
                "historique" ->
                    HistoriqueScreen(context = context, onBack = JaldeZaAction104(currentScreen))

                "envois_attente" ->
                    EnvoisEnAttenteScreen(context = context, onBack = JaldeZaAction105(currentScreen))

                "diagnostic" ->
                    DiagnosticScreen(
                        context = context,
                        bilan = bilan.value,
                        onBack = JaldeZaAction106(currentScreen),
                        onOpenQuality = JaldeZaAction107(currentScreen)
                    )

                "brouillons" ->
                    BrouillonsScreen(
                        context = context,
                        onNewPatient = JaldeZaAction101(activeDraftGeneration, bilan, activeService, appSecurePrefs, context, currentScreen),
                        onOpenDraft = JaldeZaAction102(context, activeService, activeDraftGeneration, bilan, appSecurePrefs, currentScreen),
                        onBack = JaldeZaAction103(currentScreen)
                    )
            }
        }
    }
}
