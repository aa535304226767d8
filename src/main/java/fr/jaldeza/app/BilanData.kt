package fr.jaldeza.app

import java.io.Serializable

/**
 * The patient report (bilan) that every screen reads and edits through `copy`. The draft is kept
 * by Java serialisation, so every field type is Serializable and every field has a default: a
 * draft written before a field existed still reads back.
 */
data class BilanData(
    // Mission and crew
    val missionTrackingId: String = "",
    val date: String = "",
    val equipage: String = "",
    val motif: String = "",
    val destination: String = "",
    val positionTransport: String = "",
    val bilanCloture: Boolean = false,
    // Identity
    val nom: String = "",
    val prenom: String = "",
    val dateNaissance: String = "",
    val sexe: String = "",
    val adresse: String = "",
    val telephone: String = "",
    val numeroSecuriteSociale: String = "",
    val personneAPrevenirNom: String = "",
    val personneAPrevenirPrenom: String = "",
    val personneAPrevenirTelephone: String = "",
    // Chronology
    val heureAppel: String = "",
    val heureDepartSite: String = "",
    val heureArriveeSite: String = "",
    val heurePriseEnCharge: String = "",
    val heureDepartDomicile: String = "",
    val heureArriveeHopital: String = "",
    // Absent patient, refusal, regulation
    val patientAbsentActif: Boolean = false,
    // Null until the absence is validated (older drafts have no value).
    val patientAbsentDateHeureValidation: String? = null,
    val refusDateHeureValidation: String = "",
    val refusRegulationContactee: String = "",
    val refusHeureRegulation: String = "",
    val transmissionRegulationSamu: Boolean = false,
    val heureTransmissionRegulationSamu: String = "",
    val observationsAvisMedical: String = "",
    // PLE: event, history, treatments
    val pleEvenement: String = "",
    val plePasseMedical: String = "",
    val antecedents: String = "",
    val allergies: String = "",
    val pleTraitements: String = "",
    val traitements: String = "",
    val pleMedicationPrise: String = "",
    val pleMedicationHeure: String = "",
    val pleDernierePrise: String = "",
    // Vitals
    val fc: String = "",
    val tension: String = "",
    // Right-arm pressure was added later: null in older drafts, shown as empty.
    val tensionDroite: String? = null,
    val spo2: String = "",
    val fr: String = "",
    val temperature: String = "",
    val glycemie: String = "",
    val glasgow: String = "",
    val douleur: String = "",
    val emoq: String = "",
    val acetone: String = "",
    // Examination
    val conscience: String = "",
    val neurologique: String = "",
    val orientation: String = "",
    val pupilles: String = "",
    val motricite: String = "",
    val sensibilite: String = "",
    val avcTest: String = "",
    val avcHeureDebut: String = "",
    val convulsion: ConvulsionDetails? = null,
    val respiratoire: String = "",
    val amplitudeRespiratoire: String = "",
    val rythmeRespiratoire: String = "",
    val bruitsRespiratoires: String = "",
    val effortRespiratoire: String = "",
    val cardiovasculaire: String = "",
    val pouls: String = "",
    val rythmeCardiaque: String = "",
    val perfusion: String = "",
    val heureDebutMassageCardiaque: String = "",
    val douleurThoraciqueCote: String = "",
    val douleurThoraciqueType: String = "",
    val douleurThoraciqueIrradiation: String = "",
    val douleurThoraciqueDeclenchement: String = "",
    val douleurThoraciqueDuree: String = "",
    val douleurThoraciqueAutre: String = "",
    val abdominal: String = "",
    val abdominalDouleur: String = "",
    val abdominalPalpation: String = "",
    val locomoteur: String = "",
    val cutane: String = "",
    val cutaneAspect: String = "",
    val signesVigilance: String = "",
    // Oxygen
    val oxygenotherapieUtilisee: String = "",
    val oxygenotherapieDispositif: String = "",
    val oxygenotherapieDebit: String = "",
    val oxygenotherapieDuree: String = "",
    val oxygenotherapieMotif: String = "",
    // SpO2 measured under oxygen, apart from the room-air spo2 (which is the value before oxygen).
    val spo2SousO2: String = "",
    // ECG: what the device displayed, and which device
    val ecgRealisationPossible: String = "",
    val ecgFrequenceAppareil: String? = null,
    val ecgRythmeAppareil: String? = null,
    val ecgConclusionAppareil: String? = null,
    val ecgAppareilFabricant: String = "",
    val ecgAppareilModele: String = "",
    val ecgAppareilNumeroSerie: String = "",
    // Identifies this bilan to the ECG receiver; blank until the receiver is first started.
    val ecgReceptionId: String = "",
    // Obstetrics and gynaecology
    val terme: String = "",
    val sa: String = "",
    val grossessesParite: String = "",
    val contractions10min: String = "",
    val dureeTravail: String = "",
    val heurePremieresContractions: String = "",
    val pertesEaux: String = "",
    val pertesSang: String = "",
    val signesPreeclampsie: String = "",
    val gynecoSymptome: String = "",
    val gynecoDernieresRegles: String = "",
    val gynecoGrossessePossible: String = "",
    val gynecoObservations: String = "",
    // Voluntary ingestion (TS)
    val tsContexte: String = "",
    val tsMode: String = "",
    val tsNombreMedicaments: String = "",
    val tsDoseEstimee: String = "",
    val tsPoidsPatientKg: String = "",
    val tsMedicamentsConnus: String = "",
    val tsAlcool: String = "",
    val tsAlcoolQuantite: String = "",
    val tsAutresSubstances: String = "",
    val tsHeurePresumee: String = "",
    val tsEmballagesDisponibles: String = "",
    val tsAppelSecours: String = "",
    val tsObservations: String = "",
    // Immobilisation equipment
    val materielAttelle: Boolean = false,
    val materielMID: Boolean = false,
    val materielCollierCervical: Boolean = false,
    val materielPlanDur: Boolean = false,
    val materielMatelasImmobilisation: Boolean = false,
    // Attachments
    val photos: List<PhotoItem> = emptyList(),
    // Null in drafts written before confirmed documents were stored.
    val medicalDocuments: List<MedicalDocumentRecord>? = null,
    // Internal records (mission report, field trace…), each stored as text under its own key.
    val dataOrigins: Map<String, String>? = null,
    // Answers of the clinical hub's theme sections that have no field of their own, keyed
    // "<theme>.<question>" (null in older drafts).
    val clinicalThemeAnswers: Map<String, String>? = null,
    // Traumatisme: the lesions placed on the body (null until the first one).
    val traumaAssessment: TraumaAssessment? = null,
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
