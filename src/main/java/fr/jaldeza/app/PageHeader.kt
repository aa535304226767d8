package fr.jaldeza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * The page chrome handed to a screen that scrolls it away with its own content; null when the page
 * draws the chrome above the screen.
 */
val LocalScrollablePageHeader: ProvidableCompositionLocal<(@Composable () -> Unit)?> =
    compositionLocalOf { null }

/**
 * Routes whose screen draws LocalScrollablePageHeader at the top of its scrolling column. A route
 * listed here whose screen does not draw it would show no top bar at all.
 */
internal fun wholePageHeaderRoute(route: String): Boolean = route == "accueil" || route == "express"
