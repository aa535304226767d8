package fr.jaldeza.app

/**
 * Routes whose screen draws LocalScrollablePageHeader at the top of its scrolling column. A route
 * listed here whose screen does not draw it would show no top bar at all.
 */
internal fun wholePageHeaderRoute(route: String): Boolean = route == "accueil" || route == "express"
