/*
 * Turns medical document pages, photographed or pasted as text, into categorized entries on the
 * device. Scanning decodes each image, runs ML Kit Latin text recognition and passes the ordered
 * page texts to classifyMedicalDocumentLocalPages. That function reads the lines in order while
 * tracking the current heading. It attaches dosage lines to the previous medication entry, drops
 * administrative and page-header lines, then merges duplicates and caps the result. Headings come
 * either from the fixed French patterns in medicalDocumentHeadingCategory or from learned layout
 * tokens supplied by MedicalDocumentLearning. The single-document entry points wrap the batch path
 * and filter its extraction through targetedMedicalExtraction for the requested mode.
 */
package fr.jaldeza.app

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lowercases with the French locale and applies NFD decomposition before the replacements and
 * trim; every pattern in this file is written lowercase and unaccented and is matched against this
 * form.
 */
private fun documentNormalized(value: String): String =
    value.lowercase(Locale.FRANCE)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex(""), "")
        .replace(Regex(""), " ")
        .trim()

/**
 * Requires the whole normalized line to be a document title, optionally with a page number, e.g.
 * "dossier medical page 2 sur 5" or "compte rendu operatoire"; such lines are skipped without
 * changing the current heading.
 */
fun isMedicalDocumentPageHeader(line: String): Boolean {
    val normalized = documentNormalized(line)
    return normalized.matches(Regex("")) ||
        normalized.matches(Regex("""^(?:document|dossier)(?:\s+(?:medical|confidentiel|fictif|de soins))?(?:\s+page\s*[0-9]+(?:\s+(?:sur\s+)?[0-9]+)?)?$""")) ||
        normalized.matches(Regex("""^(?:compte rendu(?:\s+(?:medical|d hospitalisation|de consultation|operatoire))?|lettre de liaison)(?:\s+page\s*[0-9]+(?:\s+(?:sur\s+)?[0-9]+)?)?$"""))
}

/**
 * Matches lines that start with an identity, contact, insurer, facility or care-status label,
 * contain a street-type word, contain '@' in the raw line, or are page headers. It is applied to
 * whole lines and also to the value after a recognized "Heading :", so "Traitements : Dr Martin"
 * yields no entry.
 */
fun isMedicalDocumentAdministrativeLine(line: String): Boolean {
    val normalized = documentNormalized(line)
    return isMedicalDocumentPageHeader(line) ||
        normalized.contains(
            Regex("""^(?:dependances|traitements ecrases|hospitalisation|groupe sanguin|porte un pacemaker|en cas de deces|en soins palliatifs)\b""")
        ) ||
        normalized.contains(
            Regex(
                """^(?:adresse|adresse postale|domicile|tel|telephone|fax|email|e mail|ipp|finess|rpps|numero de dossier|dossier ioa|dossier des urgences|vous etes|centre hospitalier|hopital|clinique|docteur|dr|medecin|prescripteur|patient|nom|prenom|date de naissance|ne le|nee le|sexe|assurance|securite sociale|nss|mutuelle)\b"""
            )
        ) ||
        normalized.contains(Regex("""\b(?:rue|avenue|boulevard|code postal|cedex)\b""")) ||
        normalized.contains(Regex("")) ||
        line.contains('@') ||
        line.contains(Regex(""))
}

/**
 * Recognizes allergy placeholders such as "allergies en attente de saisie" or "allergie inconnue";
 * the caller records no entry and only raises the notice that the status is unknown.
 */
private fun isMedicalDocumentAllergyUnknown(line: String): Boolean {
    val normalized = documentNormalized(line)
    return normalized.matches(
        Regex(
            """^(?:allergies? )?(?:en attente(?: de saisie)?|a renseigner|non renseignees?|non renseigne|inconnues?|statut inconnu)$""",
        ),
    ) ||
        normalized.contains(Regex("""^allergies? (?:en attente|a renseigner|non renseigne|inconnues?)\b"""))
}

/**
 * Exact non-clinical section titles such as "vaccins" or "directives anticipees"; seeing one
 * clears the current heading, so the following lines are classified only by their own cues.
 */
private fun isMedicalDocumentNonClinicalHeading(line: String): Boolean = documentNormalized(line).matches(
    Regex(
        """^(?:dossier administratif|informations?(?: principales)?|securite sociale|mutuelles?|caisses de retraite|aides|intervenants?|medecin coordonnateur|personnes a contacter|mesures juridiques|directives anticipees|consentements?|mesures d isolement|risques?|transfusions?|vaccins?)$""",
    ),
)

/**
 * Treats the text as a single page with no learned headings and keeps only the extraction,
 * discarding page and layout metadata.
 */
fun classifyMedicalDocumentLocalText(raw: String, mode: MedicalDocumentImportMode): MedicalDocumentExtraction =
    targetedMedicalExtraction(classifyMedicalDocumentLocalPages(listOf(raw)).extraction, mode)

fun classifyMedicalDocumentLocalPages(
    rawPages: List<String>,
    learnedHeadings: Map<String, MedicalDocumentCategory> = emptyMap(),
): MedicalDocumentBatchExtraction {
    // Throws IllegalArgumentException outside 1 to 20 pages, the same limit the scanner enforces.
    require(rawPages.size in 1..20)
    // entries, entryPages and entryHeadingTokens are parallel lists: every append to entries is
    // paired with one page set and one token, so an index means the same entry in all three.
    val entries = mutableListOf<MedicalDocumentEntry>()
    val entryPages = mutableListOf<MutableSet<Int>>()
    val entryHeadingTokens = mutableListOf<String?>()
    // The current heading carries over from line to line and from page to page; only an Allergies
    // heading is dropped at a page break.
    var currentHeading: MedicalDocumentCategory? = null
    var currentHeadingToken: String? = null
    val medicalCue = Regex(
        """\b(?:hta|avc|ait|bpco|asthme|diabete|embolie|anevrisme|cancer|insuffisance|infarctus|hypertension|epilepsie|stenose|thrombose|arteriopathie|ischemie|pancreatite)\b""",
    )
    val surgicalCue = Regex(
        """\b(?:appendicectomie|cholecystectomie|prothese|resection|angioplastie|stenting|revascularisation|anastomose|chirurgie|operation)\b""",
    )
    val medicationFeature = Regex("")
    val medicationSignal = Regex(
        """\b(?:cp|comprime|comprimes|gelule|gelules|matin|midi|soir|fois par jour|par jour|si besoin|gouttes|injections)\b""",
    )
    val sectionStopper = Regex("""^(?:posologie|renouvel|signature|pharmacie|pharmacien|fin|date|attention|conseil|ordonnance|examen|conclusion|diagnostic|constantes|prise en charge)\b""")
    // Index of the entry that later dosage lines may extend. It is set after each recorded entry
    // and cleared at every heading change or administrative line, so continuation text never
    // crosses those boundaries.
    var lastMedicationEntryIndex: Int? = null
    var allergyUnknown = false
    var potentialAllergyMedications = 0
    // True when the current heading came from a learned layout token; entries made under it are
    // flagged for review.
    var headingFromMapping = false
    rawPages.forEachIndexed { page, rawPage ->
        if (currentHeading == MedicalDocumentCategory.ALLERGY) {
            currentHeading = null
            currentHeadingToken = null
            lastMedicationEntryIndex = null
            headingFromMapping = false
        }
        // Per page, carriage returns are removed, lines are trimmed, blank lines are dropped and
        // at most 300 lines are kept; each line is also cut to 4000 characters.
        rawPage.replace("\r", "")
            .lineSequence()
            .map { it.trim() }
            .filter(String::isNotBlank)
            .take(300)
            .forEach { originalRaw ->
            val raw = originalRaw.trimStart(*charArrayOf()).trimEnd(*charArrayOf()).take(4000)
            // Without a colon, substringBefore returns "" and no heading category matches it. With
            // a colon, the label is tested, e.g. "Traitements : Doliprane" gives MEDICATION with
            // value "Doliprane"; otherwise the whole line is tested.
            val prefixLabel = raw.substringBefore(':', "").takeIf { it != raw }?.let(::medicalDocumentHeadingCategory)
            val headingCategory = prefixLabel ?: medicalDocumentHeadingCategory(raw)
            // A non-null learned token takes priority over every other rule and consumes the line.
            // A mapping to OTHER, or no mapping at all, clears the current heading instead of
            // setting it.
            val learnedToken = MedicalDocumentLearning.headingToken(raw)
            val learnedHeading = learnedToken?.let(learnedHeadings::get)?.takeIf { it != MedicalDocumentCategory.OTHER }
            if (learnedToken != null) {
                currentHeading = learnedHeading
                headingFromMapping = learnedHeading != null
                currentHeadingToken = learnedToken
                lastMedicationEntryIndex = null
                return@forEach
            }
            if (isMedicalDocumentAllergyUnknown(raw)) {
                currentHeading = null
                currentHeadingToken = null
                allergyUnknown = true
                headingFromMapping = false
                lastMedicationEntryIndex = null
                return@forEach
            }
            // A built-in heading always resets the continuation index, so a new section never
            // extends the last entry of the previous one.
            if (headingCategory != null) {
                currentHeading = headingCategory
                headingFromMapping = false
                currentHeadingToken = null
                lastMedicationEntryIndex = null
                // Only a "Heading : value" line carries an entry after the heading.
                if (prefixLabel == null) return@forEach
                val value = raw.substringAfter(':', "").trim()
                // Under Allergies, a value that matches medicationFeature but has no allergy word
                // is counted as a likely misplaced medication and not recorded.
                if (headingCategory == MedicalDocumentCategory.ALLERGY &&
                    !documentNormalized(value).contains(Regex("""\b(?:allergie|allergique|hypersensibilite|intolerance)\b""")) &&
                    medicationFeature.containsMatchIn(documentNormalized(value))
                ) {
                    potentialAllergyMedications++
                    return@forEach
                }
                // A heading with a blank value, e.g. "Allergies :", only switches the current
                // heading.
                if (value.isBlank() || isMedicalDocumentAdministrativeLine(value)) return@forEach
                entries += MedicalDocumentEntry(headingCategory, value, originalRaw)
                entryPages += mutableSetOf(page)
                entryHeadingTokens += null
                lastMedicationEntryIndex = entries.lastIndex
                return@forEach
            }
            // Page headers leave both the heading and the continuation index untouched, so a
            // medication can continue past a page title.
            if (isMedicalDocumentPageHeader(raw)) {
                return@forEach
            }
            if (isMedicalDocumentNonClinicalHeading(raw)) {
                currentHeading = null
                currentHeadingToken = null
                headingFromMapping = false
                lastMedicationEntryIndex = null
                return@forEach
            }
            // An administrative line keeps the heading but stops dosage lines from attaching
            // across it.
            if (isMedicalDocumentAdministrativeLine(raw)) {
                lastMedicationEntryIndex = null
                return@forEach
            }
            // An unknown "Label : value" line whose label has letters and no digits becomes an
            // uncertain OTHER entry and makes OTHER the current heading, so the following lines
            // are filed under OTHER too. A label containing digits, such as "Pression 12:8", does
            // not qualify.
            val headingPrefix = raw.substringBefore(':')
            if (headingPrefix != raw && headingPrefix.any(Char::isLetter) && headingPrefix.none(Char::isDigit)) {
                currentHeading = MedicalDocumentCategory.OTHER
                headingFromMapping = false
                currentHeadingToken = null
                entries += MedicalDocumentEntry(
                    category = MedicalDocumentCategory.OTHER,
                    text = raw,
                    sourceQuote = originalRaw,
                    uncertain = true,
                    uncertaintyReason = "Intitulé inconnu : choisir la rubrique après vérification.",
                )
                entryPages += mutableSetOf(page)
                entryHeadingTokens += null
                lastMedicationEntryIndex = null
                return@forEach
            }
            val normalized = documentNormalized(raw)
            // An empty result marks any MEDICATION entry from this line as uncertain and leaves
            // its medicationName empty.
            val detectedMedicationNames = detectedPrescriptionMedicationNames(raw)

            // Dosage or timing line continuing the previous medication entry.
            if (currentHeading == MedicalDocumentCategory.MEDICATION &&
                lastMedicationEntryIndex != null &&
                detectedMedicationNames.isEmpty() &&
                normalized.contains(Regex("""^(?:[0-9]|prendre\b|matin\b|midi\b|soir\b|si besoin\b)""")) &&
                (medicationSignal.containsMatchIn(normalized) || normalized.contains(medicationFeature))
            ) {
                // The elvis re-reads the captured var, which cannot be smart-cast inside the
                // lambda.
                val lastIndex = lastMedicationEntryIndex ?: return@forEach
                // Text and source quote are joined with newlines, and the page is added, so an
                // entry that spans a page break lists both pages.
                entries[lastIndex] = entries[lastIndex].copy(
                    text = listOf(entries[lastIndex].text, raw).joinToString("\n"),
                    sourceQuote = listOf(entries[lastIndex].sourceQuote, originalRaw).joinToString("\n"),
                )
                entryPages[lastIndex].add(page)
                return@forEach
            }

            // The normalized text before the first medicationFeature match counts as a medication
            // name unless it is blank or starts with a measurement or instruction word such as
            // "poids", "dose" or "prendre".
            val firstToken = medicationFeature.find(normalized)
                ?.let { normalized.substring(0, it.range.first).trim() }
                .orEmpty()
            val availableMedicationName = detectedMedicationNames.isNotEmpty() ||
                (
                    firstToken.isNotBlank() &&
                        !firstToken.matches(
                            Regex(
                                """(?:poids|taille|tension|glycemie|dose|dosage|total|quantite|duree|pendant|prendre|posologie).*""",
                            ),
                        )
                    )
            // Under a medication heading, a line of the expected prescription form still counts as
            // a medication unless it starts with a section-stopper word such as "posologie" or
            // "conclusion".
            val medicationPrescriptionContinuation = currentHeading == MedicalDocumentCategory.MEDICATION &&
                raw.matches(Regex("")) &&
                !normalized.contains(sectionStopper)
            val medicationSignalForLine = availableMedicationName || medicationPrescriptionContinuation
            val allergyKeyword = normalized.contains(Regex("""\b(?:allergie|allergique|hypersensibilite|intolerance)\b"""))
            // Under Allergies, a line that looks like a medication is counted for the notice and,
            // unless an allergy keyword is present, gets no category.
            val rejectedMedicationInAllergies = currentHeading == MedicalDocumentCategory.ALLERGY &&
                medicationSignalForLine &&
                (normalized.contains(medicationFeature) || normalized.contains(medicationSignal))
            if (rejectedMedicationInAllergies) potentialAllergyMedications++
            val category = when {
                allergyKeyword -> MedicalDocumentCategory.ALLERGY
                currentHeading == MedicalDocumentCategory.ALLERGY ->
                    MedicalDocumentCategory.ALLERGY.takeUnless { rejectedMedicationInAllergies }
                currentHeading == MedicalDocumentCategory.MEDICATION ->
                    MedicalDocumentCategory.MEDICATION.takeIf { medicationSignalForLine }
                currentHeading != null -> currentHeading
                medicationSignalForLine -> MedicalDocumentCategory.MEDICATION
                surgicalCue.containsMatchIn(normalized) -> MedicalDocumentCategory.SURGICAL_HISTORY
                medicalCue.containsMatchIn(normalized) -> MedicalDocumentCategory.MEDICAL_HISTORY
                else -> null
            }
            if (category != null) {
                val medicationDosage = if (category == MedicalDocumentCategory.MEDICATION) {
                    // The dose is the first match of the case-insensitive pattern on the raw line,
                    // or empty when nothing matches.
                    Regex("", RegexOption.IGNORE_CASE).find(raw)?.value.orEmpty()
                } else {
                    ""
                }
                val medicationName = detectedMedicationNames.firstOrNull()
                    ?.takeIf { category == MedicalDocumentCategory.MEDICATION }
                    .orEmpty()
                // Review is required for OTHER entries, for medications without a detected name,
                // and for anything filed under a learned heading; the reason text follows the same
                // precedence.
                val needsReview = category == MedicalDocumentCategory.OTHER ||
                    (category == MedicalDocumentCategory.MEDICATION && detectedMedicationNames.isEmpty()) ||
                    headingFromMapping
                entries += MedicalDocumentEntry(
                    category = category,
                    text = raw,
                    sourceQuote = originalRaw,
                    medicationName = medicationName,
                    dose = medicationDosage,
                    uncertain = needsReview,
                    uncertaintyReason = when {
                        headingFromMapping -> "Rubrique proposée à partir d'un titre de mise en page appris : vérifier sur l'original."
                        category == MedicalDocumentCategory.OTHER -> "Rubrique inconnue : choisir la rubrique après vérification."
                        category == MedicalDocumentCategory.MEDICATION && detectedMedicationNames.isEmpty() ->
                            "Nom non reconnu dans le lexique local : vérifier sur l'original."
                        else -> ""
                    },
                )
                entryPages += mutableSetOf(page)
                // The learned token becomes the entry's layout key; entries under built-in
                // headings get null, which later becomes "".
                entryHeadingTokens += currentHeadingToken
                lastMedicationEntryIndex = entries.lastIndex
                return@forEach
            }
            // A fallback continuation for medication lines that were not classified; unlike the
            // earlier check, it does not require the line to start with a digit or a timing word.
            if (currentHeading == MedicalDocumentCategory.MEDICATION &&
                lastMedicationEntryIndex != null &&
                (
                    medicationSignal.containsMatchIn(normalized) ||
                        normalized.contains(medicationFeature)
                    )
            ) {
                val lastIndex = lastMedicationEntryIndex ?: return@forEach
                entries[lastIndex] = entries[lastIndex].copy(
                    text = listOf(entries[lastIndex].text, raw).joinToString("\n"),
                    sourceQuote = listOf(entries[lastIndex].sourceQuote, originalRaw).joinToString("\n"),
                )
                entryPages[lastIndex].add(page)
            }
        }
    }
    // Duplicates are merged into their first occurrence, which keeps the pages of all of them.
    val firstIndexByKey = LinkedHashMap<Pair<MedicalDocumentCategory, String>, Int>()
    entries.indices.forEach { index ->
        val key = entries[index].category to documentNormalized(entries[index].text)
        val first = firstIndexByKey[key]
        if (first == null) {
            firstIndexByKey[key] = index
        } else {
            entryPages[first].addAll(entryPages[index])
        }
    }
    val deduplicatedIndices = firstIndexByKey.values
    // The cap applies after merging: 120 items for one page, 600 for a batch, with a notice when
    // items are cut.
    val selectedIndices = deduplicatedIndices.take(if (rawPages.size == 1) 120 else 600)
    val notices = listOf(
        "Scan local : classement par rubriques et repérage lexical. Relisez les informations et les médicaments non reconnus sur l'original.",
    ) + buildList {
        // This notice states explicitly that an unknown allergy status is not the same as having
        // no allergy.
        if (allergyUnknown) add("Allergies : information non renseignée dans le document. Cela ne signifie pas absence d'allergie.")
        if (potentialAllergyMedications > 0) add("Médicaments potentiels rencontrés dans la rubrique Allergies : $potentialAllergyMedications ligne(s) écartée(s). Vérifiez les originaux.")
        if (deduplicatedIndices.size > selectedIndices.size) add("Dossier volumineux : seuls les ${selectedIndices.size} premiers éléments sont proposés. Scannez les pages restantes séparément.")
    }
    // The title depends on the page count, e.g. three pages give "Dossier scanné — 3 pages".
    val extraction = MedicalDocumentExtraction("Document scanné".takeIf { rawPages.size == 1 } ?: "Dossier scanné — ${rawPages.size} pages", "", "", items = selectedIndices.map(entries::get), warnings = notices, analysisMethod = "OCR local")
    // sourcePages and layoutKeys stay index-aligned with items; page sets are copied into
    // read-only sets and null tokens become "".
    return MedicalDocumentBatchExtraction(
        extraction = extraction,
        sourcePages = selectedIndices.map { entryPages[it].toSet() },
        layoutKeys = selectedIndices.map { entryHeadingTokens[it].orEmpty() },
    )
}

/**
 * Each pattern must match the whole normalized text, so "traitements en cours" gives MEDICATION
 * but "traitements en cours depuis 2020" gives null; abbreviations such as "atcd" and "ttt" are
 * accepted.
 */
internal fun medicalDocumentHeadingCategory(text: String): MedicalDocumentCategory? {
    val normalized = documentNormalized(text)
    return when {
        normalized.matches(Regex("""(?:antecedents? chirurgicaux|antecedents? chirurgicaux et interventions|chirurgies?|interventions? chirurgicales?|atcd chirurgicaux)""")) -> MedicalDocumentCategory.SURGICAL_HISTORY
        normalized.matches(Regex("""(?:antecedents?(?: medicaux)?(?: texte libre)?|passe medical|atcd(?: medicaux)?)""")) -> MedicalDocumentCategory.MEDICAL_HISTORY
        normalized.matches(Regex("""(?:comorbidites?|pathologies? associees?|pathologies? actuelles?|affections? de longue duree(?: ald)?)""")) -> MedicalDocumentCategory.COMORBIDITY
        normalized.matches(Regex("""(?:pathologies? revolues?|antecedents? resolus?)""")) -> MedicalDocumentCategory.MEDICAL_HISTORY
        normalized.matches(Regex("""(?:mode de vie|habitudes? de vie|contexte social)""")) -> MedicalDocumentCategory.LIFESTYLE
        normalized.matches(Regex("""(?:allergies?|allergies? connues?|intolerances?)""")) -> MedicalDocumentCategory.ALLERGY
        normalized.matches(Regex("""(?:traitements?(?: en cours(?: et a venir)?| habituel| habituels| evenementiels| de fond)?|autres traitements?|comprimes? et gelules?|gouttes sirops et sachets|medicaments?(?: habituels?)?|ordonnance|ttt)""")) -> MedicalDocumentCategory.MEDICATION
        else -> null
    }
}

/**
 * Scans a single file through the batch path and keeps only the extraction, filtered for the
 * requested mode.
 */
suspend fun scanMedicalDocumentLocally(
    context: Context,
    file: File,
    mode: MedicalDocumentImportMode,
): MedicalDocumentExtraction =
    targetedMedicalExtraction(scanMedicalDocumentBatchLocally(context, listOf(file)).extraction, mode)

/**
 * The work runs on the IO dispatcher. Progress is posted on Main before each page with a 1-based
 * index, e.g. (2, 5) while the second of five pages is read.
 */
suspend fun scanMedicalDocumentBatchLocally(
    context: Context,
    files: List<File>,
    onProgress: (Int, Int) -> Unit = { _, _ -> },
): MedicalDocumentBatchExtraction = withContext(Dispatchers.IO) {
    require(files.size in 1..20)
    // One recognizer serves every page, and the finally block closes it even when a page fails.
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    val pages = ArrayList<String>(files.size)
    try {
        files.forEachIndexed { index, file ->
            withContext(Dispatchers.Main) { onProgress(index + 1, files.size) }
            // Decoding uses a 3072 size argument and the rotation returned by
            // medicalDocumentRotation; a null bitmap aborts the whole batch with an IOException
            // naming the page.
            val bitmap = decodePhotoBitmap(context, file.absolutePath, 3072, medicalDocumentRotation(file.absolutePath))
                ?: throw IOException("Page ${index + 1} illisible. Remplacez-la par une photo nette.")
            try {
                // Tasks.await blocks the IO thread until recognition finishes. The image is passed
                // with rotation 0 because orientation was already given to decodePhotoBitmap.
                val result = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)))
                // The text is arranged by orderedRecognizedText and capped at 120000 characters
                // per page.
                pages += orderedRecognizedText(result).take(120000)
            } finally {
                // The bitmap is recycled whether recognition succeeds or throws.
                bitmap.recycle()
            }
            // A page with no recognized text aborts the batch with IllegalArgumentException and a
            // message asking for a replacement.
            require(pages.last().isNotBlank()) {
                "Aucun texte lisible sur la page ${index + 1}. Remplacez cette page."
            }
        }
    } finally {
        recognizer.close()
    }
    // The learned heading rules for this context are passed in, so learned layout titles take
    // effect during classification.
    classifyMedicalDocumentLocalPages(pages, MedicalDocumentLearning.activeRules(context))
}
