package at.orf.android.push.models

/**
 * A push message as the push server lists it; category and url route it as the push itself would.
 */
data class PushMessage(val message: String?, val category: String?, val url: String?)
