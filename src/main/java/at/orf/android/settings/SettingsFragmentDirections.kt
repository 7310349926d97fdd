/*
 * Builds the navigation directions that leave settings_dest. The private constructor allows no
 * instances, so callers use the companion's two factories, and each returns a data class carrying
 * its arguments. The navigation controller reads the action id and the argument Bundle from it.
 */
package at.orf.android.settings

import android.os.Bundle
import androidx.navigation.NavDirections
import at.orf.android.R

/**
 * Written by hand in the form that Safe Args generates from the settings_dest actions.
 */
class SettingsFragmentDirections private constructor() {
    private data class ActionSettingsDestToWebviewDest(val title: String, val url: String) : NavDirections {
        override fun getActionId(): Int = R.id.action_settings_dest_to_webview_dest

        /**
         * Builds a new Bundle on each call. The keys must match the argument names the target
         * reads, as WebViewFragment reads "url".
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("title", this.title)
            result.putString("url", this.url)
            return result
        }
    }

    /**
     * url may be null. putString then stores the key with a null value, and the push screen reads
     * null.
     */
    private data class ActionSettingsDestToPushDest(val title: String, val url: String?) : NavDirections {
        override fun getActionId(): Int = R.id.action_settings_dest_to_push_dest

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("title", this.title)
            result.putString("url", this.url)
            return result
        }
    }

    /**
     * Both factories return NavDirections, so the private classes never show outside this file.
     */
    companion object {
        fun actionSettingsDestToWebviewDest(title: String, url: String): NavDirections =
            ActionSettingsDestToWebviewDest(title, url)

        fun actionSettingsDestToPushDest(title: String, url: String?): NavDirections =
            ActionSettingsDestToPushDest(title, url)
    }
}
