/*
 * Turns a zero-based index into a one-based page label, so 0 gives "1".
 */
package fr.jaldeza.app

internal object PageLabelFormatter : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence = (i + 1).toString()
}
