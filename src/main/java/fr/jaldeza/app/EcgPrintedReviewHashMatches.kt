/*
 * Compares ecgSourceSha256 of the source path with the readback's stored sha256.
 */
package fr.jaldeza.app

internal suspend fun EcgPrintedReadback.hashMatches(): Boolean =
    ecgSourceSha256(source.path) == source.sha256
