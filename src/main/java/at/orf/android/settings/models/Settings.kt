/*
 * Holds the app settings, and auto-play is off by default.
 */
package at.orf.android.settings.models

data class Settings(var isAutoPlay: Boolean = false)
