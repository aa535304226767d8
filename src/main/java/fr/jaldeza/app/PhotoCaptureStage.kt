/*
 * Names each step of the photo capture transaction with its French user-facing message; OWNER
 * covers both owner checks, and each constant name becomes the exception's PHOTO_ suffix.
 */
package fr.jaldeza.app

enum class PhotoCaptureStage(val message: String) {
    OWNER("Le dossier a changé. Reprenez la photo depuis le bon bilan."),
    SOURCE("La caméra n'a pas fourni de fichier photo utilisable."),
    IMAGE("Le fichier fourni par la caméra n'est pas une image lisible."),
    SPACE("Espace disponible insuffisant pour conserver et vérifier la photo."),
    ENCRYPTION("La protection chiffrée de la photo a échoué."),
    READBACK("La photo chiffrée n'a pas pu être relue."),
    PERSISTENCE("L'association de la photo au bilan n'a pas pu être sauvegardée.")
}
