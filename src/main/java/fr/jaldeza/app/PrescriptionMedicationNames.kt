package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

/**
 * Medicines the scanner recognises by name, each under the name shown to the crew, with the
 * generic and brand spellings found on French prescriptions and hospital letters. The scanner only
 * names what is listed here; any other product line stays for the crew to read on the original.
 * Associations keep one name (Alvérine/siméticone), so one printed product never counts as two.
 */
val prescriptionMedicationAliases: Map<String, Set<String>> = linkedMapOf(
    "Paracétamol" to setOf("paracetamol", "doliprane", "dafalgan", "efferalgan"),
    "Aspirine" to setOf("aspirine", "acide acetylsalicylique", "aspegic"),
    "Kardégic" to setOf("kardegic"),
    "Clopidogrel" to setOf("clopidogrel", "plavix"),
    "Ticagrélor" to setOf("ticagrelor", "brilique"),
    "Apixaban" to setOf("apixaban", "eliquis"),
    "Rivaroxaban" to setOf("rivaroxaban", "xarelto"),
    "Dabigatran" to setOf("dabigatran", "pradaxa"),
    "Fluindione" to setOf("fluindione", "previscan"),
    "Warfarine" to setOf("warfarine", "coumadine"),
    "Enoxaparine" to setOf("enoxaparine", "lovenox"),
    "Bisoprolol" to setOf("bisoprolol", "cardensiel", "cardiocor", "detensiel", "soprol"),
    "Périndopril" to setOf("perindopril", "coversyl"),
    "Ramipril" to setOf("ramipril", "triatec"),
    "Amlodipine" to setOf("amlodipine", "amlor"),
    "Furosémide" to setOf("furosemide", "lasilix"),
    "Hydrochlorothiazide" to setOf("hydrochlorothiazide", "esidrex"),
    "Spironolactone" to setOf("spironolactone", "aldactone"),
    "Losartan" to setOf("losartan", "cozaar"),
    "Valsartan" to setOf("valsartan", "tareg"),
    "Amiodarone" to setOf("amiodarone", "cordarone"),
    "Digoxine" to setOf("digoxine"),
    "Atorvastatine" to setOf("atorvastatine", "tahor"),
    "Rosuvastatine" to setOf("rosuvastatine", "crestor"),
    "Simvastatine" to setOf("simvastatine", "zocor"),
    "Ézétimibe" to setOf("ezetimibe", "ezetrol"),
    "Metformine" to setOf("metformine", "glucophage", "stagid"),
    "Gliclazide" to setOf("gliclazide", "diamicron"),
    "Insuline" to setOf("insuline", "lantus", "novorapid", "humalog", "levemir", "toujeo", "abasaglar"),
    "Dapagliflozine" to setOf("dapagliflozine", "forxiga"),
    "Empagliflozine" to setOf("empagliflozine", "jardiance"),
    "Lévothyroxine" to setOf("levothyroxine", "levothyrox", "euthyral"),
    "Ésoméprazole" to setOf("esomeprazole", "inexium"),
    "Oméprazole" to setOf("omeprazole", "mopral"),
    "Pantoprazole" to setOf("pantoprazole", "eupantol", "inipomp"),
    "Alvérine/siméticone" to setOf("alverine", "meteospasmyl"),
    "Macrogol" to setOf("macrogol", "movicol", "forlax", "transipeg"),
    "Zopiclone" to setOf("zopiclone", "imovane"),
    "Zolpidem" to setOf("zolpidem", "stilnox"),
    "Alprazolam" to setOf("alprazolam", "xanax"),
    "Bromazépam" to setOf("bromazepam", "lexomil"),
    "Oxazépam" to setOf("oxazepam", "seresta"),
    "Sertraline" to setOf("sertraline", "zoloft"),
    "Escitalopram" to setOf("escitalopram", "seroplex"),
    "Paroxétine" to setOf("paroxetine", "deroxat"),
    "Mirtazapine" to setOf("mirtazapine", "norset"),
    "Rispéridone" to setOf("risperidone", "risperdal"),
    "Olanzapine" to setOf("olanzapine", "zyprexa"),
    "Gabapentine" to setOf("gabapentine", "neurontin"),
    "Prégabaline" to setOf("pregabaline", "lyrica"),
    "Lévétiracétam" to setOf("levetiracetam", "keppra"),
    "Valproate" to setOf("valproate", "depakine", "depakote"),
    "Modopar" to setOf("modopar", "levodopa benserazide"),
    "Scyova" to setOf("scyova", "foslevodopa"),
    "Donépézil" to setOf("donepezil", "aricept"),
    "Tramadol" to setOf("tramadol", "topalgic", "contramal"),
    "Morphine" to setOf("morphine", "skenan", "actiskenan", "oramorph"),
    "Oxycodone" to setOf("oxycodone", "oxycontin", "oxynorm"),
    "Ibuprofène" to setOf("ibuprofene", "advil", "nurofen"),
    "Prednisone" to setOf("prednisone", "cortancyl"),
    "Salbutamol" to setOf("salbutamol", "ventoline"),
    "Tiotropium" to setOf("tiotropium", "spiriva"),
    "Amoxicilline" to setOf("amoxicilline", "clamoxyl", "augmentin"),
    "Allopurinol" to setOf("allopurinol", "zyloric"),
    "Tamsulosine" to setOf("tamsulosine", "omix", "josir"),
    "Cholécalciférol" to setOf("cholecalciferol", "colecalciferol", "uvedose", "zymad"),
    "Potassium" to setOf("diffu k", "kaleorid"),
    "Acide folique" to setOf("acide folique", "speciafoldine"),
)

// Lowercase, accents removed, every other character run turned into one space; offsets are not
// kept, so this is for matching only.
private fun prescriptionNameFold(text: String): String =
    Normalizer.normalize(text.lowercase(Locale.FRANCE), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

// One pattern per medicine, so a name is found once however many of its spellings appear.
private val prescriptionNamePatterns: List<Pair<String, Regex>> =
    prescriptionMedicationAliases.map { (name, aliases) ->
        val spellings = (aliases + name).map(::prescriptionNameFold).filter(String::isNotBlank).distinct()
            .sortedByDescending(String::length)
        name to Regex("(?<![a-z0-9])(?:" + spellings.joinToString("|") { Regex.escape(it) } + ")(?![a-z0-9])")
    }

/**
 * The medicines named in text, in the order they first appear, each once. The order matters to
 * callers that compare the names found before a dose with those of the whole line.
 */
fun detectedPrescriptionMedicationNames(text: String): List<String> {
    val folded = prescriptionNameFold(text)
    if (folded.isEmpty()) return emptyList()
    return prescriptionNamePatterns
        .mapNotNull { (name, pattern) -> pattern.find(folded)?.let { it.range.first to name } }
        .sortedBy { it.first }
        .map { it.second }
}
