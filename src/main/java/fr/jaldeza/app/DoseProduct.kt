/*
 * Plain value bundling a product's name, label, route and unit.
 */
package fr.jaldeza.app

internal data class DoseProduct(val name: String, val label: String, val route: String, val unit: String)
