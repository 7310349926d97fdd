package at.orf.android.models

/**
 * The oldest app version the backend still serves, as the config names it.
 */
data class MinVersion(val versionCode: Int?, val message: String?)
