package fr.jaldeza.app

import java.util.Locale

/**
 * Opening of a request call: group 1 is the optional day, group 2 the caller, group 3 the
 * requested act.
 */
private val requestOpening = Regex(
    "(?i)^(?:(aujourd'hui|aujourd’hui|ce jour)[, ]+)?appel(?:le)? (des urgences(?: de [\\p{L}'’-]+)?|du samu|du médecin traitant)\\s*[, :]*\\s*(?:pour (?:une |la )?(?:demande (?:de |d['’]))?|(?:qui )?demand(?:e|ent) (?:de |une |la |un ))(réévaluation|hospitalisation|transfert|transférer (?:madame|monsieur|la patiente|le patient))(?: (?:ce jour|aujourd'hui|aujourd’hui))?$",
)

/** Reference to a previous stay: « Suite à son hospitalisation de lundi [dernier] ». Group 1 is the day. */
private val priorStay = Regex(
    "(?i)^(?:(?:suite à|après) (?:son |une |l['’])hospitalisation|hospitalisation) (?:de )?(lundi|mardi|mercredi|jeudi|vendredi|samedi|dimanche)( dernier)?$",
)

/** Complaint reported by a relative: « Patient douloureux, d’après son fils ». */
private val relativeReport = Regex("(?i)^(.+?)\\s*,?\\s+(?:d['’]après|selon) (son fils|sa fille|son conjoint|sa conjointe|la famille)$")

/** Request for the patient to be seen in the emergency department today to start a treatment. */
private val reviewToday = Regex("(?i)^(?:madame|monsieur|la patiente|le patient)(?: (?:elle|il))? doit être vu(?:e)? aux urgences (ce jour|aujourd['’]hui) pour (?:la )?mise en place d['’]un traitement$")

/**
 * Rewrites one circumstance line: a same-day review request or a complaint reported by a relative
 * gets a fixed phrasing, anything else is returned trimmed.
 */
fun reportedCircumstance(source: String): String {
    val trimmed = source.trim()
    val s = trimmed.removeSuffix(".")
    if (reviewToday.matchEntire(s) != null) {
        return "Une évaluation aux urgences est demandée ce jour en vue de la mise en place d’un traitement."
    }
    val match = relativeReport.matchEntire(s) ?: return trimmed
    val clause = match.groupValues[1].trimEnd(',')
    // A clause with its own punctuation or connectors is left as written.
    if (clause.any { it in ".!?;:" } ||
        clause.contains(Regex("(?i)\\b(?:mais|selon|et|rapporte|déclare|précise)\\b"))) {
        return trimmed
    }
    val relative = match.groupValues[2].lowercase(Locale.ROOT)
    // trimEnd(',') can leave the clause empty, and indexing [0] would then throw.
    val lower = if (clause.isEmpty()) clause else clause[0].lowercase() + clause.substring(1)
    // Example: "Patient douloureux, d’après son fils." gives "Selon son fils, patient douloureux."
    return "Selon $relative, $lower."
}

/**
 * Rewrites a dictated transfer request into sentences: an optional identity line, then the request
 * call, then the circumstances. Returns null when the request is not recognized or when the
 * dictated identity contradicts [identity].
 */
fun transferCircumstances(raw: String, identity: String): String? {
    var label = identity
    // Splits only on whitespace after end punctuation, so a decimal such as 5.2 stays in one
    // piece.
    val sep = Regex("[;\\r\\n]+|(?<=[.!?])\\s+")

    val morceaux = sep.split(raw.trim()).filter { it.isNotBlank() }
    val descr = morceaux.firstOrNull()
        ?.trim()?.removeSuffix(".")
        ?.let { Regex("(?i)^(personne prise en charge|patiente?|dame|homme) de (\\d{1,3} ans)$").matchEntire(it) }
    // The request line follows the identity line when there is one.
    val index = if (descr == null) 0 else 1
    if (descr != null) {
        // The dictated age and gender must not contradict the identity on file.
        val (reported, age) = descr.destructured
        val onfile = Regex("\\d+ ans").find(identity)?.value
        // Ages are compared as "NN ans" text. An identity with no age skips this check.
        if (onfile != null && onfile != age) return null
        val kind = when (reported.lowercase(Locale.ROOT)) {
            "patiente", "dame" -> "Patiente"
            "patient", "homme" -> "Patient"
            else -> "Personne prise en charge"
        }
        val femaleIdentity = identity.startsWith("Patiente")
        // "Patient " needs its trailing space, or a "Patiente" identity would also match it.
        if (femaleIdentity && kind == "Patient" || identity.startsWith("Patient ") && kind == "Patiente") {
            return null
        }
        // The dictated label replaces the identity unless the identity already ends with the same
        // age.
        if (!identity.endsWith(age)) label = "$kind de $age"
    }
    val segment = morceaux.getOrNull(index)?.trim()?.removeSuffix(".") ?: return null

    val trailingStay = Regex("(?i)[, ]+((?:suite à|après) (?:son |une |l['’])hospitalisation .+)$").find(segment)
    val nurseCall = Regex("(?i)^appel (?:de l['’]|de )?(?:ide\\s*lib(?:érale)?|idel|infirmière libérale) pour (?:une? )?(?:(?:kaliémie|potassium) (?:à )?(\\d{1,2}[,.]\\d{1,2})|(\\d{1,2}[,.]\\d{1,2}) de potassium)(?:[, ]+(pas de douleur|aucune plainte))?$").matchEntire(segment)
    if (nurseCall != null) {
        // Call from the home nurse reporting a potassium level.
        val potassium = nurseCall.groupValues[1].ifEmpty { nurseCall.groupValues[2] }.replace('.', ',')
        val callAnchor = if (label.isBlank()) "Appel" else "$label. Appel"
        val tail = nurseCall.groupValues[3].takeIf { it.isNotBlank() }
            ?.let { " ${it.replaceFirstChar { c -> c.uppercase() }}." } ?: ""
        val rest = morceaux.drop(index + 1).joinToString(" ") {
            val c = reportedCircumstance(it.trim())
            // Blank pieces were filtered out, so the rewritten text is never empty and last()
            // cannot throw.
            if (c.last() in ".!?") c else "$c."
        }
        return listOf(
            "$callAnchor de l’infirmière libérale pour une kaliémie rapportée à $potassium.$tail",
            rest,
        ).filter { it.isNotBlank() }.joinToString(" ")
    }
    // A trailing previous-stay reference is split off and handled as a circumstance.
    val stripped = if (trailingStay != null) segment.take(trailingStay.range.first).trimEnd(',') else segment
    // requestOpening has no trailing destination, so " aux urgences" is cut off before matching
    // and added back to the request line.
    val emergencyDestination = Regex("(?i) (?:sur|aux|vers) (?:les )?urgences$").find(stripped)
    val opening = if (emergencyDestination != null) stripped.take(emergencyDestination.range.first) else stripped
    // Example: "Patiente de 82 ans. Appel du samu pour transfert aux urgences", with that same
    // identity on file, gives "Patiente de 82 ans prise en charge à la demande du samu pour un
    // transfert aux urgences."
    val opener = requestOpening.matchEntire(opening) ?: return null

    val cause = opener.groupValues[2].replaceFirstChar { it.lowercase() }
    val requestNoun = opener.groupValues[3]
    val term = requestNoun.lowercase(Locale.ROOT)
    val request = when (term) {
        "transférer madame", "transférer la patiente", "transférer monsieur",
        "transférer le patient" -> "transfert"
        else -> term
    }
    // " ce jour" comes from a leading day word or from a same-day phrase at the end of the
    // request, before any destination.
    val dayLabel = if (opener.groupValues[1].isBlank() && !Regex("(?i)\\b(?:ce jour|aujourd['’]hui)$").containsMatchIn(opening)) "" else " ce jour"
    val identityRequest = if (label.startsWith("Patiente")) "$label prise en charge"
        else if (label.startsWith("Patient")) "$label pris en charge"
        else if (label.isBlank()) "Prise en charge"
        else label
    var requestLine = "$identityRequest$dayLabel à la demande $cause pour " +
        (if (request == "transfert") "un" else "une") + " $request" +
        (if (emergencyDestination != null) " aux urgences" else "")

    val circumstances = morceaux.drop(index + 1).toMutableList()
    if (trailingStay != null) {
        // The split-off previous-stay clause goes first, because only the first circumstance is
        // tested against priorStay.
        circumstances.add(0, trailingStay.groupValues[1])
    }
    val firstStay = circumstances.firstOrNull()?.trim()?.removeSuffix(".")?.let { priorStay.matchEntire(it) }
    if (firstStay != null) {
        circumstances.removeAt(0)
        // Group 2 keeps its leading space, so "lundi" and " dernier" give "lundi dernier".
        val day = firstStay.groupValues[1].lowercase(Locale.ROOT) + firstStay.groupValues[2]
        requestLine += " à la suite d’une hospitalisation $day"
    }
    // Each remaining circumstance becomes its own sentence, in reading order.
    val sentences = listOf("$requestLine.") + circumstances.map {
        val reported = reportedCircumstance(it.trim())
        if (reported.last() in ".!?") reported else "$reported."
    }
    return sentences.joinToString(" ")
}
