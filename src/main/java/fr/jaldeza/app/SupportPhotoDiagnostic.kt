/*
 * Holds the latest photo diagnostic code so that any thread can read it.
 */
package fr.jaldeza.app

object SupportPhotoDiagnostic {
    private val allowedCodes = setOf(
        "NONE", "PHOTO_CAPTURE", "PHOTO_EMPTY", "PHOTO_DECODE",
        "PHOTO_ENCRYPT_WRITE", "PHOTO_READBACK", "PHOTO_LINK",
        "PHOTO_OWNER", "PHOTO_SOURCE", "PHOTO_IMAGE", "PHOTO_SPACE",
        "PHOTO_ENCRYPTION", "PHOTO_PERSISTENCE", "PHOTO_PREPARATION"
    )

    /**
     * Stays NONE until record is called.
     */
    @Volatile var code: String = "NONE"
        private set

    fun record(value: String) {
        // An unknown code throws IllegalArgumentException and leaves the current code unchanged.
        require(value in allowedCodes)
        code = value
    }
}
