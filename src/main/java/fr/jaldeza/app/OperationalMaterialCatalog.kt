/*
 * Holds the fixed list of material items, grouped by category, from which a new material check
 * starts. defaultOperationalMaterialItems flattens it into unticked OperationalMaterialItem
 * values: each takes its category from the pair's first element and its id from pdfFileName
 * applied to the label. The material check screen then groups these items back by category to draw
 * one section per category.
 */
package fr.jaldeza.app

/**
 * Order matters: items are flattened in this order, and the screen's groupBy keeps the order in
 * which categories first appear, so sections show in the order written here. Each item id is
 * derived from its label, so changing a label's text also changes that item's id. A check that was
 * already saved keeps its own copy of the items and is not affected.
 */
private val catalog = listOf(
    "Brancardage et immobilisation" to listOf(
        "Brancard principal et fixation", "Portoir cuillère avec immobilisateur de tête", "Chaise de transport",
        "Matelas immobilisateur à dépression", "Attelles à dépression", "Colliers cervicaux adulte et pédiatrique",
        "Drap portoir ou matelas de transfert", "Écharpes et bandes triangulaires", "Matériels de couchage",
    ),
    "Ventilation et oxygène" to listOf(
        "Oxygène portable avec détendeur et débit ≥ 15 L/min", "BAVU et interfaces adulte/pédiatrique",
        "Masque de ventilation bouche-à-masque avec entrée O₂", "Lunettes à oxygène",
        "Masques haute concentration adulte et pédiatrique", "Masques aérosol adulte et pédiatrique",
        "Aspirateur de mucosités portable fixé sur support 10G", "Sondes d'aspiration multi-tailles",
    ),
    "Surveillance et diagnostic" to listOf(
        "Tensiomètre manuel et brassards 10-66 cm", "Oxymètre de pouls", "Stéthoscope", "Thermomètre 28-42 °C",
        "Lecteur de glycémie", "Lampe diagnostic", "Défibrillateur avec enregistrement ECG",
    ),
    "Soins et hygiène" to listOf(
        "Sacs vomitoires", "Haricots", "Bassin", "Urinal non verre", "Kit plaies", "Kit brûlures", "Kit membre sectionné",
        "Kit accouchement", "Kit hémorragie", "Kit AES / AEV", "Compresses stériles", "Pansements stériles et absorbants",
        "Paire de ciseaux Jesco", "Gants stériles P/M/G", "Gants à usage unique", "Masques chirurgicaux et FFP2",
        "Draps lavables ou à usage unique", "Couverture bactériostatique", "Coussin de tête bactériostatique",
        "Couvertures de survie", "Matériel de protection contre l’infection", "Nettoyage et désinfection immédiate (lot)",
        "Sacs DAOM", "Sacs DASRI", "Collecteur OPCT", "Sacs poubelle (tableau antérieur)", "Supports à soluté",
        "Solutés (tableau révisé)",
    ),
    "Sécurité et communication" to listOf(
        "Coupe-ceinture", "Triangle ou lampe de présignalisation", "Extincteur à poudre", "Gilets rétroréfléchissants",
        "Téléphone ou radiotéléphone opérationnel", "Communication conduite / cellule sanitaire",
        "Alarme de détection de monoxyde de carbone",
    ),
)

/**
 * Every item of the three Type B tables, unticked: the selected profile then says which of them
 * are required. Labels are those of OperationalMaterialProfiles, so their keys match.
 */
fun defaultOperationalMaterialItems(): List<OperationalMaterialItem> =
    catalog.flatMap { (category, labels) ->
        labels.map { OperationalMaterialItem(id = pdfFileName(it), category = category, label = it) }
    }
