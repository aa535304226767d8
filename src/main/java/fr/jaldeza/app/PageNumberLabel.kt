/*
 * Turns a zero-based page index into its one-based label, so index 0 gives "1".
 */
package fr.jaldeza.app

private object PageNumberLabel : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence = (index + 1).toString()
}
