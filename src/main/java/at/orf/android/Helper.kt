package at.orf.android

import android.content.Context

class Helper(private val context: Context) {
    /**
     * The package the app runs as.
     */
    fun getApplicationId(): String = context.packageName
}
