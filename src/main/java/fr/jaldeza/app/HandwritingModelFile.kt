/*
 * Pairs an exact byte size with a lowercase SHA-256 hex digest.
 */
package fr.jaldeza.app

data class HandwritingModelFile(val bytes: Long, val sha256: String)
